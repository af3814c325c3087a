/*
 * Info screen that shows a tabbed ViewPager of InfoPagerAdapter pages under a toolbar with an up
 * arrow. onCreate sets the layout, then the toolbar, then attaches the adapter and links the
 * TabLayout so its tabs follow the pager's pages. Back and the up arrow both leave with a
 * slide-down animation that matches the slide-up used by openWeb in BaseActivity.
 */
package meldarix.solutions.xobo.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.adapters.InfoPagerAdapter;
import androidx.appcompat.app.ActionBar;

public final class WebActivity extends AppCompatActivity {
    public Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Must follow setContentView, since the toolbar is looked up in activity_web; each
     * requireNonNull throws if no action bar exists.
     */
    private final void initToolbar() {
        final View view = this.findViewById(R.id.my_toolbar_web);
        final Toolbar toolbar = (Toolbar)view;
        this.toolbar = toolbar;
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_up_arrow);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        this.overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_web);
        this.initToolbar();
        final ViewPager viewPager = (ViewPager)this.findViewById(R.id.view_pager);
        this.viewPager = viewPager;
        final TabLayout tabLayout = (TabLayout)this.findViewById(R.id.tab_layout);
        this.tabLayout = tabLayout;
        final AppBarLayout appBarLayout = (AppBarLayout)this.findViewById(R.id.appBarLayout);
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        this.viewPager.setAdapter(new InfoPagerAdapter(this, fragmentManager));
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not recreate their fragments while the pager holds that many pages.
        this.viewPager.setOffscreenPageLimit(3);
        // Runs after setAdapter, since setupWithViewPager builds the tabs from the adapter's pages
        // and titles.
        this.tabLayout.setupWithViewPager(this.viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
