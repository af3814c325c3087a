package meldarix.solutions.xobo.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A page whose list adapter is observed: every change of the adapter's data calls onItemsChanged. It keeps the
 * context it is attached to, and the host as its StatusListener when the host is one.
 */
public abstract class ObservingFragment extends Fragment {

    private Context attachedContext;

    protected StatusListener listener;

    protected final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            onItemsChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onItemsChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onItemsChanged();
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        attachedContext = context;
        if (context instanceof StatusListener) {
            listener = (StatusListener) context;
        }
    }

    public Context getAttachedContext() {
        return attachedContext;
    }

    public abstract void onItemsChanged();

    public void onViewDestroyed() {
    }
}
