package app.timeline2

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.timeline.HistoryEvent
import app.timeline.TimeRange
import com.selnevik.historytimeline.Main

/**
 * One timeline page: the canvas for one TimeRange, getZoomFactor() screens wide, holding a bar
 * per event (ConfigStore) in the rows EventRowLayout gives them. Bar views are made on the UI
 * thread only for the part of the page near the visible window, once filling is on.
 */
class LimitStore(val activity: Main, private val controller: TimelineLoader, range: TimeRange?, screenWidth: Int) {
    val range: TimeRange = range!!
    /** The viewport width in px (the display width until the layout has reported it). */
    val screenWidth: Int = if (screenWidth > 0) screenWidth else activity.resources.displayMetrics.widthPixels
    /** The page (content) width in px. */
    val width: Int = this.screenWidth * getZoomFactor()
    /** Pixels per year. */
    val pixelsPerUnit: Double = width / this.range.span
    val scale: Double get() = pixelsPerUnit
    /** The scroll x that shows the middle of the page. */
    val offset: Int get() = (width - screenWidth) / 2

    var items: List<ConfigStore> = emptyList()
        private set
    var rowLayout: EventRowLayout? = null
    /** The selected entry; its row is scrolled to when the page is first shown. */
    var entry: HistoryEvent? = controller.getSelectedItem()
    val selectedRow: Int get() = entry?.let { e -> items.firstOrNull { it.event.rowId == e.rowId }?.row } ?: -1

    private var filling = true
    private var scrollX = -1
    private var expanded: SpanBookmarkPanel? = null
    private var root: RelativeLayout? = null

    /** Made on first use (on the UI thread), after the rows are known, tall enough for all rows. */
    val container: ViewGroup?
        get() {
            if (root == null) {
                val layout = RelativeLayout(activity)
                val rows = (items.maxOfOrNull { it.row } ?: 0) + 1
                layout.minimumHeight = ConfigStore.lineOffset() * 2 + rows * ConfigStore.rowPitch() + activity.resources.displayMetrics.heightPixels / 2
                layout.layoutParams = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                layout.visibility = View.INVISIBLE
                root = layout
            }
            return root
        }
    val view: View? get() = container

    /** The open entries: those whose info panel is expanded. */
    val entryList: List<HistoryEvent>? get() = expanded?.let { listOf(it.span.event) } ?: emptyList()

    fun setEntries(list: List<HistoryEvent>) {
        items = list.map { ConfigStore(it, this) }
    }

    fun setFilling(on: Boolean) {
        filling = on
        if (on && root != null) fillWindow(controller.navigator?.getScrollView()?.scrollX ?: offset)
    }

    fun setScrollX(x: Int) {
        scrollX = x
        if (filling) fillWindow(x)
    }

    /** Items near the window at x (one screen to each side) that have no view yet. */
    fun itemsNear(x: Int): List<ConfigStore> {
        val from = x - screenWidth
        val to = x + screenWidth * 2
        return items.filter { it.itemView == null && it.startX <= to && it.startX + it.length >= from }
    }

    private fun fillWindow(x: Int) {
        for (item in itemsNear(x)) container!!.addView(item.createView())
    }

    fun expand(panel: SpanBookmarkPanel) {
        if (expanded != null && expanded !== panel) expanded!!.hide()
        expanded = panel
    }

    fun collapse() {
        expanded?.hide()
        expanded = null
    }

    /** Redraw: closes the open panel. */
    fun refresh() = collapse()

    fun release() {
        collapse()
        root?.removeAllViews()
        items.forEach { it.release() }
    }

    companion object {
        @JvmField val instance: Companion = this

        /** The page holds this many screens; a TimeRange's span is that many visible spans. */
        private const val zoomFactor = 3
        val zoomUnit: Double get() = zoomFactor.toDouble()
        /** The highest row index an item may get (the "page size" setting). */
        var rowLimit: Int = 60
            private set

        fun getZoomFactor(): Int = zoomFactor
        fun setMaxLines(lines: Int) { rowLimit = if (lines > 0) lines else 1 }
        fun setLineCount(lines: Int) = setMaxLines(lines)
    }
}
