package meldarix.solutions.xobo.views;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import java.util.ArrayList;

import meldarix.solutions.xobo.activities.SliderActivity;

@Keep
public final class Slider {
    public static final Companion Companion = new Companion();
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;
    public static final int TYPE_DRAWABLE = 1;
    public static final int TYPE_URL = 2;

    private boolean backButtonEnabled;
    private String backButtonTitle;
    private String backgroundColor;
    private int flag;
    private int[] mDrawables;
    private ArrayList<String> mImagePath;
    private final Context mContext;
    private int mStartPage;
    private int mTheme;

    public Slider(Context context) {
        this.mContext = context;
    }

    // Once an image source type is chosen it cannot be switched to the other one.
    private final void validate(int newFlag) {
        // 0 means no source has been chosen yet. Setting the same type again is allowed.
        int currentFlag = this.flag;
        if (currentFlag == 0 || currentFlag == newFlag) {
            this.flag = newFlag;
            return;
        }
        throw new RuntimeException("You cannot change image load type.");
    }

    public final boolean getBackButtonEnabled() {
        return this.backButtonEnabled;
    }

    public final String getBackButtonTitle() {
        return this.backButtonTitle;
    }

    public final String getBackgroundColor() {
        return this.backgroundColor;
    }

    public final int getFlag() {
        return this.flag;
    }

    public final void setBackButtonEnabled(boolean backButtonEnabled) {
        this.backButtonEnabled = backButtonEnabled;
    }

    public final void setBackButtonTitle(String backButtonTitle) {
        this.backButtonTitle = backButtonTitle;
    }

    public final void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void setDrawables(int[] drawables) {
        // A null array throws on length, and an empty one is rejected. The array is kept by
        // reference, not copied.
        if (drawables.length != 0) {
            validate(1);
            this.mDrawables = drawables;
            return;
        }
        throw new RuntimeException("Array size is zero");
    }

    public final void setFlag(int flag) {
        // Writes the type directly, without the validate() check.
        this.flag = flag;
    }

    public final void setImagePath(ArrayList<String> imagePath) {
        if (!imagePath.isEmpty()) {
            validate(2);
            this.mImagePath = imagePath;
            return;
        }
        throw new RuntimeException("Array size is zero");
    }

    public final void setStartPage(int startPage) {
        this.mStartPage = startPage;
    }

    public final void setTheme(int theme) {
        String color;
        // Overwrites any earlier setBackgroundColor(). A later setBackgroundColor() call wins over
        // the theme colour.
        if (theme == 0) {
            color = "#000000";
        } else if (theme == 1) {
            color = "#ffffff";
        } else {
            throw new RuntimeException("Unspecified theme");
        }
        this.backgroundColor = color;
        this.mTheme = theme;
    }

    public final void show() {
        int currentFlag = this.flag;
        // Only one of the two sources is passed on, matching the chosen type.
        if (currentFlag == 1) {
            SliderActivity.Companion.setImageResources(this.mDrawables);
        } else if (currentFlag != 2) {
            throw new RuntimeException("Drawable or image path is not set.");
        } else {
            SliderActivity.Companion.setPageTexts(this.mImagePath);
        }

        // Settings reach the activity through static setters. They must be set before
        // startActivity, and each show() replaces the previous values.
        SliderActivity.Companion sliderActivityRef = SliderActivity.Companion;

        sliderActivityRef.setBackgroundColor(this.backgroundColor);
        sliderActivityRef.setAdapterType(this.flag);
        sliderActivityRef.setMode(this.mTheme);
        sliderActivityRef.setBackButtonVisible(this.backButtonEnabled);
        sliderActivityRef.setStartPosition(this.mStartPage);

        String title = this.backButtonTitle;
        // The default title is also written back to this builder, so later show() calls keep
        // "Back".
        if (title == null || title.isEmpty()) {
            this.backButtonTitle = "Back";
        }

        sliderActivityRef.setPlaceholder(this.backButtonTitle);
        this.mContext.startActivity(new Intent(this.mContext, SliderActivity.class));
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
