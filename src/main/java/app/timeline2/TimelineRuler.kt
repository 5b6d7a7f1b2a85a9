/*
 * Draws a horizontal ruler of value labels, tick lines and colored background bands for a
 * TimeRange, and turns taps on the ruler into marker positions. setRange stores the range, view
 * area and scroller holder, rebuilds the background bands, hides the container, then starts a
 * worker thread that walks the range and posts each label and tick to the UI thread. When the walk
 * ends, the ruler is scrolled to the holder's offset, the holder is refreshed and the container is
 * shown again. labelThread holds the newest worker; an older worker stops its loop and its pending
 * posts add nothing. Pixel positions come from valueToX, using the view area's pixels per unit.
 */
package app.timeline2

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.prefs.AppUtils
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.TimeBarScroller
import com.selnevik.historytimeline.UIHelp.ViewAnimations
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * setRange or setData must run before anything is drawn; until then taps are ignored because
 * holder is null.
 */
class TimelineRuler(act: Main) {
    private var range: TimeRange? = null
    private var viewArea: LimitStore? = null
    private var holder: TimelineScroller? = null
    private var fadeView: View? = null
    private var fadeActive = false
    private var fadeAnimation: Animation? = null
    private var activity = act
    /**
     * Receives the MotionEvent of a tap; its x is converted to a value with calcValueAtPixel and
     * passed, with the pixel, to InlineEditor.bind.
     */
    private var clickListener: (Any?) -> Unit
    private var scroller: TimeBarScroller
    private var tickContainer: RelativeLayout
    private var markerHandler: InlineEditor? = null
    /**
     * Volatile so a running worker sees the newer thread stored by a later setRange and stops.
     */
    @Volatile private var labelThread: Thread? = null

    init {
        activity = act

        clickListener = click@{
            if (holder() == null || holder()!!.viewArea == null) {
                return@click
            }

            val xpos: Float = (it as MotionEvent).getX()
            val select: Double = calcValueAtPixel(xpos)

            markerHandler()?.bind(select, it.getX().toInt(), holder()!!)
        }

        scroller = act.findViewById<TimeBarScroller>(R.id.timeDistanceScroller)
        tickContainer = act.findViewById<RelativeLayout>(R.id.tickViews)
        // minLabelGap lives in the companion, so each new ruler sets it for all instances.
        minLabelGap = AppUtils.dpToPixels(activity, 65)
        setClickListener()
        markerHandler = InlineEditor(activity)
    }

    /**
     * Labels use the short number format, except 0, which shows the range's zeroLabel; the left
     * margin puts the label's left edge at px.
     */
    private fun createLabel(value: Long, px: Int): TextView {
        val label = MTextView(this.activity)
        label.setTextColor(Color.WHITE)
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize.toFloat())

        var lbl = formatValue(value, false)
        if (value == 0L) {
            lbl = range!!.zeroLabel
        }

        label.text = lbl

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = px
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        label.layoutParams = params

        return label
    }


    /**
     * The range span divided by LimitStore.zoomUnit; computeStep turns this into a label step.
     */
    private fun getZoomFactor(): Double {
        return range!!.span / LimitStore.zoomUnit
    }

    private fun hideContainer() {
        this.tickContainer.setVisibility(View.GONE)
    }

    /**
     * A value gets a label only if it is not below -13.8 billion, is a whole multiple of step, and
     * lies more than minLabelGap pixels right of the previous label. lastPx starts at 0, so a
     * label within that gap of the range start is skipped too.
     */
    private fun shouldDrawLabel(value: Long, px: Int, prevPx: Int, step: Long): Boolean {
        if (value.toDouble() < -13.8 * GigaUnit) return false

        if (value % step != 0L) return false

        return px - prevPx > minLabelGap
    }


    /**
     * Walks from the aligned start to range.end.year in miniStep increments, and only values
     * passing shouldDrawLabel make views. Example: a zoom factor of 300 gives step 50 and miniStep
     * 5, and start year 1923 aligns to 1900, so 1900, 1905 and so on are tried, while only 1900,
     * 1950, 2000 can be labelled.
     */
    private fun createTickViews() {
        val zoom = this.getZoomFactor()
        val step = computeStep(zoom)
        val miniStep = computeTickInterval(step)
        val aligned = alignDown(step)

        var lastPx = 0

        AppUtils.logDebug("loopCreateViews range.end.year " + range!!.end.year)

        // Labels of a thread that a later setRange replaced are dropped.
        val worker = Thread.currentThread()
        var value = aligned
        while (value <= range!!.end.year && worker == labelThread) {
            val px = this.valueToX(value.toDouble()).toInt()
            if (shouldDrawLabel(value, px, lastPx, step)) {

                val label = this.createLabel(value, px)
                // value is a var, so a fixed copy is captured for the posted runnable.
                val labelValue = value

                // Views are added only on the UI thread; the check is repeated there because a
                // newer setRange may run before this post executes.
                this.activity.runOnUiThread(
                    Runnable { if (worker == labelThread) this.addTickViews(label, labelValue, px) }
                )

                lastPx = px
            }

            value += miniStep
        }
    }

    /**
     * Rounds the start year down to a multiple of stepSize for positive years, e.g. 1234 with 100
     * gives 1200. Kotlin's % keeps the sign, so -1234 gives -1200, rounding toward zero.
     */
    private fun alignDown(stepSize: Long): Long {
        val remainder = range!!.start.year % stepSize
        return range!!.start.year - remainder
    }

    /**
     * One tenth of the step but at least 1: 50 gives 5, while 5 gives 0 and so 1.
     */
    private fun computeTickInterval(fullStep: Long): Long {
        val miniStep = fullStep / 10

        return if (miniStep < 1) 1 else miniStep
    }

    /**
     * Picks the tick step size for the given zoom factor.
     */
    private fun computeStep(zoomFactor: Double): Long {
        // The step is numerator times stepSize, in 1, 2, 5 style steps: e.g. zoom 25 billion gives
        // 5 × GigaLong, zoom 7 million gives MegaLong, zoom 300 gives 50, and below 10 the step
        // stays 1.
        var numerator: Long = 1
        var stepSize: Long = 1

        if (zoomFactor >= 50*GigaUnit) {
            numerator = 20
            stepSize = GigaLong
        } else if (zoomFactor >= 20*GigaUnit) {
            numerator = 5
            stepSize = GigaLong
        } else if (zoomFactor >= 10* GigaUnit) {
            numerator = 2
            stepSize = GigaLong
        } else if (zoomFactor >= 5*GigaUnit) {
            stepSize = GigaLong
        } else if (zoomFactor >= 2* GigaUnit) {
            numerator = 500
            stepSize = MegaLong
        } else if (zoomFactor >= 1* GigaUnit) {
            numerator = 200
            stepSize = MegaLong
        } else if (zoomFactor >= 500*MegaUnit) {
            numerator = 100
            stepSize = MegaLong
        } else if (zoomFactor >= 200*MegaUnit) {
            numerator = 50
            stepSize = MegaLong
        } else if (zoomFactor >= 100*MegaUnit) {
            numerator = 20
            stepSize = MegaLong
        } else if (zoomFactor >= 50*MegaUnit) {
            numerator = 10
            stepSize = MegaLong
        } else if (zoomFactor >= 20*MegaUnit) {
            numerator = 5
            stepSize = MegaLong
        } else if (zoomFactor >= 10*MegaUnit) {
            numerator = 2
            stepSize = MegaLong
        } else if (zoomFactor >= 5*MegaUnit) {
            stepSize = MegaLong
        } else if (zoomFactor >= 2*MegaUnit) {
            stepSize = 500000
        } else if (zoomFactor >= MegaUnit) {
            stepSize = 200000
        } else if (zoomFactor >= 500000) {
            stepSize = 100000
        } else if (zoomFactor >= 200000) {
            stepSize = 50000
        } else if (zoomFactor >= 100000) {
            stepSize = 20000
        } else if (zoomFactor >= 50000) {
            stepSize = 10000
        } else if (zoomFactor >= 20000) {
            stepSize = 5000
        } else if (zoomFactor >= 10000) {
            stepSize = 2000
        } else if (zoomFactor >= 5000) {
            stepSize = 1000
        } else if (zoomFactor >= 2000) {
            stepSize = 500
        } else if (zoomFactor >= 1000) {
            stepSize = 200
        } else if (zoomFactor >= 500) {
            stepSize = 100
        } else if (zoomFactor >= 200) {
            stepSize = 50
        } else if (zoomFactor >= 100) {
            stepSize = 20
        } else if (zoomFactor >= 50) {
            stepSize = 10
        } else if (zoomFactor >= 20) {
            stepSize = 5
        } else if (zoomFactor >= 10) {
            stepSize = 2
        }

        return numerator * stepSize
    }

    private fun createSectionView(colorInt: Int): View {
        val tickView = View(activity)
        tickView.setBackgroundResource(colorInt)
        return tickView
    }

    /**
     * Leaves the fade view hidden with its left margin at -100, so showFade restarts the animation
     * from a known state.
     */
    private fun hideFadeView() {
        if (fadeView != null) {
            fadeView!!.visibility = View.GONE

            val params = fadeView!!.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = -100

            fadeView!!.layoutParams = params
        }
    }

    /**
     * Adds one band per 100 years between floor(start) and ceil(end) + 100, each ending at a
     * multiple of 100, with the color set by the parity of that multiple divided by 100. Example:
     * start 1850.3 and end 2020 give bands ending at 1900, 2000 and 2100, colored
     * blue_transparent, blue_transparent2, blue_transparent. Bands ending at or below -5000 are
     * skipped.
     */
    private fun addAlternatingTicks() {
        val workStart = floor(range!!.start.yearDecimal).toLong()

        val end = ceil(range!!.end.yearDecimal).toLong() + 100
        val increment: Long = 100

        for (rounded in workStart..end) {
            if (rounded % increment != 0L) continue

            val sectionColorId =
                if ((rounded / increment) % 2 == 0L) R.color.blue_transparent2 else R.color.blue_transparent

            if (rounded <= -5000) continue
            addBackgroundSection((rounded - increment).toDouble(), rounded.toDouble(), sectionColorId)
        }
    }

    /**
     * viewArea is read when this runs, so the posted scroll uses the page current at that moment;
     * scroller.post defers the scroll, refresh and show to a later pass of the UI thread.
     */
    private fun postScrollToRange() {
        val shownPage: LimitStore? = viewArea

        scroller.post(Runnable {
            scroller.scrollTo(holder!!.scrollOffsetFor(shownPage!!, holder!!.currentSide), 0)
            holder!!.refresh()
            showContainer()
        })
    }

    private fun setClickListener() {
        // The cast picks TimeBarScroller's own overload, which hands over the MotionEvent (not a View.OnClickListener).
        this.scroller.setOnClickListener(this.clickListener as Function1<*, *>)
    }

    /**
     * Bands are added right after clearing, before any label posted by the worker, so they sit
     * beneath labels and ticks; the container then takes the view area's width.
     */
    private fun resetLayout() {
        this.tickContainer.removeAllViews()

        addBackgroundSections()

        val width = viewArea!!.width
        val params = FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT)

        this.tickContainer.setLayoutParams(params)
    }

    private fun showContainer() {
        this.tickContainer.setVisibility(View.VISIBLE)
    }

    /**
     * Converts a value interval to a pixel band and clips it: bands wholly left of 0 are dropped,
     * the end is limited to the view area width, and a band starting left of 0 is moved to 0.
     * Example: startX -200 and endX 300 in a 1000 px view give a band at 0 of width 300.
     */
    private fun addBackgroundSection(startValue: Double, endValue: Double, colorId: Int) {
        var startX = valueToX(startValue)
        var endX = valueToX(endValue)

        var width: Long = endX - startX

        if (startX + width < 0) return
        if (endX > holder!!.viewArea!!.width) endX = holder()!!.viewArea!!.width.toLong()

        if (startX < 0) {
            startX = 0
            width = endX
        }

        var widthInt = width.toInt()

        if (width > holder()!!.viewArea!!.width) {
            widthInt = holder()!!.viewArea!!.width
            if (startX < -1 * holder()!!.viewArea!!.width) startX = (-1 * holder()!!.viewArea!!.width).toLong()
        }

        val startXInt = startX.toInt()

        val params = RelativeLayout.LayoutParams(widthInt, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.leftMargin = startXInt

        tickContainer.addView(this.createSectionView(colorId), params)
    }

    /**
     * Ranges shorter than 1000 whose end lies above -5000 get century bands; all others get two
     * bands, from Main.getStartYear() to 0 and from 0 to today. A band from today to 100000000000
     * is added in every case.
     */
    private fun addBackgroundSections() {
        if (range!!.isShorterThan(1000)) {
            if (range!!.end.yearDecimal > -5000) {
                addAlternatingTicks()
            }
            else {
                addBackgroundSection(Main.getStartYear(), 0.0, R.color.blue_transparent)
                addBackgroundSection(0.0, TimelineLabels.getToday().value,
                    R.color.blue_transparent2
                )
            }
        } else {
            addBackgroundSection(Main.getStartYear(), 0.0, R.color.blue_transparent)
            addBackgroundSection(0.0, TimelineLabels.getToday().value,
                R.color.blue_transparent2
            )
        }

        addBackgroundSection(TimelineLabels.getToday().value, 100000000000.0, R.color.blue_transparent3)
    }

    /**
     * Pixel offset from the range start; e.g. start 1900, value 1950 and 4 pixels per unit give
     * 200.
     */
    private fun valueToX(value: Double): Long {
        val relative = value - range!!.start.value
        return Math.round(relative * viewArea!!.pixelsPerUnit)
    }

    /**
     * tickWidth and tickHeight stay 0 until setTickDimensions runs.
     */
    private fun createTickLine(px: Int): View {
        val tickView = View(this.activity)
        tickView.setBackgroundResource(R.color.white)

        val params = RelativeLayout.LayoutParams(tickWidth, tickHeight)
        params.leftMargin = px
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        tickView.layoutParams = params

        return tickView
    }

    fun scrollTo(x: Int) {
        scroller.scrollTo(x, 0)
    }

    /**
     * Adds the scroll offset and the tap x, both in pixels, to the start year after dividing them
     * by pixels per unit; e.g. start 1900, scrollX 400, x 100 and 5 px per unit give 2000. Returns
     * 0.0 when there is no range.
     */
    private fun calcValueAtPixel(xpos: Float): Double {
        if (range != null && range!!.start != null) {
            val startYear = range!!.start.yearDecimal
            val scrollX = holder!!.getScrollView().scrollX.toFloat()
            val pixelsPerUnit = holder()!!.viewArea!!.pixelsPerUnit

            return startYear + scrollX / pixelsPerUnit + xpos / pixelsPerUnit
        }

        return 0.0
    }

    /**
     * The value 0 gets only its label, no tick line.
     */
    private fun addTickViews(label: TextView, value: Long, px: Int) {
        tickContainer.addView(label)

        if (value != 0L) {
            tickContainer.addView(this.createTickLine(px))
        } else {
            AppUtils.logDebug("zzz (final_i != 0L)")
        }
    }

    /**
     * Each call restarts the slide animation over 3000 ms; stopFade only clears fadeActive, so the
     * animation is cancelled at its next repeat, and its end hides the view.
     */
    fun showFade() {
        fadeActive = true

        if (fadeView == null) fadeView = activity.findViewById<View>(R.id.animFadeView)

        hideFadeView()

        val mAnimationListener: Animation.AnimationListener =
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                    if (!fadeActive) {
                        animation.cancel()
                        animation.reset()
                        fadeView!!.visibility = View.GONE
                    }
                }

                override fun onAnimationEnd(animation: Animation) {
                    fadeView!!.visibility = View.GONE
                }
            }

        val duration = 3000
        fadeAnimation = ViewAnimations.slideMargin(
            fadeView!!,
            TimelineLabels.getRangeStart() + TimelineLabels.getRangeOffset(),
            duration.toLong(),
            true,
            mAnimationListener
        )
        fadeView!!.startAnimation(fadeAnimation)
    }

    fun stopFade() {
        fadeActive = false
    }

    fun startFade() = showFade()
    fun setData(range: TimeRange, viewArea: LimitStore, holder: TimelineScroller) = setRange(range, viewArea, holder)

    /**
     * The layout is rebuilt and the container hidden before the worker starts, so labels show only
     * once postScrollToRange makes the container visible.
     */
    fun setRange(range: TimeRange, viewArea: LimitStore, holder: TimelineScroller) {
        this.range = range
        this.viewArea = viewArea
        this.holder = holder

        resetLayout()
        markerHandler?.reset()
        hideContainer()

        // labels are computed off the UI thread, then the ruler is scrolled into place
        Thread {
            createTickViews()
            activity.runOnUiThread { postScrollToRange() }
        }.also { labelThread = it }.start()
    }

    fun markerHandler(): InlineEditor? {
        return markerHandler
    }

    fun holder(): TimelineScroller? {
        return holder
    }

    fun fadeView(): View? {
        return fadeView
    }

    fun isFadeActive(): Boolean {
        return fadeActive
    }

    companion object {
        private var tickWidth = 0
        private var tickHeight = 0
        private var minLabelGap = 3
        private const val labelTextSize = 18

        private const val KiloUnit = 1000.0
        private const val MegaUnit = 1000 * KiloUnit
        private const val GigaUnit = 1000 * MegaUnit

        private const val KiloLong = 1000L
        private const val MegaLong = 1000 * KiloLong
        private const val GigaLong = 1000 * MegaLong

        fun getGigaUnit(): Double {
            return GigaUnit
        }

        val megaUnit: Double
            get() = MegaUnit
        val kiloUnit: Double
            get() = KiloUnit

        /**
         * Divides by a billion, million or thousand and formats with 2 to 4 significant digits, or
         * 3 to 8 when longFormat, adding the matching suffix from TimelineLabels; below 10,000 in
         * magnitude the plain number is returned. Example: 1234567 in short form gives 1.235 plus
         * the million suffix, and 9999 stays 9999. The sign is kept because value, not its
         * absolute, is divided.
         */
        fun formatValue(value: Long, longFormat: Boolean): String {
            val df = if (longFormat) "@@@#####" else "@@##"
            val absolute = abs(value).toDouble()

            if (absolute >= GigaUnit) {
                val result = value / GigaUnit
                return (DecimalFormat(df).format(result)) + TimelineLabels.getBillion()
            } else if (absolute >= 10 * MegaUnit)
            {
                val result = value / MegaUnit
                return (DecimalFormat(df).format(result)) + TimelineLabels.getMillion()
            } else if (absolute >= MegaUnit)
            {
                val result = value / MegaUnit
                return (DecimalFormat(df).format(result)) + TimelineLabels.getMillion()
            } else if (absolute >= 10 * KiloUnit)
            {
                val result = value / KiloUnit
                return (DecimalFormat(df).format(result)) + TimelineLabels.getThousand()
            }

            return java.lang.Long.toString(value)
        }

        /**
         * Converts 5 dp and 10 dp to pixels for all tick lines; it must run before ticks are
         * drawn, or they have zero size.
         */
        fun setTickDimensions(act: Activity) {
            tickWidth = AppUtils.dpToPixels(act, 5)
            tickHeight = AppUtils.dpToPixels(act, 10)
        }
    }
}
