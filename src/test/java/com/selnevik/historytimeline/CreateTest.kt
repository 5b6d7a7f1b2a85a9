/*
 * Exercises the Create screen for adding and editing timeline events, each test on a freshly
 * prepared database. A new event takes two steps: the save button validates the form and shows a
 * preview, and only the publish button writes to the database. Edit mode is chosen by intent
 * extras, either a row id or a cloud id. An edited save or a delete finishes the screen with
 * RESULT_OK. The click helper calls idle() after every click, so posted work is done before the
 * test reads the screen.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.prefs.DbHelper
import app.sync.StandIn
import app.timeline.SortOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class CreateTest {

    @get:Rule
    val standIn = StandIn()

    @Before
    fun reset() = DbHelper.prepare()

    /**
     * extras configures the launch intent; the default adds nothing, which opens an empty form for
     * a new event.
     */
    private fun open(extras: Intent.() -> Unit = {}): Create =
        Robolectric.buildActivity(Create::class.java, Intent(app(), Create::class.java).apply(extras)).setup().get()

    /**
     * Opens the form in edit mode for a stored row id with cloud id 0 beside it, unlike the
     * cloud-id test below, which passes no row id.
     */
    private fun openEditor(rowId: Long) = open {
        putExtra(Create.editKey, true)
        putExtra(Create.cloudIdKey, 0L)
        putExtra(Create.rowIdKey, rowId)
    }

    private fun Create.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Create.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    private fun Create.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Start and end default to the same year, 1969, so a fill without dates passes the
     * end-before-start check.
     */
    private fun Create.fill(title: String, start: String = "1969", end: String = "1969") {
        type(R.id.editTitle, title)
        type(R.id.startYear, start)
        type(R.id.endYear, end)
    }

    private fun found(title: String) = db().findEntries(title, SortOrder.Date)

    @Test
    fun addsAnEventAfterThePreview() {
        val act = open()
        act.fill("Moon landing")
        act.type(R.id.editSubTitle, "Apollo 11")
        act.click(R.id.saveButton)
        assertEquals("Moon landing", act.text(R.id.preview_title))
        assertEquals("Apollo 11", act.text(R.id.preview_subtitle))
        // Saving only showed the preview; nothing is stored until publish.
        assertTrue(found("Moon landing").isEmpty())

        act.click(R.id.publishButton)
        val saved = found("Moon landing").single()
        assertEquals("Apollo 11", saved.description)
        // The test never touches countButton, so 3 is the level the untouched form gives.
        assertEquals(3, saved.level)
        assertTrue(saved.flags.contains("USER"))
        assertEquals(act.getString(R.string.ItemCreated), ShadowToast.getTextOfLatestToast())
        // A published new event clears the form for the next entry, and the screen stays open.
        assertEquals("", act.text(R.id.editTitle))
    }

    @Test
    fun refusesAnEmptyTitle() {
        val act = open()
        act.fill("")
        act.click(R.id.saveButton)
        assertEquals(act.getString(R.string.title_cannot_be_empty), ShadowToast.getTextOfLatestToast())
        // The preview's views exist only once a preview is shown, so a null lookup proves the save
        // was refused.
        assertNull(act.findViewById(R.id.preview_title))
    }

    @Test
    fun validationRulesOfTheForm() {
        // an end before the start is refused like an empty title
        val act = open()
        act.fill("Backwards", "2000", "1990")
        act.click(R.id.saveButton)
        assertNull(act.findViewById(R.id.preview_title))

        // a level outside 1..6 becomes 2
        act.fill("No level")
        // An empty count text is outside 1..6, so the stored level falls back to 2.
        act.findViewById<Button>(R.id.countButton).text = ""
        act.click(R.id.saveButton)
        act.click(R.id.publishButton)
        assertEquals(2, found("No level").single().level)

        // a German wiki link on an English entry asks first; OK goes on to the preview
        act.fill("Mauerfall")
        act.type(R.id.linkText, "https://de.wikipedia.org/wiki/Mauerfall")
        act.click(R.id.saveButton)
        // The German link only raised a confirmation dialog; the preview waits for its OK.
        assertNull(act.findViewById(R.id.preview_title))
        tapInDialog(R.id.btnOK)
        assertEquals("Mauerfall", act.text(R.id.preview_title))
    }

    @Test
    fun editsAnEventFromTheTimeline() {
        val rowId = storeEvent("Old title")
        val act = openEditor(rowId)
        assertEquals("Old title", act.text(R.id.editTitle))
        // In edit mode the save button is labelled with R.string.save, and the delete button is
        // shown.
        assertEquals(act.getString(R.string.save), act.text(R.id.saveButton))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.deleteButton).visibility)

        act.type(R.id.editTitle, "New title")
        act.click(R.id.saveButton)
        act.click(R.id.publishButton)
        assertEquals("New title", db().getItemByRowId(rowId)!!.title)
        assertEquals(act.getString(R.string.ItemUpdated), ShadowToast.getTextOfLatestToast())
        // Unlike a new event, an edited one closes the screen after publish.
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
    }

    @Test
    fun editsAnEventFromCheckByItsCloudId() {
        storeEvent("Checked item", cloudId = 4711)
        val act = open {
            putExtra(Create.editKey, true)
            putExtra(Create.cloudIdKey, 4711L)
        }
        assertEquals("Checked item", act.text(R.id.editTitle))
        // an id that finds nothing closes the screen at once
        assertTrue(open { putExtra(Create.editKey, true); putExtra(Create.cloudIdKey, 99L) }.isFinishing)
    }

    @Test
    fun backFromThePreviewKeepsEditingTheSameEvent() {
        val rowId = storeEvent("Draft")
        val act = openEditor(rowId)
        act.type(R.id.editTitle, "Draft two")
        act.click(R.id.saveButton)
        // cancelButton on the preview goes back to the form with the typed title kept.
        act.click(R.id.cancelButton)
        assertEquals("Draft two", act.text(R.id.editTitle))
        act.click(R.id.saveButton)
        act.click(R.id.publishButton)
        assertEquals("Draft two", db().getItemByRowId(rowId)!!.title)
        // A single entry in total shows that the second publish updated the same row rather than
        // inserting a copy.
        assertEquals(1, db().getAllEntries()!!.count)
    }

    @Test
    fun backFromThePreviewStillAddsTheNewEventToTheRequestedList() {
        // Create.getListKey() names the bookmark list for the new event; the cancel and second
        // save check that the list choice survives the trip back from the preview.
        val act = open { putExtra(Create.getListKey(), "Trips") }
        act.fill("Flew to Lima")
        act.click(R.id.saveButton)
        act.click(R.id.cancelButton)
        act.click(R.id.saveButton)
        act.click(R.id.publishButton)
        assertEquals(listOf("Flew to Lima"), db().getBookmarkItems("Trips").map { it.title })
    }

    @Test
    fun deletesAnEvent() {
        val rowId = storeEvent("To delete")
        val act = openEditor(rowId)
        act.click(R.id.deleteButton)
        tapInDialog(R.id.btnOK)
        assertNull(db().getItemByRowId(rowId))
        assertTrue(act.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
    }

    @Test
    fun searchesFromTheForm() {
        val act = open()
        act.click(R.id.searchButton)
        tapInDialog(R.id.btnOK) // empty: the dialog stays
        assertTrue(latestDialog().isShowing)
        latestDialog().findViewById<EditText>(R.id.inputfield_txt_search).setText("Rome")
        tapInDialog(R.id.btnOK)
        val next = shadowOf(act).nextStartedActivity
        // The query reaches Search as the string extra search.
        assertEquals(Search::class.java.name, next.component!!.className)
        assertEquals("Rome", next.getStringExtra("search"))
    }

    @Test
    fun copiesTheStartDateToTheEnd() {
        val act = open()
        act.type(R.id.startYear, "1815")
        act.setStartMonthValue(6)
        act.findViewById<Button>(R.id.startDay).text = "18"
        // swapButton copies year, day and month from the start fields to the end fields.
        act.click(R.id.swapButton)
        assertEquals("1815", act.text(R.id.endYear))
        assertEquals("18", act.text(R.id.endDay))
        assertEquals(act.text(R.id.startMonth), act.text(R.id.endMonth))
    }

    @Test
    fun adminModeUploadsDirectly() {
        setAdminMode(true)
        // try/finally resets the static admin flag even when an assertion fails, so it cannot leak
        // into later tests.
        try {
            val act = open()
            act.fill("Admin event")
            act.findViewById<Button>(R.id.countButton).text = "2"
            act.click(R.id.saveButton)
            // In admin mode save stores the event at once, with no preview.
            assertNull(act.findViewById(R.id.preview_title))
            assertEquals(1, found("Admin event").size)
            // The upload result comes as a later toast, so the test waits until it reads RESULT:
            // OK.
            standIn.waitFor { ShadowToast.getTextOfLatestToast() == "RESULT: OK" }
            assertEquals("", act.text(R.id.editTitle))
        } finally {
            setAdminMode(false)
        }
    }
}

/** Admin mode is Main's super-user flag, set by an intent extra at start; the tests set it directly. */
internal fun setAdminMode(on: Boolean) {
    // isAccessible lets the write pass Java access checks; passing null as the receiver works only
    // because the field is static.
    val f = Main::class.java.getDeclaredField("isSuperUser")
    f.isAccessible = true
    f.setBoolean(null, on)
}
