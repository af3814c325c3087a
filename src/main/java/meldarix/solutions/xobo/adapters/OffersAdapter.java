/*
 * Binds a list of offer-and-user entries into fixed-width cards for a RecyclerView grid, loading
 * the offer's first image and the owner's avatar through Glide. onCreateViewHolder inflates a
 * card, sizes it from the screen width and stores its child views in adapter fields. The
 * OfferViewHolder constructor then copies those fields, so the lookups must finish before the
 * holder is built. onBindViewHolder fills the title, images, verified badge and transition names
 * from the entry at that position. It also installs a click handler that forwards the offer and
 * its two image views to the OfferClickListener, with one one-second throttle shared by the whole
 * adapter.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import androidx.core.view.ViewCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.listeners.OfferClickListener;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.DimensionHelper;
import meldarix.solutions.xobo.utils.Repository;
import kotlin.text.StringsKt;

public final class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferViewHolder> {
    /**
     * These view fields hold the views of the card inflated most recently. They are only a
     * hand-off to the next holder's constructor, and each onCreateViewHolder call overwrites them.
     */
    private CardView cardView;
    private ImageView offerImage;
    private CircleImageView userImage;
    private ImageView verifiedBadge;
    private TextView titleView;
    private Typeface typeface;
    private List<OfferUser> offersUsers;
    private final Context context;
    /**
     * Time of the last accepted click, shared by every card. It starts at construction time, so
     * clicks in the first second after the adapter is built are ignored.
     */
    private long lastClickTime;
    private final OfferClickListener listener;

    public OffersAdapter(final List<OfferUser> offersUsers, final Context context, final OfferClickListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        this.offersUsers = offersUsers;
        lastClickTime = System.currentTimeMillis();
        // With stable ids on, RecyclerView matches items across changes by getItemId, which here
        // is the position.
        setHasStableIds(true);
    }

    /**
     * These getters return whatever the last onCreateViewHolder found; the holder constructor
     * reads them to capture its own views.
     */
    public ImageView getOfferImage() {
        return offerImage;
    }

    public CircleImageView getUserImage() {
        return userImage;
    }

    public ImageView getVerifiedBadge() {
        return verifiedBadge;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Loads the avatar from the user's image URL. When the URL is empty, it cancels any pending
     * load on the avatar and shows the placeholder. It then checks the user id against the
     * repository's verified list: a verified user gets a visible badge and a colorPrimary border,
     * anyone else a hidden badge and a textColorF2 border.
     */
    private void bindUser(final OfferViewHolder viewHolder, final User user) {
        final String imageUrl = user.getImageUrl();
        final boolean hasImage = imageUrl.length() > 0;

        if (hasImage) {
            final RequestBuilder<Drawable> builder;

            builder = Glide.with(context.getApplicationContext())
                    .load(user.getImageUrl());

            final CircleImageView avatar = viewHolder.getUserImage();

            builder.into(avatar);
        } else {
            // Clearing first stops an earlier load on this recycled view from completing later and
            // replacing the placeholder.
            Glide.with(context.getApplicationContext()).clear(viewHolder.getUserImage());
            viewHolder.getUserImage().setImageResource(R.drawable.user_empty_profile_picture);
        }
        final ArrayList<String> arrayVerifiedUsersIDs = Repository.Companion.getInstance().getArrayVerifiedUsersIDs();
        if (arrayVerifiedUsersIDs.contains(user.getUserId())) {
            final ImageView badge = viewHolder.getVerifiedBadge();
            if (badge != null) {
                badge.setVisibility(View.VISIBLE);
            }
            final CircleImageView avatar = viewHolder.getUserImage();
            final int color = ContextCompat.getColor(context, R.color.colorPrimary);
            avatar.setBorderColor(color);
        } else {
            final ImageView badge = viewHolder.getVerifiedBadge();
            if (badge != null) {
                // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
                badge.setVisibility(View.INVISIBLE);
            }
            final CircleImageView avatar = viewHolder.getUserImage();
            final int color = ContextCompat.getColor(context, R.color.textColorF2);
            avatar.setBorderColor(color);
        }
    }

    @Override
    public OfferViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Each holder creation loads the font again and stores it in the typeface field.
        typeface = ResourcesCompat.getFont(parent.getContext(), R.font.open_sans_regular);
        // Resources.getSystem reports the full display width in pixels, independent of the parent
        // view's width.
        final Resources system = Resources.getSystem();
        int screenWidth = system.getDisplayMetrics().widthPixels;
        final View rootView = LayoutInflater.from(context).inflate(R.layout.item_offer_home, parent, false);
        // The width subtracts four 16dp margins, halves the rest for two columns, then takes off a
        // 24th of it. For example, at 1080 px with dpToPx(16) returning 42: 1080-168=912, then
        // 912/2-912/24 = 456-38 = 418 px. Both divisions are integer and truncate.
        screenWidth = screenWidth - DimensionHelper.INSTANCE.dpToPx(16) * 4;
        final int mScreenWidth = screenWidth / 2 - screenWidth / 24;


        // A lookup that finds nothing leaves its field null; the card and title checks below skip
        // such a view.
        cardView = rootView.findViewById(ViewIds.offerCard);
        if (cardView != null) {
            final ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = mScreenWidth;
            }
        }

        titleView = rootView.findViewById(ViewIds.offerTitle);
        if (titleView != null) {
            titleView.setTypeface(typeface);
        }
        offerImage = rootView.findViewById(ViewIds.offerImage);
        verifiedBadge = rootView.findViewById(ViewIds.verifiedBadge);
        if (cardView != null) {
            cardView.invalidate();
        }
        userImage = rootView.findViewById(ViewIds.offerUserImage);
        // The holder constructor copies the fields set above, so every lookup has to come before
        // this line.
        return new OfferViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final OfferViewHolder viewHolder, final int position) {

        final Offer offer = offersUsers.get(position).getOffer();
        // An entry without an offer gets an empty card with no click listener.
        if (offer != null) {
            final Integer count;
            final ArrayList<String> imageUrls = offer.getImageUrls();
            if (imageUrls != null) {
                count = imageUrls.size();
            } else {
                count = null;
            }

            // With no image list, or an empty one, the image is cleared.
            // Only the first URL is loaded.
            if (count != null && count > 0) {
                final RequestBuilder<Drawable> builder;
                final ArrayList<String> urls = offer.getImageUrls();
                builder = Glide.with(context.getApplicationContext())
                        .load(urls != null ? urls.get(0) : null);

                // Cross-fades from whatever the view shows into the loaded image.
                builder.transition(DrawableTransitionOptions.withCrossFade());
                final ImageView offerImageView = viewHolder.getOfferImage();
                builder.into(offerImageView);
            } else {
                Glide.with(context.getApplicationContext()).clear(viewHolder.getOfferImage());
            }
            // Without a user, only the avatar is reset to the placeholder; badge visibility and
            // border colour keep what this holder last had.
            final User user = offersUsers.get(position).getUser();
            if (user != null) {
                bindUser(viewHolder, user);
            } else {
                Glide.with(context.getApplicationContext()).clear(viewHolder.getUserImage());
                viewHolder.getUserImage().setImageResource(R.drawable.user_empty_profile_picture);
            }

            final TextView titleTextView = viewHolder.getTitleView();
            if (titleTextView != null) {
                // Only the first character is upper-cased, using the device locale; for example,
                // "red bike" becomes "Red bike".
                titleTextView.setText(StringsKt.capitalize(offer.getTitle(), Locale.getDefault()));
            }
            // The font is applied again on every bind, on top of the one set when the holder was
            // created.
            final TextView styledTitleView = viewHolder.getTitleView();
            if (styledTitleView != null) {
                styledTitleView.setTypeface(ResourcesCompat.getFont(context, R.font.open_sans_regular));
            }

            final ImageView offerTransitionView = viewHolder.getOfferImage();
            // The offer image is named by the offer id and the avatar by the entry's user id, so a
            // shared-element transition started from the listener can find both views by name.
            ViewCompat.setTransitionName(offerTransitionView, offer.getOfferId());

            final CircleImageView userTransitionView = viewHolder.getUserImage();
            ViewCompat.setTransitionName(userTransitionView, offersUsers.get(position).getUserId());

            // The handler captures position at bind time and looks the offer up again on click, so
            // it reads whatever entry sits at that index when clicked.
            viewHolder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            // Ignore clicks that come within a second of the previous one
                            final long currentTimeMillis = System.currentTimeMillis();
                            // For example, with the last accepted click at 10000 ms, a click at
                            // 10600 ms gives 600 < 1000 and is dropped; a click at 11200 ms passes
                            // and becomes the new lastClickTime.
                            if (currentTimeMillis - lastClickTime < 1000L)
                                return;
                            lastClickTime = currentTimeMillis;

                            // With no listener, a click still updates lastClickTime but triggers
                            // nothing else.
                            if (listener != null) {
                                final Offer clickedOffer = offersUsers.get(position).getOffer();
                                listener.onOfferClicked(position, clickedOffer, viewHolder.getOfferImage(), viewHolder.getUserImage());
                            }
                        }
                    }

            );

        } else {
            Glide.with(context.getApplicationContext()).clear(viewHolder.getOfferImage());
            if (viewHolder.getTitleView() != null) {
                viewHolder.getTitleView().setText("");
            }
            // Removing the handler stops a recycled holder from keeping one bound to an earlier
            // position.
            viewHolder.itemView.setOnClickListener(null);
        }

    }

    @Override
    public long getItemId(final int position) {
        // The id equals the position, so an entry's id changes whenever it moves in the list.
        return (long) position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Every row has type 1, so any recycled holder can be reused at any position.
        return 1;
    }

    @Override
    public int getItemCount() {
        // The list is the caller's own reference, so the owner's changes reach the grid only after
        // the RecyclerView is notified.
        return offersUsers.size();
    }


    /**
     * Captures the four child views from the adapter's fields when constructed. Each holder keeps
     * its own references after the adapter fields move on to the next inflated card.
     */
    public final class OfferViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView offerImage;
        private final CircleImageView userImage;
        private final ImageView verifiedBadge;

        public OfferViewHolder(final View view) {
            super(view);
            // The views were looked up by the adapter right before this holder is created
            titleView = OffersAdapter.this.getTitleView();
            offerImage = OffersAdapter.this.getOfferImage();
            userImage = OffersAdapter.this.getUserImage();
            verifiedBadge = OffersAdapter.this.getVerifiedBadge();
        }

        public ImageView getOfferImage() {
            return offerImage;
        }

        public CircleImageView getUserImage() {
            return userImage;
        }

        public ImageView getVerifiedBadge() {
            return verifiedBadge;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }
}
