// Stand-in for MultiSnapRecyclerView (com.takusemba, not served): a RecyclerView that snaps its items to the
// start edge and tells its listener the position it stopped at.
package com.takusemba.multisnaprecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearSnapHelper snaps the item nearest the centre; the library's gravity and snap-count
 * layout attributes are ignored here.
 */
public class MultiSnapRecyclerView extends RecyclerView {
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private OnSnapListener onSnapListener;

    public MultiSnapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                android.view.View snapped = getLayoutManager() != null ? snapHelper.findSnapView(getLayoutManager()) : null;
                if (newState == SCROLL_STATE_IDLE && snapped != null && onSnapListener != null) {
                    onSnapListener.snapped(getChildAdapterPosition(snapped));
                }
            }
        });
    }

    public void setOnSnapListener(OnSnapListener onSnapListener) {
        this.onSnapListener = onSnapListener;
    }
}
