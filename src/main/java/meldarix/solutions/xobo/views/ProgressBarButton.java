/*
 * A FrameLayout that stacks a themed Button and a small ProgressBar, both centred, with the bar
 * added second so it draws above the button and starts GONE. The constructor reads the styled
 * attributes before initViews, because initViews uses the style, text colour and text they set.
 * Callers reach clicks, text and the two child views through this wrapper, and they show or hide
 * the bar themselves through getProgressBar.
 */
package meldarix.solutions.xobo.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import meldarix.solutions.xobo.XoboStyleables;

public class ProgressBarButton extends FrameLayout {
    private Button button;
    private ProgressBar progressBar;
    private String text;
    private ColorStateList textColorList;
    private int styleResId;

    public ProgressBarButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ProgressBarButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        if (attributeSet != null) {
            // Indices 2, 0 and 1 pick entries from the XoboStyleables.ProgressBarButton array. An
            // absent attribute leaves text or colours null and the style id 0.
            TypedArray attributes = context.obtainStyledAttributes(attributeSet, XoboStyleables.ProgressBarButton, 0, 0);
            this.text = attributes.getString(2);
            this.styleResId = attributes.getResourceId(0, 0);
            this.textColorList = attributes.getColorStateList(1);
            attributes.recycle();
        }

        initViews(context);
    }

    private void initViews(Context context) {
        // The button takes its look from styleResId through a ContextThemeWrapper, and that id is
        // still 0 when no attribute set was given.
        this.button = new Button(new ContextThemeWrapper(context, this.styleResId));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(this.button, layoutParams);

        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams2.gravity = Gravity.CENTER;
        this.progressBar.setVisibility(View.GONE);

        // These calls exist only from API 21, so on older devices the bar keeps its default
        // colour. Clearing the animator drops the pressed elevation change, so the button's Z
        // cannot lift it above the bar drawn after it. The tint reuses the text colour list, which
        // may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.button.setStateListAnimator(null);
            this.progressBar.setIndeterminateTintList(this.textColorList);
            this.progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
        }

        addView(this.progressBar, layoutParams2);
        this.button.setClickable(true);
        // A non-clickable bar does not consume touches, so taps over it fall through to the button
        // beneath.
        this.progressBar.setClickable(false);
        setText(this.text);
    }

    public Button getButton() {
        return this.button;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public String getText() {
        return this.button.getText().toString();
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // The listener goes to the inner button rather than this layout, because the button is the
        // clickable view that receives the taps.
        this.button.setOnClickListener(onClickListener);
    }

    public void setText(String text) {
        this.button.setText(text);
    }
}
