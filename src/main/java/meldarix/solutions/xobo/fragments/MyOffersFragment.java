/*
 * Lists the offers a given user has published, read live from the Firebase Realtime Database, in a
 * two-column grid. FACTORY.newInstance stores the user in the arguments; onCreateView inflates the
 * layout once and runs setupViews, which builds a loading dialog and an adapter over the offers
 * list and, when a user is present, shows the dialog and attaches the value listener to the query.
 * Each data change refills that same list, so the adapter only needs a notify, and then closes the
 * dialog. The listener is removed in onDestroy, not when the view goes, because the view and its
 * setup are kept.
 */
package meldarix.solutions.xobo.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.OfferDetailActivity;
import meldarix.solutions.xobo.adapters.OfferUserAdapter;
import meldarix.solutions.xobo.listeners.OfferClickListener;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.RecyclerViewEmptyLoadingSupport;
import timber.log.Timber;
import java.util.Collections;

public final class MyOffersFragment extends Fragment implements OfferClickListener {

    /**
     * Static holder of newInstance, built through the public constructor because the no-argument
     * one is private.
     */
    public static final Factory FACTORY = new Factory(null);

    /**
     * Final and shared by reference with the adapter, so onDataChange clears and refills it in
     * place instead of replacing it.
     */
    private final ArrayList<OfferUser> offers = new ArrayList<OfferUser>();

    /**
     * Set from the arguments in setupViews and read by the listener to filter offers by owner.
     */
    private User user;

    /**
     * Built by showLoadingDialog, shown only when a user is known, dismissed on data or
     * cancellation.
     */
    private AlertDialog dialog;

    private OfferUserAdapter adapter;

    private RecyclerViewEmptyLoadingSupport recyclerView;

    private final Query query;

    private HashMap viewCache;

    private final ValueEventListener offersListener;

    private View rootView;

    public MyOffersFragment() {
        // The query and the listener are built once per instance. Removing a listener in onDestroy
        // needs the same object that was added.
        final Query startAt = FirebaseDatabase.getInstance().getReference("/v1/data/offers/offers-users/")
                .orderByChild("dateCreated");
        // Firebase returns the children in ascending dateCreated order, which onDataChange later
        // reverses.
        query = startAt;
        offersListener = new ValueEventListener() {


            @Override
            public void onCancelled(final DatabaseError error) {
                // On a cancelled read only the dialog is closed; the list and adapter keep what
                // they held.
                if (MyOffersFragment.this.dialog != null) {
                    MyOffersFragment.this.dialog.dismiss();
                }
            }

            // Keeps only the published offers of the shown user
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                // Each snapshot holds every child under the path, so the list is rebuilt from
                // scratch rather than merged.
                MyOffersFragment.this.offers.clear();
                final Iterable<DataSnapshot> children = snapshot.getChildren();
                for (DataSnapshot child : children) {
                    final OfferUser offerUser = child.getValue(OfferUser.class);
                    // A child that does not map to OfferUser ends the whole pass here: entries
                    // gathered so far stay in the list, but the dialog is not dismissed and the
                    // adapter is not notified.
                    if (offerUser == null) {
                        return;
                    }

                    if (offerUser.getOffer() != null) {
                        Offer offer1 = offerUser.getOffer();
                        if ((offer1 == null ? null : offer1.getPublished()).booleanValue()) {
                            Offer offer = offerUser.getOffer();
                            // Kept only when the offer's owner id matches the shown user's id;
                            // Objects.equals also counts two null ids as a match.
                            if (Objects.equals(offer == null ? null : offer.getUserId(), user == null ? null : user.getUserId())) {
                                offers.add(offerUser);

                            }

                        }
                    }
                }
                // Reversing the ascending order puts the newest first: offers created at 10, 20
                // and 30 end up as 30, 20, 10.
                Collections.reverse(offers);

                // requireActivity throws if the fragment is no longer attached when data arrives;
                // otherwise the dialog and adapter are touched on the UI thread.
                requireActivity().runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        final AlertDialog currentDialog = dialog;
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
    }

    private void showLoadingDialog(final View view) {

        Window window;
        ViewGroup root;
        if (view != null) {
            // Serves only as the parent for layout parameters; inflate runs with attachToRoot
            // false, so nothing is added to it.
            root = (ViewGroup) view.findViewById(android.R.id.content);
        } else {
            root = null;
        }


        View dateroot = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_loading, root, false);
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dateroot);
        final ProgressBar progressBar = (ProgressBar) dateroot
                .findViewById(R.id.dialog_progress_progressbar);
        final ImageView dialog_progress_imageview = (ImageView) dateroot
                .findViewById(R.id.dialog_progress_imageview);
        final TextView textTitle = (TextView) dateroot
                .findViewById(R.id.dialog_progress_title);
        final TextView dialog_progress_message = (TextView) dateroot
                .findViewById(R.id.dialog_progress_message);
        textTitle.setText(getString(R.string.loading));
        dialog_progress_message.setText(getString(R.string.please_wait));

        dialog_progress_imageview.setImageResource(R.drawable.ic_loading);

        // mutate gives this progress bar its own drawable state, so the primary-colour tint does
        // not reach other users of the same drawable.
        Drawable progressDrawable = progressBar
                .getIndeterminateDrawable().mutate();
        progressDrawable
                .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(activity, R.color.colorPrimary), BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(progressDrawable);

        // The dialog is only created here; setupViews decides whether to show it.
        AlertDialog createdDialog = builder.create();
        dialog = createdDialog;
        if (dialog != null) {
            window = dialog.getWindow();
        } else {
            window = null;
        }

        Objects.requireNonNull(window);
        // A transparent window background removes the default dialog frame behind the inflated
        // layout.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setupViews(final View view) {

        showLoadingDialog(view);
        // Fallback when there are no arguments, in which case no query is ever made.
        User user = null;
        recyclerView = view != null ? (RecyclerViewEmptyLoadingSupport) view.findViewById(R.id.list_my_offers) : null;
        final LinearLayout emptyView = view != null ? (LinearLayout) view.findViewById(R.id.empty_view) : null;
        final Context context = getContext();
        Objects.requireNonNull(context);
        // Adapter and fragment share the offers list, so later updates only need
        // notifyDataSetChanged.
        adapter = new OfferUserAdapter(this.offers, context, this);
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setEmptyStateView(emptyView);

            this.recyclerView.setAdapter(adapter);
        }

        final Bundle bundle = getArguments();
        this.user = bundle != null ? (User) bundle.getParcelable("user") : user;

        // Without a user nothing is loaded and the dialog is never shown.
        if (this.user != null) {
            if (dialog != null) {
                dialog.show();
            }
            // The listener fires once with the current data and again on each change under the
            // path; keepSynced keeps that location synced in the local cache.
            this.query.addValueEventListener(this.offersListener);
            this.query.keepSynced(true);
        }
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
        }
    }

    @Override
    public void onOfferClicked(final int position, final Offer offer, final ImageView sharedOfferImageView, final ImageView sharedUserImageView) {
        Intent intent = new Intent(this.getContext(), OfferDetailActivity.class);
        intent.putExtra("EXTRA_OFFER_ITEM", offer);
        // Shared-element transitions need API 21; below it the detail screen opens with only the
        // offer extra and no animation.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("offer_image_transition_name", ViewCompat.getTransitionName(sharedOfferImageView));
            intent.putExtra("offer_user_image_transition_name", ViewCompat.getTransitionName(sharedUserImageView));
            final Pair<View, String> offerPair = Pair.create((View)sharedOfferImageView, ViewCompat.getTransitionName(sharedOfferImageView));
            final Pair<View, String> userPair = Pair.create((View)sharedUserImageView, ViewCompat.getTransitionName(sharedUserImageView));
            final FragmentActivity activity = this.getActivity();
            Objects.requireNonNull(activity);
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, offerPair, userPair);
            this.startActivity(intent, options.toBundle());
        }
        else {
            this.startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // This removes the listener instance that setupViews added; it stays while the kept root view lives.
        this.query.removeEventListener(this.offersListener);
        super.onDestroy();
        Timber.d("onDestroy");
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {

        // Inflation and setupViews run once per instance; later view creations return the same
        // tree, which keeps the listener from being added twice.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.fragment_my_offers, viewGroup, false);
            setupViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The root view and the listener outlive this call; only the cache is emptied.
        clearViewCache();

    }

    public static final class Factory {

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Stores the user under the "user" key that setupViews reads; without it the fragment
         * loads nothing.
         */
        public final MyOffersFragment newInstance(final User user) {
            final MyOffersFragment myOffersFragment = new MyOffersFragment();
            final Bundle args = new Bundle();
            args.putParcelable("user", user);
            myOffersFragment.setArguments(args);
            return myOffersFragment;
        }
    }


}
