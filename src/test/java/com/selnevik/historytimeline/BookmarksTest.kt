/*
 * Drives the Bookmarks screen over lists filled through DbHelper. It checks the rows the screen
 * shows in each sort order, deleting a bookmark, the handoff of a picked event back to Main's
 * timeline, and the refusal of detailed events when only important events are shown. The rows fill
 * in asynchronously, so each test waits for the expected row count before reading titles or
 * clicking.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.prefs.AppPreferences
import app.prefs.DbHelper
import app.sync.StandIn
import app.timeline.TimelineLabels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookmarksTest {

    @get:Rule
    val standIn = StandIn()

    @Before
    fun reset() = DbHelper.prepare()

    /**
     * Stores an event for the given year and adds it to the list; the stored row id is returned.
     */
    private fun bookmark(title: String, year: Long, list: String = "Trips"): Long {
        val id = storeEvent(title, year = year)
        db().addToList(db().getItemByRowId(id)!!, list)
        return id
    }

    private fun Bookmarks.rows(): List<View> {
        val list = findViewById<LinearLayout>(R.id.bookmarkList)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun Bookmarks.titles() = rows().map { it.findViewById<TextView>(R.id.titleTextView).text.toString() }

    /**
     * Rows are added off the main thread, so this polls until exactly n are present.
     */
    private fun Bookmarks.waitForRows(n: Int) = standIn.waitFor { rows().size == n }

    @Test
    fun listIsShownSortedAndAnEventOpensOnTheTimeline() {
        val main = startMain(standIn)
        val rome = bookmark("Rome", 1960)
        bookmark("Athens", 2004)
        bookmark("Paris", 1900)
        main.openBookmarks("Trips")
        // launched returns both the request Main sent and the Bookmarks screen it started, which
        // receive needs to hand back the result.
        val (request, screen) = main.launched(Bookmarks::class.java)
        screen.waitForRows(3)
        assertEquals("Trips", screen.findViewById<TextView>(R.id.scanResultsText).text.toString())
        // the stored order is DateAdded: the latest bookmarked event first
        assertEquals(listOf("Paris", "Athens", "Rome"), screen.titles())

        screen.findViewById<View>(R.id.btnSortOrder).performClick()
        pickItem(screen, 1) // Title
        assertEquals(listOf("Athens", "Paris", "Rome"), screen.titles())
        assertEquals("Title", AppPreferences(app()).getSortOrderName())
        pickItemOrder(screen, 0) // Date
        // Date order sorts by year: 1900, 1960, 2004.
        assertEquals(listOf("Paris", "Rome", "Athens"), screen.titles())

        // Under Date order, row 1 is Rome, so clicking its date must close the screen with
        // RESULT_OK.
        screen.rows()[1].findViewById<View>(R.id.dateTextView).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // the pick loads a page around the event; once shown, the page lets the selection go
        val page = main.reload(standIn) { main.receive(request, screen) }
        // The reloaded page must span 1960 and contain Rome's bar.
        assertTrue(page.range.start.decimalYear <= 1960 && page.range.end.decimalYear >= 1960)
        assertTrue(page.items.any { it.event.rowId == rome })
    }

    private fun pickItemOrder(screen: Bookmarks, index: Int) {
        screen.findViewById<View>(R.id.btnSortOrder).performClick()
        pickItem(screen, index)
    }

    @Test
    fun removedBookmarkLeavesTheList() {
        bookmark("Rome", 1960)
        bookmark("Athens", 2004)
        val screen = Robolectric.buildActivity(Bookmarks::class.java,
            Intent(app(), Bookmarks::class.java).putExtra(Bookmarks.bookmarkListKey, "Trips")).setup().get()
        screen.waitForRows(2)
        // Row 0 is Athens, the bookmark added last, so only Rome must remain in the stored list.
        screen.rows()[0].findViewById<View>(R.id.deleteButton).performClick()
        screen.waitForRows(1)
        assertEquals(listOf("Rome"), db().getBookmarkItems("Trips").map { it.getTitle() })
    }

    @Test
    fun importantEventsOnlyRefusesDetailedEvents() {
        val detail = db().getItemByRowId(storeEvent("Village fair"))!!
        // Level 5 makes the event a detailed one, which the important-only setting excludes.
        detail.level = 5
        db().updateItem(detail)
        db().addToList(detail, "Trips")
        app().getSharedPreferences("MyPrefs", 0).edit().putBoolean("SHOW_ONLY_IMPORTANT_EVENTS", true).commit()
        val screen = Robolectric.buildActivity(Bookmarks::class.java,
            Intent(app(), Bookmarks::class.java).putExtra(Bookmarks.bookmarkListKey, "Trips")).setup().get()
        TimelineLabels.initialize(screen, AppPreferences(screen))
        screen.waitForRows(1)
        screen.rows()[0].findViewById<View>(R.id.titleTextView).performClick()
        // The click must show the toast and keep the screen open rather than return the event.
        assertEquals(app().getString(R.string.only_details_in_bookmarks), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }
}
