/*
 * Builds a horizontal bar from the nav_menu_bottom menu. Each entry becomes an equal-width bubble
 * holding its icon and a hidden title, and the bubble's view id is the entry's item id. select is
 * the one path that changes the selection: it collapses the previous bubble, expands the new one
 * through ViewAnimHelper and, for taps only, passes the item id to every registered listener. A
 * ViewPager hooked up through setupBubbleTabBar also selects bubbles but never notifies listeners,
 * so a listener that turns the page on a tap is not called again by the page change.
 */
package meldarix.solutions.xobo.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuInflater
import android.widget.LinearLayout
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.listeners.BubbleClickListener
import meldarix.solutions.xobo.utils.BubbleMenuItem
import meldarix.solutions.xobo.utils.ViewAnimHelper

/**
 * The bottom bar: one bubble per item of nav_menu_bottom. The selected bubble shows its title; a tap selects
 * it and tells the listeners its item id, and a page change of the set-up ViewPager selects the page's bubble.
 */
class BubbleTabBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val items = ArrayList<BubbleMenuItem>()
    private val bubbles = ArrayList<LinearLayoutCompat>()
    private val listeners = ArrayList<BubbleClickListener>()
    /**
     * -1 means nothing is selected yet, so the first select has no bubble to collapse.
     */
    private var selected = -1

    init {
        orientation = HORIZONTAL
        val menu = MenuBuilder(context)
        MenuInflater(context).inflate(R.menu.nav_menu_bottom, menu)
        val color = ContextCompat.getColor(context, R.color.colorPrimary)
        for (i in 0 until menu.size()) {
            val entry = menu.getItem(i)
            val item = BubbleMenuItem(entry.itemId, entry.title ?: "", 0, true, color, i == 0)
            items.add(item)
            val bubble = LinearLayoutCompat(context).apply {
                id = entry.itemId
                gravity = Gravity.CENTER
                addView(AppCompatImageView(context).apply { setImageDrawable(entry.icon) })
                addView(AppCompatTextView(context).apply {
                    text = item.title
                    setTextColor(color)
                    visibility = GONE
                })
                setOnClickListener { select(i, true) }
            }
            bubbles.add(bubble)
            // A width of 0 with weight 1 splits the bar's width evenly among the bubbles.
            addView(bubble, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        select(0, false)
    }

    fun setupBubbleTabBar(viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Pages past the last bubble are ignored, so a pager with more pages than menu
                // entries cannot index past the lists.
                if (position < items.size) select(position, false)
            }
        })
    }

    fun addBubbleListener(listener: BubbleClickListener) {
        listeners.add(listener)
    }

    private fun select(index: Int, fromTap: Boolean) {
        // Reselecting the current bubble skips the animation, but a tap on it still notifies the
        // listeners.
        if (index != selected) {
            if (selected >= 0) {
                ViewAnimHelper.collapseView(bubbles[selected].getChildAt(1) as AppCompatTextView, bubbles[selected], items[selected].iconColor)
            }
            ViewAnimHelper.expandView(bubbles[index].getChildAt(1) as AppCompatTextView, bubbles[index], items[index].iconColor)
            selected = index
        }
        if (fromTap) {
            listeners.forEach { it.onBubbleClicked(items[index].itemId) }
        }
    }
}
