/*
 * Main is the app's home screen. On creation it either hands off to a superuser screen or builds
 * the timeline: it opens the DbHelper database (copying a bundled file from assets on a first
 * start), runs one-time schema and data migrations guarded by AppPreferences flags, and then wires
 * the TimelineLoader, the NavDrawer and the toolbar buttons. Child screens (Search, Bookmarks,
 * EditFilter, Settings) are started through result launchers, whose callbacks pass the chosen
 * event or filter back into the timeline. The visible date range is saved to preferences in onStop
 * and read back by restoreSavedRange once the root view has been laid out. Companion flags such as
 * isSuperUser and dbCopyPending belong to the process and outlive each activity instance.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.work.Data
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.BackHandler
import app.prefs.DbHelper
import app.sync.HistorySync
import app.timeline.Filter
import app.timeline.HistoryDate
import app.timeline.HistoryEvent
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import app.timeline2.ConfigStore
import app.timeline2.NavDrawer
import app.timeline2.TimelineLoader
import app.timeline2.TimelineScroller
import com.selnevik.historytimeline.Helpers.SyncWorker
import com.selnevik.historytimeline.UIHelp.ClickTouchListener
import com.selnevik.historytimeline.UIHelp.HintHelper
import com.selnevik.historytimeline.UIHelp.ImageClickTouchListener
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.ResultsController
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * database, settings and timeline can be read from outside but are set only here. They stay null
 * until initialize has run, and most methods dereference them with !!, so nothing may call those
 * methods before onCreate has finished the normal setup path.
 */
class Main : AppCompatActivity() {

    private var navigator: NavDrawer? = null
    var database: DbHelper? = null
        private set
    var settings: AppPreferences? = null
        private set
    var timeline: TimelineLoader? = null
        private set

    private var prevArrow: ImageView? = null
    private var nextArrow: ImageView? = null

    /**
     * Set just before Create is started and checked in onStart, so returning from Create reloads
     * the timeline; onStart clears it again every time.
     */
    private var launchingCreate: Boolean = false
    /**
     * Written by setResumeSuppressed and reset to false at the end of every onStart.
     */
    private var suppressResume = false
    /**
     * The filter bar overlay, shown by showFilter and hidden by hideOverlay and resetTimeline.
     */
    private var overlay: View? = null
    private var titleView: MTextView? = null
    private var footerView: View? = null
    private var backHandler: BackHandler? = null

    /**
     * Public, unlike the other launchers. An OK result reads no extras and only reapplies settings
     * and reloads the timeline.
     */
    val refreshLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            applySettingsChanges()
        }
    }

    private val addFilterLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                // A missing extra falls back to id 0, which is still looked up; if the lookup
                // gives null, the timeline is left unchanged.
                val id = data.getLongExtra(EditFilter.extraFilterRowId, 0L)
                val filter = database!!.getFilterById(id)
                if (filter != null) {
                    timeline?.applyFilter(filter)
                }
            }
        }
    }

    private val bookmarksLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                // The default of -1 and any id of 0 or below fail the check below, so only a
                // positive row id, as written by finishWithItem, selects an event.
                val id = data.getLongExtra(searchItemKey, -1L)
                if (id > 0L) {
                    val entry = database!!.getEventById(id)
                    if (entry != null) {
                        timeline?.selectItem(entry)
                        // The drawer is closed only when the event was found and selected.
                        navigator!!.closeDrawer()
                    }
                }
            }
        }
    }

    private val settingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The buttons are rewired on every OK result because the add and sync settings decide
            // which buttons show; a full reload happens only when Settings raised its changed
            // flag.
            setupArrowButtons()
            if (Settings.isSettingsChanged) {
                // The flag is cleared before applying, so a later OK result without new changes
                // does not reload again.
                Settings.isSettingsChanged = false
                applySettingsChanges()
            }
        }
    }

    private val editFilterLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val extraKey = EditFilter.extraFilterRowId
                // Unlike addFilterLauncher, a result without the id extra is ignored here instead
                // of looking up id 0.
                if (data.hasExtra(extraKey)) {
                    val filterId = data.getLongExtra(extraKey, 0L)
                    val filter = database!!.getFilterById(filterId)
                    if (filter != null) {
                        timeline?.applyFilter(filter)
                    }
                }
            }
        }
    }

    private val searchLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data ?: return@registerForActivityResult
            // The when takes the first matching branch, so when a result carries both an event id
            // and query text, only the event is selected.
            when {
                data.hasExtra(searchItemKey) -> {
                    val id = data.getLongExtra(searchItemKey, -1L)
                    if (id > 0) {
                        val entry = database!!.getEventById(id)
                        if (entry != null) {
                            timeline?.selectItem(entry)
                        }
                    }
                }
                // Query text is passed on as a search over the timeline entries; a null string is
                // skipped by the let.
                data.hasExtra(ResultsController.extraKey) ->
                    data.getStringExtra(ResultsController.extraKey)?.let {
                        timeline?.searchEntries(it)
                    }
            }
        }
    }

    /**
     * Create is started without a result launcher; the reload after it happens through
     * launchingCreate in onStart.
     */
    private fun openCreate() {
        launchingCreate = true
        startActivity(Intent(this, Create::class.java))
    }

    /**
     * Each branch handles the whole back press, and the first true condition wins. For example,
     * with the drawer open and the timeline navigator holding items, only the drawer closes. The
     * activity finishes only when no earlier branch applies.
     */
    fun handleBack() {
        val nav = navigator!!
        when {
            nav.menuBuilt() -> nav.rebuildMenu()
            nav.isDrawerOpen() -> nav.closeDrawer()
            timeline!!.navigator!!.hasItems() -> timeline!!.navigator!!.refreshCurrent()
            // Because of short-circuiting, handle is called only while wasFeelingsShown is false.
            // A false result, or a null backHandler, falls through to finish.
            !settings!!.wasFeelingsShown() && backHandler?.handle(null) == true -> Unit
            else -> finish()
        }
    }

    private fun showOverlay() {
        overlay?.visibility = View.VISIBLE
    }

    private fun updateFooterVisibility() {
        // The footer is looked up once and cached; it is visible only while the
        // show-only-important-events mode is on.
        if (footerView == null) footerView = findViewById<View>(R.id.footer_layout)
        footerView!!.visibility =
            if (TimelineLabels.isShowOnlyImportantEvents()) View.VISIBLE else View.GONE
    }

    private fun initialize(savedInstanceState: Bundle?) {
        // When an earlier instance in this process set isSuperUser and the intent lacks extra "2",
        // the SuperUser screen replaces this one and all setup below is skipped. "noSuperUser" is
        // checked before "SuperUser", so it wins when both are present.
        if (!intent.hasExtra("2") && isSuperUser) {
            startActivity(Intent(this, SuperUser::class.java))
            finish()
            return
        } else if (intent.hasExtra("noSuperUser")) {
            isSuperUser = false
        } else if (intent.hasExtra("SuperUser")) {
            isSuperUser = true
        }
        setContentView(R.layout.activity_main)
        // Stored in the companion and read through isTabletMode.
        tabletMode = AppUtils.isTabletSized(this)

        settings = AppPreferences(this)
        // Settings must exist before updateSettings, which reads the dark mode choices from it.
        settings!!.initFontSize(this)
        updateSettings()
        database = DbHelper(this)
        database!!.connect()
        backHandler = BackHandler(this)

        // The copy runs only on the first counted start while dbCopyPending is still true in this
        // process. copyDatabaseFromAssets closes the connection before overwriting the file, so
        // the helper is recreated and reconnected afterwards.
        if (dbCopyPending && settings!!.startsCount == 0) {
            // The language has to be set before the copy, because getDatabaseSuffix picks the
            // asset from TimelineLabels.language.
            TimelineLabels.language = AppUtils.getLanguageCode()
            copyDatabaseFromAssets()
            try {
                database?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            database = DbHelper(this)
            database!!.connect()
            settings!!.isColumnRowIdAdded = true
            // Marking the bundled copy as already sanitized makes the sanitizeForSync step further
            // down skip it.
            settings!!.markWasSanitizedForSync()
        }
        // Each migration block runs only while its flag is unset, and sets the flag afterwards.
        // onResume repeats the same checks, so a block that did not finish here is tried again
        // there.
        if (!settings!!.wasSyncIdAdded()) {
            database?.addSyncIdColumn()
            database?.addRowIdColumn()
            database?.addSyncIndex()
            database?.addFilterColumn()
            settings!!.markColumnSyncIdAdded()
        }
        if (!settings!!.isColumnLangParentIdAdded) {
            database?.addLangParentIdColumn()
            settings!!.isColumnLangParentIdAdded = true
        }
        if (!settings!!.wereColumnsAddedAfterKotlin()) {
            database?.addSyncIdColumn()
            database?.addLangParentIdColumn()
            database?.addRowIdColumn()
            database?.addFilterColumn()
            database?.addSyncIndex()
            settings!!.setColumnsAddedAfterKotlin(true)
        }
        // A first start, or an empty stored language, takes the device language and stores it;
        // otherwise the stored language is used.
        if (settings!!.startsCount == 0 || !AppUtils.isNotEmpty(settings!!.getLanguage())) {
            TimelineLabels.language = AppUtils.getLanguageCode()
            settings?.setLanguage(TimelineLabels.language)
        } else {
            TimelineLabels.language = settings!!.getLanguage()!!
        }
        TimelineLabels.applyLanguageDefaults()
        // Incremented only after the startsCount == 0 checks above, so both the asset copy and the
        // language default still see the first start as 0.
        settings!!.incrementStarts()
        // The timeline needs settings and database, and NavDrawer in initNavigator needs the
        // timeline, so this order is fixed. The button listeners set up before initNavigator
        // dereference navigator only when touched.
        timeline = TimelineLoader(this, settings!!, database!!)
        TimelineLabels.initialize(this, settings!!)
        TimelineLabels.loadLists(database!!)
        setupArrowButtons()
        findTitleViews()
        initNavigator()
        // The no-argument Handler uses this thread's looper, so fetchIfNeeded runs on the main
        // thread 2000 ms later.
        Handler().postDelayed({ fetchIfNeeded() }, 2000L)
        val root = findViewById<ViewGroup>(R.id.viewroot)
        // Posted to the root view, so onLayoutReady runs on a later main-thread turn, when the
        // root normally has its measured width and height.
        root.post {
            onLayoutReady(root)
        }
        HintHelper.INSTANCE.scheduleHint(this, settings!!, HintHelper.HintType.ClickOnTopBar, 10)
        if (!settings!!.wasForSyncSanitized()) {
            database?.sanitizeForSync()
            settings!!.markWasSanitizedForSync()
        }
        // A slop of 15 dp, converted to pixels for this screen's density, becomes the default for
        // ClickTouchListener.
        ClickTouchListener.setDefaultSlop(AppUtils.dpToPixels(this, 15))
        setupInsets()
        registerBackHandler()
        limitHistoryCount()
    }

    private fun registerBackHandler() {
        // The callback is enabled and tied to this activity's lifecycle, so system back presses go
        // to handleBack while the activity is started.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * A one-time cap. A stored lineCount of 200 becomes 150, while 100 stays as it is. The flag is
     * set either way, so values above 150 chosen later are kept.
     */
    private fun limitHistoryCount() {
        val prefs = settings ?: return
        if (prefs.wasLineCountSanitized()) return
        if (prefs.lineCount > 150) {
            prefs.lineCount = 150
        }
        prefs.markLineCountSanitized()
    }

    private fun findTitleViews() {
        overlay = findViewById(R.id.overlay)
        titleView = findViewById<MTextView>(R.id.activity_main_customdatemessage)
        hideOverlay()
    }

    private fun onLayoutReady(root: View) {
        // ConfigStore is loaded before the range is restored; the root's width and height go into
        // TimelineLabels.rangeStart and rangeEnd.
        ConfigStore.load(this, settings!!)
        TimelineLabels.rangeStart = root.width
        TimelineLabels.rangeEnd = root.height
        restoreSavedRange()
    }

    private fun showFilterTitle(filter: Filter) {
        titleView?.setText(Filter.formatBookmarkTitle(filter.displayName))
    }

    private fun showTitleText(text: String?) {
        titleView?.setText(text)
    }

    fun hideOverlay() {
        overlay?.visibility = View.GONE
    }

    /**
     * A tap on the filter title reopens the screen that fits the filter. Match-any goes to Search
     * with its text, match-all goes to Bookmarks with its name, and any other filter goes to
     * EditFilter. The checks run in that order.
     */
    private fun onFilterSelected(filter: Filter) {
        when {
            filter.isMatchAny -> openSearch(filter.searchText)
            filter.isMatchAll -> openBookmarks(filter.displayName)
            else -> openEditFilter(filter)
        }
    }

    /**
     * A last server load of 0 means nothing has been loaded yet. In that case Loading replaces
     * this activity, and true tells the caller to stop.
     */
    private fun launchLoadingIfEmpty(): Boolean {
        if (settings!!.getLastServerLoad() == 0L) {
            startActivity(
                Intent(this, Loading::class.java).also {
                    if (isSuperUser) {
                        AppUtils.logDebug("loadItemsFirstTime IS SUPER USER")
                        it.putExtra("SUPERUSER", "yes")
                    }
                }
            )
            finish()
            return true
        }
        return false
    }

    /**
     * A valid saved range is moved to a center year that differs from the default and then loaded
     * without a scroll side. Otherwise the modern-era preset is loaded. stopDisplay runs in both
     * cases.
     */
    fun restoreSavedRange() {
        var range = settings!!.getDateRange()
        if (range != null && range.isValid) {
            val centerYear = settings!!.getCenterYear()
            val defaultCenter = AppPreferences.getDefaultCenterYear()
            // Both values are compared as doubles, so only a center year that was actually stored
            // moves the range.
            if (centerYear.toDouble() != defaultCenter.toDouble()) {
                range = range.centerOn(centerYear.toDouble())
                // Resets the center-year preference to the default after applying it.
                settings!!.setCenterYear(defaultCenter)
            }
            AppUtils.logDebug("INIT FROM SAVED RANGE " + range.getTitle())
            timeline?.load(range, TimelineScroller.ScrollSide.None)
        } else {
            AppUtils.logDebug("INIT FROM PRESET RANGE")
            timeline?.loadRange(TimeRange.forPreset(TimeRange.Preset.ID_MODERN_ERA)!!)
        }
        timeline?.stopDisplay()
    }

    fun fetchIfNeeded() {
        // While dbCopyPending is true, the || skips launchLoadingIfEmpty, so no Loading screen is
        // shown. Otherwise Loading is started when nothing has been loaded yet, and no fetch is
        // queued here.
        if (dbCopyPending || !launchLoadingIfEmpty()) {
            if (!settings!!.isFetchStale()) {
                return
            }
            // The load time is recorded before the work is queued, so calls made while the fetch
            // is not stale return early, even if the worker has not run yet.
            settings!!.setLastServerLoad()
            enqueueFetchWork()
        }
    }

    fun enqueueFetchWork() {
        // The worker input always carries FETCH_ITEMS = true and carries SUPERUSER only in
        // superuser mode; the work is queued under the name "fetchItems".
        val data = Data.Builder()
        data.putBoolean("FETCH_ITEMS", true)
        if (isSuperUser) {
            data.putBoolean("SUPERUSER", true)
        }
        SyncWorker.enqueue(this, data, "fetchItems")
    }

    fun setupInsets() {
        // The layout draws edge to edge. The listener returns CONSUMED, so child views get no
        // further insets and mainarea's margins do the padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(R.id.viewroot)
        ) { _, insets -> applyWindowInsets(insets); WindowInsetsCompat.CONSUMED }
    }

    fun applyWindowInsets(windowInsets: WindowInsetsCompat) {
        val barsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())

        // Each side takes the larger of the system bar inset and the cutout inset. For example, a
        // top bar of 63 px with a cutout of 80 px gives a top margin of 80 px.
        val insetTop = if (barsInsets.top > cutoutInsets.top) barsInsets.top else cutoutInsets.top
        val insetBottom = if (barsInsets.bottom > cutoutInsets.bottom) barsInsets.bottom else cutoutInsets.bottom
        val insetLeft = if (barsInsets.left > cutoutInsets.left) barsInsets.left else cutoutInsets.left
        val insetRight = if (barsInsets.right > cutoutInsets.right) barsInsets.right else cutoutInsets.right

        AppUtils.logDebug("insetTop $insetTop")
        AppUtils.logDebug("insetBottom $insetBottom")
        AppUtils.logDebug("insetLeft $insetLeft")
        AppUtils.logDebug("insetRight $insetRight")

        val mainArea = findViewById<View>(R.id.mainarea)
        // The cast requires mainarea's parent to be a RelativeLayout; reassigning layoutParams
        // asks for a new layout with the margins.
        val params = mainArea.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = insetLeft
        params.rightMargin = insetRight
        params.topMargin = insetTop
        params.bottomMargin = insetBottom
        mainArea.layoutParams = params
    }

    /**
     * Called at startup and after every OK return from Settings, so listeners and visibility
     * follow the current add and sync settings.
     */
    private fun setupArrowButtons() {
        val navButton = findViewById<ImageView>(R.id.navbutton)
        prevArrow = findViewById(R.id.prevarrow)
        nextArrow = findViewById(R.id.nextarrow)

        navButton.setOnTouchListener(
            ImageClickTouchListener({
                navigator!!.openDrawer()
            }, R.drawable.btn_menu_dark, R.drawable.btn_menu_dark_pressed)
        )
        prevArrow?.setOnTouchListener(
            ImageClickTouchListener({
                // The left arrow steps inward and the right arrow steps outward;
                // updateArrowVisibility hides each arrow at its end.
                timeline?.step(inward = true)
            }, R.drawable.btn_left_arrow, R.drawable.btn_left_arrow_pressed)
        )
        nextArrow?.setOnTouchListener(
            ImageClickTouchListener({
                timeline?.step(inward = false)
            }, R.drawable.btn_right_arrow, R.drawable.btn_right_arrow_pressed)
        )
        findViewById<ImageView>(R.id.image_refresh).setOnTouchListener(
            ImageClickTouchListener({
                resetTimeline()
            }, R.drawable.btn_refresh_dark, R.drawable.btn_refresh_dark_pressed)
        )
        val addButton = findViewById<ImageView>(R.id.addbutton)
        addButton.setOnTouchListener(
            ImageClickTouchListener({
                openCreate()
            }, R.drawable.btn_add, R.drawable.btn_add_pressed)
        )
        if (!settings!!.isSyncSupported()) {
            navButton.visibility = View.GONE
        } else {
            navButton.visibility = View.VISIBLE
        }
        if (!settings!!.getShowAddButton()) {
            addButton.visibility = View.GONE
        } else {
            addButton.visibility = View.VISIBLE
        }
        // Combined outcome: with sync supported and add shown, both buttons are visible. With sync
        // unsupported and add shown, the menu button is turned into an add button and addButton is
        // hidden. With add hidden, addButton is gone and the menu button follows sync support.
        if (settings!!.getShowAddButton()) {
            if (!settings!!.isSyncSupported()) {
                navButton.setImageResource(R.drawable.btn_add)
                navButton.setOnTouchListener(
                    ImageClickTouchListener({
                        openCreate()
                    }, R.drawable.btn_add, R.drawable.btn_add_pressed)
                )
                navButton.visibility = View.VISIBLE
                addButton.visibility = View.GONE
            }
        }
    }

    private fun initNavigator() {
        navigator = NavDrawer(this, database!!, timeline!!)
    }

    private fun openSearch(query: String?) {
        searchLauncher.launch(Intent(this, Search::class.java).also {
            // The query goes in as the "search" extra even when it is null; results come back
            // through searchLauncher.
            it.putExtra("search", query)
        })
    }

    fun openSearchPicker() {
        navigator!!.closeDrawer()
        // The drawer closes before the picker opens. Only non-empty picked text opens the Search
        // screen.
        Search.pick(this) { result ->
            val query = result as String
            if (AppUtils.isNotEmpty(query)) {
                openSearch(query)
            }
        }
    }

    fun openBookmarks(keyword: String?) {
        bookmarksLauncher.launch(Intent(this, Bookmarks::class.java).also {
            // Without a non-empty keyword, Bookmarks is opened with no list extra.
            if (AppUtils.isNotEmpty(keyword)) {
                it.putExtra(Bookmarks.BOOKMARK_LIST_KEY, keyword)
            }
        })
    }

    fun showFilter(filter: Filter?) {
        // A null filter or a date-sort filter only hides the overlay; no title, click handler or
        // hint is set.
        if (filter == null || filter.isSortByDate) {
            return hideOverlay()
        }
        if (TimelineLabels.isShowOnlyImportantEvents()) {
            HintHelper.INSTANCE.scheduleHint(this, settings!!, HintHelper.HintType.WarningShowOnlyImportantEvents, 1)
        }
        // The display title is a default that the type-specific branches below overwrite. A filter
        // with none of the three flags keeps it.
        titleView?.setText(filter.getDisplayTitle(this))
        // Both the title and the whole filter bar reopen the matching screen for this filter
        // through onFilterSelected.
        titleView?.setOnClickListener { onFilterSelected(filter) }
        findViewById<View>(R.id.filter_bar)?.setOnClickListener { onFilterSelected(filter) }
        if (filter.isMatchAll) {
            showFilterTitle(filter)
        } else if (filter.isMatchAny) {
            showTitleText(filter.searchText)
        } else if (filter.isMyEntries) {
            showDefaultTitle()
        }
        showOverlay()
    }

    private fun showDefaultTitle() {
        titleView?.setText(getString(R.string.Main_Filtername))
    }

    private fun openEditFilter(filter: Filter) {
        editFilterLauncher.launch(Intent(this, EditFilter::class.java).also {
            // The filter's categoryId is sent as the row id that EditFilter reads; the edited
            // filter comes back through editFilterLauncher.
            it.putExtra(EditFilter.extraFilterRowId, filter.categoryId)
        })
    }

    fun openAddFilter() {
        addFilterLauncher.launch(Intent(this, EditFilter::class.java).also {
            // The string "true" starts EditFilter in custom-filter mode; the new filter's id comes
            // back through addFilterLauncher.
            it.putExtra(EditFilter.extraStartCustomFilter, "true")
        })
    }

    fun openSettings() {
        navigator?.closeDrawer()
        settingsLauncher.launch(Intent(this, Settings::class.java))
    }

    fun updateArrowVisibility(range: TimeRange) {
        // Each arrow is hidden at its own end of the zoom steps and shown everywhere else.
        prevArrow?.visibility = if (range.isFinest) View.INVISIBLE else View.VISIBLE
        nextArrow?.visibility = if (range.isCoarsest) View.INVISIBLE else View.VISIBLE
    }

    private fun resetTimeline() {
        // The overlay is hidden together with the filter reset, so the bar never shows a filter
        // that is no longer applied.
        timeline?.resetFilter()
        hideOverlay()
    }

    fun applySettingsChanges() {
        // The order matters: the labels are reinitialized from settings, dark mode is recomputed,
        // the timeline reloads with both, and then the drawer takes the theme.
        TimelineLabels.initialize(this, settings!!)
        updateSettings()
        timeline?.reload()
        navigator?.applyTheme()
    }

    fun setResumeSuppressed(value: Boolean) {
        suppressResume = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Repeats the migration checks from initialize; each block runs only while its flag is
        // unset.
        if (!settings!!.isColumnLangParentIdAdded) {
            database?.addLangParentIdColumn()
            settings!!.isColumnLangParentIdAdded = true
        }
        if (!settings!!.wasSyncIdAdded()) {
            database?.addSyncIdColumn()
            database?.addRowIdColumn()
            database?.addFilterColumn()
            database?.addSyncIndex()
            settings!!.markColumnSyncIdAdded()
        }
        if (!settings!!.wereColumnsAddedAfterKotlin()) {
            database?.addSyncIdColumn()
            database?.addLangParentIdColumn()
            database?.addRowIdColumn()
            database?.addFilterColumn()
            database?.addSyncIndex()
            settings!!.setColumnsAddedAfterKotlin(true)
        }
        TimelineLabels.setToday(HistoryDate.now())
        // The drawer menu is rebuilt on every resume, after the current date is set.
        navigator!!.buildMenuItems()
        updateFooterVisibility()
        if (!settings!!.wasSyncDateSanitized()) {
            // The flag is set before the stored sync date is overwritten, so this reset happens
            // once per install.
            settings!!.setWasSanitizedSyncDate(true)
            settings!!.setLastDateSync("2020-06-20 00:00:00")
        }
        if (!settings!!.wasDuplicateBookmarksSanitized()) {
            settings!!.setWasSanitizedDuplicateBookmarks(true)
            // Duplicate bookmarks are removed once; the flag is set first, as above.
            database!!.sanitizeDuplicateBookmarks()
        }
    }

    override fun onStart() {
        super.onStart()
        updateStartupFlags()
        // The wrong-token toast shows once and the flag is cleared, so it does not repeat on the
        // next start.
        if (settings!!.wasWrongTokenProblem()) {
            Toast.makeText(this, getString(R.string.wrongtokenproblem), Toast.LENGTH_LONG).show()
            settings!!.setWrongTokenProblem(false)
        }
        // A sync starts on every onStart, with false as its argument.
        HistorySync(this).startSync(false)
        // Back from Create: the page is reloaded as after an edit, so a new event shows.
        if (launchingCreate) applySettingsChanges()
        // Both flags are cleared after each start, so one return from Create causes only one
        // reload.
        launchingCreate = false
        suppressResume = false
    }

    override fun onStop() {
        super.onStop()
        AppUtils.logDebug("ON STOP")
        // The range and center year saved here are what restoreSavedRange reads on the next
        // creation; an invalid or null range saves neither.
        val range = timeline!!.getRange()
        if (range != null && range.isValid) {
            settings!!.saveDateRange(range)
            settings!!.setCenterYear(timeline!!.navigator!!.getCenterValue().toFloat())
        }
        if (timeline!!.getEntryList() != null) {
            // The current entry list's filter is stored as the bookmark position only while an
            // entry list exists.
            val filter = timeline!!.getEntryList()!!.getFilter()
            settings!!.setBookmarkPosition(filter)
        }
    }

    private fun updateStartupFlags() {
        if (!settings!!.isColumnRowIdAdded) {
            // The row-id flag is marked only when needsRowIdColumn returns true; otherwise it
            // stays unset and is checked again on the next start.
            if (database!!.needsRowIdColumn()) {
                settings!!.isColumnRowIdAdded = true
            }
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        // Writes the start and end year, month and day and the zoom index of a valid range under
        // AppPreferences keys; nothing is added for an invalid or null range.
        val range = timeline!!.getRange()
        if (range != null && range.isValid) {
            state.putLong(AppPreferences.getRangeStartYearKey(), range.startPoint.year)
            state.putLong(AppPreferences.getRangeEndYearKey(), range.endPoint.year)
            state.putInt(AppPreferences.getRangeStartMonthKey(), range.startPoint.month)
            state.putInt(AppPreferences.getRangeEndMonthKey(), range.endPoint.month)
            state.putInt(AppPreferences.getRangeStartDayKey(), range.startPoint.day)
            state.putInt(AppPreferences.getRangeEndDayKey(), range.endPoint.day)
            state.putInt(AppPreferences.getRangeZoomKey(), range.zoomIndex)
        }
        super.onSaveInstanceState(state)
    }

    fun copyDatabaseFromAssets() {
        val filePath = database?.getDbFilePath()
        // Without a path, or without an existing file at that path, dbCopyPending is cleared and
        // nothing is copied, closed or overwritten.
        if (!AppUtils.isNotEmpty(filePath)) {
            AppUtils.logDebug("DB filePath IS NULL")
            dbCopyPending = false
            return
        }
        AppUtils.logDebug("DB PATH: $filePath")
        val myDbFile = File(filePath!!)
        if (!myDbFile.exists()) {
            AppUtils.logDebug("myDbFile does not exist ")
            dbCopyPending = false
            return
        }
        // The open connection is closed before its file is overwritten; initialize recreates the
        // helper afterwards.
        database!!.close()
        var `in`: InputStream? = null
        var out: OutputStream? = null
        try {
            var splitDBName = getDatabaseSuffix()
            // Superuser mode always copies the "data" asset; other modes choose by language
            // through getDatabaseSuffix.
            if (isSuperUser) splitDBName = "data"
            AppUtils.logDebug("COPY splitDBName $splitDBName")
            `in` = assets.open("databases/$splitDBName")
            out = FileOutputStream(myDbFile)
            val buffer = ByteArray(1024)
            var length: Int
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // bytes is written exactly as read.
            while (`in`.read(buffer).also { length = it } > 0) {
                out.write(buffer, 0, length)
            }
            out.flush()
            // Set the copied database's schema version.
            val fresh = openOrCreateDatabase("data", MODE_PRIVATE, null)
            fresh.execSQL("PRAGMA user_version = ${DbHelper.getVersion()}")
            fresh.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // dbCopyPending is cleared only on this failure path and the early returns; after a
            // successful copy it stays true, which makes fetchIfNeeded skip the Loading check.
            dbCopyPending = false
        } finally {
            // out is closed before in; an IOException from either is only logged.
            try {
                out?.close()
                `in`?.close()
            } catch (e2: IOException) {
                e2.printStackTrace()
            }
        }
    }

    /**
     * Dark mode is on when it is chosen in settings, or when the system is dark and
     * light mode isn't enforced.
     */
    private fun updateSettings() {
        if (!settings!!.getUseDarkMode()) {
            TimelineLabels.darkMode = false
            if (AppUtils.isDarkMode(this) && !settings!!.isLightModeEnforced()) {
                TimelineLabels.darkMode = true
            }
        } else {
            TimelineLabels.darkMode = true
        }
    }

    fun getDatabaseSuffix(): String {
        // The language "ger" selects data_ger, and any other language code selects data_eng.
        return if ("ger" == TimelineLabels.language) {
            "data_ger"
        } else {
            "data_eng"
        }
    }

    /**
     * Companion state is shared by all instances of Main in the process and survives the activity
     * being recreated.
     */
    companion object {
        var isSuperUser = false
            private set
        var isTestMode = false
            private set
        /**
         * True at each process start; copyDatabaseFromAssets clears it when no copy is possible or
         * the copy fails.
         */
        private var dbCopyPending = true

        val searchItemKey = "SEARCH_ITEM"
        /**
         * getStartYear exposes the same value as a Double.
         */
        val earliestYear: Long = -13800000000

        /**
         * Produces the result that bookmarksLauncher and searchLauncher read: RESULT_OK, with the
         * event's row id under searchItemKey. The calling screen then finishes.
         */
        fun finishWithItem(act: Activity, item: HistoryEvent) {
            val intent = Intent()
            intent.putExtra(searchItemKey, item.rowId)
            act.setResult(Activity.RESULT_OK, intent)
            act.finish()
        }

        /** Java callers (SyncWorker) reach the companion through this field. */
        @JvmField
        val companion: Companion = this
        private var tabletMode = false

        /**
         * Same result and finish as finishWithItem.
         */
        fun setResultItem(act: Activity, item: HistoryEvent) = finishWithItem(act, item)
        fun isAdminMode(): Boolean = isSuperUser
        fun isTabletMode(): Boolean = tabletMode
        fun getStartYear(): Double = earliestYear.toDouble()
        fun isTestBuild(): Boolean = isTestMode
        /** Whether an admin fetch asks only for items checked by a super user; nothing turns it on. */
        fun isSuperuserChecked(): Boolean = false
        /** Whether CopyForGerman stores the copy before its upload too; handleResult stores it after. */
        fun keepLocalCopy(): Boolean = false
    }
}
