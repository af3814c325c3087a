/*
 * Shows the offers saved as favorites in local storage in a two-column grid, with a menu for going
 * back and refreshing. On each view creation, onViewCreated reads the stored list, wraps it in a
 * new adapter and registers the inherited observer, and onDestroyView unregisters it.
 * onItemsChanged shows or hides the empty view through findCachedView, whose cache is emptied when
 * the view is destroyed. Refresh detaches and re-attaches the fragment, so the view callbacks run
 * again and storage is read again, while the inflated root view is reused.
 */
package meldarix.solutions.xobo.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;
import java.util.ArrayList;
import java.util.HashMap;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.activities.OfferDetailActivity;
import meldarix.solutions.xobo.adapters.OfferAdapter;
import meldarix.solutions.xobo.listeners.OfferClickListener;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.TinyDB;

public final class FavoritesFragment extends ObservingFragment implements OfferClickListener {

    private OfferAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Maps view ids to found views; created lazily by findCachedView and emptied in
     * onViewDestroyed.
     */
    private HashMap viewCache;

    private ArrayList<Offer> offers;

    /**
     * Inflated once in onCreateView and returned again on later view creations, so a refresh
     * reuses the same view tree.
     */
    private View rootView;

    // Detaching and re-attaching the fragment rebuilds its view
    private void reloadFragment() {
        // getFragmentManager is null while the fragment is not attached, and requireNonNull then
        // throws instead of building a transaction.
        final FragmentManager fragmentManager = getFragmentManager();
        Objects.requireNonNull(fragmentManager);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Detach and attach go in one transaction, so the fragment stays in place while its view
        // lifecycle runs again; commit schedules this rather than running it at once.
        transaction.detach(this);
        transaction.attach(this);
        transaction.commit();
    }

    @Override
    public void onOfferClicked(int position, Offer offer, ImageView shardOfferImageView, ImageView shardUserImageView) {
        Intent intent = new Intent(getActivity(),
                OfferDetailActivity.class);
        intent.putExtra("EXTRA_OFFER_ITEM", offer);

        // Shared-element transitions exist from API 21, so only there are the transition names
        // passed on for the detail screen to match and the two images handed to the scene
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra("offer_image_transition_name", ViewCompat.getTransitionName(shardOfferImageView));
            intent.putExtra("offer_user_image_transition_name",
                    ViewCompat.getTransitionName(shardUserImageView));

            Pair<View, String> offerPair = Pair
                    .create((View) shardOfferImageView, ViewCompat.getTransitionName(shardOfferImageView));
            Pair<View, String> userPair = Pair
                    .create((View) shardUserImageView, ViewCompat.getTransitionName(shardUserImageView));
            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,

                    offerPair, userPair);
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home: {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
            break;

            case R.id.menu_refresh: {
                reloadFragment();
            }
            break;
        }

        // Both handled items still fall through to the superclass, whose result is returned
        // instead of true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle != null) {
          User user = bundle.getParcelable("user");
        }

        Context context = getContext();
        TinyDB tinyDB = new TinyDB(context != null ? context.getApplicationContext() : null);

        Iterable listObject = tinyDB.getListObject("FAVORITE_OFFERS", Offer.class);
        ArrayList collection = new ArrayList();

        // Only Offer instances are copied, so stored entries of any other type are dropped; an
        // empty stored list gives an empty grid.
        for (Object element : listObject) {
            if (element instanceof Offer) {

                collection.add(element);
            }
        }
        offers = (ArrayList<Offer>) collection;

        Objects.requireNonNull(this.offers);
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        // Without a context this throws before any adapter or layout is set up.
        Objects.requireNonNull(applicationContext);
        adapter = new OfferAdapter(this.offers, applicationContext, this);

        recyclerView = (rootView != null ? (RecyclerView) rootView.findViewById(R.id.list) : null);
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
        }

        if (adapter != null) {
            // Registering before notifyDataSetChanged lets the observer hear the initial load;
            // onDestroyView removes it from the same adapter.
            adapter.registerAdapterDataObserver(observer);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onViewDestroyed() {
        // Clearing makes findCachedView search the view again instead of returning views found in
        // an earlier pass.
        if (viewCache != null) {
            viewCache.clear();
        }
    }


        // Shows the empty view only while the adapter holds no offers
        @Override
        public void onItemsChanged () {
            // 4 and 0 are View.INVISIBLE and View.VISIBLE: the empty view is shown only at zero
            // items, and a null adapter also leaves it hidden.
            int visibility = 4;
            if (adapter != null && adapter.getItemCount() == 0) {
                visibility = 0;
            }

            LinearLayout empty_view = (LinearLayout) findCachedView(ViewIds.EMPTY_VIEW);
            empty_view.setVisibility(visibility);


        }

        /**
         * Returns the cached view or looks it up under getView and stores it; with no fragment
         * view it returns null uncached, and a failed lookup stores null, which the next call
         * treats as a miss.
         */
        public View findCachedView ( int id){
            if (viewCache == null) {
                viewCache = new HashMap();
            }
            View view = (View) viewCache.get(id);
            if (view == null) {
                View fragmentView = getView();
                if (fragmentView != null) {
                    view = fragmentView.findViewById(id);
                    viewCache.put(id, view);
                } else {
                    view = null;
                }
            }
            return view;

        }

        @Override
        public void onCreate (final Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // Without this the framework does not call onCreateOptionsMenu or
            // onOptionsItemSelected for this fragment.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater){
            // Clearing first drops items added by the host or other fragments, so only the
            // favorites menu shows.
            menu.clear();
            inflater.inflate(R.menu.nav_menu_my_favorites, menu);
        }


        @Override
        public View onCreateView (final LayoutInflater inflater, final ViewGroup container,
                final Bundle savedInstanceState){

            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_my_favorites, container, false);
            }
            return rootView;
        }

        @Override
        public void onDestroyView () {
            // Unregistered before the view goes, pairing with the registration in onViewCreated;
            // the cache is cleared after super.
            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(observer);
            }
            super.onDestroyView();
            onViewDestroyed();
        }

    }
