/*
 * Shows the current user's published real-estate offers in a two-column grid and opens a detail
 * screen when one is tapped. Factory.newInstance stores the user under the "user" argument key.
 * onCreateView inflates the layout once, and setupViews reads that user, builds the adapter over
 * the shared offers list and attaches offersListener to offersQuery. Each database update rebuilds
 * offers in place and reverses it, then dismisses the loading dialog and refreshes the adapter on
 * the UI thread. onDestroy detaches the listener.
 */
package meldarix.solutions.xobo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.RealEstateOfferDetailActivity;
import meldarix.solutions.xobo.adapters.RealEstateAdapter;
import meldarix.solutions.xobo.listeners.OfferRealEstateClickListener;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.RecyclerViewEmptyLoadingSupport;
import timber.log.Timber;

public final class MyRealEstateOffersFragment extends Fragment implements OfferRealEstateClickListener {

  /**
   * Static entry point for creating the fragment with its user argument; the marker constructor
   * only forwards to the private one.
   */
  public static final Factory factory = new Factory(null);

  private HashMap viewCache;

  /**
   * Shared by reference with the adapter, so it is cleared and refilled in place rather than
   * replaced; assigning a new list would leave the adapter showing the old one.
   */
  private final ArrayList<RealEstateOfferUser> offers = new ArrayList<>();
  private RecyclerViewEmptyLoadingSupport offersRecyclerView;
  private RealEstateAdapter adapter;
  private AlertDialog loadingDialog;
  /**
   * Ordered by dateCreated ascending; after the reversal in onDataChange the newest offers come
   * first.
   */
  private final Query offersQuery;
  private User currentUser;
  private final ValueEventListener offersListener;

  private View rootView;

  public static final class Factory {
    private Factory() {
    }

    public Factory(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * The user is stored as a Parcelable under "user", the same key setupViews reads back; without
     * it setupViews never attaches the listener and the list stays empty.
     */
    public final MyRealEstateOffersFragment newInstance(User user) {
      MyRealEstateOffersFragment fragment = new MyRealEstateOffersFragment();
      Bundle bundle = new Bundle();
      bundle.putParcelable("user", user);
      fragment.setArguments(bundle);
      return fragment;
    }
  }

  /**
   * Builds the dialog but does not show it; setupViews shows it only when a user is present, and
   * both listener callbacks dismiss it.
   */
  private void showLoadingDialog(View view) {
    View dialogsContainer = view != null ? view.findViewById(android.R.id.content) : null;
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View dialogView = inflater.inflate(R.layout.dialog_loading, (ViewGroup) dialogsContainer, false);
    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
    builder.setView(dialogView);
    ProgressBar progressBar = dialogView.findViewById(R.id.dialog_progress_progressbar);
    ImageView dialogIcon = dialogView.findViewById(R.id.dialog_progress_imageview);
    TextView textTitle = dialogView.findViewById(R.id.dialog_progress_title);
    TextView textMessage = dialogView.findViewById(R.id.dialog_progress_message);
    textTitle.setText(getString(R.string.loading));
    textMessage.setText(getString(R.string.please_wait));
    dialogIcon.setImageResource(R.drawable.ic_loading);
    // mutate gives this progress bar its own drawable state, so the SRC_IN tint with colorPrimary
    // does not spread to other places using the same drawable.
    Drawable progressBarDrawable = progressBar.getIndeterminateDrawable().mutate();
    Context context = getActivity();
    Objects.requireNonNull(context);
    progressBarDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(context, R.color.colorPrimary), BlendModeCompat.SRC_IN));
    progressBar.setIndeterminateDrawable(progressBarDrawable);
    loadingDialog = builder.create();
    Window window = loadingDialog.getWindow();
    Objects.requireNonNull(window);
    // A ColorDrawable of 0 is fully transparent, so only the dialog layout's own background is
    // visible.
    window.setBackgroundDrawable(new ColorDrawable(0));
  }

  private void setupViews(View view) {
    showLoadingDialog(view);

    // If the view is null, the recycler and empty view stay null and the null checks below skip
    // their setup.
    offersRecyclerView = view != null ? (RecyclerViewEmptyLoadingSupport) view.findViewById(R.id.list_my_offers_real_estate) : null;
    LinearLayout emptyView = view != null ? (LinearLayout) view.findViewById(R.id.my_offers_real_estate_empty_view) : null;

    adapter = new RealEstateAdapter(offers, Objects.requireNonNull(getContext()), this);

    if (offersRecyclerView != null) {
      offersRecyclerView.setLayoutManager(new GridLayoutManager(Objects.requireNonNull(getContext()), 2));
      offersRecyclerView.setEmptyStateView(emptyView);
      offersRecyclerView.setAdapter(adapter);
    }

    if (offersRecyclerView != null) {
      offersRecyclerView.setHasFixedSize(true);
    }

    Bundle args = getArguments();
    currentUser = args != null ? args.getParcelable("user") : null;

    // Without a user nothing is fetched, so the dialog is never shown and the grid stays empty.
    if (currentUser != null) {
      if (loadingDialog != null) {
        loadingDialog.show();
      }
      // Each update delivers the whole query result, not a delta. The listener stays attached
      // until onDestroy.
      offersQuery.addValueEventListener(offersListener);
      // keepSynced keeps this query's data cached and synchronized locally even while no listener
      // is attached.
      offersQuery.keepSynced(true);
    }
  }

  @Override
  public void onDestroy() {
    // Detaching here stops updates once the fragment is gone; setupViews added it once for the kept root view.
    offersQuery.removeEventListener(offersListener);
    super.onDestroy();
    Timber.d("onDestroy");
  }

  public void clearViewCache() {
    if (viewCache != null) {
      viewCache.clear();
    }
  }

  @Override
  public void onOfferRealEstateClicked(int position, OfferRealEstate offerRealEstate, ImageView sharedImageView, ImageView userImageView) {
    // The tapped offer travels under "EXTRA_PRO_AD_ITEM"; the two transition-name extras let the
    // detail screen match its views for the shared-element animation.
    Intent intent = new Intent(getContext(), RealEstateOfferDetailActivity.class);
    intent.putExtra("EXTRA_PRO_AD_ITEM", offerRealEstate);

    // Scene transitions need API 21; older devices get a plain start without the animation or the
    // transition-name extras.
    if (Build.VERSION.SDK_INT >= 21) {
      String imageTransitionName = ViewCompat.getTransitionName(sharedImageView);
      String companyTransitionName = ViewCompat.getTransitionName(userImageView);
      intent.putExtra("EXTRA_PRO_AD_IMAGE_TRANSITION_NAME", imageTransitionName);
      intent.putExtra("EXTRA_PRO_AD_COMPANY_TRANSITION_NAME", companyTransitionName);

      Pair<View, String> p1 = Pair.create(sharedImageView, ViewCompat.getTransitionName(sharedImageView));
      Pair<View, String> p2 = Pair.create(userImageView, ViewCompat.getTransitionName(userImageView));
      Activity activity = getActivity();
      Objects.requireNonNull(activity);
      ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1, p2);
      startActivity(intent, options.toBundle());
    } else {
      startActivity(intent);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // rootView is kept when the view is recreated, so inflation and setupViews run once per
    // fragment instance, which keeps the listener attached a single time.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_my_real_estate_offers, container, false);
      setupViews(rootView);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    clearViewCache();
  }

  public MyRealEstateOffersFragment() {
    // The query and listener are final and built here, so the exact listener instance added in
    // setupViews can be removed in onDestroy.
    offersQuery = FirebaseDatabase.getInstance().getReference("/v1/data/real-estate/offers-real-estate-users/").orderByChild("dateCreated");
    offersListener = new ValueEventListener() {
      @Override
      public void onCancelled(DatabaseError error) {
        // On a cancelled query only the dialog is closed; the list keeps whatever it last showed.
        AlertDialog dialog = loadingDialog;
        if (dialog != null) {
          dialog.dismiss();
        }
      }

      @Override
      public void onDataChange(DataSnapshot snapshot) {
        // Clearing first is required because each snapshot carries the full result; appending
        // would duplicate every offer on each update.
        offers.clear();

        for (DataSnapshot child : snapshot.getChildren()) {
          RealEstateOfferUser offer = child.getValue(RealEstateOfferUser.class);
          if (offer == null) {
            return;
          }

          // Only published offers of the current user are listed
          if (offer.getOffer() != null) {
            OfferRealEstate offerRealEstate = offer.getOffer();
            Boolean published = offerRealEstate != null ? offerRealEstate.getPublished() : null;
            Objects.requireNonNull(published);
            if (published) {
              offerRealEstate = offer.getOffer();
              String offerUserId = offerRealEstate != null ? offerRealEstate.getUserId() : null;
              User user = currentUser;
              String currentUserId = user != null ? user.getUserId() : null;
              // Objects.equals also matches when both ids are null, such as an offer without a
              // userId while the user has none either.
              if (Objects.equals(offerUserId, currentUserId)) {
                offers.add(offer);
              }
            }
          }
        }

        // Children arrive in ascending dateCreated order, so reversing puts newest first; offers
        // dated 1, 5 and 9 display as 9, 5, 1.
        Collections.reverse(offers);
        // requireActivity throws if the fragment is no longer attached when the data arrives.
        Activity activity = requireActivity();
        Runnable updateViews = new Runnable() {
          @Override
          public final void run() {
            AlertDialog dialog = loadingDialog;
            if (dialog != null) {
              dialog.dismiss();
            }

            RealEstateAdapter offersAdapter = adapter;
            if (offersAdapter != null) {
              offersAdapter.notifyDataSetChanged();
            }

          }
        };
        // The dialog dismissal and adapter refresh touch views, so they run on the activity's UI
        // thread.
        activity.runOnUiThread(updateViews);
      }
    };
  }
}
