/*
 * Exercises the timeline canvas inside a Main started against the StandIn rule. It covers the row
 * layout of event bars, paging when the scroll view reaches an edge, drags and taps on bars, the
 * zoom limits and the bookmark star in a bar's panel. Most tests load a range through show and
 * then read bar positions and panel state from the returned LimitStore and from the navigator. The
 * row-layout test builds LimitStore pages by hand and lays them out directly, with no loading.
 */
package app.timeline2

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.sync.StandIn
import app.prefs.AppPreferences
import app.timeline.HistoryEvent
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.db
import com.selnevik.historytimeline.idle
import com.selnevik.historytimeline.pickItem
import com.selnevik.historytimeline.reload
import com.selnevik.historytimeline.storeEvent
import com.selnevik.historytimeline.tap
import com.selnevik.historytimeline.tapInDialog
import com.selnevik.historytimeline.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the timeline canvas rests on: rows, paging at the edge, drag and tap, zoom limits, the bookmark star. */
@RunWith(RobolectricTestRunner::class)
class TimelineCanvasTest {
    private lateinit var main: Main
    /**
     * A getter, so each use reads the navigator Main holds at that moment rather than one captured
     * before a reload.
     */
    private val scroller get() = main.timeline!!.navigator!!

    @get:Rule
    val standIn = StandIn()

    @Before
    fun start() { main = startMain(standIn) }

    private fun waitFor(cond: () -> Boolean) = standIn.waitFor(cond)

    /** Loads the range and waits until its page is shown and its bars near the centre exist. */
    private fun show(range: TimeRange): LimitStore = main.reload(standIn) { main.timeline!!.loadRange(range) }

    /**
     * An event that is never stored, with the given row id, title and decimal-year bounds, for
     * layout tests only.
     */
    private fun event(id: Long, title: String, from: Double, to: Double) = HistoryEvent().apply {
        rowId = id; this.title = title
        getStart().setDecimalYear(from); getEnd().setDecimalYear(to)
    }

    @Test
    fun rowsAvoidOverlapsKeepTheirPlaceAndOverflowIntoTheLastRow() {
        // 1800..2100 on a 1000 px screen: a page of 3000 px, 10 px a year.
        val page = LimitStore(main, main.timeline!!, TimeRange.fromYears(1900.0, 2000.0), 1000)
        page.setEntries(listOf(event(1, "A", 1900.0, 1950.0), event(2, "B", 1920.0, 1930.0),
            event(3, "C", 1990.0, 2000.0), event(4, "D", 1850.0, 1860.0)))
        val layout = EventRowLayout(null)
        layout.setViewArea(page)
        // A (1900–1950) takes row 0; B (1920–1930) overlaps A and goes to row 1; C (1990–2000) and
        // D (1850–1860) overlap nothing in row 0 and stay there.
        assertEquals(listOf(0, 1, 0, 0), page.items.map { it.row })
        // A starts at 1900: (1900 − 1800) × 10 px = 1000 px from the page's left edge.
        assertEquals(1000, page.items[0].startX)
        assertTrue(page.items[1].topY > page.items[0].topY)

        // A relayout in another order keeps the rows recorded before.
        val again = LimitStore(main, main.timeline!!, TimeRange.fromYears(1900.0, 2000.0), 1000)
        again.setEntries(listOf(event(2, "B", 1920.0, 1930.0), event(1, "A", 1900.0, 1950.0)))
        // The new layout gets the first one's position map. B is laid out first this time, yet
        // keeps row 1 and A keeps row 0.
        EventRowLayout(layout.getPositionMap()).setViewArea(again)
        assertEquals(listOf(1, 0), again.items.map { it.row })

        // The maximum row count is shared state across pages, so it is put back to 60 in finally
        // for the later tests.
        LimitStore.setMaxLines(1)
        try {
            val full = LimitStore(main, main.timeline!!, TimeRange.fromYears(1900.0, 2000.0), 1000)
            full.setEntries(listOf(event(5, "E", 1900.0, 1950.0), event(6, "F", 1910.0, 1940.0), event(7, "G", 1920.0, 1930.0)))
            EventRowLayout(null).setViewArea(full)
            // With one line allowed, E takes row 0; F and G both overlap it and share row 1
            // instead of opening new rows.
            assertEquals(listOf(0, 1, 1), full.items.map { it.row })
        } finally {
            LimitStore.setMaxLines(60)
        }
    }

    @Test
    fun scrollingToAnEdgePagesByHalfASpanAndTheMiddleDoesNot() {
        val page = show(TimeRange.fromYears(1900.0, 2000.0))
        val start = page.range.start.decimalYear
        // The expected paging step is half the range's span, in decimal years.
        val half = page.range.span / 2
        val view = scroller.getScrollView()
        assertEquals(page.offset, view.scrollX)
        // A small scroll away from the page's starting offset must keep the same page.
        view.scrollTo(page.offset + 10, 0)
        idle()
        assertTrue(scroller.viewArea === page)

        // Scrolling to the right edge loads a page whose start has moved forward by half a span.
        // Scrolling back to 0 then moves it back by the same half span, to the original start.
        view.scrollTo(page.width, 0)
        waitFor { scroller.viewArea !== page }
        assertEquals(start + half, scroller.currentRange!!.start.decimalYear, 0.01)
        val right = scroller.viewArea!!

        view.scrollTo(0, 0)
        waitFor { scroller.viewArea !== right }
        assertEquals(start, scroller.currentRange!!.start.decimalYear, 0.01)
    }

    @Test
    fun aDragOnABarScrollsTheCanvasAndATapOpensTheBar() {
        val page = show(TimeRange.fromYears(1900.0, 2000.0))
        val view = scroller.getScrollView()
        // The first bar with a view that begins right of the visible left edge, so a touch 2 px
        // inside it lands on screen.
        val item = page.items.first { it.itemView != null && it.startX > view.scrollX }
        val x = (item.startX - view.scrollX + 2).toFloat()
        val y = (item.topY - view.scrollY).toFloat()
        fun touch(vararg moves: Pair<Int, Float>) {
            val t = android.os.SystemClock.uptimeMillis()
            // slowly, so that the release starts no fling
            moves.forEachIndexed { i, (action, dx) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000L, action, x + dx, y, 0)) }
            idle()
        }
        val before = view.scrollX
        // A 60 px drag left that starts on a bar must scroll the canvas, move the time-distance
        // scroller by the same amount and leave the bar's panel closed.
        touch(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -30f, MotionEvent.ACTION_MOVE to -60f, MotionEvent.ACTION_UP to -60f)
        assertTrue(view.scrollX > before)
        assertEquals(view.scrollX, main.findViewById<View>(R.id.timeDistanceScroller).scrollX)
        assertEquals(emptyList<HistoryEvent>(), page.entryList)

        // The bar has moved by the scroll just made, so the tap point is shifted by the same
        // amount to stay on the bar.
        val moved = (before - view.scrollX).toFloat()
        touch(MotionEvent.ACTION_DOWN to moved, MotionEvent.ACTION_UP to moved)
        assertEquals(listOf(item.event), page.entryList)
    }

    @Test
    fun zoomStopsAtTheFinestAndCoarsestStepsAndHidesThatArrow() {
        // Starts at the finest zoom step, where the inward arrow is expected to be hidden and an
        // inward step must change nothing.
        val fine = TimeRange.fromYears(1900.0, 1905.0).also { it.setZoomIndex(TimeRange.lastZoomIndex) }
        val finest = show(fine)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.prevarrow).visibility)
        main.timeline!!.step(inward = true)
        // The step may finish on another thread, so the test sleeps briefly and then idles before
        // checking that the page is unchanged.
        Thread.sleep(100); idle()
        assertTrue(scroller.viewArea === finest)

        // Stepping out with the other arrow leaves the finest step, and the inward arrow shows
        // again.
        tap(main.findViewById(R.id.nextarrow))
        waitFor { !scroller.currentRange!!.isFinest }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.prevarrow).visibility)

        // The mirror case: ±2×10¹⁰ years at the coarsest step hides the outward arrow, and an
        // outward step keeps the page.
        val coarse = TimeRange.fromYears(-2.0e10, 2.0e10).also { it.setZoomIndex(TimeRange.firstZoomIndex) }
        val page = show(coarse)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.nextarrow).visibility)
        main.timeline!!.step(inward = false)
        Thread.sleep(100); idle()
        assertTrue(scroller.viewArea === page)
    }

    @Test
    fun theStarAddsRemovesAndAsksBeforeRemovingFromSeveralLists() {
        val id = storeEvent("Treaty", year = 1900)
        val page = show(TimeRange.fromYears(1890.0, 1910.0))
        val item = page.items.first { it.event.rowId == id }
        tap(item.itemView!!)
        assertEquals(listOf(item.event), page.entryList)
        // The open panel is the container's last child; its second child holds the buttons, and
        // the star is the second button.
        val buttons = ((page.container!!.getChildAt(page.container!!.childCount - 1) as LinearLayout).getChildAt(1) as LinearLayout)
        val star = buttons.getChildAt(1) as ImageView
        fun starRes() = shadowOf(star.drawable).createdFromResId

        // The star's icon tracks the bookmark state: outlined with no bookmark, filled after a tap
        // adds one, outlined again after a second tap removes it.
        assertEquals(R.drawable.ic_star_outlined_18px, starRes())
        tap(star)
        assertEquals(1, db().countBookmarks(item.event))
        assertEquals(R.drawable.ic_star2_18px, starRes())
        tap(star)
        assertEquals(0, db().countBookmarks(item.event))
        assertEquals(R.drawable.ic_star_outlined_18px, starRes())

        db().addBookmarkToList(item.event, "One")
        db().addBookmarkToList(item.event, "Two")
        // With the event in two lists, a tap asks for confirmation first; nothing is removed until
        // OK, which then removes it from both lists.
        tap(star)
        assertEquals(2, db().countBookmarks(item.event))
        tapInDialog(R.id.btnOK)
        assertEquals(0, db().countBookmarks(item.event))
        assertEquals(R.drawable.ic_star_outlined_18px, starRes())

        // A second tap on the bar closes its panel: nothing is open for Back any more.
        tap(item.itemView!!)
        assertEquals(emptyList<HistoryEvent>(), page.entryList)
    }

    @Test
    fun aStarIntoAListPickedFromSeveralReachesTheDrawersLists() {
        AppPreferences(main).addBookmarkList("Reading")
        AppPreferences(main).addBookmarkList("Travel")
        val id = storeEvent("Treaty", year = 1900)
        val page = show(TimeRange.fromYears(1890.0, 1910.0))
        tap(page.items.first { it.event.rowId == id }.itemView!!)
        val buttons = ((page.container!!.getChildAt(page.container!!.childCount - 1) as LinearLayout).getChildAt(1) as LinearLayout)
        // With several lists defined, the star opens a list picker; picking entry 1 must store a
        // single bookmark and leave TimelineLabels' entry list equal to the database's.
        tap(buttons.getChildAt(1))
        pickItem(main, 1)
        assertEquals(1, db().countBookmarks(db().getItemByRowId(id)!!))
        assertEquals(db().fetchEntryList(), TimelineLabels.getEntryList())
    }
}
