package com.selnevik.historytimeline.UIHelp

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewAnimationsTest {
    @Test
    fun slideMarginEndsOnATargetLeftOfTheView() {
        val ctx = RuntimeEnvironment.getApplication()
        val v = View(ctx)
        RelativeLayout(ctx).addView(v, RelativeLayout.LayoutParams(10, 10).apply { leftMargin = 200 })
        val anim = ViewAnimations.slideMargin(v, 50, 100, false, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
        })
        anim.startTime = 0
        anim.getTransformation(100, Transformation())
        assertEquals(50, (v.layoutParams as RelativeLayout.LayoutParams).leftMargin)
    }
}
