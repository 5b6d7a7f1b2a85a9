package com.selnevik.historytimeline.UIHelp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import app.prefs.AppPreferences
import app.timeline.HistoryEvent
import app.timeline.SortOrder
import com.selnevik.historytimeline.Create
import com.selnevik.historytimeline.R
import dialog.ItemsDialogFragment

/**
 * Drives the result lists of Search and Bookmarks: the sort-order button (btnSortOrder) and the
 * "show on the timeline" button (btnShowOnTimeline) of their layouts, and opening an item for super
 * users. setItems, setSortOrder and addResults may run on a worker thread; views are only touched
 * on the UI thread.
 *
 * flag2 is false at both call sites; it is accepted and not used.
 */
class ResultsController(
    private val act: Activity,
    private val cfg: AppPreferences,
    private val isBookmarkList: Boolean,
    flag2: Boolean
) {
    private var dataChangedListener: ((Any?) -> Unit)? = null
    private var sortListener: ((Any?) -> Unit)? = null
    private var items: List<HistoryEvent>? = null
    private var sortOrder: SortOrder? = if (isBookmarkList) null else SortOrder.Date
    private var query: String? = null
    private val sortButton: Button? = act.findViewById(R.id.btnSortOrder)
    private val timelineButton: Button? = act.findViewById(R.id.btnShowOnTimeline)

    init {
        sortButton?.setOnClickListener { showSortPicker() }
        timelineButton?.visibility = View.GONE
        timelineButton?.setOnClickListener { showOnTimeline() }
        updateSortLabel()
    }

    fun setOnDataChangedListener(l: (Any?) -> Unit) {
        dataChangedListener = l
    }

    fun setListener(l: (Any?) -> Unit) {
        sortListener = l
    }

    /**
     * Keeps the list itself, so sorting reorders the list the screen draws its rows from.
     */
    fun setItems(listName: String, items: List<HistoryEvent>) {
        this.items = items
        sortItems()
    }

    /**
     * A null order leaves the items in the order they were handed over.
     */
    fun setSortOrder(order: SortOrder?) {
        sortOrder = order
        sortItems()
        act.runOnUiThread { updateSortLabel() }
    }

    /**
     * Remembers the query of the shown results, so all hits can be shown on the timeline.
     */
    fun addResults(query: String, results: List<HistoryEvent>) {
        this.query = query
        act.runOnUiThread {
            timelineButton?.visibility =
                if (!isBookmarkList && results.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Super users open a hit in the editor, as the edit button of the timeline's item panel does.
     */
    fun openItem(item: HistoryEvent) {
        val intent = Intent(act, Create::class.java)
        intent.putExtra(Create.editKey, true)
        intent.putExtra(Create.cloudIdKey, item.cloudId)
        intent.putExtra(Create.rowIdKey, item.rowId)
        act.startActivity(intent)
    }

    private fun showOnTimeline() {
        val text = query ?: return
        act.setResult(Activity.RESULT_OK, Intent().putExtra(extraKey, text))
        act.finish()
    }

    private fun showSortPicker() {
        val orders = SortOrder.values()
        val labels = ArrayList(orders.map { label(it) })
        ItemsDialogFragment.show(act as FragmentActivity, act.getString(R.string.sort_order), labels,
            { index -> onSortPicked(orders[index]) }, true)
    }

    private fun onSortPicked(order: SortOrder) {
        sortOrder = order
        // The stored order is the one Bookmarks reads back when it opens.
        if (isBookmarkList) cfg.setSortOrder(order)
        sortItems()
        updateSortLabel()
        sortListener?.invoke(order)
        dataChangedListener?.invoke(order)
    }

    private fun sortItems() {
        val list = items as? MutableList<HistoryEvent> ?: return
        synchronized(list) {
            when (sortOrder) {
                SortOrder.Date -> list.sortBy { it.start?.decimalYear ?: 0.0 }
                SortOrder.Title -> list.sortBy { it.title?.lowercase() ?: "" }
                // Newest first, as the database's own DateAdded order
                SortOrder.DateAdded -> list.sortByDescending { it.rowId }
                null -> {}
            }
        }
    }

    private fun updateSortLabel() {
        val order = sortOrder?.let { ": " + label(it) } ?: ""
        sortButton?.text = act.getString(R.string.sort_order) + order
    }

    private fun label(order: SortOrder): String = act.getString(
        when (order) {
            SortOrder.Date -> R.string.sort_date
            SortOrder.Title -> R.string.sort_title
            SortOrder.DateAdded -> R.string.sort_date_added
        }
    )

    companion object {
        /** The result extra that hands a search text back to Main, which shows its hits. */
        const val extraKey = "SEARCH_TEXT"
    }
}
