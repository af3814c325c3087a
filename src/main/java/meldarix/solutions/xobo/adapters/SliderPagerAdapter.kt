/*
 * Feeds a ViewPager one page per image, taken from drawable resource ids or from path strings
 * depending on which constructor ran. The constructor sets sourceType, and getCount and
 * instantiateItem branch on it to read the matching collection. Each page is inflated, tinted,
 * given a touch listener and filled by Glide. The inflated view is also the page key that
 * isViewFromObject and destroyItem use.
 */
package meldarix.solutions.xobo.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import image.touch.gesture.ImageTouchListener
import meldarix.solutions.xobo.R

/**
 * Pager adapter that shows images of one of two sources:
 * either drawable resources or image paths.
 */
class SliderPagerAdapter : PagerAdapter {

    /**
     * Only the collection matching the chosen constructor is assigned; reading the other one
     * throws UninitializedPropertyAccessException.
     */
    lateinit var drawables: IntArray
    lateinit var imagePaths : ArrayList<String>
    private val context: Context
    // 1 = drawable resources, 2 = image paths
    private val sourceType: Int

    constructor(context: Context, drawables: IntArray) : super() {
        this.context = context
        this.drawables = drawables
        sourceType = 1
    }

    constructor(context: Context, imagePath: ArrayList<String>) : super() {
        this.context = context
        this.imagePaths = imagePath
        sourceType = 2
    }

    override fun getCount(): Int {
        return when (sourceType) {
            1 -> drawables.size
            2 -> imagePaths.size
            else -> 0
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.pager_image, container, false)
        val imageView = view.findViewById(R.id.imageView) as ImageView
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar_pager_image)

        // mutate gives this bar its own copy of the drawable, so the tint does not spread to other
        // views sharing the same drawable state.
        val indeterminateDrawable = progressBar.indeterminateDrawable.mutate()
        indeterminateDrawable.setColorFilter(ContextCompat.getColor(context.applicationContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        progressBar.indeterminateDrawable = indeterminateDrawable

        imageView.setOnTouchListener(ImageTouchListener(context))

        val options = RequestOptions()
        when (sourceType) {
            1 -> Glide.with(context)
                .load(drawables[position])
                .into(imageView)
            // Paths are cached on disk as the original fetched data rather than as resized
            // results.
            2 -> Glide.with(context)
                .load(imagePaths[position])
                .apply(options.diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(imageView)
            else -> throw RuntimeException()
        }

        // Inflation passed attachToRoot as false, so the page is added to the container only here.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key passed back is the view that instantiateItem returned, so it can be cast and
        // removed directly.
        container.removeView(`object` as View)
    }

}
