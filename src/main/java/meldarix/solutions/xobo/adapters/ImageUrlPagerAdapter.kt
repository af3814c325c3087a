/*
 * Supplies ViewPager pages that each show one image, fetched with Glide from a URL list and faded
 * in as it loads. The pager calls instantiateItem to build the page for a position and destroyItem
 * to drop it. getCount, equal to the list size, bounds the positions it asks for.
 */
package meldarix.solutions.xobo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import java.util.ArrayList

import meldarix.solutions.xobo.R

class ImageUrlPagerAdapter(
    private val context: Context,
    private val images: ArrayList<String>) : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ImageView)
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated with attachToRoot false so the page joins the container only once, through the
        // addView call below.
        val imageLayout = inflater.inflate(R.layout.item_post_imageview, container, false)
        val imageView = imageLayout.findViewById<ImageView>(R.id.post_imageview)
        val image = images[position]
        val requestBuilder = Glide.with(context)
            .load(image)
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade())
        requestBuilder.into(imageView)
        container.addView(imageLayout, 0)
        return imageLayout
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object` as ImageView
    }
}
