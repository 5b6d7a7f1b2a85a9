/*
 * An Android activity that shows the settings screen, where the user manages time ranges, filters
 * and bookmark lists, changes display options, turns sync on or off, and backs up or restores
 * data. onCreate opens a DbHelper as repository and an AppPreferences as config, binds the views,
 * collapses every section and wires the headers, buttons and check boxes; onResume rebuilds the
 * three lists and refreshes the sync controls. Each header opens or closes its section through
 * setSectionVisible, which keeps the expanded flags matched to what is on screen. Changes that
 * alter what the timeline shows set the companion's settingsChanged flag. Deletions and renames
 * push fresh lists into TimelineLabels before the rows are rebuilt.
 */
package com.selnevik.historytimeline

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.timeline2.ConfigStore
import com.selnevik.historytimeline.Sync.Login
import com.selnevik.historytimeline.UIHelp.ActivityRegistry
import com.selnevik.historytimeline.UIHelp.ClickTouchListener
import com.selnevik.historytimeline.UIHelp.HintHelper
import com.selnevik.historytimeline.UIHelp.ImageClickTouchListener
import com.selnevik.historytimeline.UIHelp.InputDialogHelper
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.MessageDialogHelper
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.BackupManager
import app.prefs.DbHelper
import app.prefs.KeyboardUtils
import dialog.ItemsDialogFragment
import app.timeline.Filter
import app.timeline.TimeRange
import app.timeline.TimelineLabels

/**
 * Most members dereference config or repository with !! or use lateinit views, so onCreate must
 * have run before any handler here can fire.
 */
class Settings : AppCompatActivity() {
    /**
     * Assigned once in onCreate. The public getter exposes the same DbHelper, but only this class
     * can replace it.
     */
    var repository: DbHelper? = null
        private set
    /**
     * Created in onCreate and read or written by nearly every handler. Changes land on this object
     * as soon as a control is toggled.
     */
    var config: AppPreferences? = null
        private set
    private lateinit var rangesContainer: LinearLayout
    private lateinit var filtersContainer: LinearLayout
    private lateinit var bookmarksContainer: LinearLayout
    private lateinit var generalContainer: LinearLayout
    private lateinit var syncContainer: LinearLayout
    private lateinit var rangesHeaderText: MTextView
    private lateinit var filtersHeaderText: MTextView
    private lateinit var bookmarksHeaderText: MTextView
    private lateinit var generalHeaderText: MTextView
    private lateinit var syncHeaderText: MTextView
    private lateinit var syncEmailText: MTextView
    /**
     * Nullable and looked up in bindViews. setupHeaderClicks attaches a listener only to the
     * headers that were found.
     */
    internal var llHeaderBookmarks: View? = null
    internal var llHeaderFilters: View? = null
    internal var llHeaderRanges: View? = null
    internal var llHeaderGeneral: View? = null
    internal var llHeaderSync: View? = null
    /**
     * setSectionVisible shows and hides these with their sections. Their touch handlers are
     * attached by id in setupAddButtonTouches, not through these fields.
     */
    internal var btnAddRange: View? = null
    internal var btnAddFilter: View? = null
    internal var btnAddBookmark: View? = null
    private lateinit var inflater: LayoutInflater
    /**
     * Each flag mirrors whether its section container is visible. setSectionVisible writes every
     * one of them, and a header click reads its flag to choose between opening and closing.
     */
    private var rangesExpanded: Boolean = false
    private var filtersExpanded: Boolean = false
    private var bookmarksExpanded: Boolean = false
    private var generalExpanded: Boolean = false
    private var syncExpanded: Boolean = false
    private lateinit var offlineButton: Button
    private lateinit var modeButton: Button
    /**
     * Null when the layout has no settingsScroll view, and scrollToView then does nothing.
     */
    private var settingsScroll: ScrollView? = null
    /**
     * Registered while the activity is being constructed, because the AndroidX result API requires
     * registration before the activity starts. The picked document goes to handleExportResult.
     */
    val exportLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleExportResult(
            result
        )
    }

    /**
     * Registered the same way as exportLauncher, and its result goes to handleImportResult.
     */
    val importLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleImportResult(
            result
        )
    }

    /**
     * Names the five collapsible areas that setSectionVisible switches. Only Ranges, Filters and
     * Bookmarks have an add button.
     */
    enum class Section {
        Ranges, Filters, Bookmarks, Sync, General
    }

    /**
     * A cancelled picker returns without a message. A missing URI, a null stream or any exception
     * raised while reading shows the backup_error toast. use closes the input stream even when
     * importStream throws.
     */
    private fun handleImportResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) {
            return
        }
        // Either a null Intent or an Intent without data gives a null uri.
        val uri = if (result.data != null) result.data!!.data else null
        if (uri == null) {
            Toast.makeText(this, getString(R.string.backup_error), Toast.LENGTH_LONG).show()
            return
        }
        try {
            // The elvis branch covers the case where the resolver returns no stream for the uri.
            contentResolver.openInputStream(uri)?.use { BackupManager.importStream(it, this) }
                ?: Toast.makeText(this, getString(R.string.backup_error), Toast.LENGTH_LONG)
                    .show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.backup_error), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Unlike import, export shows no toast. A cancel, a missing URI or a null stream returns
     * silently, and an exception is only printed.
     */
    private fun handleExportResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) {
            return
        }
        val uri = result.data?.data ?: return
        try {
            contentResolver.openOutputStream(uri)?.let { BackupManager.exportStream(it, this) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Each populate method empties its container before adding rows, so repeated calls never stack
     * duplicate rows.
     */
    private fun reloadLists() {
        populateFilters()
        populateBookmarks()
        populateRanges()
    }

    /**
     * Must run after setContentView, and after textColor is set in onCreate, because it paints the
     * headers with that colour. syncEmailText is bound to the view with id activeFilterText.
     */
    private fun bindViews() {
        rangesContainer = findViewById(R.id.rangesContainer)
        filtersContainer = findViewById(R.id.filtersContainer)
        bookmarksContainer = findViewById(R.id.bookmarksContainer)
        generalContainer = findViewById(R.id.generalContainer)
        syncContainer = findViewById(R.id.syncContainer)

        rangesHeaderText = findViewById(R.id.rangesHeaderText)
        filtersHeaderText = findViewById(R.id.filtersHeaderText)
        bookmarksHeaderText = findViewById(R.id.bookmarksHeaderText)
        generalHeaderText = findViewById(R.id.generalHeaderText)
        syncHeaderText = findViewById(R.id.syncHeaderText)
        syncEmailText = findViewById(R.id.activeFilterText)

        rangesHeaderText.setTextColor(textColor)
        filtersHeaderText.setTextColor(textColor)
        bookmarksHeaderText.setTextColor(textColor)
        generalHeaderText.setTextColor(textColor)
        syncHeaderText.setTextColor(textColor)
        syncEmailText.setTextColor(textColor)

        llHeaderBookmarks = findViewById(R.id.bookmarksHeader)
        llHeaderFilters = findViewById(R.id.filtersHeader)
        llHeaderRanges = findViewById(R.id.rangesHeader)
        llHeaderGeneral = findViewById(R.id.generalHeader)
        llHeaderSync = findViewById(R.id.syncHeader)

        btnAddRange = findViewById(R.id.addRangeButton)
        btnAddFilter = findViewById(R.id.addFilterButton)
        btnAddBookmark = findViewById(R.id.addBookmarkButton)
    }

    /**
     * Each add control acts through a ClickTouchListener, not an OnClickListener. Ranges and
     * filters open an editor activity; bookmarks open a name dialog.
     */
    private fun setupAddButtonTouches() {
        findViewById<View>(R.id.addRangeButton).setOnTouchListener(
            ClickTouchListener(
                { startNewRangeActivity() }, 0, R.color.touchbg
            )
        )
        findViewById<View>(R.id.addFilterButton).setOnTouchListener(
            ClickTouchListener(
                { startNewFilterActivity() }, 0, R.color.touchbg
            )
        )
        findViewById<View>(R.id.addBookmarkButton).setOnTouchListener(
            ClickTouchListener(
                { showAddBookmarkDialog() }, 0, R.color.touchbg
            )
        )
    }

    /**
     * Hides the views but leaves the expanded flags alone. Those flags start false, so the views
     * and flags agree only because this runs at startup.
     */
    private fun hideAllSections() {
        rangesContainer.visibility = View.GONE
        filtersContainer.visibility = View.GONE
        bookmarksContainer.visibility = View.GONE
        generalContainer.visibility = View.GONE
        syncContainer.visibility = View.GONE

        btnAddRange?.visibility = View.GONE
        btnAddFilter?.visibility = View.GONE
        btnAddBookmark?.visibility = View.GONE
    }

    /**
     * Posting defers the scroll until after the click has been handled, so a visibility change
     * made just before can be laid out before the header position is read.
     */
    private fun scrollToView(view: View) {
        val scroll = settingsScroll ?: return
        scroll.post {
            settingsScroll!!.smoothScrollTo(view.left, view.top)
        }
    }

    /**
     * A closed section opens and an open one closes, and then the screen scrolls to the header.
     * Sections open independently, so several can be expanded at once. Example: tapping Filters
     * twice first shows and then hides both the filters container and its add button.
     */
    private fun setupHeaderClicks() {
        llHeaderRanges?.setOnClickListener {
            if (!rangesExpanded) {
                setSectionVisible(Section.Ranges, true)
            } else {
                setSectionVisible(Section.Ranges, false)
                rangesExpanded = false
            }
            scrollToView(llHeaderRanges!!)
        }

        llHeaderFilters?.setOnClickListener {
            if (!filtersExpanded) {
                setSectionVisible(Section.Filters, true)
            } else {
                setSectionVisible(Section.Filters, false)
                filtersExpanded = false
            }
            scrollToView(llHeaderFilters!!)
        }

        llHeaderBookmarks?.setOnClickListener {
            if (!bookmarksExpanded) {
                setSectionVisible(Section.Bookmarks, true)
            } else {
                setSectionVisible(Section.Bookmarks, false)
                bookmarksExpanded = false
            }
            scrollToView(llHeaderBookmarks!!)
        }

        llHeaderGeneral?.setOnClickListener {
            if (!generalExpanded) {
                setSectionVisible(Section.General, true)
            } else {
                setSectionVisible(Section.General, false)
                generalExpanded = false
            }
            scrollToView(llHeaderGeneral!!)
        }
        llHeaderSync?.setOnClickListener {
            AppUtils.logDebug("ON CLICK HEADER SYNC")

            if (!syncExpanded) {
                setSectionVisible(Section.Sync, true)
            } else {
                setSectionVisible(Section.Sync, false)
                syncExpanded = false
            }
            scrollToView(llHeaderSync!!)
        }
    }

    /**
     * Sets three things together: the container's visibility, the add button's visibility where
     * the section has one, and the expanded flag. After any call, the flag describes what is on
     * screen.
     */
    private fun setSectionVisible(section: Section, visible: Boolean) {
        val flag = if (visible) View.VISIBLE else View.GONE
        when (section) {
            Settings.Section.Ranges -> {
                rangesContainer.visibility = flag
                btnAddRange?.visibility = flag
                rangesExpanded = visible
            }

            Settings.Section.Filters -> {
                filtersContainer.visibility = flag
                btnAddFilter?.visibility = flag
                filtersExpanded = visible
            }

            Settings.Section.Bookmarks -> {
                bookmarksContainer.visibility = flag
                btnAddBookmark?.visibility = flag
                bookmarksExpanded = visible
            }

            Settings.Section.General -> {
                generalContainer.visibility = flag
                generalExpanded = visible
            }

            Settings.Section.Sync -> {
                syncContainer.visibility = flag
                syncExpanded = visible
            }
        }
    }

    /**
     * Assigns the lateinit offlineButton and modeButton. It must therefore run before anything
     * calls refreshOfflineLabel or updateModeLabel. Backup and restore are hidden unless
     * AppUtils.isOreoOrNewer returns true.
     */
    private fun setupButtons() {
        findViewById<Button>(R.id.addEventButton).setOnClickListener { openCreateScreen() }
        val restoreButton = findViewById<Button>(R.id.restoreDbButton)
        restoreButton.setOnClickListener { runRestoreAction() }
        val backupButton = findViewById<Button>(R.id.backupDbButton)
        backupButton.setOnClickListener { runBackupAction() }
        if (!AppUtils.isOreoOrNewer()) {
            restoreButton.visibility = View.GONE
            backupButton.visibility = View.GONE
        }
        val fontButton = findViewById<Button>(R.id.fontSizeButton)
        fontButton.setOnClickListener { showFontSizeDialog() }
        val pageSizeButton = findViewById<Button>(R.id.pageSizeButton)
        pageSizeButton.setOnClickListener { showPageSizeDialog() }

        offlineButton = findViewById(R.id.offlineButton)
        offlineButton.setOnClickListener { toggleOfflineMode() }
        modeButton = findViewById(R.id.modeButton)
        modeButton.setOnClickListener { toggleMode() }

        // The page size label is not refreshed here; onCreate refreshes it last.
        refreshFontSizeLabel()
        refreshOfflineLabel()
        updateModeLabel()
    }

    /**
     * Flips config.useBcAd and then re-reads it for the label. Example: true becomes false, and
     * the button then shows the online string.
     */
    private fun toggleOfflineMode() {
        val current = config!!.useBcAd
        config?.useBcAd = !current
        refreshOfflineLabel()
        settingsChanged = true
    }

    private fun refreshOfflineLabel() {
        if (config!!.useBcAd) {
            offlineButton.text = getString(R.string.offline)
        } else {
            offlineButton.text = getString(R.string.online)
        }
    }

    /**
     * Offers the seven size names in order. The chosen index picks the name from the same list,
     * and applyFontSize turns that name back into a number.
     */
    private fun showFontSizeDialog() {
        val sizes = ArrayList<String>()
        sizes.add(getString(R.string.FontSizeTiny))
        sizes.add(getString(R.string.FontSizeSmall))
        sizes.add(getString(R.string.FontSizeMedium))
        sizes.add(getString(R.string.FontSizeLarge))
        sizes.add(getString(R.string.FontSizeXLarge))
        sizes.add(getString(R.string.FontSizeXXLarge))
        sizes.add(getString(R.string.FontSizeXXXLarge))
        ItemsDialogFragment.create(
            this,
            null,
            sizes,
            { item ->
                val value = sizes[item as Int]
                applyFontSize(value)
                refreshFontSizeLabel()
            }, true
        )
    }

    /**
     * The choices are the strings 25 to 150. applyPageSize parses the chosen string back into a
     * number.
     */
    private fun showPageSizeDialog() {
        val sizes = ArrayList<String>()
        sizes.add("25")
        sizes.add("50")
        sizes.add("75")
        sizes.add("100")
        sizes.add("150")
        ItemsDialogFragment.create(
            this,
            null,
            sizes,
            { item ->
                val value = sizes[item as Int]
                applyPageSize(value)
                refreshPageSizeLabel()
            }, true
        )
    }

    /**
     * Matches the name against the same localized strings the dialog used. Sizes run from 10 to 22
     * in steps of 2, with 14 when no name matches. Example: the Large name gives 16. The new
     * config is then passed to ConfigStore.applyPreferences.
     */
    private fun applyFontSize(value: String) {
        var size = 14
        when (value) {
            getString(R.string.FontSizeTiny) -> size = 10
            getString(R.string.FontSizeSmall) -> size = 12
            getString(R.string.FontSizeMedium) -> size = 14
            getString(R.string.FontSizeLarge) -> size = 16
            getString(R.string.FontSizeXLarge) -> size = 18
            getString(R.string.FontSizeXXLarge) -> size = 20
            getString(R.string.FontSizeXXXLarge) -> size = 22
        }
        config?.fontSize = size
        ConfigStore.applyPreferences(this, config!!)
        settingsChanged = true
    }

    /**
     * A parsed value of zero or less becomes 75. Example: "150" stores 150. Unlike applyFontSize,
     * this method does not call ConfigStore.applyPreferences.
     */
    private fun applyPageSize(value: String) {
        var size = AppUtils.parseIntOrZero(value)
        if (size <= 0) size = 75
        config?.lineCount = size
        settingsChanged = true
    }

    /**
     * The label is the FontSize string, a colon, then the size name from fontSizeLabel.
     */
    private fun refreshFontSizeLabel() {
        val fontButton = findViewById<Button>(R.id.fontSizeButton)
        val label = getString(R.string.FontSize) + ": " + fontSizeLabel(config!!.fontSize)
        fontButton.text = label
    }

    /**
     * Reverses the mapping in applyFontSize. Any other stored number is labelled Small, although
     * applyFontSize falls back to 14, which is Medium.
     */
    private fun fontSizeLabel(size: Int): String {
        when (size) {
            10 -> return getString(R.string.FontSizeTiny)
            12 -> return getString(R.string.FontSizeSmall)
            14 -> return getString(R.string.FontSizeMedium)
            16 -> return getString(R.string.FontSizeLarge)
            18 -> return getString(R.string.FontSizeXLarge)
            20 -> return getString(R.string.FontSizeXXLarge)
            22 -> return getString(R.string.FontSizeXXXLarge)
        }
        return getString(R.string.FontSizeSmall)
    }

    /**
     * Shows the raw stored number. Example: "Page size: 75" after an unparsable or non-positive
     * choice.
     */
    private fun refreshPageSizeLabel() {
        val pageSizeButton = findViewById<Button>(R.id.pageSizeButton)
        val label = getString(R.string.page_size) + ": " + config!!.lineCount
        pageSizeButton.text = label
    }

    /**
     * Styles all seven boxes and loads their state from config before attaching the listeners. The
     * initial isChecked writes therefore trigger no listener. This runs only once, from onCreate.
     */
    private fun setupCheckBoxes() {
        val checkBoxShowAddButton = findViewById<CheckBox>(R.id.checkBoxAddButton)
        val checkBoxSync = findViewById<CheckBox>(R.id.checkBoxSync)
        val checkBoxShowEditButton = findViewById<CheckBox>(R.id.checkBoxEditButton)
        val checkBoxOnlyImportant = findViewById<CheckBox>(R.id.checkBoxUsImportantEventsOnly)
        val checkBoxShowBirths = findViewById<CheckBox>(R.id.checkBoxShowbirths)
        val checkBoxShowBirthDays = findViewById<CheckBox>(R.id.checkBoxShowBirthDates)
        val checkBoxShowEnddate = findViewById<CheckBox>(R.id.checkBoxShowEnd)
        styleCheckBox(checkBoxShowAddButton)
        styleCheckBox(checkBoxSync)
        styleCheckBox(checkBoxShowEditButton)
        styleCheckBox(checkBoxOnlyImportant)
        styleCheckBox(checkBoxShowBirths)
        styleCheckBox(checkBoxShowBirthDays)
        styleCheckBox(checkBoxShowEnddate)
        checkBoxShowAddButton.isChecked = config!!.showAddButton
        checkBoxSync.isChecked = config!!.showMenuButton
        checkBoxShowEditButton.isChecked = config!!.showEditButton
        checkBoxOnlyImportant.isChecked = config!!.showOnlyImportantEvents
        checkBoxShowBirths.isChecked = config!!.showBirths
        checkBoxShowBirthDays.isChecked = config!!.showBirthsSetting
        checkBoxShowEnddate.isChecked = config!!.showEnd
        // This box stays hidden. It still holds the showMenuButton value and has its listener
        // attached.
        checkBoxSync.visibility = View.GONE
        // The add, edit and menu button toggles write config without setting settingsChanged. Only
        // the births, birth dates, end and important-events toggles set it.
        checkBoxShowAddButton.setOnCheckedChangeListener { _, isChecked ->
            config?.showAddButton = isChecked
        }
        checkBoxSync.setOnCheckedChangeListener { _, isChecked ->
            config?.showMenuButton = isChecked
            // Checking or unchecking the box schedules the slide-in menu hint, with 0 as the last
            // argument.
            HintHelper.INSTANCE.scheduleHint(
                this,
                config!!,
                HintHelper.HintType.SlideInFromLeftToOpenMenu,
                0
            )
        }
        checkBoxShowEditButton.setOnCheckedChangeListener { _, isChecked ->
            config!!.showEditButton = isChecked
        }
        checkBoxShowBirths.setOnCheckedChangeListener { _, isChecked ->
            config?.showBirths = isChecked
            settingsChanged = true
        }
        checkBoxShowBirthDays.setOnCheckedChangeListener { _, isChecked ->
            config?.showBirthsSetting = isChecked
            settingsChanged = true
        }
        checkBoxShowEnddate.setOnCheckedChangeListener { _, isChecked ->
            config?.showEnd = isChecked
            settingsChanged = true
        }
        checkBoxOnlyImportant.setOnCheckedChangeListener { _, isChecked ->
            config?.showOnlyImportantEvents = isChecked
            settingsChanged = true
        }
    }

    /**
     * Casts layoutParams to LinearLayout.LayoutParams, so every box styled here must sit directly
     * in a LinearLayout. The margins are set on the existing params object: 10 dp left padding, 40
     * dp left margin and 20 dp top margin.
     */
    private fun styleCheckBox(cb: CheckBox) {
        cb.setTextColor(Color.GRAY)
        cb.setButtonDrawable(R.drawable.chkbox)
        cb.setPadding(AppUtils.dpToPixels(this, 10), 0, 0, 0)
        val params = cb.layoutParams as LinearLayout.LayoutParams
        params.leftMargin = AppUtils.dpToPixels(this, 40)
        params.topMargin = AppUtils.dpToPixels(this, 20)
    }

    /**
     * Runs from onCreate and again on every onResume, so the box re-reads isSyncEnabled after
     * returning from Login. styleCheckBox sets the margins rather than adding to them, so repeated
     * calls give the same layout.
     */
    private fun setupSyncCheckBox() {
        val checkBoxSync = findViewById<CheckBox>(R.id.checkBoxSync2)
        styleCheckBox(checkBoxSync)
        checkBoxSync.isChecked = config!!.isSyncEnabled
        // Enabling sync opens Login only when no sync email is stored. Disabling sync clears the
        // stored sync settings through config.
        checkBoxSync.setOnCheckedChangeListener { _, isChecked ->
            config?.isSyncEnabled = isChecked
            if (isChecked) {
                ensureLoggedIn()
            } else {
                config?.clearSyncSettings()
            }
        }
    }

    /**
     * A null or empty syncEmail, as AppUtils.isNotEmpty judges it, sends the user to the Login
     * activity.
     */
    private fun ensureLoggedIn() {
        if (!AppUtils.isNotEmpty(config!!.syncEmail)) {
            startActivity(Intent(this, Login::class.java))
        }
    }

    /**
     * The email line is shown only while sync is enabled, and a null email shows as an empty
     * string.
     */
    private fun updateSyncEmailText() {
        if (config!!.isSyncEnabled) {
            syncEmailText.text = AppUtils.nullToEmpty(config!!.syncEmail)
            syncEmailText.visibility = View.VISIBLE
        } else {
            syncEmailText.visibility = View.GONE
        }
    }

    /**
     * Adds one row per filter in the order the repository returns them.
     */
    private fun populateFilters() {
        filtersContainer.removeAllViews()
        for (filter in repository!!.filters) {
            addFilterRow(filter)
        }
    }

    /**
     * Names come from loadBookmarkNames, which merges TimelineLabels' entry list with the bookmark
     * lists stored in config.
     */
    private fun populateBookmarks() {
        bookmarksContainer.removeAllViews()
        for (bookmark in loadBookmarkNames(config!!)) {
            addBookmarkRow(bookmark)
        }
    }

    /**
     * Adds one row per range from repository.getRanges, in the order returned.
     */
    private fun populateRanges() {
        rangesContainer.removeAllViews()
        for (range in repository!!.getRanges()) {
            addRangeRow(range)
        }
    }

    /**
     * Tapping the row or the edit icon opens EditRange for this range. Delete first asks for
     * confirmation, showing the formatted title, and then calls removeRange. The lambdas capture
     * the range as it was when the list was built.
     */
    private fun addRangeRow(range: TimeRange) {
        val onEdit: (Any?) -> Unit = {
            launchEditRange(range)
        }
        val onDelete: (Any?) -> Unit = {
            val message = getString(R.string.DeleteConfirmRange)
            presentConfirmDialog(message, TimeRange.formatTitle(range.title)) {
                removeRange(range)
            }
        }
        val row = createRowView(TimeRange.formatTitle(range.title), "", onDelete, onEdit)
        rangesContainer.addView(row)
    }

    /**
     * Works like addRangeRow. The display title comes from the filter itself, and confirmation
     * leads to removeFilter.
     */
    private fun addFilterRow(filter: Filter) {
        val onEdit: (Any?) -> Unit = {
            launchEditFilter(filter)
        }
        val onDelete: (Any?) -> Unit = {
            val message = getString(R.string.DeleteConfirmFilter)
            presentConfirmDialog(
                message,
                filter.getDisplayTitle(this@Settings)
            ) {
                removeFilter(filter)
            }
        }
        val row = createRowView(filter.getDisplayTitle(this), "", onDelete, onEdit)
        filtersContainer.addView(row)
    }

    /**
     * Editing opens the rename dialog. Delete counts the list's bookmarks at the moment it is
     * tapped and shows that count in the confirmation.
     */
    private fun addBookmarkRow(bookmark: String) {
        val onEdit: (Any?) -> Unit = {
            showEditBookmarkDialog(bookmark)
        }
        val onDelete: (Any?) -> Unit = {
            val num = repository!!.getBookmarksInList(bookmark).size
            presentDeleteBookmarkDialog(num, bookmark) {
                deleteBookmarkList(bookmark)
            }
        }

        val row = createRowView(bookmark, "", onDelete, onEdit)
        bookmarksContainer.addView(row)
    }

    // Inflates a list row; the row area and the edit image run onEdit, the delete image runs onDelete.
    private fun createRowView(
        title: String,
        subtitle: String,
        onDelete: ((Any?) -> Unit)?,
        onEdit: ((Any?) -> Unit)?
    ): View {
        val v = inflater.inflate(R.layout.settings_row, null)
        val deleteImage = v.findViewById<ImageView>(R.id.imgDelete)
        val editImage = v.findViewById<ImageView>(R.id.imgEdit)
        val rowArea = v.findViewById<View>(R.id.llRowClick)
        val titleText = v.findViewById<MTextView>(R.id.tvTitle)
        val subtitleText = v.findViewById<MTextView>(R.id.tvSubtitle)
        titleText.text = title
        subtitleText.text = subtitle
        // Every caller in this class passes an empty subtitle, so these rows never show a
        // subtitle.
        if (!AppUtils.isNotEmpty(subtitle)) {
            subtitleText.visibility = View.GONE
        }
        editImage.setImageResource(R.drawable.btn_edit)
        // ImageClickTouchListener switches between the normal and pressed drawables. On a click it
        // passes the row view to onEdit.
        editImage.setOnTouchListener(
            ImageClickTouchListener(
                { onEdit?.invoke(v) }, R.drawable.btn_edit, R.drawable.btn_edit_pressed
            )
        )
        deleteImage.setImageResource(R.drawable.btn_delete)
        deleteImage.setOnTouchListener(
            ImageClickTouchListener(
                { onDelete?.invoke(v) }, R.drawable.btn_delete, R.drawable.btn_delete_pressed
            )
        )
        // None of the callbacks built in this class read the view they are given.
        rowArea.setOnClickListener { clicked -> onEdit?.invoke(clicked) }
        return v
    }

    /**
     * The title is the delete_bookmark text followed by the list name, and the message gives the
     * bookmark count. OK runs onOK and then dismisses the dialog; cancel only dismisses it.
     */
    private fun presentDeleteBookmarkDialog(count: Int, bmName: String, onOK: (Any?) -> Unit) {
        val mdh = MessageDialogHelper(
            this,
            AppUtils.getLongerSide(this)
        )
        mdh.createDialog(
            getString(R.string.delete_bookmark) + " " + bmName,
            getString(R.string.of_bookmarks) + ": " + Integer.toString(count),
            {
                onOK(null)
                mdh.dismiss()
            }, {
                mdh.dismiss()
            }
        )
        mdh.show()

    }

    /**
     * Marks the list's bookmarks deleted through the repository, drops its name from config, then
     * rebuilds every list.
     */
    private fun deleteBookmarkList(bmName: String) {
        repository?.deleteBookmarkList(DbHelper.defaultUserId, bmName)
        config?.removeBookmarkList(bmName)
        // This refresh must happen before reloadLists, because populateBookmarks builds its names
        // from TimelineLabels.getEntryList. A stale entry list could otherwise still show the
        // deleted name.
        TimelineLabels.setEntryList(repository!!.fetchEntryList())
        reloadLists()
    }

    /**
     * Deletes the filter through the repository and reloads TimelineLabels' filter list from the
     * database. Only then are the rows rebuilt.
     */
    private fun removeFilter(filter: Filter) {
        repository?.deleteFilter(DbHelper.defaultUserId, filter)
        TimelineLabels.setFilterList(repository!!.fetchFilterList())
        reloadLists()
    }

    /**
     * Deletes the range and reloads TimelineLabels' custom lists from the database before the rows
     * are rebuilt.
     */
    private fun removeRange(range: TimeRange) {
        repository?.deleteRange(DbHelper.defaultUserId, range)
        TimelineLabels.setCustomLists(repository!!.fetchCustomLists())
        reloadLists()
    }

    /**
     * OK runs onOK with null and then dismisses the dialog; cancel only dismisses it.
     */
    private fun presentConfirmDialog(message: String, item: String, onOK: (Any?) -> Unit) {
        val h = MessageDialogHelper(this, AppUtils.getLongerSide(this))

        h.createDialog(message, item, {
            onOK(null)
            h.dismiss()
        }, {
            h.dismiss()
        })
        h.show()
    }

    /**
     * Starts EditFilter without a row id extra. launchEditFilter does pass one.
     */
    private fun startNewFilterActivity() {
        AppUtils.logDebug("START CREATE FILTER")
        startActivity(Intent(this, EditFilter::class.java))
    }

    private fun startNewRangeActivity() {
        startActivity(Intent(this, EditRange::class.java))
    }

    /**
     * Sends filter.categoryId under EditFilter's row id key. The lists are rebuilt in onResume
     * when the user returns, so an edit shows without any extra code here.
     */
    private fun launchEditFilter(filter: Filter) {
        val intent = Intent(this, EditFilter::class.java)
        intent.putExtra(EditFilter.extraFilterRowIdKey, filter.categoryId)
        startActivity(intent)
    }

    private fun launchEditRange(range: TimeRange) {
        val intent = Intent(this, EditRange::class.java)
        intent.putExtra(EditRange.extraRangeRowIdKey, range.rowId)
        startActivity(intent)
    }

    /**
     * Only config records the new name; no repository call is made. An empty name leaves the
     * dialog open. Rows are rebuilt only after a non-empty name is accepted.
     */
    private fun showAddBookmarkDialog() {
        val helper =
            InputDialogHelper(this, AppUtils.getLongerSide(this))
        val message = getString(R.string.AddBookmarkList)
        helper.createDialog(message, "", { `object` ->
            val name = `object` as String
            if (AppUtils.isNotEmpty(name)) {
                config?.addBookmarkList(name)
                helper.dismiss()
                reloadLists()
            }
        }, null, null, null)
        helper.setText("")
        helper.showFullscreen()
    }

    private fun showEditBookmarkDialog(bmName: String) {
        val helper =
            InputDialogHelper(this, AppUtils.getLongerSide(this))
        val message = getString(R.string.EditBookmarkList)
        // A rename moves the name in config and the list's bookmarks in the database. An empty new
        // name leaves the dialog open and keeps the old name.
        helper.createDialog(message, "", { `object` ->
            val newName = `object` as String
            if (AppUtils.isNotEmpty(newName)) {
                config?.removeBookmarkList(bmName)
                config?.addBookmarkList(newName)
                repository?.renameBookmarkList(bmName, newName)
                // As in deleteBookmarkList, the entry list is refreshed before reloadLists so that
                // the old name does not reappear.
                TimelineLabels.setEntryList(repository!!.fetchEntryList())
                helper.dismiss()
                reloadLists()
            }
        }, null, null, null)
        // Pre-fills the input with the current list name.
        helper.setText(bmName)
        helper.showFullscreen()
    }

    private fun runBackupAction() {
        BackupManager.startBackup(this)
    }

    private fun runRestoreAction() {
        BackupManager.startRestore(this)
    }

    /**
     * The order here matters. textColor is set before bindViews paints with it, and config exists
     * before the setup methods read it. hideAllSections runs before setupHeaderClicks so that
     * every section starts collapsed, which matches the false flags. The lists themselves are
     * filled by onResume, which follows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)
        // Main applies the changes only on RESULT_OK, then reads isSettingsChanged.
        setResult(RESULT_OK)

        settingsScroll = findViewById(R.id.settingsScroll)

        val db = DbHelper(this)
        repository = db
        // Makes sure the schema exists before any list is loaded from the repository.
        db.ensureSchema()

        config = AppPreferences(this)
        inflater = LayoutInflater.from(this)
        // These colours are stored in the companion, so every Settings instance shares them.
        textColor = ContextCompat.getColor(this, R.color.latin_amber)
        accentColor = ContextCompat.getColor(this, R.color.brknwht)

        bindViews()
        setupAddButtonTouches()

        ActivityRegistry.register(this)

        hideAllSections()
        setupHeaderClicks()

        setupButtons()

        setupCheckBoxes()

        setupSyncCheckBox()

        refreshPageSizeLabel()
    }

    /**
     * Runs on first start and again on return from EditRange, EditFilter, Login and Create, so the
     * lists and sync state reflect changes made on those screens.
     */
    override fun onResume() {
        super.onResume()
        reloadLists()
        setupSyncCheckBox()
        updateSyncEmailText()
        // syncHeaderText is the view passed to KeyboardUtils.hideKeyboard.
        KeyboardUtils.hideKeyboard(this, syncHeaderText)
    }

    /**
     * The button names the mode it switches to. With dark mode on, it shows the light_mode string.
     */
    private fun updateModeLabel() {
        modeButton.text = getString(if (config!!.useDarkMode) R.string.light_mode else R.string.dark_mode)
    }

    /**
     * Flips useDarkMode and resets isLightModeEnforced. The flag is set back to true only when
     * switching to light while AppUtils.isDarkMode reports dark. Example: current true, system
     * dark gives useDarkMode false, the flag true, and the short display style.
     */
    private fun toggleMode() {
        val current = config!!.useDarkMode
        config?.useDarkMode = !current
        config?.isLightModeEnforced = false
        if (!config!!.useDarkMode) {
            if (AppUtils.isDarkMode(this)) {
                config?.isLightModeEnforced = true
            }
        }
        updateModeLabel()
        TimelineLabels.setDisplayStyle(
            if (current) TimelineLabels.getStyleShort() else TimelineLabels.getStyleFull()
        )
        settingsChanged = true
    }

    private fun openCreateScreen() {
        // Main reloads its page when Settings returns, so a new event shows.
        settingsChanged = true
        startActivity(Intent(this, Create::class.java))
    }

    companion object {
        /**
         * Companion fields persist across Settings instances and can be read by other classes
         * without an instance.
         */
        private var textColor = 0
        private var accentColor = 0
        /**
         * Written by the handlers whenever a change needs the timeline reloaded.
         */
        var settingsChanged = false

        /** Main reads and resets the flag under this name. */
        var isSettingsChanged: Boolean
            get() = settingsChanged
            /**
             * The JvmName makes the Java setter setIsSettingsChanged. Both names read and write
             * the same settingsChanged flag.
             */
            @JvmName("setIsSettingsChanged")
            set(value) {
                settingsChanged = value
            }

        /**
         * Returns the entry-list names first, then any config bookmark list that
         * AppUtils.containsString does not find among them, in config order. Example: entries [A,
         * B] and config [B, C] give [A, B, C].
         */
        fun loadBookmarkNames(cfg: AppPreferences): ArrayList<String> {
            // A copy: the names from the preferences must not grow the shared entry list.
            val names = ArrayList(TimelineLabels.getEntryList()
                ?: return ArrayList())
            // A null config list returns an empty result and drops the entry names as well.
            val bmLists = cfg.getBookmarkLists()
                ?: return ArrayList()
            for (bmList in bmLists) {
                if (!AppUtils.containsString(bmList, names)) {
                    names.add(bmList)
                }
            }
            return names
        }
    }
}
