/*
 * Full-screen image pager whose settings live in static fields. The Companion setters fill these
 * fields before the activity starts, so every instance reads the last values set, and the values
 * persist between launches. onCreate paints the background and wires the back button to finish. It
 * then checks the mode, builds a SliderPagerAdapter from either drawable ids or paths, and opens
 * it at startPosition.
 */
package meldarix.solutions.xobo.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.adapters.SliderPagerAdapter;
import meldarix.solutions.xobo.views.Slider;

public final class SliderActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();
    /**
     * Static fields keep their defaults until they are set: null for the arrays and the colour, 0
     * for the ints, and false for the flag.
     */
    private static int[] imageResources;
    private static ArrayList<String> imagePaths;
    private static int startPosition;
    private static int mode;
    private static int adapterType;
    private static String backgroundColor;
    private static boolean backButtonVisible;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_slider);
        final ViewPager pagerView = this.findViewById(R.id.viewPager);
        final ConstraintLayout view = this.findViewById(R.id.root_layout);
        // backgroundColor must be set first to a string that Color.parseColor accepts, such as
        // "#000000"; an unparseable string throws IllegalArgumentException.
        view.setBackgroundColor(Color.parseColor(SliderActivity.backgroundColor));
        final ImageView btBack = this.findViewById(R.id.btn_back);
        SliderActivity.backButtonVisible = true;
        btBack.setVisibility(View.VISIBLE);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                SliderActivity.this.finish();
            }
        });
        // mode must be Slider.THEME_DARK or Slider.THEME_LIGHT; any other value ends onCreate with
        // a RuntimeException.
        if (SliderActivity.mode != Slider.THEME_DARK && SliderActivity.mode != Slider.THEME_LIGHT) {
            pagerView.setAdapter(new SliderPagerAdapter(this, Objects.requireNonNull(SliderActivity.imagePaths)));
            throw new RuntimeException();
        }
        final SliderPagerAdapter adapter;
        // TYPE_DRAWABLE pages through imageResources and TYPE_URL through imagePaths. The matching
        // field must be set, and any other type throws.
        switch (SliderActivity.adapterType) {
            case Slider.TYPE_DRAWABLE: {
                adapter = new SliderPagerAdapter(this, Objects.requireNonNull(SliderActivity.imageResources));
                break;
            }
            case Slider.TYPE_URL: {
                adapter = new SliderPagerAdapter(this, Objects.requireNonNull(SliderActivity.imagePaths));
                break;
            }
            default: {
                throw new RuntimeException();
            }
        }
        pagerView.setAdapter(adapter);
        // With the default startPosition of 0 the pager opens on the first page; ViewPager clamps
        // an index past the last page to the last one.
        pagerView.setCurrentItem(SliderActivity.startPosition);
    }

    public static final class Companion
    {
        private Companion() {
        }

        /**
         * Each setter writes a static field shared by all SliderActivity instances, so the value
         * stays until a later call overwrites it.
         */
        public final void setAdapterType(final int n) {
            SliderActivity.adapterType = n;
        }

        public final void setBackButtonVisible(final boolean b) {
            SliderActivity.backButtonVisible = b;
        }

        // The value is not stored.
        public final void setPlaceholder(final String s) {
        }

        public final void setBackgroundColor(final String s) {
            SliderActivity.backgroundColor = s;
        }

        /**
         * The array is stored as passed, so any changes the caller makes to it before onCreate
         * reads it appear in the pages.
         */
        public final void setImageResources(final int[] array) {
            SliderActivity.imageResources = array;
        }

        public final void setImagePaths(final ArrayList<String> list) {
            SliderActivity.imagePaths = list;
        }

        public final void setStartPosition(final int n) {
            SliderActivity.startPosition = n;
        }

        public final void setMode(final int n) {
            SliderActivity.mode = n;
        }
    }
}
