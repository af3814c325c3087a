/*
 * Builds a home screen of five horizontal lists (categories, banners, offers, real-estate offers
 * and requests) from the Repository singleton and sends taps to detail activities or back to
 * MainActivity. onCreate reads the user from the arguments, onCreateView inflates the layout once
 * and keeps it, and onViewCreated calls bindViews, which looks up the views, reloads the raw lists
 * and runs each setup method. The offer, real-estate and request setups filter by publication age,
 * keep one entry per user id, shuffle, cap the count, shuffle again and attach a new adapter;
 * banners skip the per-user step and categories are only sorted. This fragment is the click
 * listener for every adapter and for the see-more links. Category and see-more taps reset the
 * shared filtered-categories collection in HelperTools before reopening MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package meldarix.solutions.xobo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.takusemba.multisnaprecyclerview.MultiSnapRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.BannerDetailActivity;
import meldarix.solutions.xobo.activities.MainActivity;
import meldarix.solutions.xobo.activities.OfferDetailActivity;
import meldarix.solutions.xobo.activities.RealEstateOfferDetailActivity;
import meldarix.solutions.xobo.activities.RequestDetailActivity;
import meldarix.solutions.xobo.adapters.BannerAdapter;
import meldarix.solutions.xobo.adapters.CategoryAdapter;
import meldarix.solutions.xobo.adapters.HomeRequestsAdapter;
import meldarix.solutions.xobo.adapters.OffersAdapter;
import meldarix.solutions.xobo.adapters.RealEstateOffersAdapter;
import meldarix.solutions.xobo.listeners.BannerClickListener;
import meldarix.solutions.xobo.listeners.CategoryClickListener;
import meldarix.solutions.xobo.listeners.OfferClickListener;
import meldarix.solutions.xobo.listeners.OfferRealEstateClickListener;
import meldarix.solutions.xobo.listeners.RequestClickListener;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.BannerUser;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.Repository;

public final class HomeFragment extends Fragment implements BannerClickListener, OfferClickListener, OfferRealEstateClickListener, RequestClickListener, View.OnClickListener, CategoryClickListener {
    /**
     * Only touched by clearViewCache, which onDestroyView calls; while the field is null that call
     * does nothing.
     */
    private HashMap viewCache;

    /**
     * Set in onCreate from the "user" argument; the category and see-more handlers call
     * requireNonNull on it, so a fragment created without that argument throws
     * NullPointerException when those are tapped.
     */
    private User user;
    /**
     * Kept by the fragment instance across onDestroyView, so onCreateView inflates the layout only
     * on its first call and returns the same view afterwards.
     */
    private View rootView;
    private RecyclerView categoriesList;
    private MultiSnapRecyclerView bannersList;
    private BannerAdapter bannerAdapter;
    /**
     * Each raw list here is refilled from Repository by bindViews, and the matching displayed list
     * is rebuilt from it by a setup method and handed to a new adapter, so the displayed lists are
     * what the adapters hold.
     */
    private ArrayList<BannerUser> banners = new ArrayList<>();
    private List<BannerUser> displayedBanners = new ArrayList();
    private OffersAdapter offerAdapter;
    private ArrayList<OfferUser> offers = new ArrayList<>();
    private List<OfferUser> displayedOffers = new ArrayList();
    private RealEstateOffersAdapter realEstateAdapter;
    private ArrayList<RealEstateOfferUser> realEstateOffers = new ArrayList<>();
    private List<RealEstateOfferUser> displayedRealEstateOffers = new ArrayList();
    private HomeRequestsAdapter requestAdapter;
    private ArrayList<RequestUser> requests = new ArrayList<>();
    private List<RequestUser> displayedRequests = new ArrayList();
    private TextView seeMoreOffersView;
    private TextView seeMoreRealEstateView;
    private TextView seeMoreRequestsView;
    private RecyclerView offersList;
    private RecyclerView realEstateList;
    private RecyclerView requestsList;
    private CategoryAdapter categoryAdapter;

    /**
     * Shows published banners: entries whose Banner is null or unpublished are dropped, there is
     * no per-user limit, and at most 24 remain. For example, 30 published banners are shuffled,
     * the first 24 of that random order are kept and those 24 are shuffled again; 10 published
     * banners are all kept, only reordered.
     */
    private final void setupBanners() {
        List<BannerUser> publishedBanners = new ArrayList<>();
        for (BannerUser bannerUser : this.banners) {
            Banner banner = bannerUser.getBanner();
            if (banner != null && banner.getPublished()) {
                publishedBanners.add(bannerUser);
            }
        }

        this.displayedBanners = new ArrayList<>(publishedBanners);
        // Shuffling before the cut makes the 24 kept banners a random sample instead of the first
        // 24 in Repository order.
        Collections.shuffle(this.displayedBanners);
        if (this.displayedBanners.size() > 24) {
            // subList is only a view backed by the larger list, so it is copied into a new
            // ArrayList before the adapter receives it.
            List<BannerUser> firstBanners = this.displayedBanners.subList(0, 24);
            this.displayedBanners = new ArrayList<>(firstBanners);
        }

        Collections.shuffle(this.displayedBanners);
        Context activity = this.getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        FragmentActivity adapterActivity = this.getActivity();
        // Throws NullPointerException when the fragment is not attached to an activity;
        // setupCategories skips that case instead.
        Objects.requireNonNull(adapterActivity);

        this.bannerAdapter = new BannerAdapter(this.displayedBanners, adapterActivity, this);
        // Each step re-reads the field and checks it; if the layout has no list_banners view the
        // adapter is created but attached to nothing.
        MultiSnapRecyclerView bannersView = this.bannersList;
        if (bannersView != null) {
            bannersView.setLayoutManager(layoutManager);
        }

        bannersView = this.bannersList;
        if (bannersView != null) {
            bannersView.setAdapter(this.bannerAdapter);
        }

        bannersView = this.bannersList;
        if (bannersView != null) {
            bannersView.setHasFixedSize(true);
        }

        bannersView = this.bannersList;
        if (bannersView != null) {
            // SnapListener's snapped method is empty, so snapping to a banner triggers nothing
            // here.
            bannersView.setOnSnapListener(new SnapListener());
        }

        RecyclerView.Adapter adapter = this.bannerAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Does nothing while the fragment is detached. Otherwise it shows categories sorted by name,
     * with this fragment receiving the tapped category id in onCategoryClicked.
     */
    private final void setupCategories() {
        Context activity = this.getActivity();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        FragmentActivity currentActivity = this.getActivity();
        if (currentActivity != null) {
            FragmentActivity helperActivity = this.getActivity();
            Objects.requireNonNull(helperActivity);

            // HelperTools builds the category list from the activity; sortedWith returns a new
            // list ordered by CategoryNameComparator, leaving the source list unchanged.
            List categories = CollectionsKt.sortedWith(new HelperTools(helperActivity).getCategoriesOffersArray(), new CategoryNameComparator<>());
            FragmentActivity adapterActivity = this.getActivity();
            Objects.requireNonNull(adapterActivity);

            this.categoryAdapter = new CategoryAdapter(categories, adapterActivity, this);
            RecyclerView categoriesView = this.categoriesList;
            if (categoriesView != null) {
                categoriesView.setLayoutManager(mLayoutManager);
            }

            categoriesView = this.categoriesList;
            if (categoriesView != null) {
                categoriesView.setAdapter(this.categoryAdapter);
            }

            categoriesView = this.categoriesList;
            if (categoriesView != null) {
                categoriesView.setHasFixedSize(true);
            }

            RecyclerView.Adapter adapter = this.categoryAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * All three see-more links share this fragment as their listener; onClick tells them apart by
     * view id, and a link missing from the layout gets no listener.
     */
    private final void setupSeeMoreListeners() {
        TextView seeMoreView = this.seeMoreOffersView;
        if (seeMoreView != null) {
            seeMoreView.setOnClickListener(this);
        }

        seeMoreView = this.seeMoreRealEstateView;
        if (seeMoreView != null) {
            seeMoreView.setOnClickListener(this);
        }

        seeMoreView = this.seeMoreRequestsView;
        if (seeMoreView != null) {
            seeMoreView.setOnClickListener(this);
        }

    }

    /**
     * Shows offers published within the day, at most one per user and at most 20 in all. Nothing
     * happens while getContext is null, so an earlier offer adapter, if any, stays attached. The
     * per-user step runs before shuffling, so the offer kept for a user is the earliest one
     * passing the day check in Repository order: with offers a1 then a2 from user A, only a1 can
     * appear.
     */
    private final void setupOffers() {
        Context context = this.getContext();
        if (context != null) {
            List<OfferUser> publishedOffers = new ArrayList<>();
            for (OfferUser offerUser : this.offers) {
                // A new HelperTools is built for each offer; the day check is the only filter
                // applied here.
                if (new HelperTools(context).isPublishedWithinTheDay(offerUser)) {
                    publishedOffers.add(offerUser);
                }
            }

            this.displayedOffers = new ArrayList<>(publishedOffers);
            // Keep only the first offer of each user
            HashSet<Object> seenUserIds = new HashSet<>();
            List<OfferUser> offersPerUser = new ArrayList<>();
            for (OfferUser offerUser : this.displayedOffers) {
                // HashSet.add returns false for an id already seen, so later entries from that
                // user are dropped; a null user id is kept once, like any other value.
                if (seenUserIds.add(offerUser.getUserId())) {
                    offersPerUser.add(offerUser);
                }
            }

            // toMutableList gives a list that Collections.shuffle can reorder in place.
            this.displayedOffers = CollectionsKt.toMutableList(offersPerUser);
            Collections.shuffle(this.displayedOffers);
            // Cap example: 35 distinct users leave 35 offers, the shuffle randomizes them and the
            // first 20 are copied out; a count of 20 or fewer is left alone.
            if (this.displayedOffers.size() > 20) {
                List<OfferUser> firstOffers = this.displayedOffers.subList(0, 20);
                this.displayedOffers = new ArrayList<>(firstOffers);
            }

            // The second shuffle reorders the kept offers once more before they reach the adapter.
            Collections.shuffle(this.displayedOffers);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            // The adapter is built with the context and this fragment, which receives taps in
            // onOfferClicked.
            this.offerAdapter = new OffersAdapter(this.displayedOffers, context, this);
            RecyclerView offersView = this.offersList;
            if (offersView != null) {
                offersView.setLayoutManager(layoutManager);
            }

            offersView = this.offersList;
            if (offersView != null) {
                offersView.setAdapter(this.offerAdapter);
            }

            offersView = this.offersList;
            if (offersView != null) {
                offersView.setHasFixedSize(true);
            }

            RecyclerView.Adapter adapter = this.offerAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Same pipeline as setupOffers with a one-week publication window and a cap of 10. Unlike
     * setupOffers it has no detached guard: requireNonNull throws NullPointerException while the
     * fragment has no activity, either inside the loop or, with no real-estate offers, at the
     * later activity check.
     */
    private final void setupRealEstateOffers() {
        List<RealEstateOfferUser> publishedRealEstateOffers = new ArrayList<>();
        for (RealEstateOfferUser realEstateOfferUser : this.realEstateOffers) {
            FragmentActivity helperActivity = this.getActivity();
            Objects.requireNonNull(helperActivity);
            if (new HelperTools(helperActivity).isPublishedWithinTheWeek(realEstateOfferUser)) {
                publishedRealEstateOffers.add(realEstateOfferUser);
            }
        }

        this.displayedRealEstateOffers = new ArrayList<>(publishedRealEstateOffers);
        // Keep only the first offer of each user
        HashSet<Object> seenUserIds = new HashSet<>();
        List<RealEstateOfferUser> offersPerUser = new ArrayList<>();
        for (RealEstateOfferUser realEstateOfferUser : this.displayedRealEstateOffers) {
            // The first offer per user id in Repository order survives, since this runs before any
            // shuffle.
            if (seenUserIds.add(realEstateOfferUser.getUserId())) {
                offersPerUser.add(realEstateOfferUser);
            }
        }

        this.displayedRealEstateOffers = CollectionsKt.toMutableList(offersPerUser);
        Collections.shuffle(this.displayedRealEstateOffers);
        // Example: 14 distinct users give 14 offers; after shuffling, 10 of them are kept.
        if (this.displayedRealEstateOffers.size() > 10) {
            List<RealEstateOfferUser> firstOffers = this.displayedRealEstateOffers.subList(0, 10);
            this.displayedRealEstateOffers = new ArrayList<>(firstOffers);
        }

        Collections.shuffle(this.displayedRealEstateOffers);
        Context activity = this.getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        FragmentActivity adapterActivity = this.getActivity();
        Objects.requireNonNull(adapterActivity);

        // Taps come back to onOfferRealEstateClicked on this fragment.
        this.realEstateAdapter = new RealEstateOffersAdapter(this.displayedRealEstateOffers, adapterActivity, this);
        RecyclerView realEstateView = this.realEstateList;
        if (realEstateView != null) {
            realEstateView.setLayoutManager(layoutManager);
        }

        realEstateView = this.realEstateList;
        if (realEstateView != null) {
            realEstateView.setAdapter(this.realEstateAdapter);
        }

        realEstateView = this.realEstateList;
        if (realEstateView != null) {
            realEstateView.setHasFixedSize(true);
        }

        RecyclerView.Adapter adapter = this.realEstateAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Requests follow the same path as offers: published within the day, one per user id, shuffled
     * and capped at 10. It also needs an attached activity and throws NullPointerException without
     * one.
     */
    private final void setupRequests() {
        List<RequestUser> publishedRequests = new ArrayList<>();
        for (RequestUser requestUser : this.requests) {
            FragmentActivity helperActivity = this.getActivity();
            Objects.requireNonNull(helperActivity);
            if (new HelperTools(helperActivity).isPublishedWithinTheDay(requestUser)) {
                publishedRequests.add(requestUser);
            }
        }

        this.displayedRequests = new ArrayList<>(publishedRequests);
        // Keep only the first request of each user
        HashSet<Object> seenUserIds = new HashSet<>();
        List<RequestUser> requestsPerUser = new ArrayList<>();
        for (RequestUser requestUser : this.displayedRequests) {
            if (seenUserIds.add(requestUser.getUserId())) {
                requestsPerUser.add(requestUser);
            }
        }

        this.displayedRequests = CollectionsKt.toMutableList(requestsPerUser);
        // The order filter, per-user step, shuffle, cap matters: running the per-user step after
        // the shuffle would make the request kept for each user random instead of the earliest
        // one.
        Collections.shuffle(this.displayedRequests);
        if (this.displayedRequests.size() > 10) {
            List<RequestUser> firstRequests = this.displayedRequests.subList(0, 10);
            this.displayedRequests = new ArrayList<>(firstRequests);
        }

        Collections.shuffle(this.displayedRequests);
        Context activity = this.getActivity();
        Objects.requireNonNull(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        FragmentActivity adapterActivity = this.getActivity();
        Objects.requireNonNull(adapterActivity);

        // Taps on requests reach onRequestClicked on this fragment.
        this.requestAdapter = new HomeRequestsAdapter(this.displayedRequests, adapterActivity, this);
        RecyclerView requestsView = this.requestsList;
        if (requestsView != null) {
            requestsView.setLayoutManager(layoutManager);
        }

        requestsView = this.requestsList;
        if (requestsView != null) {
            requestsView.setAdapter(this.requestAdapter);
        }

        requestsView = this.requestsList;
        if (requestsView != null) {
            requestsView.setHasFixedSize(true);
        }

        RecyclerView.Adapter adapter = this.requestAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Assigns the view fields first because every setup method attaches to them and skips a null
     * one; then sets the shared see-more label, reloads the raw lists and runs the setups. Each
     * call creates fresh adapters, so binding again replaces the lists' contents rather than
     * appending to them.
     */
    private final void bindViews(View view) {
        this.bannersList = (MultiSnapRecyclerView) view.findViewById(R.id.list_banners);
        this.offersList = (RecyclerView) view.findViewById(R.id.list_offers);
        this.categoriesList = (RecyclerView) view.findViewById(R.id.list_categories);
        this.realEstateList = (RecyclerView) view.findViewById(R.id.list_real_estate);
        this.requestsList = (RecyclerView) view.findViewById(R.id.list_requests);
        this.seeMoreOffersView = (TextView) view.findViewById(R.id.see_more_offers);
        this.seeMoreRealEstateView = (TextView) view.findViewById(R.id.see_more_real_estate);
        this.seeMoreRequestsView = (TextView) view.findViewById(R.id.see_more_requests);
        // getResources requires an attached context; Fragment throws IllegalStateException
        // otherwise.
        String semoreText = this.getResources().getString(R.string.activity_home_see_more);
        TextView seeMoreView = this.seeMoreOffersView;
        if (seeMoreView != null) {
            seeMoreView.setText(semoreText);
        }

        seeMoreView = this.seeMoreRealEstateView;
        if (seeMoreView != null) {
            seeMoreView.setText(semoreText);
        }

        seeMoreView = this.seeMoreRequestsView;
        if (seeMoreView != null) {
            seeMoreView.setText(semoreText);
        }

        // The raw lists are refilled from the repository each time the view is bound.
        this.offers.clear();
        this.banners.clear();
        this.realEstateOffers.clear();
        this.requests.clear();
        // Clearing first matters because these fields outlive the view: without it, a recreated
        // view would append the Repository data a second time.
        this.offers.addAll(Repository.Companion.getInstance().getArrayOffersUsers());
        this.banners.addAll(Repository.Companion.getInstance().getArrayBannersUsers());
        this.realEstateOffers.addAll(Repository.Companion.getInstance().getArrayRealEstateOffersUsers());
        this.requests.addAll(Repository.Companion.getInstance().getArrayRequestsUsers());
        this.setupCategories();
        this.setupBanners();
        this.setupOffers();
        this.setupRealEstateOffers();
        this.setupRequests();
        this.setupSeeMoreListeners();
    }

    /**
     * Opens OfferDetailActivity with the tapped offer. On API 21 and above it also passes both
     * image views' transition names and starts a scene transition that shares those two views;
     * below that the activity starts without shared elements.
     */
    @Override
    public void onOfferClicked(int position, @NonNull Offer offer, @NonNull ImageView sharedOfferImageView, @NonNull ImageView sharedUserImageView) {
        Intent intent = new Intent(this.getContext(), OfferDetailActivity.class);
        intent.putExtra("EXTRA_OFFER_ITEM", offer);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("offer_image_transition_name", ViewCompat.getTransitionName(sharedOfferImageView));
            intent.putExtra("offer_user_image_transition_name", ViewCompat.getTransitionName(sharedUserImageView));
            Pair p1 = Pair.create(sharedOfferImageView, ViewCompat.getTransitionName(sharedOfferImageView));
            Pair p2 = Pair.create(sharedUserImageView, ViewCompat.getTransitionName(sharedUserImageView));
            FragmentActivity activity = this.getActivity();
            // Throws NullPointerException if the tap arrives after the fragment has detached.
            Objects.requireNonNull(activity);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair[]{p1, p2});
            this.startActivity(intent, options.toBundle());
        } else {
            this.startActivity(intent);
        }

    }

    /**
     * Runs after onCreateView on every view creation, including when rootView is reused, so
     * bindViews reloads and rebuilds all lists each time.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindViews(view);
    }


    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }


    @Override
    public void onCategoryClicked(int categoryId) {
        // The tapped category id becomes the only entry in the shared filtered-categories
        // collection. The same collection is cleared by the see-more links.
        HelperTools.Companion.getFilteredCategories().clear();
        HelperTools.Companion.getFilteredCategories().add(categoryId);
        // MainActivity is reopened with FLAG_ACTIVITY_CLEAR_TOP, the user, fragment id 0 and the
        // category id; overridePendingTransition(0, 0) turns off the switch animation.
        Intent intent = new Intent(this.getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The filtered collection is already changed before this check, so a null user throws only
        // after the category has been stored.
        Objects.requireNonNull(this.user);
        intent.putExtra("user", this.user);
        intent.putExtra("selected_fragment_id", 0);
        intent.putExtra("selected_category_id", categoryId);
        this.startActivity(intent);
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
        }

    }

    /**
     * Same shared-element pattern as onOfferClicked, opening RealEstateOfferDetailActivity with
     * its own extra keys for the item and the two transition names.
     */
    @Override
    public void onOfferRealEstateClicked(int position, @NonNull OfferRealEstate offerRealEstate, @NonNull ImageView sharedImageView, @NonNull ImageView userImageView) {
        Intent intent = new Intent(this.getContext(), RealEstateOfferDetailActivity.class);
        intent.putExtra("EXTRA_PRO_AD_ITEM", offerRealEstate);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("EXTRA_PRO_AD_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(sharedImageView));
            intent.putExtra("EXTRA_PRO_AD_COMPANY_TRANSITION_NAME", ViewCompat.getTransitionName(userImageView));
            Pair p1 = Pair.create(sharedImageView, ViewCompat.getTransitionName(sharedImageView));
            Pair p2 = Pair.create(userImageView, ViewCompat.getTransitionName(userImageView));
            FragmentActivity activity = this.getActivity();
            Objects.requireNonNull(activity);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair[]{p1, p2});
            this.startActivity(intent, options.toBundle());
        } else {
            this.startActivity(intent);
        }

    }

    /**
     * Opens BannerDetailActivity with the banner, sharing the banner and user images on API 21 and
     * above.
     */
    @Override
    public void onBannerClicked(int position, @NonNull Banner banner, @NonNull ImageView sharedBannerImageView, @NonNull ImageView sharedUserImageView) {
        Intent intent = new Intent(this.getContext(), BannerDetailActivity.class);
        intent.putExtra("EXTRA_BANNER_ITEM", banner);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("EXTRA_BANNER_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(sharedBannerImageView));
            intent.putExtra("EXTRA_USER_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(sharedUserImageView));
            Pair p1 = Pair.create(sharedBannerImageView, ViewCompat.getTransitionName(sharedBannerImageView));
            Pair p2 = Pair.create(sharedUserImageView, ViewCompat.getTransitionName(sharedUserImageView));
            FragmentActivity activity = this.getActivity();
            Objects.requireNonNull(activity);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair[]{p1, p2});
            this.startActivity(intent, options.toBundle());
        } else {
            this.startActivity(intent);
        }

    }

    /**
     * Only the user image is shared here, so the scene transition gets a single pair.
     */
    @Override
    public void onRequestClicked(int position, @NonNull Request request, @NonNull ImageView sharedUserImageView) {
        Intent intent = new Intent(this.getContext(), RequestDetailActivity.class);
        intent.putExtra("EXTRA_REQUEST_ITEM", request);
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("EXTRA_USER_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(sharedUserImageView));
            Pair p1 = Pair.create(sharedUserImageView, ViewCompat.getTransitionName(sharedUserImageView));
            FragmentActivity activity = this.getActivity();
            Objects.requireNonNull(activity);

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair[]{p1});
            this.startActivity(intent, options.toBundle());
        } else {
            this.startActivity(intent);
        }

    }


    /**
     * Tells the see-more links apart by comparing boxed view ids with Objects.equals and sends
     * MainActivity a fragment id: 0 for offers, 1 for real estate, 2 for requests. Each branch
     * empties the filtered-categories collection that onCategoryClicked fills. A view matching no
     * link starts nothing; a null v gives a null id, which equals only the id side of a link view
     * that is itself null.
     */
    @Override
    public void onClick(@Nullable View v) {
        Intent intent = new Intent(this.getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Objects.equals((v != null ? v.getId() : null), this.seeMoreOffersView != null ? this.seeMoreOffersView.getId() : null)) {
            HelperTools.Companion.getFilteredCategories().clear();
            Objects.requireNonNull(this.user);
            intent.putExtra("user", this.user);
            intent.putExtra("selected_fragment_id", 0);
            this.startActivity(intent);
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.overridePendingTransition(0, 0);
            }
        } else if (Objects.equals((v != null ? v.getId() : null), this.seeMoreRealEstateView != null ? this.seeMoreRealEstateView.getId() : null)) {
            HelperTools.Companion.getFilteredCategories().clear();
            Objects.requireNonNull(this.user);
            intent.putExtra("user", this.user);
            intent.putExtra("selected_fragment_id", 1);
            this.startActivity(intent);
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.overridePendingTransition(0, 0);
            }
        } else if (Objects.equals(v != null ? v.getId() : null, this.seeMoreRequestsView != null ? this.seeMoreRequestsView.getId() : null)) {
            HelperTools.Companion.getFilteredCategories().clear();
            Objects.requireNonNull(this.user);
            intent.putExtra("user", this.user);
            intent.putExtra("selected_fragment_id", 2);
            this.startActivity(intent);
            Activity activity = this.getActivity();
            if (activity != null) {
                activity.overridePendingTransition(0, 0);
            }
        }

    }

    /**
     * Enables the options menu and reads the user parcel from the arguments; with no arguments the
     * user stays null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        Bundle b = this.getArguments();
        this.user = b != null ? (User)b.getParcelable("user") : null;
    }

    /**
     * Inflating with attachToRoot false leaves adding the view to the fragment machinery; later
     * calls hand back the stored rootView instead of inflating again.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_home, container, false);
        }

        return this.rootView;
    }

    /**
     * Empties viewCache after the superclass tears the view down; rootView and the list fields are
     * not reset, so the next onCreateView reuses them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

}
