/*
 * Shows categories as cards sized from the screen width, each with a semi-bold name and an icon.
 * The icon switches to a white variant while the card is pressed or focused. As in the banner
 * adapter, onCreateViewHolder stores the looked-up views in adapter fields that the holder
 * constructor then copies. A tap passes the category's id to the listener. Taps on any card within
 * half a second of the last accepted one are ignored.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.listeners.CategoryClickListener;
import meldarix.solutions.xobo.models.Category;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.DimensionHelper;

public final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private final List<Category> categories;
    private final Context context;
    private final CategoryClickListener listener;
    private CardView cardView;
    private TextView nameView;
    private ImageView iconView;
    /**
     * Shared by all cards and set at construction, so a tap in the first half second after
     * creating the adapter is dropped.
     */
    private long lastClickTime;
    /**
     * Loaded once in the constructor and reused for every name.
     */
    private final Typeface typeface;

    public CategoryAdapter(List<Category> categories, Context context, CategoryClickListener listener) {
        super();

        this.categories = categories;
        this.context = context;
        this.listener = listener;

        lastClickTime = System.currentTimeMillis();

        typeface = ResourcesCompat.getFont(context, R.font.open_sans_semi_bold);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // One view type per position means a holder is never reused for a different position.
        return i;
    }

    public final TextView getNameView() {
        return nameView;
    }

    public final ImageView getIconView() {
        return iconView;
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder viewHolder, final int position) {
        TextView name = viewHolder.getName();

        name.setText(categories.get(position).getName());

        name.setTypeface(typeface);

        // A new selector is built on each bind. Its drawable ids come from HelperTools, keyed by
        // the category id.
        StateListDrawable selector_icon = new StateListDrawable();

        final int[] pressed_state = new int[]{android.R.attr.state_pressed};
        final int[] focused_state = new int[]{android.R.attr.state_focused};
        // The pressed and focused states both use the white icon.
        selector_icon.addState(pressed_state, ContextCompat.getDrawable(context, new HelperTools(context).getCategoryDrawableWhite(categories.get(position).getId())));
        selector_icon.addState(focused_state, ContextCompat.getDrawable(context, new HelperTools(context).getCategoryDrawableWhite(categories.get(position).getId())));
        // StateListDrawable picks the first entry that matches, and the empty state set matches
        // anything. The default icon therefore has to be added last, or the white ones would never
        // show.
        selector_icon.addState(new int[0], ContextCompat.getDrawable(context, new HelperTools(context).getCategoryDrawable(categories.get(position).getId())));

        ImageView imageView = viewHolder.getIcon();

        imageView.setImageDrawable(selector_icon);
        // position is captured at bind time and used to look up the category id when the card is
        // tapped.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time_now = System.currentTimeMillis();
                long time_elapsed = time_now - lastClickTime;
                // Ignore clicks that follow the previous one within half a second
                if (time_elapsed < 500) {
                    return;
                }
                // Only accepted taps move the reference time. With the last accepted tap at 1000
                // ms, a tap at 1300 is dropped, and one at 1600 is accepted and becomes the new
                // reference.
                lastClickTime = time_now;

                if (listener != null) {
                    listener.onCategoryClicked(categories.get(position).getId());
                }
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        Resources system = android.content.res.Resources.getSystem();
        int displayWidth = system.getDisplayMetrics().widthPixels;
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_category_home, parent, false);
        cardView = rootView.findViewById(ViewIds.category_card);
        if (cardView != null) {
            ViewGroup.LayoutParams lp = cardView.getLayoutParams();
            if (lp != null) {
                // The width is the full display width minus three 16dp gaps. If dpToPx(16) returns
                // 42, a 1080px screen gives 1080 - 126 = 954px.
                lp.width = displayWidth - DimensionHelper.INSTANCE.dpToPx(16) * 3;
            }
        }
        // These lookups must stay before the holder is built, since the holder copies these
        // fields.
        nameView = rootView.findViewById(ViewIds.category_name);
        iconView = rootView.findViewById(ViewIds.category_icon);

        return new CategoryViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public final class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView iconView;
        public CategoryViewHolder(View view) {
            super(view);
            // The views are the ones the adapter looked up last in onCreateViewHolder
            this.nameView = CategoryAdapter.this.getNameView();
            this.iconView = CategoryAdapter.this.getIconView();
        }

        public final ImageView getIcon() {
            return iconView;
        }

        public final TextView getName() {
            return nameView;
        }
    }


}
