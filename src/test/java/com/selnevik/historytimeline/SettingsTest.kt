/*
 * Opens Settings on its own and works each control: the lists of time ranges, filters and bookmark
 * lists with their add, edit and delete actions, database backup and restore through document
 * intents, and the display, mode and sync preferences. Several checks read
 * Settings.isSettingsChanged, the static flag showing that a change needs Main to reload. Before
 * each test the database handles are dropped, the server points at a closed local port and the
 * static label list and flag are cleared, so state cannot leak between tests. Where a test needs
 * existing lists, it loads TimelineLabels from the database the way Main does before opening the
 * screen.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.prefs.AppPreferences
import com.selnevik.historytimeline.Sync.Login
import app.timeline.Filter
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun reset() {
        // Drops database handles left by earlier tests and points the server at the closed local
        // port.
        resetApp()
        // TimelineLabels and the flag are static and would otherwise carry over from the previous
        // test.
        TimelineLabels.setEntryList(ArrayList())
        Settings.isSettingsChanged = false
    }

    /**
     * setup() takes the activity through create, start and resume, so its rows are built before
     * the test reads them.
     */
    private fun open(): Settings = Robolectric.buildActivity(Settings::class.java).setup().get()

    private fun cfg() = AppPreferences(app())

    /**
     * Runs the click and then drains the main looper, so that work the handler posts has finished
     * before the assertions.
     */
    private fun Settings.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun Settings.label(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads each row's tvTitle in display order from the given container.
     */
    private fun Settings.rows(container: Int): List<String> {
        val c = findViewById<LinearLayout>(container)
        return (0 until c.childCount).map { c.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    private fun Settings.row(container: Int, i: Int) = findViewById<LinearLayout>(container).getChildAt(i)

    /**
     * Each call takes the next activity off the shadow's queue, so two calls in a row see two
     * different starts.
     */
    private fun Settings.startedClass() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun managesTimeRanges() {
        val range = TimeRange.fromYears(1871.0, 1914.0)
        range.setTitle("Belle Epoque")
        val id = db().insertRange(range)
        // Loads the static lists before the screen opens, since the test expects the stored range
        // to appear as a row.
        TimelineLabels.loadLists(db()) // as Main loads them for the drawer
        val act = open()
        // Clicking the header makes the range container visible.
        act.click(R.id.rangesHeader)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.rangesContainer).visibility)
        assertEquals(listOf("Belle Epoque"), act.rows(R.id.rangesContainer))

        // tap, not performClick: it sends the press and release that the touch listeners take as a
        // tap.
        tap(act.findViewById(R.id.addRangeButton))
        assertEquals(EditRange::class.java.name, act.startedClass())
        // Opening a row must pass the stored row id under EditRange.rangeExtraKey.
        act.row(R.id.rangesContainer, 0).findViewById<View>(R.id.llRowClick).performClick()
        assertEquals(id, shadowOf(act).nextStartedActivity.getLongExtra(EditRange.rangeExtraKey, 0))

        tap(act.row(R.id.rangesContainer, 0).findViewById(R.id.imgDelete))
        // Deleting waits for confirmation; OK must clear the database, the rows and
        // TimelineLabels.customLists together.
        tapInDialog(R.id.btnOK)
        assertTrue(db().getRanges().isEmpty())
        assertTrue(act.rows(R.id.rangesContainer).isEmpty())
        assertTrue(TimelineLabels.customLists!!.isEmpty())
    }

    @Test
    fun managesFilters() {
        val filter = Filter()
        filter.setTitle("Wars only")
        val id = db().insertFilter(filter)
        TimelineLabels.loadLists(db())
        val act = open()
        assertEquals(listOf("Wars only"), act.rows(R.id.filtersContainer))

        tap(act.findViewById(R.id.addFilterButton))
        assertEquals(EditFilter::class.java.name, act.startedClass())
        // The edit icon must pass the filter's row id under EditFilter.extraFilterRowId.
        tap(act.row(R.id.filtersContainer, 0).findViewById(R.id.imgEdit))
        assertEquals(id, shadowOf(act).nextStartedActivity.getLongExtra(EditFilter.extraFilterRowId, 0))

        tap(act.row(R.id.filtersContainer, 0).findViewById(R.id.imgDelete))
        tapInDialog(R.id.btnOK)
        assertTrue(db().filters.isEmpty())
        assertTrue(act.rows(R.id.filtersContainer).isEmpty())
        assertTrue(TimelineLabels.filterList!!.isEmpty())
    }

    @Test
    fun managesBookmarkLists() {
        val reading = db().getItemByRowId(storeEvent("Odyssey"))!!
        db().addToList(reading, "Reading")
        // Bookmark list names come from the database entry list, as Main fills it.
        TimelineLabels.setEntryList(db().fetchEntryList()) // as Main loads it
        val act = open()
        tap(act.findViewById(R.id.addBookmarkButton))
        latestDialog().findViewById<EditText>(R.id.inputfield_txt_search).setText("Travel")
        tapInDialog(R.id.btnOK)
        // A new list is added after the existing "Reading" row.
        assertEquals(listOf("Reading", "Travel"), act.rows(R.id.bookmarksContainer))

        // Editing row 1 prefills the dialog with the list's present name, "Travel".
        tap(act.row(R.id.bookmarksContainer, 1).findViewById(R.id.imgEdit))
        val input = latestDialog().findViewById<EditText>(R.id.inputfield_txt_search)
        assertEquals("Travel", input.text.toString())
        input.setText("Trips")
        tapInDialog(R.id.btnOK)
        // The stored set holds only the list made in this screen, now renamed; "Reading" exists
        // only through its bookmark.
        assertEquals(setOf("Trips"), cfg().getBookmarkLists())
        assertEquals(listOf("Reading", "Trips"), act.rows(R.id.bookmarksContainer))

        tap(act.row(R.id.bookmarksContainer, 0).findViewById(R.id.imgDelete))
        // The confirmation names how many bookmarks the list holds, here 1.
        assertEquals(act.getString(R.string.of_bookmarks) + ": 1", latestDialog().findViewById<TextView>(R.id.textMessage).text.toString())
        tapInDialog(R.id.btnOK)
        // Confirming removes the list's bookmarks from the database, not only the row.
        assertTrue(db().getBookmarksInList("Reading").isEmpty())
        assertEquals(listOf("Trips"), act.rows(R.id.bookmarksContainer))
    }

    @Test
    fun renamingAListMovesItsBookmarks() {
        // Two bookmarks in one list, so the rename must move both.
        for (title in listOf("Louvre", "Uffizi")) db().addToList(db().getItemByRowId(storeEvent(title))!!, "Grand tour")
        TimelineLabels.setEntryList(db().fetchEntryList())
        val act = open()
        tap(act.row(R.id.bookmarksContainer, 0).findViewById(R.id.imgEdit))
        latestDialog().findViewById<EditText>(R.id.inputfield_txt_search).setText("Europe trip")
        tapInDialog(R.id.btnOK)
        assertEquals(listOf("Europe trip"), act.rows(R.id.bookmarksContainer))
        assertEquals(2, db().getBookmarksInList("Europe trip").size)
        // The static entry list is renamed as well.
        assertEquals(listOf("Europe trip"), TimelineLabels.getEntryList())
    }

    @Test
    fun addEventOpensCreateAndMainReloadsOnTheWayBack() {
        val act = open()
        act.click(R.id.addEventButton)
        assertEquals(Create::class.java.name, act.startedClass())
        // Setting the flag makes Main reload when it is shown again.
        assertTrue(Settings.isSettingsChanged)
    }

    @Test
    fun backsUpAndRestoresTheDatabase() {
        // Saved before the backup, so it must survive the restore.
        val kept = storeEvent("Kept")
        val file = File(app().cacheDir, "backup.db")
        val act = open()
        act.click(R.id.backupDbButton)
        val export = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.action)
        // The export is completed by returning a file Uri in the cache dir; a non-empty file shows
        // the database was written.
        shadowOf(act).receiveResult(export, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(file.length() > 0)

        // Stored after the backup; the restore from that file must remove it again.
        val later = storeEvent("Later")
        act.click(R.id.restoreDbButton)
        val import = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, import.action)
        shadowOf(act).receiveResult(import, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("Kept", db().getItemByRowId(kept)!!.title)
        assertEquals(null, db().getItemByRowId(later))
    }

    @Test
    fun setsTheFontSize() {
        val act = open()
        act.click(R.id.fontSizeButton)
        // Row 4 of the size picker stores 18 and labels the button with the extra-large name.
        pickItem(act, 4)
        assertEquals(18, cfg().fontSize)
        assertEquals(act.getString(R.string.FontSize) + ": " + act.getString(R.string.FontSizeXLarge), act.label(R.id.fontSizeButton))
        assertTrue(Settings.isSettingsChanged)
    }

    @Test
    fun setsThePageSize() {
        val act = open()
        act.click(R.id.pageSizeButton)
        // Row 3 of the page-size picker stores 100 lines.
        pickItem(act, 3)
        assertEquals(100, cfg().lineCount)
        assertEquals(act.getString(R.string.page_size) + ": 100", act.label(R.id.pageSizeButton))
        assertTrue(Settings.isSettingsChanged)
    }

    @Test
    fun switchesBcAdLabels() {
        // Read before opening, so the check holds whichever value the preference starts with.
        val before = cfg().useBcAd
        val act = open()
        val label = act.label(R.id.offlineButton)
        act.click(R.id.offlineButton)
        assertEquals(!before, cfg().useBcAd)
        assertNotEquals(label, act.label(R.id.offlineButton))
        assertTrue(Settings.isSettingsChanged)
    }

    @Test
    fun switchesDarkAndLightMode() {
        val act = open()
        act.click(R.id.modeButton)
        assertTrue(cfg().useDarkMode)
        // The button names the mode that a further click would switch to.
        assertEquals(act.getString(R.string.light_mode), act.label(R.id.modeButton))
        act.click(R.id.modeButton)
        assertFalse(cfg().useDarkMode)
        assertEquals(act.getString(R.string.dark_mode), act.label(R.id.modeButton))
        assertTrue(Settings.isSettingsChanged)
    }

    @Test
    fun displayTogglesAreStored() {
        val c = cfg()
        // Reads the preferences afresh at each call, so the comparison sees what the clicks
        // stored.
        fun flags() = listOf(c.showAddButton, c.showEditButton, c.showBirths, c.showBirthsSetting, c.showEnd, c.showOnlyImportantEvents)
        val before = flags()
        val act = open()
        act.click(R.id.checkBoxAddButton)
        act.click(R.id.checkBoxEditButton)
        assertFalse(Settings.isSettingsChanged) // the buttons need no reload
        act.click(R.id.checkBoxShowbirths)
        act.click(R.id.checkBoxShowBirthDates)
        act.click(R.id.checkBoxShowEnd)
        act.click(R.id.checkBoxUsImportantEventsOnly)
        // Each of the six stored flags must be inverted by one click.
        assertEquals(before.map { !it }, flags())
        assertTrue(Settings.isSettingsChanged)
    }

    @Test
    fun turningSyncOnOpensLogin() {
        val act = open()
        // Enabling sync stores the setting and starts Login; the second click turns it off.
        act.click(R.id.checkBoxSync2)
        assertTrue(cfg().isSyncEnabled)
        assertEquals(Login::class.java.name, act.startedClass())
        act.click(R.id.checkBoxSync2)
        assertFalse(cfg().isSyncEnabled)
    }

    @Test
    fun handsItsResultToMain() {
        val act = open()
        // Settings reports RESULT_OK from the start; only the flag tells Main whether anything
        // changed.
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertFalse(Settings.isSettingsChanged)
        act.findViewById<CheckBox>(R.id.checkBoxShowEnd).performClick()
        assertTrue(Settings.isSettingsChanged)
    }
}
