/*
 * Drives the Search screen, reached either through Main's search dialog or started directly with a
 * "search" extra. It checks the order of the hits, re-sorting, handing one hit or the whole query
 * back to Main, the super-user path into the editor, and that the screen closes when there is
 * nothing to show. The search runs on another thread, so each check waits through the StandIn
 * rule's waitFor until the list holds what is expected. storeHits seeds one fixed set of rows that
 * every sorting and matching check is measured against.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.prefs.AppPreferences
import app.prefs.DbHelper
import app.sync.StandIn
import com.selnevik.historytimeline.UIHelp.ResultsController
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
class SearchTest {

    /**
     * One rule instance per test; the same object is handed to startMain and reload and used for
     * every waitFor.
     */
    @get:Rule
    val standIn = StandIn()

    /**
     * Only clears database handles, unlike resetApp, so the server address is left as the StandIn
     * rule set it; JUnit applies the rule before this method runs.
     */
    @Before
    fun reset() = DbHelper.prepare()

    /** Two title hits whose date and title orders differ, and one hit by its tag only. */
    private fun storeHits(): Long {
        // The row id is kept so the first test can find this event among the items on the reloaded
        // timeline page.
        val war = storeEvent("Zanzibar War", year = 1896)
        // By date this comes after 1896, but by title "Revolution" sorts before "Zanzibar", so the
        // two orders differ.
        storeEvent("Revolution in Zanzibar", year = 1964)
        // The title has no "Zanzibar"; the category is rewritten from storeEvent's "Event#Europe"
        // so that it matches by tag only, and its 1800 date, the earliest, shows that tag hits
        // still come after title hits.
        val palace = db().getItemByRowId(storeEvent("Palace shelled", year = 1800))!!
        palace.category = "War#Zanzibar"
        db().updateItem(palace)
        // Matches no "Zanzibar" query; the second test uses it as the only "Vienna" hit and as the
        // row that must stay off the timeline.
        storeEvent("Congress of Vienna", year = 1815)
        return war
    }

    /**
     * Reads each row's txtTitle in the order the rows sit in llSearchResults.
     */
    private fun Search.titles(): List<String> {
        val list = findViewById<LinearLayout>(R.id.llSearchResults)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtTitle).text.toString() }
    }

    /**
     * Returns the intent that started Search together with the screen, because Main.receive needs
     * both to take the screen's result.
     */
    private fun Main.search(query: String): Pair<Intent, Search> {
        openSearchPicker()
        latestDialog().findViewById<EditText>(R.id.inputfield_txt_search).setText(query)
        tapInDialog(R.id.btnOK)
        return launched(Search::class.java)
    }

    @Test
    fun findsByTitleAndTagSortsAndOpensAHitOnTheTimeline() {
        val main = startMain(standIn)
        val war = storeHits()
        val (request, screen) = main.search("Zanzibar")
        standIn.waitFor { screen.titles().size == 3 }
        // title hits first, each group in date order
        assertEquals(listOf("Zanzibar War", "Revolution in Zanzibar", "Palace shelled"), screen.titles())
        // storeEvent builds every description as "about " plus the title, so row 0 must be the
        // 1896 event.
        val description = screen.findViewById<LinearLayout>(R.id.llSearchResults).getChildAt(0).findViewById<TextView>(R.id.txtDesc)
        assertEquals(View.VISIBLE, description.visibility)
        assertEquals("about Zanzibar War", description.text.toString())
        // The header joins the Search string, ": " and the query.
        assertEquals(app().getString(R.string.Search) + ": Zanzibar", screen.findViewById<TextView>(R.id.txtHeader).text.toString())

        screen.findViewById<View>(R.id.btnSortOrder).performClick()
        pickItem(screen, 1) // Title
        // Under title order only the two title hits swap; the tag hit stays last, so the grouping
        // outlives the sort.
        standIn.waitFor { screen.titles() == listOf("Revolution in Zanzibar", "Zanzibar War", "Palace shelled") }

        // After the title sort, row 1 is "Zanzibar War"; clicking it sets RESULT_OK for Main.
        screen.findViewById<LinearLayout>(R.id.llSearchResults).getChildAt(1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val page = main.reload(standIn) { main.receive(request, screen) }
        // The page's range must span 1896, and the event with the kept row id must be among its
        // items.
        assertTrue(page.range.start.decimalYear <= 1896 && page.range.end.decimalYear >= 1896)
        assertTrue(page.items.any { it.event.rowId == war })
    }

    @Test
    fun allHitsAreShownOnTheTimeline() {
        val main = startMain(standIn)
        storeHits()
        val (request, screen) = main.search("Vienna")
        standIn.waitFor { screen.titles().size == 1 }
        // a new query from the header replaces the hits
        screen.findViewById<View>(R.id.txtHeader).performClick()
        latestDialog().findViewById<EditText>(R.id.inputfield_txt_search).setText("Zanzibar")
        tapInDialog(R.id.btnOK)
        standIn.waitFor { screen.titles().size == 3 }

        // The button is visible once there are hits; clicking it returns the query itself under
        // ResultsController.extraKey.
        val show = screen.findViewById<View>(R.id.btnShowOnTimeline)
        assertEquals(View.VISIBLE, show.visibility)
        show.performClick()
        assertEquals("Zanzibar", shadowOf(screen).resultIntent.getStringExtra(ResultsController.extraKey))
        val page = main.reload(standIn) { main.receive(request, screen) }
        // Main keeps the returned query as its search filter.
        assertEquals("Zanzibar", AppPreferences(app()).getFilterSearch())
        // only the hits, though the other own entry has the same cloud id 0
        val titles = page.items.map { it.event.title }
        assertTrue(titles.containsAll(listOf("Zanzibar War", "Revolution in Zanzibar", "Palace shelled")))
        assertFalse(titles.contains("Congress of Vienna"))
    }

    @Test
    fun superUserOpensAHitInTheEditor() {
        // Main is started with the super-user extra, which leaves the static Main.isSuperUser set
        // for later screens.
        val launch = Intent(Intent.ACTION_MAIN).putExtra("SuperUser", true)
        Robolectric.buildActivity(Main::class.java, launch).setup()
        // try/finally so that even a failed assertion clears the super-user state before other
        // tests run.
        try {
            storeEvent("Zanzibar War", year = 1896)
            // Only this row has a nonzero cloud id, the one that a super-user search still lists.
            val catalogued = storeEvent("Revolution in Zanzibar", cloudId = 5001, year = 1964)
            val screen = Robolectric.buildActivity(Search::class.java,
                Intent(app(), Search::class.java).putExtra("search", "Zanzibar")).setup().get()
            // a super user searches the catalogue's items only
            standIn.waitFor { screen.titles() == listOf("Revolution in Zanzibar") }
            screen.findViewById<LinearLayout>(R.id.llSearchResults).getChildAt(0).performClick()
            // Clicking a hit starts Create in edit mode with the row id and leaves Search open,
            // instead of returning a result.
            val edit = shadowOf(screen).nextStartedActivity
            assertEquals(Create::class.java.name, edit.component!!.className)
            assertTrue(edit.getBooleanExtra(Create.editKey, false))
            assertEquals(catalogued, edit.getLongExtra(Create.rowIdKey, 0))
            assertFalse(screen.isFinishing)
        } finally {
            Robolectric.buildActivity(Main::class.java, Intent().putExtra("2", true).putExtra("noSuperUser", true)).create()
        }
        assertFalse(Main.isSuperUser)
    }

    @Test
    fun noHitsOrNoQueryCloseTheScreen() {
        // Rows exist, but none of them matches "Atlantis".
        storeHits()
        val none = Robolectric.buildActivity(Search::class.java,
            Intent(app(), Search::class.java).putExtra("search", "Atlantis")).setup().get()
        // the search thread finishes the screen before the toast that it posts is shown
        standIn.waitFor { none.isFinishing && ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app().getString(R.string.noResults), ShadowToast.getTextOfLatestToast())
        // Without a "search" extra the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(Search::class.java).setup().get().isFinishing)
        // The closed no-hit screen does not hand RESULT_OK to Main.
        assertFalse(shadowOf(none).resultCode == Activity.RESULT_OK)
    }
}
