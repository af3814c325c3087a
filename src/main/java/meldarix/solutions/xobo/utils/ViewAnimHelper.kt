/*
 * Animates text labels and icons. collapseView fades a text view and narrows it to zero width
 * while its container's rounded tint thins out, and expandView reverses this by growing the width
 * to the measured text. applyColorStateAnimator swaps an image's tint between two colors when its
 * selected state changes, building each direction with createColorAnimator. Both paths share the
 * private duration and alpha factor, which the getters expose.
 */
package meldarix.solutions.xobo.utils

import android.animation.Animator
import android.animation.StateListAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.AppCompatTextView
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator

object ViewAnimHelper
{
    // Fraction of the color's alpha used for the fully shown container background. An opaque color
    // times 0.15 gives alpha 38.
    private var alphaFactor=0.15f
    private var animationDuration=350L

    // Fades the view out while shrinking its width and the container's background tint
    fun collapseView(
        view: AppCompatTextView,
        container: LinearLayoutCompat,
        color: Int
    )
    {
        val viewAnimator = view.animate().alpha(0f)
        // The start width is captured once because the listener overwrites layoutParams.width on
        // every frame. At fraction 0.5, a width of 200 becomes 100.
        val width = view.layoutParams.width
        viewAnimator.interpolator = LinearInterpolator()
        viewAnimator.duration = animationDuration
        viewAnimator.setUpdateListener {
            val layoutParams = view.layoutParams
            layoutParams.width = (width - (width * it.animatedFraction)).toInt()
            // On the last frame the view is hidden and its alpha reset to 1, so a later expandView
            // shows an opaque view. Meanwhile the tint factor falls linearly from 0.15 to 0.
            if (it.animatedFraction == 1f) {
                view.visibility = View.GONE
                view.alpha = 1f
            }
            applyCustomBackground(container, color, alphaFactor - (alphaFactor * it.animatedFraction))
            view.requestLayout()
        }
        viewAnimator.start()
    }

    // Grows the view's width from zero up to the width of its text
    fun expandView(
        view: AppCompatTextView,
        container: LinearLayoutCompat,
        color: Int
    )
    {
        val rect=Rect()
        applyCustomBackground(container, color, alphaFactor)
        view.paint.getTextBounds(view.text.toString(), 0, view.text.length, rect)
        // The target width is the measured text width plus left padding plus 10 px.
        val animator = ValueAnimator.ofInt(0,rect.width() + view.paddingLeft + 10)
        animator.addUpdateListener {
            // The view stays invisible while it grows and appears only once the full width is
            // reached.
            if (it.animatedFraction == 0f) {
                view.visibility = View.INVISIBLE
            }
            val layoutParams = view.layoutParams
            layoutParams.width = it.animatedValue as Int
            if (it.animatedFraction == 1f) {
                view.visibility = View.VISIBLE
            }
            view.requestLayout()
        }
        animator.interpolator = LinearInterpolator()
        animator.duration = animationDuration
        animator.start()
    }

    fun applyColorStateAnimator(
        imageView: ImageView,
        firstColor: Int,
        secondColor: Int
    )
    {
        val stateAnimator = StateListAnimator()
        // StateListAnimator uses the first matching state. The empty set matches everything, so it
        // must come after the selected entry or it would shadow it.
        stateAnimator.addState(
            intArrayOf(android.R.attr.state_selected),
            createColorAnimator(imageView, secondColor, firstColor, animationDuration)
        )
        stateAnimator.addState(intArrayOf(), createColorAnimator(imageView, firstColor, secondColor, animationDuration))
        imageView.stateListAnimator = stateAnimator
        imageView.refreshDrawableState()
    }

    fun createColorAnimator(
        imageView: ImageView,
        startColor: Int,
        endColor: Int,
        animationDuration: Long
    ): Animator
    {
        // ArgbEvaluator blends each channel, so the filter passes through intermediate colors
        // instead of jumping.
        val colorAnimator =
            ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor)
        colorAnimator.setDuration(animationDuration)
        colorAnimator.addUpdateListener {
            val color = it.animatedValue as Int
            imageView.setColorFilter(color)
        }
        return colorAnimator
    }

    fun applyCustomBackground(container: LinearLayoutCompat, color: Int, alphaFactor:Float) {
        val shapeDrawable = GradientDrawable()
        // Rounds the ends fully for containers up to 200 px tall.
        shapeDrawable.cornerRadius = 100f
        shapeDrawable.setTint(
            Color.argb(
                (Color.alpha(color) * alphaFactor).toInt(),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
            )
        )
        container.background = shapeDrawable
    }

    fun getAnimationDuration(): Long {
        return animationDuration
    }

    fun getAlphaFactor(): Float {
        return alphaFactor
    }

}
