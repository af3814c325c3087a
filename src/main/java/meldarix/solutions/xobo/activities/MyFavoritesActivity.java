/*
 * Shows the offers stored under "FAVORITE_OFFERS" in TinyDB as a two-column grid, and opens an
 * offer's detail screen when one is tapped. onCreate loads the stored list, keeps only entries
 * that are Offer instances, and gives them to OfferAdapter with this activity as the click
 * listener. onResume then shows either the grid or the two empty-state texts, depending on whether
 * that list is empty. Views are fetched through findViewCached, which remembers findViewById
 * results by id. The refresh menu item reloads everything by restarting the activity with its own
 * intent.
 */
package meldarix.solutions.xobo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.adapters.OfferAdapter;
import meldarix.solutions.xobo.listeners.OfferClickListener;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.RecyclerViewEmptyLoadingSupport;
import meldarix.solutions.xobo.utils.TinyDB;

public final class MyFavoritesActivity extends BaseActivity implements OfferClickListener {

    /**
     * Set in onCreate before onResume checks whether it is empty; a refresh replaces the whole
     * activity rather than changing this list.
     */
    private ArrayList<Offer> favoriteOffers;
    public OfferAdapter adapter;
    public Toolbar toolbar;

    /**
     * Finishes and relaunches with the same intent, so the new instance's onCreate reads the
     * favourites from storage again.
     */
    private void restartActivity() {
        finish();
        startActivity(getIntent());
    }

    /**
     * Reads "user_color_palette" from the preferences, falling back to colorPrimary when it is
     * unset, and paints both the colour strip view and the toolbar. It is called at the end of
     * setupToolbar, after the toolbar field that getToolbar returns has been assigned.
     * runOnUiThread runs the block at once when already on the UI thread.
     */
    private void applyUserColor() {
        int userColor = getPreferences().getInt("user_color_palette",
                ContextCompat.getColor(this, R.color.colorPrimary));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewCached(ViewIds.user_color_view).setBackgroundColor(userColor);
                getToolbar().setBackgroundColor(userColor);
            }
        });
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.my_favorites_toolbar);
        setSupportActionBar(toolbar);
        ActionBar aBar = getSupportActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDisplayShowTitleEnabled(false);
        aBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_blue);
        applyUserColor();
    }

    /**
     * Passes the offer as "EXTRA_OFFER_ITEM". On API 21 and later it also passes both images'
     * transition names as extras, so the detail screen can tag its views to match. It then starts
     * with a scene transition that carries both images across; older versions start without
     * animation.
     */
    @Override
    public void onOfferClicked(int position, @NonNull Offer offer, @NonNull ImageView sharedOfferImageView,
                               @NonNull ImageView sharedUserImageView) {
        final Intent intent = new Intent(this, OfferDetailActivity.class);
        intent.putExtra("EXTRA_OFFER_ITEM", offer);

        if (Build.VERSION.SDK_INT >= 21) {
            intent.putExtra("offer_image_transition_name", ViewCompat.getTransitionName(sharedOfferImageView));
            intent.putExtra("offer_user_image_transition_name", ViewCompat.getTransitionName(sharedUserImageView));

            Pair<View, String> p1 = Pair.create(sharedOfferImageView,
                    ViewCompat.getTransitionName(sharedOfferImageView));

            Pair<View, String> p2 = Pair.create(sharedUserImageView,
                    ViewCompat.getTransitionName(sharedUserImageView));

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, p1, p2);

            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.bottom_down);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorites);

        User user = getIntent().getParcelableExtra("user");

        setupToolbar();

        Context context = getApplicationContext();
        TinyDB tinyDB = new TinyDB(context);

        // TinyDB restores the stored entries as Offer objects, and the instanceof check drops any
        // entry that is not an Offer. An empty result leads onResume to show the empty-state
        // texts.
        ArrayList<Object> objectArrayList = tinyDB.getListObject("FAVORITE_OFFERS", Offer.class);
        ArrayList<Offer> offers = new ArrayList<>();

        for (Object obj : objectArrayList) {
            if (obj instanceof Offer) {
                offers.add((Offer) obj);
            }
        }

        favoriteOffers = offers;

        // Passing this as the OfferClickListener routes taps on grid items back to onOfferClicked.
        adapter = new OfferAdapter(favoriteOffers, getApplicationContext(), this);

        // Span count 2 lays the offers out in two columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        // The same view is fetched three times; after the first lookup findViewCached returns the
        // stored RecyclerViewEmptyLoadingSupport instance, so the later calls do no new
        // findViewById.
        RecyclerView listView = (RecyclerViewEmptyLoadingSupport) findViewCached(ViewIds.list_my_favorites);

        listView.setLayoutManager(layoutManager);
        RecyclerView view = (RecyclerViewEmptyLoadingSupport) findViewCached(ViewIds.list_my_favorites);
        view.setAdapter(adapter);
        ((RecyclerViewEmptyLoadingSupport) findViewCached(ViewIds.list_my_favorites)).setHasFixedSize(true);

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.nav_menu_my_favorites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_refresh:
                restartActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // INVISIBLE, not GONE, is used for the hidden views, so they keep their layout space while
        // either the grid or the two empty-state texts are shown.
        if (favoriteOffers.isEmpty()) {
            ((RecyclerViewEmptyLoadingSupport) findViewCached(ViewIds.list_my_favorites))
                    .setVisibility(View.INVISIBLE);
            ((TextView) findViewCached(ViewIds.tv_empty_top)).setVisibility(View.VISIBLE);
            ((TextView) findViewCached(ViewIds.tv_empty_bottom)).setVisibility(View.VISIBLE);
        } else {
            ((RecyclerViewEmptyLoadingSupport) findViewCached(ViewIds.list_my_favorites))
                    .setVisibility(View.VISIBLE);
            ((TextView) findViewCached(ViewIds.tv_empty_top)).setVisibility(View.INVISIBLE);
            ((TextView) findViewCached(ViewIds.tv_empty_bottom)).setVisibility(View.INVISIBLE);
        }
    }

    // Dialog boxes
    @Override
    public void showLoadingDialog() {
        // Builds a loading dialog from dialog_loading with title, message, icon and a
        // colorPrimary-tinted spinner, then stores it through setAlertDialog. This method never
        // calls show, so the stored dialog appears only if other code shows it.
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ProgressBar progressBar = dialogView.findViewById(R.id.dialog_progress_progressbar);
        ImageView imageView = dialogView.findViewById(R.id.dialog_progress_imageview);
        TextView textTitle = dialogView.findViewById(R.id.dialog_progress_title);
        TextView textMessage = dialogView.findViewById(R.id.dialog_progress_message);

        textTitle.setText(getString(R.string.loading));
        textMessage.setText(getString(R.string.please_wait));

        imageView.setImageResource(R.drawable.ic_loading);
        // mutate gives this drawable its own state, so the tint does not spread to other progress
        // bars that share the same drawable resource.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(drawable);

        setAlertDialog(builder.create());
        // The transparent window background leaves only the inflated layout visible;
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(getAlertDialog().getWindow())
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Raw map from boxed view id to View, created on the first findViewCached call and never
     * cleared.
     */
    private HashMap viewCache;

    /**
     * On a miss, calls findViewById and stores the result, even a null one. Because a stored null
     * reads as a miss, a missing view is looked up again on every call. For example, the first
     * call for list_my_favorites in onCreate searches the layout, and the next two get the stored
     * view back.
     */
    public View findViewCached(int viewId) {
        if (viewCache == null) viewCache = new HashMap();

        View view = (View) viewCache.get(viewId);

        if (view == null) {
            view = findViewById(viewId);
            viewCache.put(viewId, view);
        }

        return view;
    }

    /**
     * Returns the toolbar set by setupToolbar and is null before it runs; applyUserColor paints it
     * through this getter.
     */
    public final Toolbar getToolbar() {
        return toolbar;
    }
}
