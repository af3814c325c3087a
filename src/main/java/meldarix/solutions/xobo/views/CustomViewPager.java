/*
 * A ViewPager whose paging by swipe and by keyboard can be switched off at runtime. While the flag
 * is false, touch interception, touch handling and key handling all return false without reaching
 * the ViewPager logic, so the pager stays on its current page.
 */
package meldarix.solutions.xobo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.Keep;
import androidx.viewpager.widget.ViewPager;

@Keep
public final class CustomViewPager extends ViewPager {
    /**
     * Set to true in both constructors and read on every key and touch event, so a change takes
     * effect from the next event.
     */
    private boolean isPagingEnabled;

    public CustomViewPager(Context context) {
        super(context);
        this.isPagingEnabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.isPagingEnabled = true;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        if (this.isPagingEnabled && super.executeKeyEvent(event)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves the gesture to child views instead of letting the pager
        // claim it as a swipe.
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    public final void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }
}
