/*
 * Supplies ViewPager pages, one per picked image, each showing a bitmap decoded from that image's
 * file path. instantiateItem inflates a page, adds it to the container and returns the page view
 * itself as the key object. The pager later hands that key back to isViewFromObject and
 * destroyItem.
 */
package meldarix.solutions.xobo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.esafirm.imagepicker.model.Image

import java.io.File

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.utils.HelperTools

class ImagePagerAdapter(private val context: Context, private val images: List<Image>) : PagerAdapter() {

    private val inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ImageView?)
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.item_post_imageview, container,
                false)

        val postImage = view.findViewById<ImageView>(R.id.post_imageview)
        val uri = images[position].path

        val imageFile = File(uri)
        postImage.setImageBitmap(HelperTools(context).decodeFile(imageFile))

        container.addView(view, 0)
        // Returning the page view as the key lets isViewFromObject match by identity and lets
        // destroyItem remove this same view.
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object` as ImageView
    }
}
