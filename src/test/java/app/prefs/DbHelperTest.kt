/*
 * Runs DbHelper against a database that each test prepares and opens fresh under Robolectric. The
 * tests cover loading by time range, inserting, editing and soft-deleting events, shifting
 * chronologies, title and tag search, bookmark lists, saved filters and ranges, the shipped asset
 * copy, and repeated schema migrations. Most of them build rows with the event helper and then
 * read them back through another query path.
 */
package app.prefs

import android.content.Context
import app.timeline.BroadCategory
import app.timeline.EventLoader
import app.timeline.Filter
import app.timeline.HistoryDate
import app.timeline.HistoryEvent
import app.timeline.SortOrder
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbHelperTest {
    private lateinit var ctx: Context
    private lateinit var db: DbHelper
    private var nextCloudId = 1L

    @Before
    fun setUp() {
        DbHelper.prepare()
        ctx = RuntimeEnvironment.getApplication()
        db = DbHelper(ctx)
        db.open()
    }

    /**
     * Gives each event its own cloudId and fixes every date to the same month and day, so the
     * tests differ only by year. The end defaults to the start and the level to 2; refresh runs
     * after the dates are set.
     */
    private fun event(title: String, category: String, start: Long, end: Long = start, level: Int = 2): HistoryEvent {
        val e = HistoryEvent()
        e.title = title
        e.category = category
        e.level = level
        // JUnit makes a new instance for each test, so the counter starts again at 1 in every
        // test.
        e.cloudId = nextCloudId++
        e.start = HistoryDate(start, 6, 1)
        e.end = HistoryDate(end, 6, 1)
        e.refresh()
        return e
    }

    /**
     * Titles are sorted so the checks don't depend on the order the rows come back in.
     */
    private fun titles(events: List<HistoryEvent>) = events.map { it.title }.sorted()

    @Test
    fun eventsOfARangeLoad() {
        db.insertItem(event("Battle of Waterloo", "War#Europe", 1815), false)
        db.insertItem(event("Peace of Westphalia", "Treaty#Europe", 1648), false)
        db.insertItem(event("Moon landing", "Event#NorthAmerica", 1969, level = 5), false)
        val loader = EventLoader(Robolectric.buildActivity(Main::class.java).get(), db)

        loader.loadEvents(TimeRange.fromYears(1900.0, 2000.0))

        assertEquals(listOf("Battle of Waterloo", "Moon landing"), titles(loader.events))
        // "Show only important events": levels 1 to 3
        assertEquals(1, db.fetchEvents(TimeRange.fromYears(1900.0, 2000.0), true)!!.count)
    }

    @Test
    fun anEventIsAddedEditedAndSoftDeleted() {
        val item = event("Battle of Hastings", "War#Europe", 1066)
        // insertItem writes the new row id back into the item.
        val id = db.insertItem(item, false)
        assertEquals(id, item.rowId)

        item.description = "Norman conquest"
        db.updateItem(item)
        assertEquals("Norman conquest", db.getEventById(id)!!.description)

        // Marking the event deleted and updating it hides it from lookup by id, from range fetches
        // and from title search, as the next three checks show.
        item.setStatus("deleted")
        db.updateItem(item)
        assertNull(db.getEventById(id))
        assertEquals(0, db.fetchEvents(TimeRange.fromYears(1000.0, 1100.0), false)!!.count)
        assertEquals(0, db.searchLocalTitles("Hastings", SortOrder.Date)!!.count)
    }

    @Test
    fun anOpenEndStaysOpenWhenTheChronologyIsShifted() {
        val item = event("Reign without end", "Event#Europe", 1500, end = 10000) // 10000: the open end
        item.chronology = "S"
        val back = db.getEventById(db.insertItem(item, false))!! // read in the default chronology, M
        // The start moves from 1500 to 1436 between the two chronologies, while the 10000 end is
        // kept as it is.
        assertEquals(1436L, back.start.year)
        assertEquals(10000L, back.end.year)
    }

    @Test
    fun titleAndTagSearch() {
        db.insertItem(event("Battle of Hastings", "War#Europe", 1066), false)
        db.insertItem(event("Magna Carta", "Treaty#Europe", 1215), false)

        // The lower-case query still finds "Magna Carta", so title search ignores case.
        val byTitle = db.searchLocalTitles("carta", SortOrder.Title)!!
        assertEquals("Magna Carta", HistoryEvent.fromCursor(byTitle).title)
        // Only one of the two categories contains "War".
        assertEquals(1, db.searchLocalTags("War", SortOrder.Date)!!.count)

        val filter = Filter.createSearchFilter(db, "Battle")
        // Row ids 1 and 2 are the two inserts in order, in a database that starts empty.
        assertTrue(filter.matches(db.getItemByRowId(1)!!))
        assertFalse(filter.matches(db.getItemByRowId(2)!!))
        val range = TimeRange.fromSearch(db, "Battle")
        // The range only has to contain 1066; its exact bounds are left open.
        assertTrue(range.startPoint.year <= 1066 && range.endPoint.year >= 1066)
    }

    @Test
    fun aBookmarkIsAddedToAListCountedAndRemoved() {
        val item = event("Fall of the Berlin Wall", "Event#Europe", 1989)
        db.insertItem(item, false)
        db.addBookmarkToList(item, "Cold War")

        assertEquals(1, db.countBookmarks(item))
        assertTrue(item.saveTo(db))
        // Lists are known only through their bookmarks: once the last bookmark is removed, the
        // list is gone too, as the check at the end shows.
        assertEquals(arrayListOf("Cold War"), db.fetchEntryList())
        val filter = Filter.createBookmarkFilter(ctx, db, "Cold War")
        assertTrue(filter.matches(item))
        assertEquals(listOf("Fall of the Berlin Wall"), titles(db.getBookmarkItems("Cold War")))

        db.removeFromBookmarkList(item, "Cold War")
        assertEquals(0, db.countBookmarks(item))
        assertEquals(0, db.getBookmarkItems("Cold War").size)
        assertTrue(db.fetchEntryList().isEmpty())
    }

    @Test
    fun aFilterAndARangeAreSavedEditedAndDeleted() {
        val f = Filter()
        f.title = "Wars only"
        f.includes = listOf(BroadCategory.War)
        val id = db.insertFilter(f)
        // Unlike insertItem, insertFilter does not write its id back into the filter, so the test
        // sets it before updating.
        f.categoryId = id
        f.title = "All wars"
        db.updateFilter(f)
        val stored = db.getFilterById(id)!!
        assertEquals("All wars", stored.title)
        assertEquals(listOf(BroadCategory.War), stored.includes)

        val r = TimeRange.fromYears(1900.0, 1950.0)
        r.setTitle("Early 20th")
        // The range likewise needs its row id set by hand before it can be updated.
        r.setRowId(db.insertRange(r))
        r.setTitle("First half")
        db.updateRange(r)
        assertEquals(r.start.year, db.getRangeById(r.rowId)!!.start.year)

        // Reads the saved filters and ranges into TimelineLabels' lists, which the next two checks
        // inspect.
        TimelineLabels.loadLists(db)
        assertEquals(listOf("All wars"), TimelineLabels.filterList.map { it.title })
        assertEquals(listOf("First half"), TimelineLabels.customLists.map { it.title })

        // Both deletions take the default user id.
        db.deleteFilter(DbHelper.defaultUserId, stored)
        db.deleteRange(DbHelper.defaultUserId, r)
        assertNull(db.getFilterById(id))
        assertTrue(db.fetchCustomLists().isEmpty())
    }

    @Test
    fun theAssetCopyGivesTheShippedEvents() {
        // This row exists before the activity starts, so the check on "Not shipped" shows that the
        // copy replaced the existing rows.
        db.insertItem(event("Not shipped", "War#Europe", 1900), false)

        // A first start copies the asset of the device language (English here) over "data".
        val copied = Robolectric.buildActivity(Main::class.java).create().get().database!!

        assertEquals(11, copied.count())
        assertEquals(0, copied.searchLocalTitles("Not shipped", SortOrder.Date)!!.count)
        assertEquals("Fall of the Berlin Wall", HistoryEvent.fromCursor(copied.searchLocalTitles("Berlin", SortOrder.Date)!!).title)
        val ww2 = copied.getItemByCloudId(9)!!
        assertEquals(1939L, ww2.start.year)
        assertEquals(1945L, ww2.end.year)
        assertTrue(ww2.isWar())
    }

    @Test
    fun migrationsRunTwiceAndCursorsStartOnTheirFirstRow() {
        repeat(2) {
            // Each migration runs twice to show that repeating it does no harm.
            db.addSyncIdColumn(); db.addRowIdColumn(); db.addSyncIndex(); db.addFilterColumn(); db.addLangParentIdColumn()
            assertTrue(db.needsRowIdColumn())
        }
        db.insertItem(event("Treaty of Versailles", "Treaty#Europe", 1919), false)
        val c = db.searchLocalTags("Treaty", SortOrder.DateAdded)!!
        // The cursor comes back already on its first row, so fromCursor can read it at once.
        assertFalse(c.isBeforeFirst)
        assertEquals("Treaty of Versailles", HistoryEvent.fromCursor(c).title)
    }
}
