/*
 * Binds a list of banner entries into cards sized from the screen width. Each entry pairs a banner
 * with its posting user, and each card shows a cover image, a lowercased title, and the user's
 * avatar and name with a verified badge. onCreateViewHolder inflates a card, stores its views in
 * adapter fields, then builds a holder that copies those fields, so the lookups must come before
 * the holder is constructed. onBindViewHolder loads images with Glide, gives both images
 * transition names and sets a click handler that passes the position, banner and both image views
 * to the listener. The last-click time is one field shared by every card, so the one-second window
 * applies across all items.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.listeners.BannerClickListener;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.BannerUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Repository;
import meldarix.solutions.xobo.utils.DimensionHelper;

public final class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    /**
     * Read by position on every bind and again inside each click handler.
     */
    private final List<BannerUser> banners;
    private final Context context;
    private final BannerClickListener listener;
    /**
     * These five fields hold the views of the most recently inflated card. They are meaningful
     * only between the lookups in onCreateViewHolder and the holder constructor that copies them.
     */
    private ConstraintLayout layout;
    private ImageView bannerImageView;
    private TextView usernameView;
    private CircleImageView userImageView;
    private TextView titleView;
    /**
     * Regular font, loaded in onCreateViewHolder and applied to titles on bind. It stays null
     * until the first holder is created.
     */
    private Typeface typeface;
    /**
     * Shared by all cards and set at construction, so a click within a second of creating the
     * adapter is also ignored.
     */
    private long lastClickTime;

    public BannerAdapter(List<BannerUser> banners, Context context, BannerClickListener listener) {
        super();

        this.banners = banners;
        this.context = context;
        this.listener = listener;
        // With stable ids on, RecyclerView matches items across changes by getItemId, and that id
        // is simply the position.
        setHasStableIds(true);

        lastClickTime = System.currentTimeMillis();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a recycled holder is only reused for the same
        // position and onCreateViewHolder runs for each new position.
        return position;
    }

    /**
     * Both the verified and the unverified branch set the border colour and the end drawable, so
     * rebinding never leaves the other state's styling behind.
     */
    private void bindUser(final BannerViewHolder viewHolder, User userInfo) {
        TextView username_text = viewHolder.getUsername();
        if (username_text != null) {
            username_text.setText(userInfo.getUsername());
        }
        // An empty image URL shows the bundled placeholder instead of starting a Glide load.
        boolean hasImageUrl = !userInfo.getImageUrl().isEmpty();
        if (hasImageUrl) {
            // Glide requests made with the application context follow the app's lifetime, not the
            // screen's.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context.getApplicationContext())
                    .load(userInfo.getImageUrl());
            requestBuilder.into(viewHolder.getUserImage());
        }
        else {
            CircleImageView user_image = viewHolder.getUserImage();
            if (user_image != null) {
                user_image.setImageResource(R.drawable.user_empty_profile_picture);
            }
        }
        // Verification is a membership test of the user id in the repository's list. For example,
        // an id in the list gets a primary-colour border and the badge; any other id gets the
        // light border and no badge.
        ArrayList<String> arrayVerifiedUserIDs = Repository.Companion.getInstance()
                .getArrayVerifiedUsersIDs();
        if (arrayVerifiedUserIDs.contains(userInfo.getUserId())) {
            CircleImageView user_image2 = viewHolder.getUserImage();
            if (user_image2 != null) {
                user_image2.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
            TextView username_text2 = viewHolder.getUsername();
            if (username_text2 != null) {
                // The badge goes in the end (right) slot, and the zeros leave the other three
                // slots empty.
                username_text2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verify_circled, 0);
            }
        }
        else {
            CircleImageView user_image3 = viewHolder.getUserImage();
            if (user_image3 != null) {
                user_image3.setBorderColor(ContextCompat.getColor(context, R.color.textColorF2));
            }
            TextView username_text3 = viewHolder.getUsername();
            if (username_text3 != null) {
                username_text3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    public final ImageView getBannerImageView() {
        return bannerImageView;
    }

    public final CircleImageView getUserImageView() {
        return userImageView;
    }

    public final TextView getTitleView() {
        return titleView;
    }

    public final TextView getUsernameView() {
        return usernameView;
    }

    @Override
    public void onBindViewHolder(final BannerViewHolder viewHolder, final int position) {
        // Only entries with a non-null banner are bound and get a click handler. A null banner
        // leaves the card as inflated.
        Banner banner = banners.get(position).getBanner();
        if (banner != null) {
            boolean hasImageUrl = banner.getCoverImageUrl().length() > 0;
            if (hasImageUrl) {
                RequestBuilder<Drawable> requestBuilder = Glide.with(context.getApplicationContext())
                        .load(banner.getCoverImageUrl());

                // The cross-fade blends the cover image in when the load finishes.
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                requestBuilder.into(viewHolder.getBannerImage());
            }
            User user = banners.get(position).getUser();
            if (user != null) {
                bindUser(viewHolder, user);
            }
            TextView title = viewHolder.getTitle();
            String lowerCase = banner.getTitle();
            Locale locale = Locale.getDefault();
            // Lowercasing uses the device locale, so locale-specific case rules apply; in a
            // Turkish locale, for example, "I" becomes a dotless i.
            title.setText(lowerCase.toLowerCase(locale));
            viewHolder.getTitle().setTextColor(ContextCompat.getColor(context, android.R.color.black));
            viewHolder.getTitle().setTypeface(typeface);
            ImageView banner_imageview = viewHolder.getBannerImage();
            // The transition names come from the banner id and the user id, and these same two
            // views are handed to the listener on click.
            ViewCompat.setTransitionName(banner_imageview, banners.get(position).getBannerId());
            CircleImageView user_imageview = viewHolder.getUserImage();
            ViewCompat.setTransitionName(user_imageview, banners.get(position).getUserId());
            // position is captured at bind time, and the click reports that value.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long currentTime = System.currentTimeMillis();
                    // Ignore clicks that follow the previous one within a second
                    if (currentTime - lastClickTime < 1000) {
                        return;
                    }
                    // Only accepted clicks move the reference time. With the last accepted click
                    // at 10000 ms, a click at 10700 is dropped, and one at 11000 is accepted and
                    // becomes the new reference.
                    lastClickTime = currentTime;

                    // Without a listener, an accepted click still resets the one-second window but
                    // does nothing else.
                    if (listener != null) {
                        // The banner is read from the list again at click time rather than reusing
                        // the one bound above.
                        Banner clickedBanner = banners.get(position).getBanner();
                        listener.onBannerClicked(position, clickedBanner,
                                viewHolder.getBannerImage(), viewHolder.getUserImage());
                    }
                }
            });
        }
    }

    @Override
    public BannerViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The width comes from the whole display through the system resources, not from the parent
        // RecyclerView.
        Resources system = Resources.getSystem();
        int displayWidth = system.getDisplayMetrics().widthPixels;
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_banner_home, parent, false);
        layout = rootView.findViewById(ViewIds.banner_container);
        if (layout != null) {
            ViewGroup.LayoutParams layoutparams = layout.getLayoutParams();
            if (layoutparams != null) {
                // The card width is the screen width minus four 16dp gaps. For example, on a
                // 1080px screen where dpToPx(16) returns 42, the width is 1080 - 168 = 912px.
                layoutparams.width = displayWidth - DimensionHelper.INSTANCE.dpToPx(16) * 4;
            }
        }
        // These lookups must stay before the holder constructor below, because it copies these
        // fields.
        bannerImageView = rootView.findViewById(ViewIds.banner_imageview);
        usernameView = rootView.findViewById(ViewIds.banner_username);
        userImageView = rootView.findViewById(ViewIds.banner_user_imageview);
        titleView = rootView.findViewById(ViewIds.banner_title);
        typeface = ResourcesCompat.getFont(parent.getContext(),
                R.font.open_sans_regular);
        ResourcesCompat.getFont(parent.getContext(),
                R.font.open_sans_bold);
        return new BannerViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

    /**
     * Holds a card's four views, taking them from the adapter's fields rather than looking them up
     * in the view it is given.
     */
    public final class BannerViewHolder extends RecyclerView.ViewHolder {
        private final TextView usernameView;
        private final ImageView bannerImageView;
        private final CircleImageView userImageView;
        private final TextView titleView;

        public BannerViewHolder(View view) {
            super(view);
            // The views are the ones the adapter looked up last in onCreateViewHolder
            this.usernameView = BannerAdapter.this.getUsernameView();
            this.bannerImageView = BannerAdapter.this.getBannerImageView();
            this.userImageView = BannerAdapter.this.getUserImageView();
            this.titleView = BannerAdapter.this.getTitleView();
        }

        public final ImageView getBannerImage() {
            return bannerImageView;
        }

        public final CircleImageView getUserImage() {
            return userImageView;
        }

        public final TextView getTitle() {
            return titleView;
        }

        public final TextView getUsername() {
            return usernameView;
        }
    }
}
