/*
 * Shows a user's offers on tabbed pages. onCreate needs a "user" parcelable extra; it builds an
 * OffersPagerAdapter for that user and links the TabLayout to the ViewPager, so the tabs follow
 * the pager's pages. Without the extra it returns right after inflating the layout, leaving the
 * toolbar and pager unset. Back and the toolbar's up arrow both close with a slide-down exit, and
 * showLoadingDialog builds a tinted loading dialog and stores it without showing it.
 */
package meldarix.solutions.xobo.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.adapters.OffersPagerAdapter;
import meldarix.solutions.xobo.models.User;

public final class MyOffersActivity extends BaseActivity {

    public Toolbar toolbar;

    private User user;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Makes the layout's toolbar the action bar with only a light back arrow; its presses arrive
     * in onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar aBar = getSupportActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDisplayShowTitleEnabled(false);
        aBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_light);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_offers);

        // A missing user ends onCreate before setupToolbar, so that screen shows the bare layout
        // with no back arrow and no pages.
        user = getIntent().getParcelableExtra("user");
        if (user == null)
            return;

        setupToolbar();

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);

        AppBarLayout mAppBarLayout = findViewById(R.id.appBarLayout);

        viewPager.setAdapter(new OffersPagerAdapter(this, getSupportFragmentManager(), user));
        // Keeps up to two pages on each side of the current one alive instead of the default one,
        // so nearby tab fragments are not destroyed and rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager creates one tab per adapter page, labelled with the adapter's page
        // titles, and keeps the selected tab and the current page in step both ways.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow goes through onBackPressed for the same slide-down exit, and the result
        // still falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Dialog boxes
    @Override
    public void showLoadingDialog() {
        // Inflates dialog_loading into a builder, fills in the loading title, message and icon,
        // and stores the built dialog through setAlertDialog without showing it.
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
        // mutate keeps the colorPrimary tint on this progress bar's own drawable instead of on the
        // shared drawable resource.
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
}
