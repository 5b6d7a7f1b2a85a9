/*
 * Tests EditRange, the screen that gives a name to a span between a start and an end year and
 * saves it as a TimeRange. OK validates the input, stores or updates the range and finishes; a new
 * range also appears in TimelineLabels.customLists. Each test starts from resetApp() and an empty
 * customLists, so that list holds only what the test itself saved.
 */
package com.selnevik.historytimeline

import android.content.Intent
import android.view.View
import android.widget.EditText
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditRangeTest {

    @Before
    fun reset() {
        resetApp()
        TimelineLabels.customLists = ArrayList()
    }

    private fun open(intent: Intent = Intent(app(), EditRange::class.java)) =
        Robolectric.buildActivity(EditRange::class.java, intent).setup().get()

    private fun EditRange.text(id: Int) = findViewById<EditText>(id).text.toString()

    /**
     * etDefEnd takes the start year and tvLabel the end year; the edit test reads them back
     * against formatStartYear and formatEndYear.
     */
    private fun EditRange.enter(name: String, start: String, end: String) {
        findViewById<EditText>(R.id.etDefText).setText(name)
        findViewById<EditText>(R.id.etDefEnd).setText(start)
        findViewById<EditText>(R.id.tvLabel).setText(end)
        findViewById<View>(R.id.btnOk).performClick()
        idle()
    }

    @Test
    fun newRangeIsSaved() {
        val screen = open()
        // A new range's name field starts with R.string.range, not empty.
        assertEquals(app().getString(R.string.range), screen.text(R.id.etDefText))
        screen.enter("Great War", "1914", "1918")
        assertTrue(screen.isFinishing)
        val stored = db().getRanges().single()
        assertEquals("Great War", stored.getTitle())
        // The end year is compared through formatEndYear rather than as a number, so the check
        // follows whatever formatting TimeRange applies.
        assertEquals(TimeRange.fromYears(1914.0, 1918.0).formatEndYear(), stored.formatEndYear())
        assertEquals(listOf("Great War"), TimelineLabels.customLists.map { it.getTitle() })
    }

    @Test
    fun editShowsTheRangeAndUpdatesIt() {
        val range = TimeRange.fromYears(1871.0, 1914.0)
        range.setTitle("Belle Epoque")
        val id = db().insertRange(range)
        val screen = open(Intent(app(), EditRange::class.java).putExtra(EditRange.extraRangeRowIdKey, id))
        assertEquals("Belle Epoque", screen.text(R.id.etDefText))
        assertEquals(range.formatStartYear(), screen.text(R.id.etDefEnd))
        assertEquals(range.formatEndYear(), screen.text(R.id.tvLabel))

        screen.enter("Belle Epoque", "1871", "1918")
        assertTrue(screen.isFinishing)
        val stored = db().getRangeById(id)!!
        assertEquals(TimeRange.fromYears(1871.0, 1918.0).formatEndYear(), stored.formatEndYear())
        // Still one range: OK on a loaded range updates its row.
        assertEquals(1, db().getRanges().size)
    }

    @Test
    fun mistakesAreRefusedAndCancelLeaves() {
        val screen = open()
        fun refused(name: String, start: String, end: String, message: Int) {
            screen.enter(name, start, end)
            assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast())
            assertFalse(screen.isFinishing)
        }
        refused("", "1914", "1918", R.string.emptyRangeName)
        // A missing end year and an end before the start both give the emptyRange message.
        refused("Great War", "1914", "", R.string.emptyRange)
        refused("Great War", "1918", "1914", R.string.emptyRange)
        assertTrue(db().getRanges().isEmpty())

        // Cancel finishes without saving.
        screen.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(screen.isFinishing)
        // rangeExtraKey with 4711, an id no range has, makes the screen finish at once.
        assertTrue(open(Intent(app(), EditRange::class.java).putExtra(EditRange.rangeExtraKey, 4711L)).isFinishing)
    }
}
