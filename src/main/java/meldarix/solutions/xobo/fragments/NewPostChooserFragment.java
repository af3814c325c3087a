/*
 * Presents four cards for starting a new offer, real-estate offer, request or banner, and launches
 * the matching creation activity with a slide-up transition when one is tapped. onCreateView
 * inflates the layout once but runs setupViews on every call. setupViews rebinds the cards,
 * registers this fragment as their click listener and shows the banner card only for a verified
 * user passed under the "user" argument. onCreate enables the options menu, whose contents are
 * replaced with nav_menu_home.
 */
package meldarix.solutions.xobo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.NewBannerActivity;
import meldarix.solutions.xobo.activities.NewOfferActivity;
import meldarix.solutions.xobo.activities.NewRealEstateOfferActivity;
import meldarix.solutions.xobo.activities.NewRequestActivity;
import meldarix.solutions.xobo.models.User;

public final class NewPostChooserFragment extends Fragment implements View.OnClickListener {

  private HashMap viewCache;

  private CardView newOfferLayout;
  private CardView newRealEstateOfferLayout;
  private CardView newRequestLayout;
  private CardView newBannerLayout;
  private User currentUser;

  private View rootView;

  private void setupViews(View view) {
    // The card fields are looked up again on each setupViews call, so they always point into the
    // retained rootView.
    newOfferLayout = view != null ? (CardView) view.findViewById(R.id.new_offer_layout) : null;
    newRealEstateOfferLayout = view != null ? (CardView) view.findViewById(R.id.new_real_estate_offer_layout) : null;
    newRequestLayout = view != null ? (CardView) view.findViewById(R.id.new_request_layout) : null;
    newBannerLayout = view != null ? (CardView) view.findViewById(R.id.new_banner_layout) : null;

    if (newOfferLayout != null) {
      newOfferLayout.setBackgroundResource(R.drawable.new_post_layout_background);
    }
    if (newRealEstateOfferLayout != null) {
      newRealEstateOfferLayout.setBackgroundResource(R.drawable.new_post_layout_background);
    }
    if (newRequestLayout != null) {
      newRequestLayout.setBackgroundResource(R.drawable.new_post_layout_background);
    }
    if (newBannerLayout != null) {
      newBannerLayout.setBackgroundResource(R.drawable.new_post_layout_background);
    }

    // All four cards share this fragment as their click listener; onClick tells them apart by view
    // id.
    if (newOfferLayout != null) {
      newOfferLayout.setOnClickListener(this);
    }
    if (newRealEstateOfferLayout != null) {
      newRealEstateOfferLayout.setOnClickListener(this);
    }
    if (newRequestLayout != null) {
      newRequestLayout.setOnClickListener(this);
    }
    if (newBannerLayout != null) {
      newBannerLayout.setOnClickListener(this);
    }

    Bundle args = getArguments();
    currentUser = args != null ? args.getParcelable("user") : null;

    // Only verified users may create banners
    if (currentUser != null) {
      if (currentUser.getVerified()) {
        if (newBannerLayout != null) {
          newBannerLayout.setVisibility(View.VISIBLE);
        }
      } else {
        // INVISIBLE hides the card but keeps its space in the layout; with no user argument the
        // visibility is left as the layout defines it.
        if (newBannerLayout != null) {
          newBannerLayout.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home (up) button behaves like back by delegating to the activity.
    if (item.getItemId() == android.R.id.home) {
      ComponentActivity activity = getActivity();
      if (activity != null) {
        activity.onBackPressed();
        return super.onOptionsItemSelected(item);
      }
    }

    return super.onOptionsItemSelected(item);
  }

  public void clearViewCache() {
    if (viewCache != null) {
      viewCache.clear();
    }
  }

  @Override
  public void onClick(View view) {
    // Boxing the id into an Integer lets a null view go through each Objects.equals comparison
    // without its own null check.
    Integer viewID = view != null ? view.getId() : null;
    if (Objects.equals(viewID, newOfferLayout != null ? newOfferLayout.getId() : null)) {
      startActivity(new Intent(getActivity(), NewOfferActivity.class));
      Activity activity = getActivity();
      if (activity != null) {
        // The new activity enters with slide_up while this screen exits with no_animation.
        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
        return;
      }
    }

    if (Objects.equals(viewID, newRealEstateOfferLayout != null ? newRealEstateOfferLayout.getId() : null)) {
      startActivity(new Intent(getActivity(), NewRealEstateOfferActivity.class));
      Activity activity = getActivity();
      if (activity != null) {
        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
        return;
      }
    }

    if (Objects.equals(viewID, newRequestLayout != null ? newRequestLayout.getId() : null)) {
      startActivity(new Intent(getActivity(), NewRequestActivity.class));
      Activity activity = getActivity();
      if (activity != null) {
        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
        return;
      }
    }

    if (Objects.equals(viewID, newBannerLayout != null ? newBannerLayout.getId() : null)) {
      startActivity(new Intent(getActivity(), NewBannerActivity.class));
      Activity activity = getActivity();
      if (activity != null) {
        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
    // invoked.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first drops items already added to the menu, so only nav_menu_home's items remain.
    menu.clear();
    inflater.inflate(R.menu.nav_menu_home, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_new_offer_chooser, container, false);
    }

    // Unlike inflation, setupViews runs on every view creation, so the user argument and banner
    // visibility are reapplied each time the view is recreated.
    setupViews(rootView);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    clearViewCache();
  }
}
