package app.timeline2

import android.app.Activity
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.FontProvider
import app.timeline.HistoryEvent
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.TapDetectLayout

/**
 * One event bar of a LimitStore page: its place on the canvas (startX, width, row) and its view, a
 * box in the event's colours as long as the event lasts, and at least as long as its title, which
 * it shows. topY is the middle of the bar, where the panel's date labels line up beside it. The
 * companion keeps the metrics shared by all bars (font size, line height, row pitch).
 */
class ConfigStore(val event: HistoryEvent, private val page: LimitStore) {
    val startX: Int = Math.round((event.start.decimalYear - page.range.start.decimalYear) * page.pixelsPerUnit).toInt()
    /** The drawn bar: the event's duration, or its title if that is longer. */
    val width: Int = Math.max(Math.round(event.durationYears * page.pixelsPerUnit).toInt(),
        Math.ceil(titlePaint.measureText(event.title ?: "").toDouble()).toInt() + padding * 2)
    /** The room taken in a row. */
    val length: Int get() = width
    /** The room for the info panel: the bar, but no wider than the screen. */
    val maxWidth: Int get() = Math.min(width, page.screenWidth)
    var row: Int = 0
    val topY: Int get() = topPadding + row * rowPitch()

    var itemView: View? = null
        private set
    private var titleView: TextView? = null
    private var panel: SpanBookmarkPanel? = null

    /** Builds the bar's view once, placed by startX and topY; a tap opens or closes the panel. */
    fun createView(): View {
        itemView?.let { return it }
        val title = MTextView(page.activity)
        title.text = event.title
        title.setSingleLine()
        title.gravity = Gravity.CENTER_VERTICAL
        title.setTextColor(event.color)
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titlePaint.textSize)
        title.setPadding(padding, 0, padding, 0)
        AppUtils.setBackgroundDrawable(title, event.icon)
        val tapArea = TapDetectLayout(page.activity)
        tapArea.addView(title, RelativeLayout.LayoutParams(width, cellWidth))
        tapArea.setOnClickedNotMovedListener { onTap() }
        val params = RelativeLayout.LayoutParams(width, cellWidth)
        params.leftMargin = startX
        params.topMargin = topY - cellWidth / 2
        tapArea.layoutParams = params
        titleView = title
        itemView = tapArea
        return tapArea
    }

    fun onTap() {
        if (panel == null) panel = SpanBookmarkPanel(page.activity, this, page)
        panel!!.show()
    }

    fun onShow() { titleView?.paint?.isUnderlineText = true; titleView?.invalidate() }
    fun onHide() { titleView?.paint?.isUnderlineText = false; titleView?.invalidate() }

    /** Drops the views; the page removes them from its container. */
    fun release() { itemView = null; titleView = null; panel = null }

    companion object {
        @JvmField val instance: Companion = this

        private var fontSize = 14
        private var density = 1f
        private var scaledDensity = 1f
        private var cellWidth = 20
        private var cellMargin = 6
        private var padding = 2
        private var topPadding = 20
        private val titlePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)

        /** (Re)computes the metrics from the display and the font size setting. */
        fun load(act: Activity, cfg: AppPreferences) {
            density = act.resources.displayMetrics.density
            scaledDensity = act.resources.displayMetrics.scaledDensity
            titlePaint.typeface = FontProvider.getTypeface(act)
            setFontSize(cfg.fontSize)
        }

        fun init(act: Activity, cfg: AppPreferences) = load(act, cfg)
        fun applyPreferences(act: Activity, cfg: AppPreferences) = load(act, cfg)

        fun setFontSize(size: Int) {
            fontSize = if (size > 0) size else 14
            titlePaint.textSize = fontSize * scaledDensity
            // One line of text with room above and below.
            cellWidth = Math.ceil(titlePaint.textSize * 1.5).toInt()
            cellMargin = Math.round(6 * density)
            padding = Math.round(2 * density)
            topPadding = cellWidth
        }

        fun getCellWidth(): Int = cellWidth
        fun getCellMargin(): Int = cellMargin
        fun rowPitch(): Int = cellWidth * 2 + cellMargin

        /** From the middle of a bar to the info panel below it. */
        fun lineOffset(): Int = cellWidth / 2 + cellMargin / 2

        fun measureWidth(view: TextView): Int {
            val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(unspecified, unspecified)
            return view.measuredWidth
        }
    }
}
