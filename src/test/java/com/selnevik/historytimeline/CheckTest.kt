package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import app.prefs.DbHelper
import app.sync.StandIn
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

@RunWith(RobolectricTestRunner::class)
class CheckTest {

    @get:Rule
    val standIn = StandIn()

    @Before
    fun reset() = DbHelper.prepare()

    /** An item submitted to the catalogue, as the create endpoint takes it. */
    private fun submit(title: String, year: Int) = assertEquals("OK", standIn.post("create.php",
        "title=${title.replace(' ', '+')}&year=$year&end_year=$year&level=2&language=eng&category=Event%23Europe" +
            "&wikiLink=https%3A%2F%2Fen.wikipedia.org%2Fwiki%2F${title.replace(' ', '_')}"))

    /**
     * With the default suffix only unchecked items are returned; an empty suffix asks for all of
     * them.
     */
    private fun uncheckedAtServer(only: String = "&fetchUnCheckedItems=true"): String = standIn.post("fetch_items.php",
        "passcode=YOUR_PASSCODE&superuser=true&lastMaxId=0&maxLines=1000$only")

    private fun <T : Check> open(cls: Class<T>): T {
        val screen = Robolectric.buildActivity(cls, Intent(app(), cls)).setup().get()
        // Empty title and not finishing means loading has not completed yet.
        standIn.waitFor { screen.isFinishing || screen.title() != "" }
        return screen
    }

    private fun Check.title() = findViewById<TextView>(R.id.itemTitleTextView).text.toString()
    private fun Check.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Check.click(id: Int) {
        findViewById<Button>(id).performClick()
        idle()
    }

    @Test
    fun checkWalksNewItemsSavesThemAsCheckedEditsAndOpensTheLink() {
        submit("Moon landing", 1969)
        submit("Fall of the Berlin Wall", 1989)
        val screen = open(Check::class.java)
        assertEquals("Moon landing", screen.title())
        assertEquals("Level: 2", screen.text(R.id.levelTextView))
        // The counter starts at "2 / 2" with both submitted items waiting.
        assertEquals("2 / 2", screen.text(R.id.pageCountTextView))

        screen.click(R.id.linkButton)
        assertEquals("https://en.wikipedia.org/wiki/Moon_landing", shadowOf(screen).nextStartedActivity.dataString)
        screen.click(R.id.editButton)
        val edit = shadowOf(screen).nextStartedActivity
        assertEquals(Create::class.java.name, edit.component!!.className)
        assertTrue(edit.getBooleanExtra(Create.editKey, false))
        // The edit intent must carry the cloud id of the item being reviewed, as DbHelper reports
        // for getItemToCheck("any", 1).
        assertEquals(db().getItemToCheck("any", 1)!!.cloudId, edit.getLongExtra(Create.cloudIdKey, 0))

        screen.click(R.id.saveButton)
        // Saving marks the item as checked on the server and moves on to the second item; the
        // counter then reads "2 / 1".
        standIn.waitFor { screen.title() == "Fall of the Berlin Wall" }
        assertEquals("2 / 1", screen.text(R.id.pageCountTextView))
        assertFalse(uncheckedAtServer().contains("Moon landing"))
        screen.click(R.id.saveButton)
        // Saving the last item closes the screen.
        standIn.waitFor { screen.isFinishing }
    }

    @Test
    fun checkUserWalksTheUsersOwnItems() {
        val own = db().getItemByRowId(storeEvent("Grandfather emigrates", year = 1923))!!
        // The USER flag is what puts the event among CheckUser's items.
        own.flags = "USER"
        db().updateItem(own)
        val screen = open(CheckUser::class.java)
        assertEquals("Grandfather emigrates", screen.title())
        assertEquals("1 / 1", screen.text(R.id.pageCountTextView))
        // For the user's own item the edit button reads "Add", and its intent starts Create
        // without the edit extra.
        assertEquals("Add", screen.text(R.id.editButton))
        screen.click(R.id.editButton)
        assertFalse(shadowOf(screen).nextStartedActivity.hasExtra(Create.editKey))

        screen.click(R.id.saveButton)
        // uploaded as checked, on a worker thread: on the server, but not among its unchecked items
        standIn.waitFor { screen.isFinishing && uncheckedAtServer("").contains("Grandfather emigrates") }
        // After the save, getItemCountFor(1) reports 0.
        assertEquals(0, db().getItemCountFor(1))
        assertFalse(uncheckedAtServer().contains("Grandfather emigrates"))
        screen.click(R.id.saveButton) // with nothing left, a further tap does nothing
    }

    @Test
    fun checkRecentShowsTheLatestItemsAndMovesOn() {
        storeEvent("Older", year = 1900)
        storeEvent("Newer", year = 1950)
        val screen = open(CheckRecent::class.java)
        // Newer, stored after Older, is expected first; Next then moves to Older.
        assertEquals("Newer", screen.title())
        screen.click(R.id.btnNext)
        assertEquals("Older", screen.title())
        screen.click(R.id.btnCreate)
        assertEquals(Create::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Starting Create from here must leave the screen's result as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
