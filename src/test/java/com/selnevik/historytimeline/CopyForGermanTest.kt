/*
 * Drives the CopyForGerman screen under Robolectric, with admin mode on and two English events
 * stored: Battle of Hastings (cloud id 18485, year 1066) and Magna Carta (18486, 1215). Each test
 * opens the screen and waits until the first event's title is shown. It then either saves a German
 * copy or skips, and checks the next title shown, the stored copy and the cloud id kept in
 * AppPreferences. Admin mode is switched on before each test and off after it, because
 * setAdminMode writes a static field that outlives the test.
 */
package com.selnevik.historytimeline

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.prefs.AppPreferences
import app.prefs.DbHelper
import app.sync.StandIn
import app.timeline.SortOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CopyForGermanTest {

    @get:Rule
    val standIn = StandIn()

    @Before
    fun start() {
        DbHelper.prepare()
        setAdminMode(true)
        storeEvent("Battle of Hastings", cloudId = 18485, year = 1066)
        storeEvent("Magna Carta", cloudId = 18486, year = 1215)
    }

    @After
    fun stop() = setAdminMode(false)

    private fun CopyForGerman.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun open(): CopyForGerman {
        val act = Robolectric.buildActivity(CopyForGerman::class.java).setup().get()
        // The title is polled through standIn.waitFor rather than read right after setup, so open
        // returns only once the first event is on screen.
        standIn.waitFor { act.text(R.id.tvTitle) == "Battle of Hastings" }
        return act
    }

    @Test
    fun savesAGermanCopyAndMovesOn() {
        val act = open()
        assertEquals("", act.text(R.id.editTitle))
        assertEquals("1066", act.text(R.id.startYear))
        act.findViewById<EditText>(R.id.editTitle).setText("Schlacht bei Hastings")
        act.findViewById<View>(R.id.saveButton).performClick()
        standIn.waitFor { act.text(R.id.tvTitle) == "Magna Carta" }

        // The copy is looked up by its German title; single() also fails if the save stored it
        // twice.
        val copy = db().findEntries("Schlacht bei Hastings", SortOrder.Date).single()
        assertEquals("ger", copy.language)
        assertEquals(18485L, copy.parentLangId)
        assertEquals(1066L, copy.getStart().getYear())
        // After the save, the preferences still hold the id of the copied event, 18485.
        assertEquals(18485L, AppPreferences(app()).cloudId)
    }

    @Test
    fun skipsItemsUntilNoneIsLeft() {
        val act = open()
        act.findViewById<View>(R.id.btnSkip).performClick()
        tapInDialog(R.id.btnOK)
        assertEquals("Magna Carta", act.text(R.id.tvTitle))
        assertEquals(18485L, AppPreferences(app()).cloudId)

        act.findViewById<View>(R.id.btnSkip).performClick()
        tapInDialog(R.id.btnOK)
        assertEquals("All German items created", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
        // Skipping also leaves the preference at 18485.
        assertFalse(db().isCloudIdTaken(18486)) // skipping saves no copy
    }
}
