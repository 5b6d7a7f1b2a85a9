/*
 * Shows one LimitStore page at a time inside an HVScrollView and asks the TimelineLoader for a
 * neighbouring page when the user scrolls near either horizontal edge. The scroll listener sets
 * the scrolling flag after each slide request, so no further slides are requested until the finger
 * lifts or a new page has been positioned. Before a page swap, updateCenter records the timeline
 * value under the viewport centre. Then showEntry swaps in the new view, and once layout has run,
 * scrollAndShow scrolls so that the same value sits in the centre again. Vertical position carries
 * over on side swaps and is derived from the selected row otherwise.
 */
package app.timeline2

import android.view.View
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.UIHelp.HVScrollView
import com.selnevik.historytimeline.UIHelp.ScrollCallback

class TimelineScroller(private val act: Main, val controller: TimelineLoader) {

    private val scrollView: HVScrollView = act.findViewById<View>(R.id.scrollView) as HVScrollView
    private var scrollOffset: Int = 0
    private var scrolling: Boolean = false
    private var touchDown: Boolean = false
    private var currentView: LimitStore? = null

    /**
     * Marks centerX as not recorded. It is compared with == in computeScrollTargetX, and
     * resetCenter writes it back.
     */
    private var unsetValue: Double = -1.000111011
    var centerX: Double = unsetValue
        private set
    var currentSide: ScrollSide = ScrollSide.None
        private set

    enum class ScrollSide { Left, Right, None }

    init {
        setupScrollListener()
        setupUpListener()
        setupDownListener()
        applyBackground()
    }

    private fun setupScrollListener() {
        scrollView.setScrollViewListener(object : ScrollCallback {
            override fun onScroll(scrollView: HVScrollView, x: Int, y: Int, oldx: Int, oldy: Int) {
                setScrollOffset(scrollView.scrollY)
                // Also true during scrollAndShow's own scrollTo, so scrolls made in code record
                // the vertical offset but trigger neither slides nor controller updates.
                if (scrolling) return
                val viewportWidth = scrollView.width
                val scrollX = scrollView.scrollX
                val childWidth = scrollView.getChildAt(scrollView.childCount - 1).width
                // Remaining pixels to the right edge; e.g. child 3000, viewport 1000, scrollX 1980
                // gives diff 20, which is below the default pageLimit of 30, so the next page to
                // the right is requested.
                val diff = childWidth - viewportWidth - scrollX
                if (diff < pageLimit) {
                    controller.slide(ScrollSide.Right); setScrolling(true)
                } else if (scrollX < pageLimit) {
                    controller.slide(ScrollSide.Left); setScrolling(true)
                }
                controller.setScroll(x, y)
                currentView!!.setScrollX(x)
            }
        })
    }

    fun setupUpListener() { scrollView.setOnUpListener { setScrolling(false); touchDown = false } }
    fun setupDownListener() { scrollView.setOnDownListener { touchDown = true } }

    fun setScrolling(scrolling: Boolean) { this.scrolling = scrolling }

    /**
     * The view is added first, and positioning is posted so that it runs after layout, when
     * scrollView.width and the child's size are known.
     */
    fun showEntry(view: LimitStore, position: ScrollSide) {
        clearCurrent(); currentView = view; currentSide = position
        scrollView.addView(view.view!!)
        scrollView.post { scrollAndShow(view, position) }
    }

    fun applyBackground() {
        scrollView.setBackgroundResource(if (TimelineLabels.isDarkMode()) R.color.timeline_background_dark else R.color.timeline_background)
    }

    /**
     * Converts the viewport centre pixel into timeline units: (scrollX + width/2 +
     * start·scale)/scale. E.g. scrollX 400, width 1000, start 1800, scale 2 gives (400+500+3600)/2
     * = 2250. Without a view or range, the result is 2000.0.
     */
    fun getCenterValue(): Double {
        if (currentView == null || currentRange == null) return 2000.0
        return (scrollView.scrollX.toDouble() + scrollView.width / 2 +
                currentRange!!.startPoint.value() * currentView!!.scale) / currentView!!.scale
    }

    val currentRange: TimeRange? get() = currentView?.range
    val viewArea: LimitStore? get() = currentView
    /**
     * Both edges throw when no view is shown, because currentRange is then null.
     */
    val rightEdge: Double get() = getCenterValue() + currentRange!!.spanUnits / 2.0
    val leftEdge: Double get() = getCenterValue() - currentRange!!.spanUnits / 2.0

    fun isScrolling(): Boolean = scrolling
    fun getScrollView(): HVScrollView = scrollView

    fun computeScrollTargetX(view: LimitStore, position: ScrollSide): Int {
        // Side None uses the view's own offset. Left or Right with no recorded centre start at 0.
        // Otherwise the recorded centre is restored.
        if (centerX == unsetValue || position == ScrollSide.None) return if (position == ScrollSide.None) view.offset else 0
        return computeTargetX(view)
    }

    private fun computeTargetX(view: LimitStore): Int {
        val width = scrollView.width.toDouble()
        val start = view.range.startPoint.value()
        // Inverse of getCenterValue. E.g. centerX 2250, start 1900, scale 2, width 1000 gives 700
        // - 500 = 200.
        return ((centerX - start) * view.scale - width/2).toInt()
    }

    private fun computeScrollY(side: ScrollSide): Int {
        return when (side) {
            ScrollSide.None -> computeDefaultY()
            // On a side swap the previous vertical offset is kept, so only the horizontal page
            // changes.
            ScrollSide.Left -> scrollOffset
            ScrollSide.Right -> scrollOffset
        }
    }

    private fun computeDefaultY(): Int {
        var defaultY = 0
        if (currentView != null) {
            var count = currentView!!.selectedRow
            if (count != -1) {
                // Rows above 5 are moved up by two, so a selected row 7 is computed as row 5.
                if (count > 5) count -= 2
                val loadEnd = TimelineLabels.rangeEnd
                val ratio = loadEnd / (ConfigStore.getCellWidth() * 2f + ConfigStore.getCellMargin())
                // With a non-zero rangeEnd, this works out to about count·(2·cellWidth + margin).
                // E.g. cellWidth 40, margin 10 and count 5 give 450.
                defaultY = Math.floor((TimelineLabels.rangeEnd * (count / ratio)).toDouble()).toInt()
            }
            // The selection is cleared whenever a view exists, even when no row was selected.
            currentView!!.entry = null; controller.setSelectedItem(null)
        }
        return defaultY
    }

    /**
     * release is called before the views are removed, so the old page can free its resources while
     * it is still attached.
     */
    private fun clearCurrent() {
        if (currentView != null) { currentView!!.release() }
        currentView = null
        scrollView.removeAllViews()
    }

    private fun scrollAndShow(view: LimitStore, position: ScrollSide) {
        scrolling = true
        val scrollX = computeScrollTargetX(view, position)
        val scrollY = computeScrollY(position)
        scrollView.scrollTo(scrollX, scrollY)
        view.view!!.visibility = View.VISIBLE
        scrolling = false
    }

    fun refreshCurrent() { if (currentView != null) currentView!!.refresh() }
    fun refresh() = refreshCurrent()
    fun scrollOffsetFor(view: LimitStore, side: ScrollSide): Int = computeScrollTargetX(view, side)
    fun hideCurrent() { currentView?.view?.visibility = View.GONE }

    /**
     * False when no view is shown or its entryList is null or empty.
     */
    fun hasItems(): Boolean = currentView != null && currentView!!.entryList != null && currentView!!.entryList!!.size > 0

    fun resetCenter() { centerX = unsetValue }
    fun updateCenter() { centerX = getCenterValue() }
    fun setScrollOffset(y: Int) { scrollOffset = y }
    fun setTouchDown(touchDown: Boolean) { this.touchDown = touchDown }

    companion object {
        /**
         * Kept in the companion object, so every TimelineScroller shares one edge threshold in
         * pixels.
         */
        private var pageLimit: Int = 30
        fun getPageLimit(): Int = pageLimit
        fun setPageLimit(value: Int) { pageLimit = value }
    }
}
