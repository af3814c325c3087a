/*
 * Shows category names as cards with white semi-bold text and a white icon, each drawn in the
 * pressed state. A row's icon comes from the category id at the same position in HelperTools'
 * filtered categories, so items must be in the same order as that list. onCreateViewHolder stores
 * the looked-up views in adapter fields that the holder constructor copies. Rows have no click
 * handling.
 */
package meldarix.solutions.xobo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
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
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.DimensionHelper;

public final class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.CategoryListViewHolder> {

    private final Context context;
    /**
     * Row labels. Only their count and text are used; the icon comes from the filtered category
     * list.
     */
    private List<String> items;
    private CardView cardView;
    private TextView nameView;
    private ImageView iconView;
    /**
     * Reassigned on every onCreateViewHolder call.
     */
    private Typeface typeface;

    public CategoryListAdapter(Context context, List<String> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position gives each position its own holder.
        return position;
    }

    public final ImageView getIconView() {
        return iconView;
    }

    public final TextView getNameView() {
        return nameView;
    }

    @Override
    public void onBindViewHolder(final CategoryListViewHolder viewHolder, final int position) {
        TextView name = viewHolder.getName();
        name.setText(items.get(position));

        name.setTypeface(ResourcesCompat.getFont(context, R.font.open_sans_semi_bold));

        ImageView imageView = viewHolder.getIcon();
        // The entry at this position in getFilteredCategories is unboxed through Number to an int
        // id and mapped to its white drawable. For example, position 2 uses the third filtered
        // category's id.
        imageView.setImageResource(new HelperTools(context).getCategoryDrawableWhite(((Number) HelperTools.Companion.getFilteredCategories().get(position)).intValue())); // Image

        View view = viewHolder.itemView;
        // Holds the row in the pressed state so the layout's pressed-state visuals stay on. It is
        // not a response to a tap.
        view.setPressed(true); // Active
    }

    @Override
    public CategoryListViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        Resources system = Resources.getSystem();
        int displayWidth = system.getDisplayMetrics().widthPixels;
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_category_on_list, parent, false);
        typeface = ResourcesCompat.getFont(parent.getContext(), R.font.open_sans_semi_bold);
        cardView = rootView.findViewById(ViewIds.category_card);
        if (cardView != null) {
            ViewGroup.LayoutParams lp = cardView.getLayoutParams();
            if (lp != null) {
                // The width is the display width minus three 16dp gaps, measured on the whole
                // screen rather than the parent.
                lp.width = displayWidth - DimensionHelper.INSTANCE.dpToPx(16) * 3;
            }
        }
        nameView = rootView.findViewById(ViewIds.category_name);
        if (nameView != null) {
            // The white colour and font are applied once at inflation, and the font is set again
            // on each bind.
            nameView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            nameView.setTypeface(typeface);
        }
        // All field lookups must come before the holder constructor, which copies them.
        iconView = rootView.findViewById(ViewIds.category_icon);
        return new CategoryListViewHolder(rootView);
    }

    public final class CategoryListViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final ImageView iconView;
        public CategoryListViewHolder(View view) {
            super(view);
            // The views are the ones the adapter looked up last in onCreateViewHolder
            this.nameView = CategoryListAdapter.this.getNameView();
            this.iconView = CategoryListAdapter.this.getIconView();
        }

        public final ImageView getIcon() {
            return iconView;
        }

        public final TextView getName() {
            return nameView;
        }
    }

}
