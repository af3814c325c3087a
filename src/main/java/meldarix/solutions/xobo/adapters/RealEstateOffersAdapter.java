/*
 * Binds real-estate offer entries into fixed-width cards for a RecyclerView grid, loading the
 * first listing image and the owner's avatar through Glide. onCreateViewHolder inflates and sizes
 * a card and stores its child views in adapter fields. The RealEstateOfferViewHolder constructor
 * then copies those fields, so the lookups must come before the holder is created.
 * onBindViewHolder fills a card from the entry at that position and installs a click handler that
 * passes the offer and both image views to the OfferRealEstateClickListener, with one one-second
 * throttle shared by all cards. Each position reports its own view type, so a holder is recycled
 * only for the same index.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.content.res.Resources;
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
import meldarix.solutions.xobo.listeners.OfferRealEstateClickListener;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.DimensionHelper;
import meldarix.solutions.xobo.utils.Repository;
import kotlin.text.StringsKt;

public final class RealEstateOffersAdapter extends RecyclerView.Adapter<RealEstateOffersAdapter.RealEstateOfferViewHolder> {
    /**
     * These view fields hold the views of the card inflated most recently. They only carry those
     * views to the next holder's constructor and are overwritten on each onCreateViewHolder call.
     */
    private CardView cardView;
    private ImageView offerImage;
    private CircleImageView userImage;
    private ImageView verifiedBadge;
    private TextView titleView;
    private List<RealEstateOfferUser> offers;
    private final Context context;
    /**
     * Time of the last accepted click, shared by all cards. It is set at construction, so clicks
     * in the first second afterwards are ignored.
     */
    private long lastClickTime;
    private final OfferRealEstateClickListener listener;

    public RealEstateOffersAdapter(final List<RealEstateOfferUser> offers, final Context context, final OfferRealEstateClickListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        lastClickTime = System.currentTimeMillis();
        // Stable ids make RecyclerView match items by getItemId, which returns the position.
        setHasStableIds(true);
        this.offers = offers;
    }

    /**
     * These getters hand the views found by the last onCreateViewHolder to the holder constructor.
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
     * Loads the avatar from the user's image URL. An empty URL shows the placeholder without
     * cancelling any Glide request on that view. A user id found in the repository's verified list
     * gets a visible badge and a colorPrimary border; any other user gets a hidden badge and a
     * textColorF2 border.
     */
    private void bindUser(final RealEstateOfferViewHolder viewHolder, final User user) {
        final String imageUrl = user.getImageUrl();
        final boolean hasImage = imageUrl.length() > 0;

        if (hasImage) {
            final RequestBuilder<Drawable> builder;

            builder = Glide.with(context.getApplicationContext())
                    .load(user.getImageUrl());

            final CircleImageView avatar = viewHolder.getUserImage();

            builder.into(avatar);
        } else {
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
    public RealEstateOfferViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final Resources system = Resources.getSystem();
        // This is the full display width in pixels, not the parent view's width.
        final int screenWidth = system.getDisplayMetrics().widthPixels;

        final View rootView = LayoutInflater.from(context).inflate(R.layout.item_real_estate_home, parent, false);
        // Four 16dp margins are removed, the rest is halved for two columns, and a 50th of it is
        // taken off. For example, at 1080 px with dpToPx(16) returning 42: 912/2 - 912/50 = 456 -
        // 18 = 438 px. The integer divisions truncate.
        final int mScreenWidth = (screenWidth - DimensionHelper.INSTANCE.dpToPx(16) * 4) / 2 - (screenWidth - DimensionHelper.INSTANCE.dpToPx(16) * 4) / 50;
        // A lookup that finds nothing leaves its field null; the card check here and the title
        // checks in onBindViewHolder skip such views.
        cardView = rootView.findViewById(ViewIds.realEstateCard);
        if (cardView != null) {
            final ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = mScreenWidth;
            }
        }
        titleView = rootView.findViewById(ViewIds.realEstateTitle);
        offerImage = rootView.findViewById(ViewIds.realEstateImage);
        userImage = rootView.findViewById(ViewIds.realEstateUserImage);
        verifiedBadge = rootView.findViewById(ViewIds.verifiedBadge);
        // The holder constructor copies the fields set just above, so all lookups must precede
        // this line.
        return new RealEstateOfferViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final RealEstateOfferViewHolder viewHolder, final int position) {

        // An entry without an offer changes nothing on the card, which keeps the content and click
        // handler from any earlier bind.
        final OfferRealEstate offer = offers.get(position).getOffer();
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
                // Glide.with(context) ties the request to the context passed in, so with an
                // Activity context the load follows that activity's lifecycle.
                builder = Glide.with(context)
                        .load(urls != null ? urls.get(0) : null);

                // Cross-fades from whatever the view shows into the loaded image.
                builder.transition(DrawableTransitionOptions.withCrossFade());
                final ImageView offerImageView = viewHolder.getOfferImage();
                builder.into(offerImageView);
            } else {
                Glide.with(context).clear(viewHolder.getOfferImage());
            }
            final User user = offers.get(position).getUser();
            // With no user, the avatar, badge and border are left as they were.
            if (user != null) {
                bindUser(viewHolder, user);
            }

            // The font is set on every bind; the holder gets no font at creation.
            final TextView styledTitleView = viewHolder.getTitleView();
            if (styledTitleView != null) {
                styledTitleView.setTypeface(ResourcesCompat.getFont(context, R.font.open_sans_regular));
            }

            final TextView titleTextView = viewHolder.getTitleView();
            if (titleTextView != null) {
                // Only the first character is upper-cased with the device locale; for example,
                // "flat in town" becomes "Flat in town".
                titleTextView.setText(StringsKt.capitalize(offer.getTitle(), Locale.getDefault()));
            }
            final ImageView offerTransitionView = viewHolder.getOfferImage();
            // Both transition names are taken from the entry's ids, so a shared-element transition
            // started from the listener can find the two views.
            ViewCompat.setTransitionName(offerTransitionView, offers.get(position).getOfferId());

            final CircleImageView userTransitionView = viewHolder.getUserImage();
            ViewCompat.setTransitionName(userTransitionView, offers.get(position).getUserId());

            // The handler keeps the bind-time position and fetches the offer at that index when
            // clicked.
            viewHolder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            // Ignore clicks that come within a second of the previous one
                            final long currentTimeMillis = System.currentTimeMillis();
                            // For example, with the last accepted click at 5000 ms, a click at
                            // 5400 ms is dropped (400 < 1000); one at 6100 ms is accepted and
                            // stored.
                            if (currentTimeMillis - lastClickTime < 1000L)
                                return;
                            lastClickTime = currentTimeMillis;

                            // With no listener, the click only updates lastClickTime.
                            if (listener != null) {
                                final OfferRealEstate clickedOffer = offers.get(position).getOffer();
                                listener.onOfferRealEstateClicked(position, clickedOffer, viewHolder.getOfferImage(), viewHolder.getUserImage());
                            }
                        }
                    }
            );
        }

    }

    @Override
    public long getItemId(final int position) {
        // The id is the position, so an entry's id changes when it moves.
        return (long) position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Each position is its own view type. The recycled pool only hands a holder back to the
        // same position, so a new card is inflated for each position shown for the first time.
        return position;
    }

    @Override
    public int getItemCount() {
        // The caller's list is used directly; its changes appear after the RecyclerView is
        // notified.
        return offers.size();
    }
    
    /**
     * Keeps its own references to the four child views, copied from the adapter's fields at
     * construction, so later inflations do not change them.
     */
    public final class RealEstateOfferViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView offerImage;
        private final CircleImageView userImage;
        private final ImageView verifiedBadge;

        public RealEstateOfferViewHolder(final View view) {
            super(view);
            // The views were looked up by the adapter right before this holder is created
            titleView = RealEstateOffersAdapter.this.getTitleView();
            offerImage = RealEstateOffersAdapter.this.getOfferImage();
            userImage = RealEstateOffersAdapter.this.getUserImage();
            verifiedBadge = RealEstateOffersAdapter.this.getVerifiedBadge();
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
