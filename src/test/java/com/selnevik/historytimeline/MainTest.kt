/*
 * Drives Main as the launcher starts it, through startMain and reload, which wait until a timeline
 * page is loaded and its ruler is shown. The scroller (timeline.navigator) holds the shown range
 * and the viewArea page with its event bars. The drawer leads to ranges, filters, bookmarks,
 * search and settings. Screens Main launches for a result are built from its intent, and their
 * results are handed back with receive. The last two tests check rules the jobs rest on: arrow
 * visibility at the zoom limits and the drawer's listener count.
 */
package com.selnevik.historytimeline

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.WorkManager
import app.prefs.AppPreferences
import app.prefs.DbHelper
import app.sync.StandIn
import app.timeline.BroadCategory
import app.timeline.Filter
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import app.timeline2.ConfigStore
import app.timeline2.LimitStore
import com.google.android.material.navigation.NavigationView
import com.selnevik.historytimeline.UIHelp.HintHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The main screen's jobs, each through Main as the launcher starts it on a fresh install. */
@RunWith(RobolectricTestRunner::class)
class MainTest {

    @get:Rule
    val standIn = StandIn()

    @Before
    fun reset() = DbHelper.prepare()

    /**
     * timeline and navigator are nullable; !! makes a test fail at once when either is not set up.
     */
    private val Main.scroller get() = timeline!!.navigator!!
    private val Main.range: TimeRange get() = scroller.currentRange!!

    private fun Main.reload(action: () -> Unit): LimitStore = reload(standIn, action)

    /**
     * first throws when no bar on the shown page has the title, so a missing event fails the test
     * right here.
     */
    private fun Main.bar(title: String): ConfigStore = scroller.viewArea!!.items.first { it.event.title == title }

    /**
     * Opens the drawer by its button and triggers a menu item by id; the tests use ids 1 to 5 for
     * range, filter, bookmarks, search and settings.
     */
    private fun Main.drawerItem(id: Int) {
        tap(findViewById(R.id.navbutton))
        assertTrue(drawerOpen())
        findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Lets the drawer's slide run to its end, as the frames drawn on a device do. */
    private fun Main.drawerOpen(): Boolean {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Thirty steps of 20 ms, 600 ms in all, each followed by computeScroll, which moves the
        // drawer on along its slide.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer.computeScroll() }
        return drawer.isDrawerOpen(GravityCompat.START)
    }

    private fun Main.labels(id: Int): List<String> {
        val group = findViewById<android.view.ViewGroup>(id)
        // Only TextView children count; mapNotNull skips any other child.
        return (0 until group.childCount).mapNotNull { (group.getChildAt(it) as? TextView)?.text?.toString() }
    }

    /**
     * Advances the main looper's clock by the given seconds, running each task that falls due.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun firstStartCopiesTheCatalogueAndShowsTheModernEraWithBarsAndRuler() {
        val main = startMain(standIn)
        assertTrue(db().count() > 10)
        // The first page is centred near 1763, within 30 years either way.
        assertEquals(1763.0, main.scroller.getCenterValue(), 30.0)
        val titles = main.scroller.viewArea!!.items.map { it.event.title }
        assertTrue(titles.containsAll(listOf("French Revolution", "World War II")))
        // An ancient event lies outside the first page's range.
        assertFalse(titles.contains("Assassination of Julius Caesar"))
        // The ruler labels come after the page, so they are polled rather than read once.
        standIn.waitFor { main.labels(R.id.tickViews).containsAll(listOf("1700", "1900")) }
        // A later event starts further right on the page.
        assertTrue(main.bar("World War II").startX > main.bar("French Revolution").startX)
    }

    @Test
    fun scrollingMovesTheRulerWithTheCanvas() {
        val main = startMain(standIn)
        val canvas = main.scroller.getScrollView()
        canvas.scrollTo(canvas.scrollX + 40, 30)
        idle()
        // The ruler's scroll view follows the canvas's horizontal offset exactly.
        assertEquals(canvas.scrollX, main.findViewById<View>(R.id.timeDistanceScroller).scrollX)
    }

    @Test
    fun arrowsZoomInAndOutAroundTheCentre() {
        val main = startMain(standIn)
        val span = main.range.span
        val centre = main.scroller.getCenterValue()
        // prevarrow zooms in: the span shrinks while the centre stays within a fiftieth of the old
        // span.
        main.reload { tap(main.findViewById(R.id.prevarrow)) }
        assertTrue(main.range.span < span)
        assertEquals(centre, main.scroller.getCenterValue(), span / 50)
        val inner = main.range.span
        // nextarrow zooms back out.
        main.reload { tap(main.findViewById(R.id.nextarrow)) }
        assertTrue(main.range.span > inner)
    }

    @Test
    fun tappingTheRulerOpensTheYearEditorAndJumpsToTheTypedYear() {
        val main = startMain(standIn)
        val ruler = main.findViewById<View>(R.id.timeDistanceScroller)
        val t = SystemClock.uptimeMillis()
        // A lone ACTION_UP at x 300 counts as a tap on the ruler and opens the inline year editor.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300f, 10f, 0))
        val editor = main.findViewById<View>(R.id.inlineEditContainer)
        val year = main.findViewById<EditText>(R.id.editText)
        assertEquals(View.VISIBLE, editor.visibility)
        // The year under the tap is the range start plus (scrollX + 300) pixels divided by pixels
        // per unit; for example, start 1500, scrollX 700 and 2 px per unit give 1500 + 1000 / 2 =
        // 2000.
        val under = main.range.start.decimalYear + (main.scroller.getScrollView().scrollX + 300) / main.scroller.viewArea!!.pixelsPerUnit
        assertEquals(under, year.text.toString().toDouble(), 1.0)

        // cancel drops the typed year (the looper stays paused: a jump it started would still be loading)
        year.setText("-3000")
        val cancel = main.findViewById<TextView>(R.id.btnCancel)
        assertEquals(main.getString(R.string.Cancel), cancel.text.toString())
        // Cancel hides the editor without a jump, so no reload is awaited.
        cancel.performClick()
        assertEquals(View.GONE, editor.visibility)
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300f, 10f, 0))
        year.setText("1066")
        // IME_ACTION_GO on the year field loads a page around 1066 and hides the editor.
        main.reload { year.onEditorAction(EditorInfo.IME_ACTION_GO) }
        assertEquals(View.GONE, editor.visibility)
        assertTrue(main.range.start.decimalYear < 1066 && main.range.end.decimalYear > 1066)
        assertNotNull(main.scroller.viewArea!!.items.firstOrNull { it.event.title == "Battle of Hastings" })
    }

    @Test
    fun refreshShowsEverythingAgain() {
        val main = startMain(standIn)
        // A search replaces the page with its matches and shows the overlay.
        main.reload { main.timeline!!.searchEntries("World War") }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.overlay).visibility)
        assertEquals(listOf("World War I", "World War II"), main.scroller.viewArea!!.items.map { it.event.title }.sorted())
        // image_refresh ends the search: the overlay goes and more than the two matches are shown.
        main.reload { tap(main.findViewById(R.id.image_refresh)) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.overlay).visibility)
        assertTrue(main.scroller.viewArea!!.items.size > 2)
    }

    @Test
    fun anEventAddedWithTheAddButtonIsOnThePageBackInMain() {
        AppPreferences(app()).setShowAddButton(true)
        // The controller is kept so that Main can be paused, stopped and restarted around the
        // Create screen.
        val started = startMainController(standIn)
        val main = started.get()
        tap(main.findViewById(R.id.addbutton))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Create::class.java.name, intent.component!!.className)
        // Main is stopped while Create runs; restarting and resuming it is what loads the page
        // that includes the new event.
        started.pause().stop()
        val create = Robolectric.buildActivity(Create::class.java, intent).setup().get()
        create.findViewById<EditText>(R.id.editTitle).setText("Grandfather's village founded")
        create.findViewById<EditText>(R.id.startYear).setText("1850")
        create.findViewById<EditText>(R.id.endYear).setText("1850")
        create.findViewById<View>(R.id.saveButton).performClick()
        create.findViewById<View>(R.id.publishButton).performClick()
        val page = main.reload { started.restart().resume() }
        assertTrue(page.items.any { it.event.title == "Grandfather's village founded" })
    }

    @Test
    fun menuButtonOpensTheDrawerWithItsFiveItems() {
        val main = startMain(standIn)
        tap(main.findViewById(R.id.navbutton))
        assertTrue(main.drawerOpen())
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        assertEquals(listOf("Time range", "Filter", "Bookmarks", "Search", "Settings"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun aSavedRangeFromTheDrawerIsLoaded() {
        val main = startMain(standIn)
        // the shipped presets come first, a saved range after them
        assertEquals(TimeRange.Preset.values().size, TimelineLabels.customLists!!.size)
        db().insertRange(TimeRange.fromYears(1900.0, 1950.0).apply { setTitle("Wars") })
        // loadLists runs after the insert so the drawer's list includes the new range.
        TimelineLabels.loadLists(db())
        main.drawerItem(1)
        main.reload { pickItem(main, TimeRange.Preset.values().size) }
        // A range from 1900 to 1950 is centred at 1925.
        assertEquals(1925.0, (main.range.start.decimalYear + main.range.end.decimalYear) / 2, 1.0)
        // Picking an item also closes the drawer.
        assertFalse(main.drawerOpen())
        main.drawerItem(1)
        // A preset is picked by its enum ordinal, which is its index in the list.
        main.reload { pickItem(main, TimeRange.Preset.ID_MIDDLE_AGES.ordinal) }
        assertEquals(TimeRange.forPreset(TimeRange.Preset.ID_MIDDLE_AGES)!!.end.decimalYear, main.range.end.decimalYear, 1.0)
    }

    @Test
    fun aFilterFromTheDrawerIsAppliedAndNamedInTheBar() {
        val main = startMain(standIn)
        db().insertFilter(Filter().apply {
            setTitle(Filter.Preset.ID_FILTER_WARS.toString()); setIncludes(listOf(BroadCategory.War))
        })
        TimelineLabels.loadLists(db())
        main.drawerItem(2)
        // The filter list opens as the fragment tagged DialogItems, which is awaited before an
        // item is picked.
        standIn.waitFor { main.supportFragmentManager.findFragmentByTag("DialogItems") != null }
        main.reload { pickItem(main, 0) }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.overlay).visibility)
        // The bar shows Wars for a filter titled with the ID_FILTER_WARS preset name.
        assertEquals("Wars", main.findViewById<TextView>(R.id.activity_main_customdatemessage).text.toString())
        val titles = main.scroller.viewArea!!.items.map { it.event.title }
        assertTrue(titles.contains("World War I") && !titles.contains("French Revolution"))
    }

    @Test
    fun bookmarksFromTheDrawerOpenTheOnlyListOrAskWhichOne() {
        val main = startMain(standIn)
        val event = main.bar("French Revolution").event
        db().addBookmarkToList(event, "Trips")
        TimelineLabels.loadLists(db())
        main.drawerItem(3)
        // With one bookmark list, Bookmarks opens on it without asking.
        assertEquals("Trips", main.launched(Bookmarks::class.java).first.getStringExtra(Bookmarks.bookmarkListKey))

        db().addBookmarkToList(event, "Reading")
        TimelineLabels.loadLists(db())
        main.drawerItem(3)
        // With two lists, a choice is shown, and index 1 picks Trips.
        pickItem(main, 1)
        assertEquals("Trips", main.launched(Bookmarks::class.java).first.getStringExtra(Bookmarks.bookmarkListKey))
    }

    @Test
    fun searchFromTheDrawerAsksForTheQuery() {
        val main = startMain(standIn)
        main.drawerItem(4)
        latestDialog().findViewById<EditText>(R.id.inputfield_txt_search).setText("Mozart")
        tapInDialog(R.id.btnOK)
        assertEquals("Mozart", main.launched(Search::class.java).first.getStringExtra("search"))
        assertFalse(main.drawerOpen())
    }

    @Test
    fun settingsFromTheDrawerReloadTheTimelineWhenSomethingChanged() {
        val main = startMain(standIn)
        main.drawerItem(5)
        val (request, screen) = main.launched(Settings::class.java)
        AppPreferences(app()).setUseDarkMode(true)
        // Main reads this static flag when the result arrives; set, it triggers a reload, and Main
        // clears it afterwards.
        Settings.isSettingsChanged = true
        main.reload { main.receive(request, screen) }
        assertTrue(TimelineLabels.isDarkMode())
        assertFalse(Settings.isSettingsChanged)
    }

    @Test
    fun tappingTheFilterBarReopensTheSearch() {
        val main = startMain(standIn)
        main.reload { main.timeline!!.searchEntries("War") }
        assertEquals("War", main.findViewById<TextView>(R.id.activity_main_customdatemessage).text.toString())
        // With a search shown, tapping the filter bar reopens Search with the query.
        main.findViewById<View>(R.id.filter_bar).performClick()
        assertEquals("War", main.launched(Search::class.java).first.getStringExtra("search"))

        val id = db().insertFilter(Filter().apply { setTitle("Politics"); setIncludes(listOf(BroadCategory.War)) })
        main.reload { main.timeline!!.applyFilter(db().getFilterById(id)!!) }
        assertEquals("Politics", main.findViewById<TextView>(R.id.activity_main_customdatemessage).text.toString())
        // With a filter shown, tapping its name opens EditFilter for that filter's row id.
        main.findViewById<View>(R.id.activity_main_customdatemessage).performClick()
        assertEquals(id, main.launched(EditFilter::class.java).first.getLongExtra(EditFilter.extraFilterRowId, 0))
    }

    @Test
    fun anEventsPanelOpensItsWikipediaPageAndItsEditor() {
        AppPreferences(app()).setShowEditButton(true)
        val main = startMain(standIn)
        val bar = main.bar("French Revolution")
        tap(bar.itemView!!)
        val page = main.scroller.viewArea!!
        // The open event panel is the last child of the page container; its second child holds the
        // buttons, with the wiki link first and the editor third.
        val buttons = (page.container!!.getChildAt(page.container!!.childCount - 1) as LinearLayout).getChildAt(1) as LinearLayout
        tap(buttons.getChildAt(0))
        val browse = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals(bar.event.wikiUrl, browse.dataString)

        tap(buttons.getChildAt(2))
        val edit = main.launched(Create::class.java).first
        assertEquals(bar.event.rowId, edit.getLongExtra(Create.rowIdKey, 0))
        assertTrue(edit.getBooleanExtra(Create.editKey, false))
    }

    @Test
    fun backClosesTheDrawerThenThePanelThenAsksOnceThenLeaves() {
        val main = startMain(standIn)
        // Back goes through the dispatcher so that Main's registered callbacks are run.
        val back = { main.onBackPressedDispatcher.onBackPressed(); idle() }
        tap(main.findViewById(R.id.navbutton))
        assertTrue(main.drawerOpen())
        back()
        assertFalse(main.drawerOpen())
        tap(main.bar("World War I").itemView!!)
        back()
        // The second back closed the event panel, leaving entryList empty.
        assertEquals(0, main.scroller.viewArea!!.entryList!!.size)
        back()
        // The third back shows the feelings dialog once and records that it was shown; the fourth
        // then finishes Main.
        assertEquals(app().getString(R.string.FeelingsTitle), latestDialog().findViewById<TextView>(R.id.title).text.toString())
        assertFalse(main.isFinishing)
        assertTrue(AppPreferences(app()).wasFeelingsShown())
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theTopBarHintComesTenSecondsAfterTheStartUntilConfirmed() {
        val main = startMain(standIn)
        // Nine seconds in there is no hint yet; it appears at ten.
        later(9)
        assertFalse(AppPreferences(app()).isHintShown(HintHelper.HintType.ClickOnTopBar))
        later(1)
        assertEquals(main.getString(R.string.HintCLickOnTopBar), latestDialog().findViewById<TextView>(R.id.textMessage).text.toString())
        tapInDialog(R.id.btnOK)
        assertTrue(AppPreferences(app()).isHintShown(HintHelper.HintType.ClickOnTopBar))
    }

    @Test
    fun theFooterTellsWhenOnlyImportantEventsAreShown() {
        AppPreferences(app()).setShowOnlyImportantEvents(true)
        val main = startMain(standIn)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.footer_layout).visibility)
        // a filter shown in that mode warns once that less important events are left out
        AppPreferences(app()).setHintShown(HintHelper.HintType.ClickOnTopBar)
        main.reload { main.timeline!!.searchEntries("War") }
        later(1)
        assertEquals(main.getString(R.string.WarningShowOnlyImportantEvents), latestDialog().findViewById<TextView>(R.id.textMessage).text.toString())
    }

    @Test
    fun aTokenProblemOfTheSyncIsToldOnceAtTheStart() {
        AppPreferences(app()).setWrongTokenProblem(true)
        val main = startMain(standIn)
        assertEquals(main.getString(R.string.wrongtokenproblem), ShadowToast.getTextOfLatestToast())
        // The flag is cleared once the toast is shown, so a later start will not show it again.
        assertFalse(AppPreferences(app()).wasWrongTokenProblem())
    }

    @Test
    fun theRangeAndCentreAreKeptAcrossARestart() {
        // A plain launch, awaited only until a page exists; it is then moved to 1900 to 1950 and
        // scrolled 60 px.
        val first = Robolectric.buildActivity(Main::class.java).setup()
        val main = first.get()
        standIn.waitFor { main.scroller.viewArea != null }
        main.reload { main.timeline!!.loadRange(TimeRange.fromYears(1900.0, 1950.0)) }
        main.scroller.getScrollView().scrollBy(60, 0)
        idle()
        val centre = main.scroller.getCenterValue()
        // The first instance is destroyed; the second start must bring back the centre within 0.5
        // and the span within 1.
        first.pause().stop().destroy()

        val again = startMain(standIn)
        assertEquals(centre, again.scroller.getCenterValue(), 0.5)
        assertEquals(main.range.span, again.range.span, 1.0)
    }

    @Test
    fun twoSecondsAfterTheStartTheCatalogueIsFetchedFromTheServer() {
        startMain(standIn)
        later(2)
        // fetchItems is the unique work name; one finished entry and a last server load above zero
        // show that the fetch ran.
        val work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("fetchItems").get()
        assertEquals(1, work.size)
        assertTrue(work[0].state.isFinished)
        assertTrue(AppPreferences(app()).getLastServerLoad() > 0)
    }

    @Test
    fun systemBarsAndCutoutsBecomeMarginsOfTheMainArea() {
        val main = startMain(standIn)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), androidx.core.graphics.Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), androidx.core.graphics.Insets.of(0, 32, 0, 0))
            .build()
        // The insets are dispatched by hand: the bars reserve 24 at the top and 48 at the bottom,
        // and the cutout 32 at the top. The top margin becomes the cutout's 32 rather than the
        // bars' 24.
        ViewCompat.dispatchApplyWindowInsets(main.findViewById(R.id.viewroot), insets)
        val params = main.findViewById<View>(R.id.mainarea).layoutParams as RelativeLayout.LayoutParams
        assertEquals(32, params.topMargin)
        assertEquals(48, params.bottomMargin)
    }

    // ---- rules the jobs rest on ----

    @Test
    fun jumpingFromTheCoarsestToTheFinestStepShowsTheOtherArrowAgain() {
        val main = startMain(standIn)
        // A span of ±2e10 years at firstZoomIndex is the coarsest step; nextarrow, which zooms
        // out, is hidden there.
        main.reload { main.timeline!!.loadRange(TimeRange.fromYears(-2.0e10, 2.0e10).also { it.setZoomIndex(TimeRange.firstZoomIndex) }) }
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.nextarrow).visibility)
        // At lastZoomIndex, the finest step, prevarrow is hidden and nextarrow is visible again.
        main.reload { main.timeline!!.loadRange(TimeRange.fromYears(1900.0, 1905.0).also { it.setZoomIndex(TimeRange.lastZoomIndex) }) }
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.prevarrow).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nextarrow).visibility)
    }

    @Test
    fun theDrawerKeepsOneToggleHoweverOftenItCloses() {
        val main = startMain(standIn)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // DrawerLayout's mListeners field is read by reflection to count the registered drawer
        // listeners.
        val listeners = DrawerLayout::class.java.getDeclaredField("mListeners").apply { isAccessible = true }
        val before = (listeners.get(drawer) as List<*>).size
        repeat(4) {
            drawer.openDrawer(GravityCompat.START, false); idle()
            drawer.closeDrawer(GravityCompat.START, false); idle()
        }
        // Four open and close rounds leave the count unchanged, so closing the drawer adds no
        // listener.
        assertEquals(before, (listeners.get(drawer) as List<*>).size)
        assertEquals(5, main.findViewById<NavigationView>(R.id.navigation_view).menu.size())
    }
}
