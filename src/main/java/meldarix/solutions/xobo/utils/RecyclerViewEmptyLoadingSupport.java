/*
 * Keeps a RecyclerView and a separate empty-state view in opposite visibility as the adapter's
 * item count changes. An observer on the current adapter reruns updateEmptyState on change, insert
 * and remove events. setAdapter and setEmptyStateView run it as well, so the two setters can be
 * called in either order. With no empty-state view set, the list itself stays visible even when it
 * has no items.
 */
package meldarix.solutions.xobo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty-state view instead of itself while its adapter has no items.
 */
public class RecyclerViewEmptyLoadingSupport extends RecyclerView {
    private View emptyStateView;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public RecyclerViewEmptyLoadingSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyStateView(View emptyStateView) {
        this.emptyStateView = emptyStateView;
        updateEmptyState();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so events from a replaced
        // adapter no longer toggle visibility.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyState();
    }

    private void updateEmptyState() {
        // A missing adapter counts as empty, the same as one with zero items.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        if (emptyStateView != null) {
            emptyStateView.setVisibility(empty ? VISIBLE : GONE);
        }
        setVisibility(empty && emptyStateView != null ? GONE : VISIBLE);
    }
}
