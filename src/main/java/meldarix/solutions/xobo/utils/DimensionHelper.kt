package meldarix.solutions.xobo.utils

import android.content.res.Resources

/**
 * Converts density-independent pixels to screen pixels.
 */
object DimensionHelper {
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
