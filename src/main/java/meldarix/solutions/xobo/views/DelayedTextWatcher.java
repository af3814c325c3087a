/*
 * Debounces text edits. Each afterTextChanged cancels the callback posted before and posts a new
 * one on the main looper, so afterTextChangedDelayed runs once, delayMillis after the last edit in
 * a burst. The Editable passed on is the same object the edit handed in, so it shows the text as
 * it is when the callback runs.
 */
package meldarix.solutions.xobo.views;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that reports the text only once typing has paused for the given delay.
 */
public abstract class DelayedTextWatcher implements TextWatcher {
    private final long delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public DelayedTextWatcher(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public abstract void afterTextChangedDelayed(Editable s);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        handler.removeCallbacks(pending);
        pending = () -> afterTextChangedDelayed(s);
        handler.postDelayed(pending, delayMillis);
    }
}
