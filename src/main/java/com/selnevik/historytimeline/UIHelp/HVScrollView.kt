/*
 * Lets a single child that may be larger than this view be dragged and flung in both axes at once.
 * A gesture starts in onInterceptTouchEvent, which lets children take taps until the finger passes
 * the touch slop and then steals the rest; onTouchEvent turns the moves into scrollTo calls and
 * the final velocity into an OverScroller fling, which computeScroll steps frame by frame. Both
 * handlers share dragging, the down and last positions and the VelocityTracker, so startTouch must
 * run at the start of every gesture. Every scroll position, whether from a drag, a fling or a call
 * from code, is clamped to the child's size.
 */
package com.selnevik.historytimeline.UIHelp

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.OverScroller

/**
 * A FrameLayout that scrolls its child both horizontally and vertically, by drag and fling.
 * Every scroll (also scrollTo from code) goes to the ScrollCallback; finger down and up (or
 * cancel) go to their listeners even when a child takes the tap.
 */
class HVScrollView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var scrollListener: ScrollCallback? = null
    private var onDown: ((Any?) -> Unit)? = null
    private var onUp: ((Any?) -> Unit)? = null
    private val scroller = OverScroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private val maxFling = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    fun setScrollViewListener(listener: ScrollCallback?) { scrollListener = listener }
    fun setOnDownListener(listener: (Any?) -> Unit) { onDown = listener }
    fun setOnUpListener(listener: (Any?) -> Unit) { onUp = listener }

    /**
     * Sizes the child from its own layout params and ignores the parent's spec, so the child can
     * be larger than this view, which is what leaves room to scroll.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) =
        child.measure(childSpec(child.layoutParams.width), childSpec(child.layoutParams.height))

    override fun measureChildWithMargins(child: View, widthSpec: Int, widthUsed: Int, heightSpec: Int, heightUsed: Int) =
        child.measure(childSpec(child.layoutParams.width), childSpec(child.layoutParams.height))

    /**
     * MATCH_PARENT and WRAP_CONTENT are negative constants, so both end up UNSPECIFIED here and
     * the child picks its own size.
     */
    private fun childSpec(size: Int): Int =
        if (size >= 0) MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

    /** The child's size, from its layout params until it has been laid out. */
    private fun childWidth(): Int {
        // Only the last child counts; for example, params width 3240 before the first layout gives
        // 3240 even though width is still 0.
        val child = getChildAt(childCount - 1) ?: return 0
        return Math.max(child.width, Math.max(child.layoutParams.width, 0))
    }

    private fun childHeight(): Int {
        // Height uses the measured and minimum heights instead of the params, because a
        // WRAP_CONTENT height param is negative.
        val child = getChildAt(childCount - 1) ?: return 0
        return Math.max(child.height, Math.max(child.measuredHeight, child.minimumHeight))
    }

    /**
     * For example, a child 3240 wide in a 1080 wide view gives 2160; a child that fits gives 0, so
     * nothing scrolls.
     */
    private fun maxScrollX() = Math.max(0, childWidth() - width)
    private fun maxScrollY() = Math.max(0, childHeight() - height)

    /**
     * For example, with a maximum of 2160, scrollTo(5000, y) stops at 2160 and a negative x stops
     * at 0.
     */
    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x.coerceIn(0, maxScrollX()), y.coerceIn(0, maxScrollY()))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.onScroll(this, l, t, oldl, oldt)
    }

    /**
     * A running fling is stopped because its bounds were taken from the old child sizes.
     */
    override fun onViewAdded(child: View?) { super.onViewAdded(child); scroller.forceFinished(true) }
    override fun onViewRemoved(child: View?) { super.onViewRemoved(child); scroller.forceFinished(true) }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // The down listener runs before any child sees the event, and the up listener runs
            // after dispatch, so both fire even when a child handles the touch.
            MotionEvent.ACTION_DOWN -> onDown?.invoke(null)
        }
        val handled = super.dispatchTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onUp?.invoke(null)
        }
        return handled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The start point is recorded here because when a child takes the DOWN,
                // onTouchEvent first sees the gesture only after a later MOVE has been
                // intercepted.
                startTouch(ev)
                // A tap during a fling stops it and is not passed on.
                dragging = !scroller.isFinished
                scroller.forceFinished(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Passing the slop on either axis steals the rest of the gesture from the child,
                // which receives a CANCEL.
                if (!dragging && (Math.abs(ev.x - downX) > touchSlop || Math.abs(ev.y - downY) > touchSlop)) dragging = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    private fun startTouch(ev: MotionEvent) {
        downX = ev.x; downY = ev.y; lastX = ev.x; lastY = ev.y
        // Any tracker left over from an unfinished gesture is freed before a new one is taken.
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain()
        velocityTracker!!.addMovement(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // This is reached when no child took the DOWN, so the gesture starts here.
            MotionEvent.ACTION_DOWN -> { startTouch(ev); scroller.forceFinished(true) }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                if (!dragging && (Math.abs(ev.x - downX) > touchSlop || Math.abs(ev.y - downY) > touchSlop)) dragging = true
                // Content follows the finger; for example, lastX 300 and ev.x 280 raise scrollX by
                // 20.
                if (dragging) scrollTo(scrollX + (lastX - ev.x).toInt(), scrollY + (lastY - ev.y).toInt())
                lastX = ev.x; lastY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                val tracker = velocityTracker
                if (dragging && tracker != null) {
                    tracker.addMovement(ev)
                    // Gives velocity in pixels per second, capped at the platform maximum.
                    tracker.computeCurrentVelocity(1000, maxFling.toFloat())
                    val vx = tracker.xVelocity.toInt()
                    val vy = tracker.yVelocity.toInt()
                    if (Math.abs(vx) > minFling || Math.abs(vy) > minFling) {
                        // The velocity is negated because the scroll moves against the finger, and
                        // the fling is bounded by the current scroll range.
                        scroller.fling(scrollX, scrollY, -vx, -vy, 0, maxScrollX(), 0, maxScrollY())
                        postInvalidateOnAnimation()
                    }
                }
                endTouch()
            }
            MotionEvent.ACTION_CANCEL -> endTouch()
        }
        // Returning true keeps the rest of the gesture coming here.
        return true
    }

    private fun endTouch() {
        dragging = false
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Each frame takes the scroller's position, clamps it through scrollTo and schedules another
     * frame until the fling ends.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidateOnAnimation()
        }
    }
}
