/*
 * Shows one event at a time for checking and lets the user mark it checked, edit it, skip to
 * another or open its wiki page. onCreate opens the database and preferences, loads timeline
 * labels, binds views and button listeners, then fetches items from cloud sync in the background
 * and shows the first item on the UI thread only after that fetch returns. loadItem asks DbHelper
 * for an item using the fixed filter and search mode, and bindItemViews fills the fields or
 * finishes the activity when no item comes back. Saving marks the item, writes it locally, uploads
 * it and loads the next item once the upload callback runs. Open methods and getters let
 * subclasses change loading and reach the views.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.HistoryEvent
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.UIHelp.MTextView
import timeline.cloud.CloudHistorySync

open class Check : Activity() {

    private var dbHelper: DbHelper? = null
    private var config: AppPreferences? = null

    private var searchInput: EditText? = null
    private var titleView: MTextView? = null
    private var descriptionView: MTextView? = null
    private var startDateView: MTextView? = null
    private var endDateView: MTextView? = null
    private var levelView: MTextView? = null
    private var startWobbleView: MTextView? = null
    private var endWobbleView: MTextView? = null
    private var tagsView: MTextView? = null
    private var pageCountView: MTextView? = null

    private var saveButton: Button? = null
    private var editButton: Button? = null
    private var refreshButton: Button? = null
    private var linkButton: Button? = null
    private var syncManager: CloudHistorySync? = null

    private var currentItem: HistoryEvent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check)

        dbHelper = DbHelper(this)
        dbHelper!!.openDatabase()
        config = AppPreferences(this)
        syncManager = CloudHistorySync(this)
        // Labels are loaded from preferences before any item text is bound.
        TimelineLabels.loadTodayAndMode(config!!)

        searchInput = findViewById<EditText>(R.id.searchTextInput)
        titleView = findViewById<MTextView>(R.id.itemTitleTextView)
        descriptionView = findViewById<MTextView>(R.id.descriptionTextView)
        // The layout ids here do not follow the field roles, so match views by field name when
        // changing the layout.
        startDateView = findViewById(R.id.descriptionTextView1)
        endDateView = findViewById(R.id.descriptionTextView_DOTD_extra)
        levelView = findViewById(R.id.levelTextView)
        startWobbleView = findViewById(R.id.idNoTextView)
        endWobbleView = findViewById(R.id.countTextView)
        tagsView = findViewById(R.id.tagsTextView)
        pageCountView = findViewById(R.id.pageCountTextView)

        saveButton = findViewById<Button>(R.id.saveButton)
        editButton = findViewById<Button>(R.id.editButton)
        refreshButton = findViewById<Button>(R.id.refreshButton)
        linkButton = findViewById<Button>(R.id.linkButton)

        attachClickListeners()



        // This fetch uses its own CloudHistorySync and AppPreferences instead of the fields;
        // getLastDateFetch must be non-null.
        AppUtils.instance.runInBackground {
            val syncManager = CloudHistorySync(this)
            syncManager.fetchItems(
                0,
                AppPreferences(this).getLastDateFetch()!!,
                5000,
                true,
                fetchUser = false,
                fetchUnchecked = true
            )
            runOnUiThread {

                // Runs only after fetchItems returns, so the first item shown reflects the fetched
                // data.
                refresh()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Re-reads the shown item by row id so edits made on the Create screen appear on return;
        // before the first load nothing happens, and a failed lookup finishes the activity through
        // bindItemViews.
        val item = currentItem
        if (item != null) {
            currentItem = dbHelper?.getItemById(item.getRowId())
            bindItemViews()
        }
    }

    private fun openCreateScreen(item: HistoryEvent) {
        val intent = Intent(this, Create::class.java)
        // Create receives the edit flag and the item's cloud id, not the local row id.
        intent.putExtra(Create.editKey, true)
        intent.putExtra(Create.cloudIdKey, item.getCloudId())
        startActivity(intent)
    }

    fun getEditButton(): Button? {
        return editButton
    }

    fun getSaveButton(): Button? {
        return saveButton
    }

    fun getRefreshButton(): Button? {
        return refreshButton
    }

    fun getLinkButton(): Button? {
        return linkButton
    }

    /**
     * The fixed mode 1 drives the item query, both counts and the value given to setChecked.
     */
    fun getSearchMode(): Int {
        return 1
    }

    fun getDbHelper(): DbHelper? {
        return dbHelper
    }

    private val filter = "any"

    fun getCurrentItem(): HistoryEvent? {
        return currentItem
    }

    fun getFilter(): String? {
        return filter
    }

    fun getSyncManager(): CloudHistorySync? {
        return syncManager
    }

    fun getPageCountView(): MTextView? {
        return pageCountView
    }

    open fun refresh() {
        loadItem()
    }

    open fun loadItem() {
        currentItem = dbHelper?.getItemToCheck(filter, getSearchMode())
        bindItemViews()
    }

    fun openLink() {
        // Requires a loaded item; its wiki URL is opened with ACTION_VIEW.
        val uri: Uri = Uri.parse(currentItem!!.getWikiUrl())
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    open fun attachClickListeners() {
        // Listeners are attached only to buttons found in the layout, and subclasses may override
        // this.
        if (saveButton != null) saveButton!!.setOnClickListener { view ->
            onSaveClicked()
        }
        if (editButton != null) editButton!!.setOnClickListener { view ->
            onEditClicked()
        }
        if (refreshButton != null) refreshButton!!.setOnClickListener { view ->
            onRefreshClicked()
        }
        if (linkButton != null) linkButton!!.setOnClickListener { view ->
            onOpenClicked()
        }
    }

    private fun onSaveClicked() {
        val item = currentItem
        // The checked state is saved locally before the upload, and the next item is loaded only
        // when the upload callback fires, moved onto the UI thread.
        item!!.setChecked(getSearchMode())
        dbHelper?.updateItem(item)
        syncManager?.uploadItemAsync(item, true) {
            runOnUiThread {
                loadItem()
            }
        }
    }

    private fun onEditClicked() {
        val item = currentItem
        openCreateScreen(item!!)
    }

    private fun onRefreshClicked() {
        loadItem()
    }

    private fun onOpenClicked() {
        openLink()
    }

    open fun updateCountView() {
        val totalCount: Int? = dbHelper?.getTotalCount(getSearchMode())
        val unsavedCount: Int? = dbHelper?.getUnsavedCount(getSearchMode())
        var text = ""
        // Shown as total then unsaved, so 120 and 7 give "120 / 7"; the total must be non-null.
        text = text + totalCount!!.toString() + " / "
        text = text + unsavedCount
        pageCountView?.setText(text)
    }

    fun bindItemViews() {
        val item = currentItem
        // A null item, meaning the database returned nothing to check or the lookup failed, closes
        // the screen.
        if (item == null) {
            finish()
            return
        }
        titleView?.setText(item.getTitle())
        descriptionView?.setText(item.getDescription())
        if (!AppUtils.instance.isNotEmpty(item.getDescription())) {
            // A fixed marker replaces an empty description so the field never looks blank.
            descriptionView?.setText("////////")
        }
        startDateView?.setText(item.getStartDateText())
        endDateView?.setText(item.getEndDateText())
        val levelText = "Level: " + item.getLevel()
        levelView?.setText(levelText)
        var tags = ""
        // Each tag is followed by the separator, so [war, europe] gives "war   -   europe   -   ".
        for (tag in item.parseTags()) {
            tags = tags + tag
            tags = tags + "   -   "
        }
        tagsView?.setText(tags)
        startWobbleView?.setText(item.getStartWobble().toString())
        endWobbleView?.setText(item.getEndWobble().toString())

        // Counts are re-queried on every bind, so they follow saves.
        updateCountView()
    }

    /**
     * Only replaces the field; callers must call bindItemViews to update the screen.
     */
    fun setCurrentItem(item: HistoryEvent?) {
        currentItem = item
    }

}
