/*
 * Tests EditFilter, where check boxes for regions, history and culture topics sit in groups under
 * the toggles chkRegions, chkHistory and chkCulture. A named selection is saved as a Filter. A
 * toggle checks or unchecks its whole group, and unchecking one box in a group turns the toggle
 * off. Saving stores the filter and returns its row id under EditFilter.extraFilterRowId; once
 * Main receives that result, it makes the filter current in AppPreferences. Invalid input is
 * refused with a toast, and the screen stays open.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import app.prefs.AppPreferences
import app.prefs.DbHelper
import app.sync.StandIn
import app.timeline.BroadCategory
import app.timeline.Filter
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
class EditFilterTest {

    @get:Rule
    val standIn = StandIn()

    @Before
    fun reset() = DbHelper.prepare()

    private fun EditFilter.box(id: Int) = findViewById<CheckBox>(id)

    private fun EditFilter.click(id: Int) {
        box(id).performClick()
        idle()
    }

    private fun EditFilter.save(name: String) {
        findViewById<EditText>(R.id.edtFilterName).setText(name)
        findViewById<android.view.View>(R.id.saveButton).performClick()
        idle()
    }

    @Test
    fun newFilterIsSavedAndMainAppliesIt() {
        val main = startMain(standIn)
        main.openAddFilter()
        // launched builds EditFilter from the intent Main started for a result; request is kept so
        // the result can be handed back later.
        val (request, screen) = main.launched(EditFilter::class.java)
        screen.click(R.id.chkCulture) // the whole culture group off
        assertFalse(screen.box(R.id.chkScience).isChecked)
        screen.click(R.id.chkWars) // one box off turns its group toggle off
        assertFalse(screen.box(R.id.chkHistory).isChecked)
        screen.save("Politics")

        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val id = result.getLongExtra(EditFilter.extraFilterRowId, 0)
        val stored = db().getFilter(id)!!
        assertEquals("Politics", stored.getTitle())
        // 13 is the number of boxes still checked after the culture group and wars were switched
        // off.
        assertEquals(13, stored.getIncludes().size)
        // Unchecked categories are stored as excludes; Art is among them because it belongs to the
        // culture group switched off above.
        assertTrue(stored.getExcludes().containsAll(listOf(BroadCategory.War, BroadCategory.Science, BroadCategory.Art)))
        // The filter row id reaches the preferences only after Main has received the screen's
        // result.
        main.receive(request, screen)
        assertEquals(id, AppPreferences(app()).getFilterRowId())
    }

    @Test
    fun editLoadsTheFilterAndUpdatesIt() {
        val f = Filter()
        f.setTitle("Europe at war")
        f.setIncludesList(arrayListOf(BroadCategory.Europe, BroadCategory.War))
        f.setExcludesList(arrayListOf(BroadCategory.Asia, BroadCategory.Music))
        val id = db().insertFilter(f)
        val screen = Robolectric.buildActivity(EditFilter::class.java,
            Intent(app(), EditFilter::class.java).putExtra(EditFilter.extraFilterRowIdKey, id)).setup().get()
        assertEquals("Europe at war", screen.findViewById<EditText>(R.id.edtFilterName).text.toString())
        assertEquals(app().getString(R.string.edit_filter_title), screen.findViewById<android.widget.Button>(R.id.saveButton).text)
        assertTrue(screen.box(R.id.chkEurope).isChecked && screen.box(R.id.chkWars).isChecked)
        // Boxes for categories not in the includes start unchecked, chkArt among them, though it
        // is in neither list.
        assertFalse(screen.box(R.id.chkAsia).isChecked || screen.box(R.id.chkMusic).isChecked || screen.box(R.id.chkArt).isChecked)

        screen.click(R.id.chkAsia)
        screen.save("Europe and Asia at war")
        assertEquals(id, shadowOf(screen).resultIntent.getLongExtra(EditFilter.extraFilterRowId, 0))
        val stored = db().getFilter(id)!!
        assertEquals("Europe and Asia at war", stored.getTitle())
        // Asia moves from the excludes to the includes once its box is checked.
        assertEquals(setOf(BroadCategory.Europe, BroadCategory.Asia, BroadCategory.War), stored.getIncludes().toSet())
        // Still one filter: saving a loaded filter updates its row instead of adding one.
        assertEquals(1, db().filters.size)
    }

    @Test
    fun aGroupToggleLeftOffByOneBoxChecksTheWholeGroupAgain() {
        val screen = Robolectric.buildActivity(EditFilter::class.java).setup().get()
        screen.click(R.id.chkAfrica)
        assertFalse(screen.box(R.id.chkRegions).isChecked)
        // Tapping a toggle that is off checks it and every box in its group again.
        screen.click(R.id.chkRegions)
        assertTrue(screen.box(R.id.chkRegions).isChecked && screen.box(R.id.chkAfrica).isChecked)
    }

    @Test
    fun eachMistakeGetsItsOwnMessageAndUnknownIdsCloseTheScreen() {
        val screen = Robolectric.buildActivity(EditFilter::class.java).setup().get()
        fun refused(name: String, message: Int) {
            screen.save(name)
            assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast())
            assertFalse(screen.isFinishing)
        }
        refused("", R.string.edit_filter_toast_save_no_filter_name)
        // Switching all three toggles off leaves no category checked.
        screen.click(R.id.chkRegions)
        screen.click(R.id.chkHistory)
        screen.click(R.id.chkCulture)
        refused("Nothing", R.string.edit_filter_toast_save_no_categories)
        // History back on gives categories but no region.
        screen.click(R.id.chkHistory)
        refused("No place", R.string.edit_filter_toast_save_no_geographic)
        // History off again and Africa on gives a place but no history or culture topic; the
        // Regions toggle stays off because its group is incomplete.
        screen.click(R.id.chkHistory)
        screen.click(R.id.chkAfrica)
        assertFalse(screen.box(R.id.chkRegions).isChecked)
        refused("Only a place", R.string.edit_filter_toast_save_no_history_or_culture)
        // None of the refused saves stored a filter.
        assertTrue(db().filters.isEmpty())

        val unknown = Robolectric.buildActivity(EditFilter::class.java,
            Intent(app(), EditFilter::class.java).putExtra(EditFilter.extraFilterRowId, 4711L)).setup().get()
        // Row id 4711 matches no filter, so the screen finishes during setup with RESULT_CANCELED.
        assertTrue(unknown.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).resultCode)
    }
}
