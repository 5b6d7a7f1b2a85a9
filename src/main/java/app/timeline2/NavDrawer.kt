/*
 * Builds and drives the app's left navigation drawer on top of the Main activity. The constructor
 * runs four steps in order. buildMenuItems fills menuItems. rebuildMenu copies those items into
 * the NavigationView menu and attaches the selection listener and the drawer toggle. Then the
 * toolbar is set up and the drawer colours are applied. Selecting an item either calls an activity
 * method or opens an ItemsDialogFragment picker. Picks are passed on to the TimelineLoader
 * controller as ranges, filters or searches. The pickers are fed from the shared lists in
 * TimelineLabels, and each callback position indexes the same list that produced the titles.
 */
package app.timeline2

import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.view.Menu
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.Filter
import app.timeline.TimeRange
import app.timeline.TimelineLabels
import com.google.android.material.navigation.NavigationView
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.UIHelp.MTextView
import dialog.ItemsDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavDrawer(private val act: Main, private val mDbHelper: DbHelper, private val controller: TimelineLoader) {

    /**
     * Assigned only by rebuildMenu, which the constructor runs, so the !! uses in closeDrawer and
     * isDrawerOpen hold once the object exists.
     */
    private var drawer: DrawerLayout? = null
    private var isMenuBuilt: Boolean = false
    private var menu: Menu? = null
    private var isItemsBuilt: Boolean = false
    private var toolbar: Toolbar? = null
    /**
     * The source list for the drawer menu; resetMenu removes these ids from the menu and
     * rebuildMenu adds them back.
     */
    private var menuItems: MutableList<MenuItem>? = null
    private var toggle: ActionBarDrawerToggle? = null


    /**
     * Ids 1 to 8 are the NavigationView item ids that onMenuItemSelected maps back to actions;
     * buildMenuItems creates items with ids 1 to 5.
     */
    private val rangeItemId: Int
        get() = 1

    private val filterItemId: Int
        get() = 2

    private val bookmarkItemId: Int
        get() = 3

    private val searchItemId: Int
        get() = 4

    private val settingsItemId: Int
        get() = 5

    private val timelineItemId: Int = 6

    private val clearItemId: Int = 7

    private val resetItemId: Int = 8

    /**
     * Range, filter, search, bookmark and clear return at once, so their pickers or screens open
     * with the drawer still open. Settings, timeline and reset fall through to closeDrawer.
     * Unknown ids also just close the drawer and still report the event as handled.
     */
    private fun onMenuItemSelected(item: android.view.MenuItem): Boolean {
        val id = item.itemId
        if (id == rangeItemId) {
            showRangeDialog()
            return true
        } else if (id == filterItemId) {
            showFilterHistory()
            return true
        } else if (id == searchItemId) {
            act.openSearchPicker()
            return true
        } else if (id == bookmarkItemId) {
            openBookmarks()
            return true
        } else if (id == settingsItemId){
            act.openSettings()
        } else if (id == timelineItemId) {
            act.openAddFilter()
        } else if (id == clearItemId) {
            clearFilter()
            return true
        } else if (id == resetItemId) {
            resetTimeline()
        }
        closeDrawer()
        return true
    }
    
    private fun openItem(id: String?) {
        act.openBookmarks(id);
    }

    /**
     * The number of entries picks the path: with 0 entries openBookmarks gets null, with 1 it gets
     * that entry, and with 2 or more a picker lets the user choose one.
     */
    private fun openBookmarks() {
        val list = TimelineLabels.entryList!!
        if (list.size == 0) {
            act.openBookmarks(null);
        } else if(list.size == 1){
            act.openBookmarks(list[0]);
        } else {
            showListPicker();
        }
    }

    private fun showFilterHistory() {
        // The cursor query runs on the IO dispatcher, and the dialog is built back on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            val cursor: Cursor = withContext(Dispatchers.IO) {
                mDbHelper.fetchFilterCursor()
            }
            val list = TimelineLabels.filterList!!
            // The copy keeps filterList unchanged while one extra filter, read from the cursor, is
            // appended as the last choice. Picker positions index filters, so titles are added in
            // the same order.
            val filters: MutableList<Filter> = ArrayList(list)
            filters.add(Filter.fromCursor(act, cursor))
            val titles = ArrayList<String>()
            for (filter in filters) {
                titles.add(filter.getDisplayTitle(act))
            }
            ItemsDialogFragment.create(act, null, titles, { pos -> applyFilter(filters[pos]) }, true)
        }
    }

    /**
     * With at most one entry, the search is cleared straight away with an empty query and the
     * drawer closes. With more entries, the same entry picker as openBookmarks is shown instead.
     */
    private fun clearFilter() {
        val list = TimelineLabels.entryList!!
        if (list.size <= 1) {
            controller.applySearch("", false)
            drawer?.closeDrawer(GravityCompat.START)
        } else {
            showListPicker();
        }
    }

    private fun resetTimeline() {
        controller.filterMyEntries();
    }

    private fun showRangeDialog() {
        val list = TimelineLabels.customLists!!
        val titles = ArrayList<String>()
        for (range in list) {
            AppUtils.logDebug("range TITLE: " + range.title)
            // titles is filled in the same order as list, so a picker position maps to the same index
            // in customLists.
            titles.add(TimeRange.formatTitle(range.title))
        }
        ItemsDialogFragment.create(act, null, titles, { index ->
            selectRange(list[index])
        }, true)
    }

    /**
     * A null filter is ignored and the drawer stays open.
     */
    private fun applyFilter(filter: Filter?) {
        if (filter != null) {
            controller.applyFilter(filter);
            closeDrawer();
        }
    }

    fun getActivity(): Main {
        return act
    }

    fun getDbHelper(): DbHelper {
        return mDbHelper
    }

    private fun showListPicker() {
        val list: List<String> = TimelineLabels.entryList!!
        // The picker reads names from this copy, so a later change to entryList cannot shift the
        // position-to-name mapping.
        val names = ArrayList(list)
        ItemsDialogFragment.create(act, null, names, { pos -> openItem(names[pos]) }, true)
    }

    /**
     * Writes into the first header view of the NavigationView.
     */
    private fun setHeaderTitle(title: String) {
        val navigationView = act.findViewById<NavigationView>(R.id.navigation_view)
        val headerView = navigationView.getHeaderView(0)
        val textView = headerView.findViewById<MTextView>(R.id.txtHeader)
        textView.text = title
    }

    fun closeDrawer() {
        AppUtils.logDebug("close drawer");
        if (drawer!!.isDrawerOpen(GravityCompat.START)) {
            AppUtils.logDebug("close drawer");
            drawer?.closeDrawers();
        }
    }

    fun isDrawerOpen(): Boolean {
        return drawer!!.isDrawerOpen(GravityCompat.START);
    }

    fun menuBuilt(): Boolean {
        return isMenuBuilt;
    }

    fun openDrawer() {
        drawer?.openDrawer(GravityCompat.START);
    }

    /**
     * The drawer closes before the range loads.
     */
    fun selectRange(range: TimeRange) {
        closeDrawer();
        controller.loadRange(range);
    }
    
    /**
     * Each id from menuItems is removed from the menu, so repeated rebuilds do not stack duplicate
     * items. If menuItems is still null, it becomes an empty list, so rebuildMenu's !! holds.
     */
    protected fun resetMenu() {
        isMenuBuilt = false
        if (menuItems == null) {
            menuItems = ArrayList<MenuItem>()
        }
        val it: Iterator<MenuItem> = menuItems!!.iterator()
        while (it.hasNext()) {
            val item = it.next()
            menu?.removeItem(item.id)
        }
        isItemsBuilt = false;

        setHeaderTitle(act.getString(R.string.app_name))
    }

    fun rebuildMenu() {
        val navigationView = act.findViewById<View>(R.id.navigation_view) as NavigationView
        menu = navigationView.menu

        resetMenu()
        
        val it: Iterator<MenuItem> = menuItems!!.iterator()
        while(it.hasNext()) {
            val item = it.next()
            if(item.isStandard){
                menu?.add(0, item.id, 0, item.title)
            }
        }

        // Re-registering on each rebuild replaces the previous listener, because NavigationView
        // keeps one.
        navigationView.setNavigationItemSelectedListener { this.onMenuItemSelected(it)}

        setHeaderTitle(act.getString(R.string.app_name));

        drawer = act.findViewById<View>(R.id.drawer_layout) as DrawerLayout
        // Each rebuild brings a new toggle; the one before it is let go, so one listener stays.
        this.toggle?.let { drawer?.removeDrawerListener(it) }
        // Closing the drawer triggers a full rebuildMenu, which also replaces this toggle. During
        // construction the toolbar is still null here, because setupToolbar runs after
        // rebuildMenu; later rebuilds pass the toolbar.
        val toggle = object : ActionBarDrawerToggle(act, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            override fun onDrawerClosed(drawerView: View) {
                rebuildMenu()
                super.onDrawerClosed(drawerView)

            }
        }
        drawer?.addDrawerListener(toggle)
        this.toggle = toggle
        // syncState aligns the toggle indicator with the drawer's current open or closed state.
        toggle.syncState()
    }
    
    /**
     * The toolbar becomes the support action bar but stays hidden with GONE.
     */
    fun setupToolbar() {
        toolbar = act.findViewById<View>(R.id.toolbar) as Toolbar
        toolbar!!.visibility = View.GONE
        act.setSupportActionBar(toolbar)
    }
    
    fun applyTheme() {
        val navigationView = act.findViewById<View>(R.id.navigation_view) as NavigationView
        AppUtils.logDebug("Const.isLightTheme " + TimelineLabels.isFullStyle());
        if (TimelineLabels.isFullStyle() && TimelineLabels.isDarkMode() == false) {
            // The light scheme is used only for full style outside dark mode. Both schemes use
            // the same dark grey, once as text colour and once as background.
            navigationView.setItemTextColor(ColorStateList.valueOf(Color.rgb(38, 40, 43)));
            navigationView.setBackgroundColor(Color.WHITE);
        } else {
            navigationView.setItemTextColor(ColorStateList.valueOf(Color.WHITE));
            navigationView.setBackgroundColor(Color.rgb(38, 40, 43));
        }
    }
    
    /**
     * Replaces menuItems with a fresh list of the five standard items. The drawer shows them only
     * after a later rebuildMenu.
     */
    fun buildMenuItems() {
        AppUtils.logDebug("HHH update Menu Items");
        val list = ArrayList<MenuItem>();
        
        menuItems = list;
        
        list.add(MenuItem(rangeItemId, act.getString(R.string.Range)));

        list.add(MenuItem(filterItemId, act.getString(R.string.Filter)));

        list.add(MenuItem(bookmarkItemId, act.getString(R.string.Bookmarks)));

        list.add(MenuItem(searchItemId, act.getString(R.string.Search)));

        list.add(MenuItem(settingsItemId, act.getString(R.string.Settings)));
    }
    
    
    init {
        buildMenuItems()
        rebuildMenu()
        setupToolbar()
        applyTheme()
    }

    enum class MenuItemKind {
        Range,
        Filter,
        BookmarkList,
        Standard
    }

    /**
     * kind starts as Standard and nothing in this class reassigns it, so isStandard is true for
     * every item that buildMenuItems creates.
     */
    inner class MenuItem(val id: Int, val title: String) {
        private var kind = MenuItemKind.Standard
        val isStandard: Boolean
            get() = kind == MenuItemKind.Standard
    }
}
