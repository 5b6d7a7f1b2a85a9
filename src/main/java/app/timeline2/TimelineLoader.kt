/*
 * Loads and displays the timeline for a time range. The public entry points (selecting, jumping,
 * searching, filtering, sliding, zooming, reloading) adjust preferences, filter and row layout,
 * then call load. load builds a LimitStore on a worker thread through buildView and posts
 * showLoaded to the UI thread. showView gives the view to the TimelineScroller and TimelineRuler,
 * clears the loading flag, and then either starts a LoadTask or preloads the neighbouring ranges
 * on another thread. The loading flag is shared state: while it is set, load, selectItem,
 * jumpToTime and step return without doing anything.
 */
package app.timeline2

import android.view.View
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.EventLoader
import app.timeline.Filter
import app.timeline.HistoryEvent
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.UIHelp.ViewAnimations

class TimelineLoader(private val activity: Main, private val config: AppPreferences, private val dbHelper: DbHelper) {

    /**
     * Loader for the main view; startPreload copies its filter into the two side loaders.
     */
    private var entryList: EventLoader? = EventLoader(activity, dbHelper)
    /**
     * Row layout for the main view; most entry points reset it so rows are laid out again, and
     * reload replaces it with a fresh one.
     */
    private var cache: EventRowLayout? = EventRowLayout(null)

    var navigator: TimelineScroller? = TimelineScroller(activity, this)
        private set
    private var display: TimelineRuler? = TimelineRuler(activity)
    private var selectedItem: HistoryEvent? = null
    private var currentRange: TimeRange? = null
    /**
     * Set by load and cleared in showView, so it covers the whole worker-thread build.
     */
    private var loading: Boolean = false

    private var mainView: LimitStore? = null

    /**
     * Returns false when a load is in progress or the scroller has no current range. The item is
     * stored before that range check, so it stays selected even when false is returned.
     */
    fun selectItem(item: HistoryEvent): Boolean {
        if (loading) return false

        selectedItem = item
        if (navigator != null)
            navigator!!.resetCenter()
        activity.hideOverlay()

        if (entryList != null) entryList!!.setFilter(Filter.createAllFilter())
        // load rereads the filter from config through setFilterFromConfig, so the all-filter must
        // be saved here as well as set on entryList.
        config.setBookmarkPosition(Filter.createAllFilter())
        if (cache != null) cache!!.reset()

        val range = if (navigator != null) navigator!!.currentRange else null
        if (range != null) {
            load(range.fitItem(item), TimelineScroller.ScrollSide.None)
            return true
        }
        return false
    }

    fun jumpToTime(time: Long): Boolean {
        if (loading) return false

        if (navigator != null) navigator!!.resetCenter()
        if (cache != null) cache!!.reset()

        val range = if (navigator != null) navigator!!.currentRange else null
        // range!! throws if the scroller or its current range is null.
        load(range!!.forYear(time), TimelineScroller.ScrollSide.None)
        return true
    }

    private var preloading: Boolean = false

    private var leftView: LimitStore? = null
    private var rightView: LimitStore? = null

    private var leftRange: TimeRange? = null
    private var rightRange: TimeRange? = null
    private var leftEntries: EventLoader? = null
    private var rightEntries: EventLoader? = null

    private var leftCache: EventRowLayout? = null
    private var rightCache: EventRowLayout? = null

    private var loadTask: LoadTask? = null

    private fun cancelLoad() {
        if (loadTask != null)
            loadTask!!.cancel(true)
    }

    /**
     * Loads the events for range into the given loader, wraps them in a LimitStore and links the
     * layout and view both ways. Views built for preloading start with filling off. A null range
     * is logged first and then fails at range!!.
     */
    private fun buildView(range: TimeRange?, events: EventLoader, layout: EventRowLayout, background: Boolean): LimitStore {
        AppUtils.logError("createInBackground")

        if (range == null) AppUtils.logDebug("RANGE IS NULL") else {
            AppUtils.logDebug("RANGE " + range.title)
            AppUtils.logDebug("RANGE startY: " + range.startLabel)
            AppUtils.logDebug("RANGE endY: " + range.endLabel)
        }

        events.loadEvents(range!!)

        val view = LimitStore(activity, this, range, TimelineLabels.rangeStart)
        view.setEntries(events.events!!)

        layout.setViewArea(view)
        view.rowLayout = layout

        if(background) view.setFilling(false)

        return view
    }

    private fun loadInBackground(range: TimeRange?, dir: TimelineScroller.ScrollSide) {
        // The result is kept in mainView before posting, so showLoaded on the UI thread reads the
        // finished view.
        mainView = buildView(range, entryList!!, cache!!,false)

        activity.runOnUiThread { showLoaded(range, dir) }
    }

    private fun isLoadCancelled(): Boolean {
        return if (loadTask == null) false else loadTask!!.isCancelled
    }

    private fun showLoaded(range: TimeRange?, dir: TimelineScroller.ScrollSide) {
        showView(mainView!!, range, dir, true)
    }

    // Prepares the ranges to the left and right of the given one in the background
    private fun startPreload(range: TimeRange, layout: EventRowLayout?) {
        // Both side layouts start from the same position map of the given layout; a null layout
        // gives a null map, as in a fresh EventRowLayout(null).
        val map = layout?.getPositionMap()

        preloading = true
        // Side views are cleared before the worker starts, so the previous neighbours are not kept
        // while new ones are built.
        leftView = null
        rightView = null
        leftEntries = EventLoader(activity, dbHelper)
        rightEntries = EventLoader(activity, dbHelper)
        leftEntries!!.setFilter(entryList!!.filter)
        rightEntries!!.setFilter(entryList!!.filter)

        leftCache = EventRowLayout(map)
        rightCache = EventRowLayout(map)
        // Each neighbour is the range panned one step in that direction.
        leftRange = range.pan(TimelineScroller.ScrollSide.Left)
        rightRange = range.pan(TimelineScroller.ScrollSide.Right)

        val thread = Thread { preloadSides() }
        thread.start()
    }

    private fun preloadSides() {
        // Left is built before right on the same thread, and preloading becomes false only after
        // both exist.
        leftView = buildView(leftRange, leftEntries!!, leftCache!!, true)
        rightView = buildView(rightRange, rightEntries!!, rightCache!!, true)

        preloading = false
    }

    private fun showView(v: LimitStore, range: TimeRange?, dir: TimelineScroller.ScrollSide, animate: Boolean) {
        if (navigator != null) navigator!!.showEntry(v, dir)
        // Uses range!! and navigator!!, so it expects a non-null range and scroller whenever a
        // ruler is present.
        if (display != null) display!!.setData(range!!, v, navigator!!)

        loading = false
        activity.updateArrowVisibility(range!!)
        currentRange = range

        // true starts the LoadTask; false preloads the neighbours of the shown range using the
        // main layout's positions.
        if (animate)
            startLoadTask()
        else
            startPreload(range, cache)
    }

    private fun startLoadTask() {
        // The previous task is cancelled first, so only the newest task stays referenced.
        cancelLoad()
        loadTask = LoadTask(this)

        loadTask!!.execute()
    }

    fun applySearch(search: String?, setDate: Boolean) {
        if (search != null) config.setBookmarkListFilter(search)
        if (cache != null) cache!!.reset()
        val range = navigator!!.currentRange

        // With setDate and a non-null search, the range comes from the bookmarks; otherwise the
        // current range is kept.
        val newRange = if (setDate && search != null) TimeRange.fromBookmarks(dbHelper, search) else range
        load(newRange, TimelineScroller.ScrollSide.None)

        val filter = Filter.createBookmarkFilter(activity, dbHelper, search)
        activity.showFilter(filter)
    }

    fun filterMyEntries() {
        AppUtils.logDebug("startFilterMyEntries")
        config.setBookmarkPositionNone()
        if (cache != null) cache!!.reset()
        val cursor = dbHelper.userEntriesCursor()
        // The same cursor supplies both the year range and the filter shown afterwards.
        load(TimeRange.fromYearCursor(cursor), TimelineScroller.ScrollSide.None)
        val filter = Filter.fromUserEntries(activity, cursor)
        activity.showFilter(filter)
    }

    fun searchEntries(search: String) {
        config.setSearchFilter(search)

        if (cache != null) cache!!.reset()

        load(TimeRange.fromSearch(dbHelper, search), TimelineScroller.ScrollSide.None)

        val database = activity.database
        val filter = Filter.createSearchFilter(database!!, search)
        activity.showFilter(filter)
    }

    fun loadRange(newRange: TimeRange) {
        if (cache != null) cache!!.reset()
        config.saveDateRange(newRange)
        load(newRange, TimelineScroller.ScrollSide.None)
    }

    fun load(range: TimeRange?, dir: TimelineScroller.ScrollSide) {
        // A request made while loading is dropped, not queued.
        if (loading) return
        cancelLoad()

        loading = true

        // The filter comes from config, so callers save their filter choice to config before
        // calling.
        if (entryList != null) entryList!!.setFilterFromConfig(config)

        activity.showFilter(entryList!!.filter)

        // The build runs off the UI thread; the result reaches the UI through runOnUiThread in
        // loadInBackground.
        val thread = Thread { loadInBackground(range, dir) }
        thread.start()
    }

    fun slide(position: TimelineScroller.ScrollSide) {
        if (navigator != null) navigator!!.updateCenter()

        val range = navigator!!.currentRange
        // The panned range is loaded with the same side, which showView passes on to showEntry.
        val newRange = range!!.pan(position)

        if (navigator != null) navigator!!.hideCurrent()

        load(newRange, position)
    }

    fun step(inward: Boolean) {
        if (loading) return

        // Marked dirty before the zoom bounds are checked, so a refused step still marks the
        // database.
        dbHelper.markDirty()

        if (!inward) {
            val current = navigator!!.currentRange
            // Zooming out stops at firstZoomIndex and zooming in stops at lastZoomIndex; for
            // example, at lastZoomIndex an inward step returns here.
            if (current!!.zoomIndex <= TimeRange.firstZoomIndex) return
        }

        if (inward) {
            val current = navigator!!.currentRange
            if (current!!.zoomIndex >= TimeRange.lastZoomIndex) return
        }

        if (navigator != null) navigator!!.updateCenter()

        if (cache != null) cache!!.reset()

        val range = navigator!!.currentRange

        // The centre is refreshed just above, so the zoom pivots on the value currently in the
        // middle of the scroller.
        val zoomed = range!!.zoom(inward, navigator!!.getCenterValue())

        load(zoomed, TimelineScroller.ScrollSide.None)
    }

    fun stopDisplay() {
        if (display != null)
            display!!.startFade()
    }

    fun resetFilter() {
        if (navigator != null)
            navigator!!.hideCurrent()

        applyFilter(Filter.createAllFilter())
    }

    fun getRange(): TimeRange? {
        return currentRange
    }

    fun getEntryList(): EventLoader? {
        return entryList
    }

    fun getLoadTask(): LoadTask? {
        return loadTask
    }

    fun getSelectedItem(): HistoryEvent? {
        return selectedItem
    }

    fun addView(vararg params: Any?) {
        // params[0] must be a View, or the cast throws; it is added to the main view's container
        // and then faded out.
        val view = params[0] as View
        mainView!!.container!!.addView(view)
        ViewAnimations.fadeOutAndHide(view, ViewAnimations.getShortDuration())
    }

    fun runInBackground(vararg params: Void): Void? {
        // Returns null either way; the ruler fade is stopped only while the task is not cancelled.
        if (isLoadCancelled()) return null
        if (display != null) display!!.stopFade()
        return null
    }

    fun setScroll(scrollX: Int, scrollY: Int) {
        if (display != null) display!!.scrollTo(scrollX)
    }

    fun reload() {
        AppUtils.logDebug("RELOAD")

        // The range is read before the current view is hidden, and the new layout has no position
        // map, so every row is placed again.
        val range = navigator!!.currentRange
        if (navigator != null)
            navigator!!.hideCurrent()
        if (navigator != null)
            navigator!!.applyBackground()

        cache = EventRowLayout(null)
        load(range, TimelineScroller.ScrollSide.None)
    }

    fun setSelectedItem(item: HistoryEvent?) {
        selectedItem = item
    }

    fun startFill(): Void? {
        AppUtils.logDebug("START FILL")
        // Turns on the filling that buildView left off for preloaded views.
        if (mainView != null) mainView!!.setFilling(true)
        return null
    }

    fun applyFilter(filter: Filter) {
        config.setBookmarkPosition(filter)

        if (entryList != null) entryList!!.setFilter(filter)
        if (cache != null) cache!!.reset()

        val leftEdge = if (navigator != null) navigator!!.leftEdge else null
        val rightEdge = if (navigator != null) navigator!!.rightEdge else null

        // The new range spans the scroller's visible edges; the !! throws when the scroller is
        // null.
        val newRange = TimeRange.fromYears(leftEdge!!, rightEdge!!)
        load(newRange, TimelineScroller.ScrollSide.None)

        activity.showFilter(filter)
    }
}
