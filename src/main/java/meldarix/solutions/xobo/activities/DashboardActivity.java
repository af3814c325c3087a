/*
 * Abstract base for dashboard screens. It holds three Firebase queries, over offers, real-estate
 * offers and requests, each ordered by the dateCreated child, so a subclass can page through them.
 * Page size and retry limit are fixed constants, and one loaded-count per category is reset to
 * zero at every onStart. It also keeps the toolbar, the count and label TextViews, the profile
 * background image and an optional User. Subclasses must assign the views before reading them
 * through the getters, because each getter throws while its field is still null.
 */
package meldarix.solutions.xobo.activities;

import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

import meldarix.solutions.xobo.models.User;

public abstract class DashboardActivity extends BaseActivity {

    /**
     * Public so subclasses can bind them directly; reading them through the getters below fails
     * until they are set.
     */
    public TextView tvCountOffers;
    public TextView tvCountRequests;
    public TextView tvCountOffersLabel;
    public TextView tvCountRequestsLabel;
    public Toolbar toolbar;
    public ImageView profileBackgroundImageView;

    /**
     * Fixed page size of 10 and retry limit of 3, exposed only through getters with no setters.
     */
    private final int itemsPerPage = 10;
    private final int retryLimit = 3;
    /**
     * Per-category item counts that subclasses advance as pages arrive; onStart puts all three
     * back to 0.
     */
    private int offersLoaded;
    private int requestsLoaded;
    private int realEstateLoaded;

    /**
     * Built during construction through FirebaseDatabase.getInstance(), so the default Firebase
     * app must exist before this activity object is created. orderByChild sorts ascending, and
     * entries without dateCreated come first.
     */
    private final Query offersQuery = FirebaseDatabase.getInstance().getReference("/offers/").orderByChild("dateCreated");
    private final Query realEstateQuery = FirebaseDatabase.getInstance().getReference("/offers-real-estate/").orderByChild("dateCreated");
    private final Query requestsQuery = FirebaseDatabase.getInstance().getReference("/requests/").orderByChild("dateCreated");

    /**
     * May stay null; getCurrentUser returns whatever setUser last stored, with no check.
     */
    private User user;

    public final int getItemsPerPage() {
        return this.itemsPerPage;
    }

    public final int getRetryLimit() {
        return this.retryLimit;
    }

    public final int getOffersLoaded() {
        return this.offersLoaded;
    }

    public final void setOffersLoaded(int count) {
        this.offersLoaded = count;
    }

    public final int getRequestsLoaded() {
        return this.requestsLoaded;
    }

    public final void setRequestsLoaded(int count) {
        this.requestsLoaded = count;
    }

    public final int getRealEstateLoaded() {
        return this.realEstateLoaded;
    }

    public final void setRealEstateLoaded(int count) {
        this.realEstateLoaded = count;
    }

    public final void setAnimation(@NotNull Animation animation) {
        // The animation is not kept.
    }

    @NotNull
    public final ImageView getProfileBackgroundImage() {
        // Copied to a local so the null check and the return read the same reference.
        ImageView imageView = this.profileBackgroundImageView;
        if (imageView != null) {
            return imageView;
        } else {
            // Throws UninitializedPropertyAccessException naming the property; the throw null that
            // follows only satisfies Java's rule that the method must return or throw.
            Intrinsics.throwUninitializedPropertyAccessException("profileBackgroundImageView");
            throw null;
        }
    }

    public final void setProfileBackgroundImage(@NotNull ImageView imageView) {
        this.profileBackgroundImageView = imageView;
    }

    @NotNull
    public final Toolbar getToolbar() {
        Toolbar currentToolbar = this.toolbar;
        if (currentToolbar != null) {
            return currentToolbar;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            throw null;
        }
    }

    public final void setToolbar(@NotNull Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @NotNull
    public final TextView getTvCountOffers() {
        TextView textView = this.tvCountOffers;
        if (textView != null) {
            return textView;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tvCountOffers");
            throw null;
        }
    }

    public final void setTvCountOffers(@NotNull TextView textView) {
        this.tvCountOffers = textView;
    }

    @NotNull
    public final TextView getTvCountOffersLabel() {
        TextView textView = this.tvCountOffersLabel;
        if (textView != null) {
            return textView;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tvCountOffersLabel");
            throw null;
        }
    }

    public final void setTvCountOffersLabel(@NotNull TextView textView) {
        this.tvCountOffersLabel = textView;
    }

    @NotNull
    public final TextView getTvCountRequests() {
        TextView textView = this.tvCountRequests;
        if (textView != null) {
            return textView;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tvCountRequests");
            throw null;
        }
    }

    public final void setTvCountRequests(@NotNull TextView textView) {
        this.tvCountRequests = textView;
    }

    @NotNull
    public final TextView getTvCountRequestsLabel() {
        TextView textView = this.tvCountRequestsLabel;
        if (textView != null) {
            return textView;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tvCountRequestsLabel");
            throw null;
        }
    }

    public final void setTvCountRequestsLabel(@NotNull TextView textView) {
        this.tvCountRequestsLabel = textView;
    }

    @NotNull
    public final Query getOffersQuery() {
        // Returns the same Query instance on every call, so any ordering or limits a caller adds
        // build a new Query and leave this one unchanged.
        return this.offersQuery;
    }

    @NotNull
    public final Query getRealEstateQuery() {
        return this.realEstateQuery;
    }

    @NotNull
    public final Query getRequestsQuery() {
        return this.requestsQuery;
    }

    @Nullable
    protected final User getCurrentUser() {
        return this.user;
    }

    protected final void setUser(@Nullable User user) {
        this.user = user;
    }

    @Override
    protected void onStart() {
        // The superclass runs first, then all three counters drop to 0, so a screen that comes
        // back from the background counts its items from scratch.
        super.onStart();
        this.realEstateLoaded = 0;
        this.requestsLoaded = 0;
        this.offersLoaded = 0;
    }
}
