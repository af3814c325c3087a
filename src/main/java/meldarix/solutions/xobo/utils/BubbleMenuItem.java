/*
 * Holds one bubble menu entry: six identity values fixed at construction, plus a position, size,
 * subtitle and text colour that callers set later. equals and hashCode compare only the six final
 * values, so moving, resizing or relabelling an item never changes its equality or hash, and it
 * can stay in a hash-based set while its layout is updated. toString likewise prints only those
 * six values.
 */
package meldarix.solutions.xobo.utils;

import java.util.Objects;
import android.graphics.Color;


public final class BubbleMenuItem {
    /**
     * Layout values start at 0 and have no range checks; they are stored as given.
     */
    private float offsetX;
    private float offsetY;
    private float width;
    private float height;
    private final int itemId;
    private final CharSequence title;
    private final int icon;
    private final boolean enabled;
    private final int iconColor;
    private final boolean checked;
    /**
     * Starts as an empty string, with gray text colour, from the constructor; setSubtitle stores
     * null as is.
     */
    private String subtitle;
    private int textColor;

    public BubbleMenuItem(int itemId, CharSequence title, int icon, boolean enabled, int iconColor, boolean checked) {
        this.itemId = itemId;
        this.title = title;
        this.icon = icon;
        this.enabled = enabled;
        this.iconColor = iconColor;
        this.checked = checked;
        this.subtitle = "";
        this.textColor = Color.GRAY;
    }

    public final boolean getChecked() {
        return checked;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final float getOffsetX() {
        return offsetX;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference returns true at once; otherwise every one of the six final fields
        // must match, with title compared null-safely through Objects.equals.
        if (this != other) {
            if (other instanceof BubbleMenuItem) {
                BubbleMenuItem item = (BubbleMenuItem) other;
                if (itemId == item.itemId && Objects.equals(title, item.title) && icon == item.icon
                        && enabled == item.enabled && iconColor == item.iconColor && checked == item.checked) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int getIcon() {
        return icon;
    }

    public final int getIconColor() {
        return iconColor;
    }

    public final float getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        // Folds the same six fields with multiplier 31, a null title counting as 0. For id 1, null
        // title, icon 0, enabled true, iconColor 0 and unchecked, the steps give 1, 31, 961,
        // 29792, 923552, 28630112.
        int result = itemId;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + icon;
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + iconColor;
        result = 31 * result + (checked ? 1 : 0);
        return result;
    }

    public final int getItemId() {
        return itemId;
    }

    public final CharSequence getTitle() {
        return title;
    }

    public final float getHeight() {
        return height;
    }

    public final float getOffsetY() {
        return offsetY;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    public final void setHeight(float height) {
        this.height = height;
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    public String toString() {
        return "MenuItem(id=" + itemId + ", title=" + title + ", icon=" + icon + ", enabled=" + enabled
                + ", iconColor=" + iconColor + ", checked=" + checked + ")";
    }
}
