/*
 * Searches history events for a query and lists them as clickable rows. onCreate styles the rows,
 * reads the "search" extra and wires a ResultsController whose sort changes trigger a new search.
 * Each search runs on its own thread. Super users query cloud entries, and others query local
 * titles and then tags. The results are deduplicated into one list, handed to the controller and
 * rendered as rows. An empty result shows a toast and closes the activity, and tapping the header
 * opens a dialog for a new query.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.selnevik.historytimeline.UIHelp.ActivityRegistry
import com.selnevik.historytimeline.UIHelp.InputDialogHelper
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.ResultsController
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.HistoryEvent
import app.timeline.SortOrder
import app.timeline.TimelineLabels

class Search : AppCompatActivity() {

    private var database: DbHelper? = null
    private var resultsController: ResultsController? = null

    // takes over a new sort order from the results list and searches again
    private var sortChangeListener: (Any?) -> Unit = { order ->
        if (order != null) {
            setSortMode(order as SortOrder)
        }
        Thread { startSearchThread() }.start()
    }

    private var resultsContainer: LinearLayout? = null

    private var inflater: LayoutInflater? = null

    private var query: String? = null

    fun getQuery(): String? {
        return query
    }

    fun setQuery(query: String?) {
        this.query = query
    }
    /**
     * Rebuilt from empty by every search, filled on a worker thread and then read by
     * populateResults.
     */
    private var results: MutableList<HistoryEvent>? = null

    private var sortMode: SortOrder = SortOrder.Date
    fun setSortMode(m: SortOrder) {
        sortMode = m
    }

    private fun searchOrClose() {

        if (query != null) {

            startSearchThread()
        } else {
            this.finish()
        }
    }

    /**
     * Runs on the worker thread. The clear is posted before any add, and posted actions run in
     * order, so old rows are gone before new ones appear. Each row is inflated here and only
     * attached on the UI thread.
     */
    private fun populateResults() {
        runOnUiThread() {
            resultsContainer?.removeAllViews()
        }
        results!!.forEach {
            val view = createResultView(it)
            runOnUiThread() {
                resultsContainer?.addView(view)
            }
        }
    }

    /**
     * Reads from the cursor's current position to its end without moving to the first row. Events
     * already in results, as judged by HistoryEvent.containsEvent, are skipped. The cursor is
     * closed whether or not it has rows.
     */
    private fun addCursorResults(cursor: Cursor) {
        if (cursor.count == 0) cursor.close() else {
            while (!cursor.isAfterLast) {
                val e = HistoryEvent.fromCursor(cursor)
                if (e != null) {
                    if (!HistoryEvent.containsEvent(e, results!!)) {
                        results?.add(e)
                    }
                }
                cursor.moveToNext()
            }
            cursor.close()
        }
    }

    private fun searchLocalDb() {

        results = mutableListOf()

        // Titles are read before tags, so an event matching both keeps its place from the title
        // search.
        var cursor = database!!.searchLocalTitles(query!!, sortMode)
        addCursorResults(cursor!!)

        cursor = database!!.searchLocalTags(query!!, sortMode)
        addCursorResults(cursor!!)


        resultsController?.addResults(query!!, results!!)
        AppUtils.logDebug("items count " + results!!.size)

        if (results!!.size == 0) {
            runOnUiThread {
                Toast.makeText(this, getString(R.string.noResults), Toast.LENGTH_SHORT).show()
            }
            // The toast is posted to the UI thread, while finish is called from the worker thread.
            this.finish()
        }

    }

    private fun startSearchThread() {
        Thread(Runnable {
            // Main.isSuperUser picks the cloud or the local search. Rendering starts only after
            // that search has filled results.
            if (Main.isSuperUser) {
                searchCloudDb()
            } else {
                searchLocalDb()
            }
            populateResults()
        }).start()
    }


    private fun searchCloudDb() {
        results = mutableListOf()
        val cursor = database!!.searchCloudEntries(query!!,sortMode)
        addCursorResults(cursor!!)
        resultsController?.addResults(query!!, results!!)
        if (results!!.size == 0) {
            runOnUiThread {
                Toast.makeText(this, getString(R.string.noResults), Toast.LENGTH_SHORT).show()
            }
            this.finish()
        }
    }

    private fun readSearchExtra() {
        if (intent.hasExtra("search")) {
            this.query = intent.getStringExtra("search")
        }
        // A missing or empty search extra closes the activity.
        if (!AppUtils.isNotEmpty(query)) {
            this.finish()
        }
    }

    private fun createResultView(item: HistoryEvent): View {
        // The inflater is created on first use and reused for every row.
        if (inflater == null)  inflater = LayoutInflater.from(this)

        val row = inflater!!.inflate(R.layout.activity_search_row, null) as ConstraintLayout

        val txtTitle: MTextView = row.findViewById(R.id.txtTitle)
        val txtYear: MTextView = row.findViewById(R.id.txtYear)
        val txtDesc: MTextView = row.findViewById(R.id.txtDesc)

        txtTitle.setTextColor(titleColor)
        txtYear.setTextColor(yearColor)
        txtDesc.setTextColor(descColor)
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowTextSize.toFloat())
        txtYear.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowTextSize.toFloat())
        txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowTextSize.toFloat())

        txtTitle.text = item.title
        txtYear.text = item.startDateText
        // Rows without a description hide that view and show only title and year.
        if (AppUtils.isNotEmpty(item.description)) {
            txtDesc.text = item.description
        } else {
            txtDesc.visibility = View.GONE
        }

        row.setOnClickListener(View.OnClickListener {
            openResult(item)
        })

        return row
    }

    private fun openResult(item: HistoryEvent) {

        // Super users open the item through the results controller, and others hand it to Main.
        if (Main.isSuperUser) {
            resultsController?.openItem(item)
        } else {

            // With only important events shown, high-level items are not opened and a toast is shown instead.
            if (TimelineLabels.isShowOnlyImportantEvents() && item.hasHighLevel()) {
                Toast.makeText(this, this.getString(R.string.loadHitLater), Toast.LENGTH_SHORT).show()
            } else Main.setResultItem(this, item)

        }
    }

    private fun updateTitle() {
        val txtTitle = findViewById<TextView>(R.id.txtHeader)
        var title: String
        // With query "Rome" the header reads the Search string, a colon, a space and "Rome". With
        // no query it shows only the Search string.
        title =
            if (AppUtils.isNotEmpty(query)) {
                var hint = getString(R.string.Search)
                hint + ":" + " " + query
            } else getString(R.string.Search)
        txtTitle.text = title
        bindTitleClick()
    }

    private fun bindTitleClick() {
        val txtTitle = findViewById<TextView>(R.id.txtHeader)
        txtTitle.setOnClickListener(View.OnClickListener {
            // Only non-empty input reaches this callback, because showDialog ignores empty text.
            showDialog(this) { text ->
                setQuery(text)
                if (AppUtils.isNotEmpty(getQuery())) {
                    searchOrClose()
                    updateTitle()
                } else {
                    finish()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        database = DbHelper(this)
        database!!.open()
        titleColor = Color.GRAY
        descColor = ContextCompat.getColor(this, R.color.color_txt_desc2)
        // Row text is 14 sp on tablets and 12 sp otherwise. These values live in the companion and
        // so are shared by all Search instances.
        rowTextSize = 14
        if (!AppUtils.isTabletSized(this)) {
            rowTextSize = 12
        }
        resultsContainer = findViewById(R.id.llSearchResults)
        readSearchExtra()
        resultsController =
            ResultsController(this, AppPreferences(this), false, false)
        // Sort changes made in the controller come back through sortChangeListener, which stores
        // the order and searches again.
        resultsController!!.setListener(sortChangeListener)

        ActivityRegistry.register(this)
        searchOrClose()
        updateTitle()
    }

    companion object {

        /**
         * Shared row styling. onCreate overwrites titleColor, descColor and rowTextSize, while
         * yearColor keeps its initial value.
         */
        private var titleColor = Color.DKGRAY

        private var descColor = 0

        private var yearColor = Color.GRAY

        private var rowTextSize = 0

        /** Main's name for showDialog. */
        fun pick(act: Activity, onSearch: (String) -> Unit) = showDialog(act, onSearch)

        /**
         * The positive action only acts on non-empty text: it calls onSearch and then dismisses,
         * so an empty entry leaves the dialog open. The dialog is sized from the device's longer
         * side and starts with empty text.
         */
        fun showDialog(act: Activity, onSearch : (String) -> Unit)  {
            val dialog = InputDialogHelper(act, AppUtils.getLongerSide(act))
            val title: String = act.getString(R.string.Search)
            val msgPositive = act.getString(R.string.OK)
            val msgNegative = act.getString(R.string.Cancel)
            dialog.createDialog(
                title, "",
                { input ->
                    val searchText = input as String
                    if (AppUtils.isNotEmpty(searchText)) {
                        onSearch(searchText)
                        dialog.dismiss()
                    }
                }, null, msgPositive, msgNegative)
            dialog.setText("")
            dialog.showFullscreen()
        }

     }
}
