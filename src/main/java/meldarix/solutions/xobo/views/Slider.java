/*
 * A builder-style holder for the options of a full-screen image slider. show passes them to static
 * setters on SliderActivity.Companion and then starts that activity with an Intent that carries no
 * extras. Images come either as drawable resource ids or as a list of path strings, and flag
 * records which kind. validate fixes that choice the first time it is made. show must follow
 * setDrawables or setImagePath or it throws, while the theme, back button, background and start
 * page are optional.
 */
package meldarix.solutions.xobo.views;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import java.util.ArrayList;

import meldarix.solutions.xobo.activities.SliderActivity;

@Keep
public final class Slider {
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;
    public static final int TYPE_DRAWABLE = 1;
    public static final int TYPE_URL = 2;

    private boolean backButtonEnabled;
    private String backButtonTitle;
    private String backgroundColor;
    /**
     * 0 means no image type has been chosen yet, and otherwise it holds TYPE_DRAWABLE or TYPE_URL.
     * setFlag writes it directly and skips the check that validate applies.
     */
    private int flag;
    private int[] mDrawables;
    private ArrayList<String> mImagePath;
    private final Context mContext;
    private int mStartPage;
    /**
     * Defaults to 0, which is THEME_DARK, but backgroundColor stays null until setTheme or
     * setBackgroundColor sets it.
     */
    private int mTheme;

    public Slider(Context context) {
        this.mContext = context;
    }

    // Once an image source type is chosen it cannot be switched to the other one.
    private final void validate(int newFlag) {
        // Example: after setDrawables the flag is 1, so a later setImagePath calls validate(2),
        // finds that 1 is neither 0 nor 2, and throws.
        if (this.flag == 0 || this.flag == newFlag) {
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
        // An empty array throws before validate runs, so the flag is left unchanged.
        if (drawables.length != 0) {
            validate(TYPE_DRAWABLE);
            this.mDrawables = drawables;
            return;
        }
        throw new RuntimeException("Array size is zero");
    }

    public final void setFlag(int flag) {
        this.flag = flag;
    }

    public final void setImagePath(ArrayList<String> imagePath) {
        if (!imagePath.isEmpty()) {
            validate(TYPE_URL);
            this.mImagePath = imagePath;
            return;
        }
        throw new RuntimeException("Array size is zero");
    }

    public final void setStartPage(int startPage) {
        this.mStartPage = startPage;
    }

    public final void setTheme(int theme) {
        // This replaces any earlier setBackgroundColor value, so a custom colour must be set after
        // the theme. Any other value throws and leaves both fields as they were.
        String color;
        if (theme == THEME_DARK) {
            color = "#000000";
        } else if (theme == THEME_LIGHT) {
            color = "#ffffff";
        } else {
            throw new RuntimeException("Unspecified theme");
        }
        this.backgroundColor = color;
        this.mTheme = theme;
    }

    public final void show() {
        // Any flag other than 1 or 2 throws here, including 0 when no image source was set and any
        // other value stored through setFlag.
        if (this.flag == TYPE_DRAWABLE) {
            SliderActivity.Companion.setImageResources(this.mDrawables);
        } else if (this.flag != TYPE_URL) {
            throw new RuntimeException("Drawable or image path is not set.");
        } else {
            SliderActivity.Companion.setImagePaths(this.mImagePath);
        }

        SliderActivity.Companion.setBackgroundColor(this.backgroundColor);
        SliderActivity.Companion.setAdapterType(this.flag);
        SliderActivity.Companion.setMode(this.mTheme);
        SliderActivity.Companion.setBackButtonVisible(this.backButtonEnabled);
        SliderActivity.Companion.setStartPosition(this.mStartPage);

        // A null or empty title becomes "Back" and is stored in the field, so later
        // getBackButtonTitle calls return it too.
        if (this.backButtonTitle == null || this.backButtonTitle.isEmpty()) {
            this.backButtonTitle = "Back";
        }

        SliderActivity.Companion.setPlaceholder(this.backButtonTitle);
        this.mContext.startActivity(new Intent(this.mContext, SliderActivity.class));
    }
}
