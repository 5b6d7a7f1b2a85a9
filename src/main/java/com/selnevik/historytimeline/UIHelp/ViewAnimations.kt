/*
 * Provides alpha fade and left-margin slide animations for views, plus a short duration value for
 * callers. fadeIn starts its animation at once. slideMargin only builds and returns a
 * SlideMarginAnimation, which the caller must start. That animation moves the view's
 * RelativeLayout left margin on each frame and requests a new layout every step.
 */
package com.selnevik.historytimeline.UIHelp

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation
import android.widget.RelativeLayout

object ViewAnimations {
    private const val DEFAULT_DURATION = 400
    private const val SHORT_DURATION = 300
    private const val MEDIUM_DURATION = 500
    private const val LONG_DURATION = 550
    private const val LONGER_DURATION = 650

    private val unsetValue: Long = -1L
    private var lastAnimationTime: Long = -1

    fun fadeIn(v: View, duration: Int, listener: Animation.AnimationListener?) {
        val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
        alphaAnimation.interpolator = DecelerateInterpolator()
        // A duration of -1 selects the 400 default; any other value is used as given.
        alphaAnimation.duration = (if (duration == (-1)) DEFAULT_DURATION else duration).toLong()
        if (listener != null) alphaAnimation.setAnimationListener(listener)
        v.startAnimation(alphaAnimation)
    }

    // Hides the view, fades it in again and makes it visible once the animation has ended
    fun fadeOutAndHide(v: View, duration: Int) {
        val listener = VisibleOnEndListener(v)
        v.visibility = View.INVISIBLE
        fadeIn(v, duration, listener)
    }

    /**
     * Acts only when the animation ends; start and repeat events do nothing.
     */
    private class VisibleOnEndListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.VISIBLE
        }
    }


    fun slideMargin(
        v: View, targetMargin: Int, duration: Long, repeat: Boolean,
        listener: Animation.AnimationListener
    ): Animation {
        v.visibility = View.VISIBLE
        // The view's layoutParams must be RelativeLayout.LayoutParams, or the cast throws.
        val layoutParams = v.layoutParams as RelativeLayout.LayoutParams
        val leftMargin = layoutParams.leftMargin
        // The distance is measured from the current margin. A margin of 20 and a target of 100
        // give 80, so at an interpolated time of 0.5 the margin is 60.
        val distance = targetMargin - leftMargin
        val anim = SlideMarginAnimation(v, distance.toFloat(), leftMargin)
        anim.duration = duration
        // With repeat the slide plays 101 times in all, and each run restarts from the captured
        // start margin.
        if (repeat) anim.repeatCount = 100
        anim.setAnimationListener(listener)
        return anim
    }

    private class SlideMarginAnimation(
        private val view: View,
        private val distance: Float,
        private val startMargin: Int
    ) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
            val marginChange = (distance * interpolatedTime).toInt()
            layoutParams.leftMargin = startMargin + marginChange
            view.layoutParams = layoutParams
            view.requestLayout()
        }

        /**
         * Tells the animation system that the view's bounds change during the animation.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    fun getShortDuration(): Int {
        return SHORT_DURATION
    }
}
