/*
 * Runs a form screen for creating or editing one HistoryEvent. Its values live partly in views and
 * partly in the startMonth, endMonth, category1Value, category2Value and language fields. onCreate
 * opens the DbHelper and AppPreferences and builds a blank form through initForNewItem;
 * loadIntentExtras then either loads an existing item for editing or records a list the new item
 * should join. Saving runs buildItemFromForm, then isValidItem and saveOrShowPreview, and ends in
 * persistItem, which writes to the database and starts a sync. Admin mode, read from
 * Main.isAdminMode, skips the preview, uploads through CloudHistorySync and shows extra controls;
 * other users see a preview first and sync through HistorySync.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import timeline.cloud.CloudHistorySync
import com.selnevik.historytimeline.UIHelp.InputDialogHelper
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.MessageDialogHelper
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import dialog.ItemsDialogFragment
import app.sync.HistorySync
import app.timeline.Category
import app.timeline.HistoryEvent
import app.timeline.TimelineLabels

/**
 * Declared open, with bindViews, fillFromWikiUrl, saveItem, persistItem and loadIntentExtras also
 * open, so a subclass can replace those steps while onCreate keeps calling them in the same order.
 */
open class Create : AppCompatActivity() {

    companion object {
        /**
         * These extra names are read by loadIntentExtras; callers that build an Intent for this
         * screen get them through cloudIdKey, editKey, rowIdKey and getListKey.
         */
        private const val EXTRA_CLOUD_ID = "CLOUD_ID"
        private const val EXTRA_EDIT = "EDIT"
        private const val EXTRA_ROW_ID = "ROW_ID"
        private const val EXTRA_LIST = "EXTRA_LIST"
        /**
         * Daily budget shown in the left-today label. setLeftTodayText subtracts the preferences'
         * count of items created today with no lower bound, so 37 created shows 63 and 104 created
         * shows -4.
         */
        private const val DAILY_ITEM_LIMIT = 100

        private fun startSearch(act: Activity, query: String) {

            val intent = Intent(act, Search::class.java)
            // Search receives the query text under the extra key "search".
            intent.putExtra("search", query)
            act.startActivity(intent)
        }

        fun showSearchDialog(act: Activity) {
            val d = InputDialogHelper(act, AppUtils.getLongerSide(act))

            // Confirm launches Search and closes the dialog only when the query passes
            // AppUtils.isNotEmpty; otherwise the fullscreen dialog stays open.
            val onConfirm = fun(result: Any?) {
                val query = result as String
                if (AppUtils.isNotEmpty(query)) {
                    startSearch(act, query)
                    d.dismiss()
                }
            }
            d.createDialog("SEARCH", "", onConfirm, null, null, null)
            d.setText("")
            d.showFullscreen()
        }

        fun setLeftTodayText(txtLeftToday: MTextView, cfg: AppPreferences) {
            val itemsToday = cfg.getItemsCreatedToday()
            txtLeftToday.text = "Left today: " + java.lang.Integer.toString(getDailyItemLimit() - itemsToday)
        }

        val cloudIdKey: String get() {
            return EXTRA_CLOUD_ID
        }

        fun getListKey(): String {
            return EXTRA_LIST
        }

        val editKey: String get() {
            return EXTRA_EDIT
        }

        val rowIdKey: String get() {
            return EXTRA_ROW_ID
        }

        fun getDailyItemLimit(): Int {
            return DAILY_ITEM_LIMIT
        }
    }

    /**
     * Each of these view fields is looked up again by every bindViews call, because initForNewItem
     * and showPreview each replace the content view.
     */
    var category1Button: Button? = null
        private set
    var category2Button: Button? = null
        private set
    var category4Button: Button? = null
        private set
    var category3Button: Button? = null
        private set
    var chronologyButton: Button? = null
        private set
    /**
     * The chosen categories are kept here rather than read back from button labels.
     * buildItemFromForm joins these two values into the category string, and resetForm restores
     * the World/Event defaults only outside admin mode.
     */
    var category1Value: Category = Category.World
    var category2Value: Category = Category.Event
    private var swapButton: Button? = null
    var startDayButton: Button? = null
        private set
    var endDayButton: Button? = null
        private set
    var countButton: Button? = null
        private set
    var startMonthButton: Button? = null
        private set
    var endMonthButton: Button? = null
        private set
    /**
     * cat2 to cat5 are containers that resetForm hides. Only cat2 is shown again, when a first
     * category is picked or when setCategories gets two or more categories.
     */
    var cat2: View? = null
        internal set
    internal var cat3: View? = null
    internal var cat4: View? = null
    internal var cat5: View? = null
    var config: AppPreferences? = null
        private set
    var database: DbHelper? = null
        private set
    private var previewShown = false
    private var clearButton: Button? = null
    private var wikiButton: Button? = null
    private var pasteDatesButton: Button? = null
    private var pasteTitleButton: Button? = null
    var badButton: Button? = null
        private set
    var subtitleEdit: EditText? = null
        private set
    var orderEdit: EditText? = null
        private set
    var positionEdit: EditText? = null
        private set
    var titleEdit: EditText? = null
        private set
    var linkEdit: EditText? = null
        private set
    private var startYearEdit: EditText? = null
    private var endYearEdit: EditText? = null
    /**
     * Month numbers for the start and end dates, with 0 meaning none; the month buttons only show
     * the label.
     */
    private var startMonth = 0
    private var endMonth = 0
    private var deleteButton: Button? = null
    var leftTodayView: MTextView? = null
        private set
    private var searchButton: Button? = null
    private var languageButton: Button? = null
    /**
     * Either eng or ger. Outside admin mode initForNewItem takes it from
     * TimelineLabels.getLanguage, and bindItem takes the item's language when editing.
     */
    private var language = "eng"
    private var saveButton: Button? = null
    /**
     * Set only by loadIntentExtras. While isEditing is true, buildItemFromForm writes into this
     * object instead of a new one.
     */
    private var editingItem: HistoryEvent? = null
    private var isEditing = false
    /**
     * List name taken from EXTRA_LIST; persistItem adds the saved item to it while pendingAdd is
     * true.
     */
    private var pendingList: String? = null

    /**
     * Cloud id from the edit intent. When it is positive, it takes precedence over the row id for
     * loading the item.
     */
    private var itemCloudId: Long = 0

    /**
     * resetForm clears this, so loadIntentExtras must set it after initForNewItem, which is the
     * order onCreate uses.
     */
    var pendingAdd = false

    // Called with the server's answer after an upload
    private val resultCallback = fun(result: Any?) {
        // runOnUiThread makes the view updates and the finish call below run on the main thread,
        // whatever thread the upload answers on.
        runOnUiThread {
            val str = result as String
            // The answer is treated as a cloud id only when a local row is pending and the answer
            // is not the failure text. If parseLongOrZero yields a positive number, for example
            // 4711 with rowId 12, row 12 gets cloud id 4711. rowId then goes back to -1 so the id
            // is written once.
            if (rowId > 0 && str != "RESULT NOT OK") {
                val cloudId = AppUtils.parseLongOrZero(str)
                if (cloudId > 0) {
                    database?.setCloudId(rowId, cloudId)
                }
                rowId = -1
            }

            if (Main.isAdminMode()) {
                Toast.makeText(
                    this@Create,
                    "RESULT: $str",
                    Toast.LENGTH_SHORT
                ).show()

                // An edit closes the screen once the answer arrives. A new item counts toward the
                // daily total and clears the form only when the answer starts with OK.
                if (isEditingMode()) {
                    finish()
                } else if (str.startsWith("OK")) {
                    this@Create.config?.updateItemCounter()
                    this@Create.resetForm()
                }
            }
        }
    }

    /**
     * Local row id of the last saved item that is waiting for a cloud id, or -1 for none.
     * persistItem sets it and resultCallback consumes it.
     */
    private var rowId: Long = -1

    /**
     * Rebuilds the whole form. isEditing becomes false, the create layout replaces whatever is
     * shown (such as the preview), views are bound again, listeners are attached again and fields
     * are cleared. config must already be set, because loadTodayAndMode and resetForm's left-today
     * update both use config!!. editingItem is left as it is.
     */
    fun initForNewItem() {

        isEditing = false

        if (!Main.isAdminMode()) {
            language = TimelineLabels.getLanguage()
        }

        TimelineLabels.loadTodayAndMode(config!!)

        setContentView(R.layout.create)
        bindViews()
        setupClickListeners()
        resetForm()
    }

    /**
     * Soft delete: the row is kept with status "deleted" and written back. Nothing happens when no
     * item was loaded for editing.
     */
    private fun markDeleted() {
        if (editingItem != null) {
            editingItem!!.setStatus("deleted")
            database?.updateItem(editingItem!!)
        }
    }

    /**
     * Labels are built in the same order as getRegionCategories, so the clicked position indexes
     * straight back into list1Values.
     */
    private fun showCategory1Picker(onPicked: (Category?) -> Unit) {
        val list1Values = Category.getRegionCategories()
        val list1 = ArrayList<String>()
        for (i in list1Values.indices) {
            list1.add(Category.getLabel(this, list1Values[i]))
        }
        val onItemClick = fun(item: Any?) {
            val position = item as Int
            val selectedValue = list1Values[position]
            onPicked(selectedValue)
        }
        ItemsDialogFragment.show(this, null, list1, onItemClick, true)
    }

    /**
     * Same position-to-value mapping as the first picker, but over the topic categories; the
     * category 2, 3 and 4 buttons all share it.
     */
    private fun showCategory2Picker(onPicked: (Any?) -> Unit) {
        val list2Values = Category.getTopicCategories()

        val list2 = ArrayList<String>()
        for (i in list2Values.indices) {
            list2.add(Category.getLabel(this, list2Values[i]))
        }
        val onItemClick = fun(item: Any?) {
            val position = item as Int
            val selectedValue = list2Values[position]
            onPicked(selectedValue)
        }

        ItemsDialogFragment.show(this, null, list2, onItemClick, true)
    }

    /**
     * Offers a blank, S or M. The picked string becomes the chronology button text, which
     * buildItemFromForm stores as the item's chronology.
     */
    private fun showChronologyDialog(onPicked: (Any?) -> Unit) {
        val list = ArrayList<String>()

        list.add("")
        list.add("S")
        list.add("M")

        val onItemClick = fun(item: Any?) {
            val position = item as Int
            onPicked(list[position])
        }
        ItemsDialogFragment.show(this, "Chronology", list, onItemClick, true)
    }

    /**
     * Offers days 1 to 31, then a blank entry at position 31 that clears the day label.
     * buildItemFromForm later parses whatever text the button holds.
     */
    private fun showDayPicker(onPicked: (String?) -> Unit) {
        val items = ArrayList<String>()
        for (i in 1..31) {
            items.add(Integer.toString(i))
        }
        items.add("")
        val onItemClick = fun(item: Any?) {
            val position = item as Int?
            AppUtils.logDebug("ON CLICK item: $position")
            if (position != null) {
                val str = items[position]
                onPicked(str)
            }
        }
        ItemsDialogFragment.show(this, null, items, onItemClick, true)
    }

    /**
     * Positions 0 to 11 hold January to December and are reported as month numbers 1 to 12. The
     * blank entry at position 12 reports 13, which monthName shows as an empty label.
     */
    private fun showMonthPicker(onPicked: (month: String?, m: Int) -> Unit) {
        val list = ArrayList<String>()
        list.add(TimelineLabels.getJan())
        list.add(TimelineLabels.getFeb())
        list.add(TimelineLabels.getMar())
        list.add(TimelineLabels.getApr())
        list.add(TimelineLabels.getMay())
        list.add(TimelineLabels.getJun())
        list.add(TimelineLabels.getJul())
        list.add(TimelineLabels.getAug())
        list.add(TimelineLabels.getSep())
        list.add(TimelineLabels.getOct())
        list.add(TimelineLabels.getNov())
        list.add(TimelineLabels.getDec())
        list.add("")

        val onItemClick = fun(item: Any?) {
            val position = item as Int
            val str = list[position]
            onPicked(str, position + 1)
        }
        ItemsDialogFragment.show(this, null, list, onItemClick, true)

    }

    /**
     * Counts 1 to 6 match the range isEventValid accepts outside admin mode. The choice is kept
     * only in the button text.
     */
    private fun showCountPicker() {
        val list = ArrayList<String>()
        list.add("1")
        list.add("2")
        list.add("3")
        list.add("4")
        list.add("5")
        list.add("6")

        val onItemClick = fun(item: Any?) {
            val position = item as Int
            val str = list[position]
            countButton?.text = str
        }
        ItemsDialogFragment.show(this, null, list, onItemClick, true)
    }

    /**
     * Fills the start and end dates from clipboard text shaped like "12 March 1850 – 3 April
     * 1851". It does nothing when the end day already holds a number, when the text has no en
     * dash, or when the text does not split into exactly two non-empty sides.
     */
    private fun pasteDates() {
        if (AppUtils.isInteger(endDayButton?.text.toString())) {
            return
        }
        val str = AppUtils.getClipboardText(this)

        AppUtils.logDebug("fff PASTE $str")
        if (AppUtils.isNotEmpty(str)) {

            // a date range is separated by an en dash
            if (str.contains("–")) {
                val listParts = str.split("–")
                AppUtils.logDebug("fff PASTE $str")
                for (i in listParts) {
                    AppUtils.logDebug("fff part0: $i")
                }
                val sizeDates: Int = listParts.size
                AppUtils.logDebug("fff parts size:  $sizeDates")

                if (listParts.size == 2) {
                    var part1 = listParts[0]
                    var part2 = listParts[1]

                    if (AppUtils.isNotEmpty(part1) && AppUtils.isNotEmpty(part2)) {
                        // Commas and brackets become spaces so that "(12 March, 1850" splits into
                        // separate tokens; each token is then checked with isNotEmpty before use.
                        part1 = part1.replace("[,()]".toRegex(), " ")
                        part2 = part2.replace("[,()]".toRegex(), " ")
                        val parts1 = part1.trim { it <= ' ' }
                        val parts2 = part2.trim { it <= ' ' }

                        AppUtils.logDebug("PART1 $parts1")
                        AppUtils.logDebug("PART2 $parts2")

                        val listFirst = parts1.split(" ")
                        val listSecond = parts2.split(" ")

                        // Each token is tried first as a month name, then as a four-character
                        // year, then as a day of one or two characters. For example, "12" sets the
                        // day, "March" sets month 3 and "1850" sets the year. Four-letter month
                        // names such as June are caught before the year test.
                        for (s in listFirst) {
                            AppUtils.logDebug("FOR S $s")
                            if (AppUtils.isNotEmpty(s)) {
                                val sTrim = s.trim { it <= ' ' }
                                val m = parseNumericMonth(sTrim)
                                if (m != 0) {
                                    setStartMonthValue(m)
                                } else if (s.length == 4) {
                                    startYearEdit?.setText(s)
                                } else if (s.length <= 2) {
                                    startDayButton?.text = sTrim
                                }
                            }
                        }

                        for (s in listSecond) {
                            if (AppUtils.isNotEmpty(s)) {
                                val sTrim = s.trim { it <= ' ' }

                                val m = parseNumericMonth(sTrim)
                                if (m != 0) {
                                    setEndMonthValue(m)
                                } else if (s.length == 4) {
                                    endYearEdit?.setText(sTrim)
                                } else if (s.length <= 2) {
                                    endDayButton?.text = sTrim
                                }
                            }
                        }
                        return
                    }
                }
            }
        }
        return
    }

    /**
     * Sends three-character tokens to the abbreviation table and all other tokens to the full-name
     * table. Empty input gives 0, meaning not a month.
     */
    private fun parseNumericMonth(month: String): Int {
        return if (!AppUtils.isNotEmpty(month)) {
            0
        } else {
            if (month.length == 3) {
                shortMonthToNumber(month)
            } else {
                monthNameToNumber(month)
            }
        }
    }

    // English and German month names
    private fun monthNameToNumber(month: String): Int {
        // Matches exactly and is case-sensitive, so any other text, including lower-case names,
        // gives 0.
        return when (month) {
            "Januar", "January" -> 1
            "February", "Februar" -> 2
            "M\u00e4rz", "March" -> 3
            "April" -> 4
            "Mai", "May" -> 5
            "June", "Juni" -> 6
            "Juli", "July" -> 7
            "August" -> 8
            "September" -> 9
            "October", "Oktober" -> 10
            "November" -> 11
            "December", "Dezember" -> 12
            else -> 0
        }
    }

    // English and German three-letter month abbreviations
    private fun shortMonthToNumber(month: String): Int {
        // Also an exact match. May and Mai appear here because they are three letters long and so
        // never reach monthNameToNumber.
        return when (month) {
            "Jan" -> 1
            "Feb" -> 2
            "Mar", "M\u00e4r" -> 3
            "Apr" -> 4
            "Mai", "May" -> 5
            "Jun" -> 6
            "Jul" -> 7
            "Aug" -> 8
            "Sep" -> 9
            "Oct", "Okt" -> 10
            "Nov" -> 11
            "Dec", "Dez" -> 12
            else -> 0
        }
    }

    /**
     * Copies the clipboard into the subtitle field only when that field is still empty, so typed
     * text is never overwritten.
     */
    private fun pasteTitle() {
        val str = AppUtils.getClipboardText(this)
        if (AppUtils.isNotEmpty(str)) {
            if (!AppUtils.isNotEmpty(subtitleEdit?.text.toString())) {
                subtitleEdit?.setText(str)
            }
        }
    }

    open fun fillFromWikiUrl() {

        val str = AppUtils.getClipboardText(this)
        if (AppUtils.isNotEmpty(str) && str.startsWith("http")) {
            val linkTxt = str.replace(".m.", ".")
            linkEdit?.setText(linkTxt)

            if (!AppUtils.isNotEmpty(titleEdit!!.text.toString())) {
                val titleFromUrl = linkTxt
                    .replace("https://en.wikipedia.org/wiki/", "")
                    .replace("https://de.wikipedia.org/wiki/", "")
                    .replace("_", " ")

                if (AppUtils.isNotEmpty(titleFromUrl)) {
                    titleEdit!!.setText(titleFromUrl)
                }
            }
        }
    }

    /**
     * Clears every form field and both month numbers, and drops pendingAdd. Outside admin mode it
     * restores the defaults World, Event and count 3. In admin mode the category labels are
     * blanked, but category1Value and category2Value keep their last values, and buildItemFromForm
     * still uses them.
     */
    fun resetForm() {
        titleEdit!!.setText("")
        subtitleEdit?.setText("")
        startYearEdit?.setText("")
        startMonth = 0
        startMonthButton?.text = getString(R.string.MONTH)
        endMonth = 0
        endMonthButton?.text = getString(R.string.MONTH)
        startDayButton?.text = getString(R.string.DAY)
        endDayButton?.text = getString(R.string.DAY)
        endYearEdit?.setText("")
        category1Button?.text = ""
        countButton?.text = ""
        linkEdit?.setText("")
        positionEdit?.setText("")
        orderEdit?.setText("")
        category2Button?.text = ""
        clearButton?.text = ""
        category3Button?.text = ""
        category4Button?.text = ""
        cat2?.visibility = View.GONE
        cat3?.visibility = View.GONE
        cat4?.visibility = View.GONE
        cat5?.visibility = View.GONE

        pendingAdd = false
        if (Main.isAdminMode()) {
            updateLeftToday()
        }
        if (!Main.isAdminMode()) {
            category1Button?.text = getString(R.string.OTHER)
            category2Button?.text = getString(R.string.HUMAN)
            category1Value = Category.World
            category2Value = Category.Event
            countButton?.text = "3"
        }
    }

    /**
     * Returns the first region category in list order, or World when none of them is a region.
     */
    private fun pickWorldCategory(categories: List<Category>): Category {
        for (c in categories) {
            if (Category.isRegionCategory(c)) {
                return c
            }
        }
        return Category.World
    }

    /**
     * Returns the first non-region category in list order, or Event when every entry is a region.
     */
    private fun pickEventCategory(categories: List<Category>): Category {
        for (c in categories) {
            if (!Category.isRegionCategory(c)) {
                return c
            }
        }
        return Category.Event
    }

    /**
     * One category sets only the first picker; two or more also set the second and show cat2. An
     * empty list leaves both values unchanged. Both pickers scan the whole list, so the list order
     * does not decide which slot a category lands in.
     */
    fun setCategories(categories: List<Category>) {
        val catsSize = categories.size
        if (catsSize >= 1) {
            category1Value = pickWorldCategory(categories)
            category1Button?.text =
                Category.getLabel(this, category1Value)
        }
        if (catsSize >= 2) {
            category2Value = pickEventCategory(categories)
            category2Button?.text =
                Category.getLabel(this, category2Value)
            cat2?.visibility = View.VISIBLE
        }
    }

    fun isEditingMode(): Boolean {
        return isEditing
    }

    /**
     * Copies rather than exchanges: the start year, month and day are written into the end fields,
     * and the start fields stay unchanged.
     */
    private fun swapDates() {
        val strStartYear = startYearEdit?.text.toString()
        endYearEdit?.setText(strStartYear)
        setEndMonthValue(startMonth)
        val strStartDay = startDayButton?.text.toString()
        endDayButton?.text = strStartDay
    }

    /**
     * Must run after bindViews, because it attaches listeners to the views found there;
     * initForNewItem keeps that order each time the layout is rebuilt. The category 3 and 4
     * pickers change only their button labels, so buildItemFromForm gets no value from them.
     */
    private fun setupClickListeners() {
        chronologyButton?.setOnClickListener {
            showChronologyDialog { result ->
                val str = result as String
                chronologyButton?.text = str
            }
        }
        // cat2 is revealed after this picker returns, even when the picked value is null.
        category1Button?.setOnClickListener {
            showCategory1Picker { cat ->
                if (cat != null) {
                    category1Value = cat
                    category1Button?.text = Category.getLabel(this, cat)
                }
                cat2?.visibility = View.VISIBLE
            }
        }
        category2Button?.setOnClickListener {
            showCategory2Picker { result ->
                val cat = result as Category?
                if (cat != null) {
                    category2Value = cat
                    category2Button?.text = Category.getLabel(this, cat)
                }
            }
        }
        clearButton?.setOnClickListener { clearButton?.text = "" }
        category3Button?.setOnClickListener {
            showCategory2Picker { result ->
                val cat = result as Category?
                if (cat != null) {
                    category3Button?.text = Category.getLabel(this, cat)
                }
            }
        }
        category4Button?.setOnClickListener {
            showCategory2Picker { result ->
                val cat = result as Category?
                if (cat != null) {
                    category4Button?.text = Category.getLabel(this, cat)
                }
            }
        }
        countButton?.setOnClickListener { showCountPicker() }
        // The month number is stored first; the label changes only when the month name is
        // non-null.
        startMonthButton?.setOnClickListener {
            showMonthPicker { month, m ->
                setStartMonth(m)
                if (month != null) {
                    startMonthButton?.text = month
                }
            }
        }
        endMonthButton?.setOnClickListener {
            showMonthPicker { month, m ->
                setEndMonth(m)
                if (month != null) {
                    endMonthButton?.text = month
                }
            }
        }
        startDayButton?.setOnClickListener {
            showDayPicker { day ->
                AppUtils.logDebug("xxxbtnDay data: $day")
                if (day != null) {
                    startDayButton?.text = day
                }
            }
        }
        endDayButton?.setOnClickListener {
            showDayPicker { day ->
                if (day != null) {
                    endDayButton?.text = day
                }
            }
        }
        searchButton?.setOnClickListener { showSearchDialog(this) }
        deleteButton?.setOnClickListener { confirmDelete() }
        saveButton?.setOnClickListener { saveItem() }
        badButton?.setOnClickListener { markAsBad() }
        languageButton?.setOnClickListener { toggleLanguage() }
        swapButton?.setOnClickListener { swapDates() }
        wikiButton?.setOnClickListener { fillFromWikiUrl() }
        pasteDatesButton?.setOnClickListener { pasteDates() }
        pasteTitleButton?.setOnClickListener { pasteTitle() }
    }

    /**
     * Flips between eng and ger and leaves any other value as it is. bindViews hides this button
     * outside admin mode.
     */
    private fun toggleLanguage() {
        if (language == "eng") {
            language = "ger"
            languageButton?.setText("ger")
        } else if (language == "ger") {
            language = "eng"
            languageButton?.setText("eng")
        }
    }

    /**
     * Needs both leftTodayView and config, so resetForm calls it only in admin mode and only after
     * the views are bound.
     */
    private fun updateLeftToday() {
        setLeftTodayText(leftTodayView!!, config!!)
    }

    /**
     * On confirmation the item is soft-deleted, RESULT_OK goes back to the caller and the screen
     * closes. Cancel only dismisses the dialog.
     */
    private fun confirmDelete() {
        val d = MessageDialogHelper(this@Create, AppUtils.getLongerSide(this@Create))

        val msg = getString(R.string.DeletePermanentlyConfirm)

        val onConfirm = fun(result: Any?) {
            markDeleted()
            setResult(RESULT_OK)
            d.dismiss()
            finish()
        }
        val onCancel = fun(result: Any?) {
            d.dismiss()
        }

        d.createDialog(msg, "", onConfirm, onCancel)
        d.show()
    }

    /**
     * Shown when isValidItem rejects the link. Confirming still saves through saveOrShowPreview,
     * so the check warns but does not block.
     */
    private fun showLanguageMismatchDialog(item: HistoryEvent) {
        val d = MessageDialogHelper(this@Create, AppUtils.getLongerSide(this@Create))

        val onConfirm = fun(result: Any?) {
            saveOrShowPreview(item)
            d.dismiss()
        }
        val onCancel = fun(result: Any?) {
            d.dismiss()
        }

        d.createDialog("Languages don't match", "", onConfirm, onCancel)
        d.show()
    }

    /**
     * Fills the form from an item, binding views first if none are bound yet. It takes the item's
     * language only when isEditing is set, which is why onCancelEdit restores isEditing before
     * calling it. getCategories must not return null here.
     */
    fun bindItem(item: HistoryEvent) {
        if (titleEdit == null) {
            bindViews()
        }
        if (isEditing) {
            language = item.getLanguage()
        }
        titleEdit!!.setText(item.getTitle())
        subtitleEdit?.setText(item.getSubtitle())
        startYearEdit?.setText(item.getStartDate().getYearString())
        endYearEdit?.setText(item.getEndDate().getYearString())
        setStartMonthValue(item.getStartDate().getMonth())
        setEndMonthValue(item.getEndDate().getMonth())
        endMonthButton?.text = monthName(item.getEndDate().getMonth())
        endMonth = item.getEndDate().getMonth()
        startDayButton?.text = item.getStartDate().getDayString()
        endDayButton?.text = item.getEndDate().getDayString()
        countButton?.text = item.getCount().toString()
        linkEdit?.setText(item.getLink())
        chronologyButton?.text = item.getChronology()
        positionEdit?.setText(item.getPosition().toString())
        orderEdit?.setText(item.getOrder().toString())
        val itemCats = item.getCategories()!!
        setCategories(itemCats)
    }

    /**
     * Keeps the button label and the month number in step; setStartMonth and setEndMonth below
     * change only the number.
     */
    fun setEndMonthValue(m: Int) {
        endMonthButton?.text = monthName(m)
        this.endMonth = m
    }

    fun setStartMonthValue(startMonth: Int) {
        startMonthButton?.text = monthName(startMonth)
        this.startMonth = startMonth
    }

    /**
     * Admin items go through isValidAdmin unchanged. For other items, a count outside 1 to 6 is
     * rewritten on the item before isValid runs, so 0 or 9 becomes 2.
     */
    fun isEventValid(item: HistoryEvent): Boolean {

        if (Main.isAdminMode()) {
            if (!item.isValidAdmin()) {
                return false
            }
        } else {
            if (item.getCount() <= 0 || item.getCount() > 6) {
                item.setCount(2)
            }

            if (!item.isValid()) {
                return false
            }
        }
        return true
    }

    /**
     * Any number outside 1 to 12, including 0 and the 13 from the blank picker entry, gives an
     * empty label.
     */
    private fun monthName(month: Int): String {
        return when (month) {
            1 -> TimelineLabels.getJan()
            2 -> TimelineLabels.getFeb()
            3 -> TimelineLabels.getMar()
            4 -> TimelineLabels.getApr()
            5 -> TimelineLabels.getMay()
            6 -> TimelineLabels.getJun()
            7 -> TimelineLabels.getJul()
            8 -> TimelineLabels.getAug()
            9 -> TimelineLabels.getSep()
            10 -> TimelineLabels.getOct()
            11 -> TimelineLabels.getNov()
            12 -> TimelineLabels.getDec()
            else -> ""
        }
    }

    fun setEndMonth(endMonth: Int) {
        this.endMonth = endMonth
    }

    fun setStartMonth(startMonth: Int) {
        this.startMonth = startMonth
    }

    /**
     * The order matters. The database and preferences must exist before initForNewItem uses
     * config, and the form must be bound before loadIntentExtras calls bindItem. The save label is
     * chosen last because only loadIntentExtras sets isEditing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dbHelper = DbHelper(this)
        database = dbHelper
        dbHelper.open()
        config = AppPreferences(this)
        initForNewItem()
        loadIntentExtras()

        if (saveButton != null) {
            saveButton!!.text = getString(if (isEditing) R.string.save else R.string.add)
        }
    }

    /**
     * Entry point for the save button. It builds the item and warns on a link/language mismatch;
     * otherwise it saves directly in admin mode or shows the preview.
     */
    open fun saveItem() {

        val item = buildItemFromForm()
        if (!isValidItem(item)) {
            showLanguageMismatchDialog(item)
            return
        }

        saveOrShowPreview(item)
    }

    /**
     * Validates again, writes the row, attaches it to a pending list and starts a sync, then
     * clears the form or closes the screen. Edits update the existing row and return RESULT_OK.
     */
    open fun persistItem(item: HistoryEvent) {
        if (!isEventValid(item)) {
            Toast.makeText(this, getString(R.string.title_cannot_be_empty), Toast.LENGTH_SHORT)
                .show()
            return
        }

        if (isEditing) {
            database?.updateItem(item)
            rowId = item.getRowId()
            // Main's refreshLauncher reloads the timeline on RESULT_OK.
            setResult(RESULT_OK)
        } else {
            // For a new item, a non-admin insert keeps the returned row id for HistorySync. The
            // admin insert discards its result, so rowId keeps its previous value.
            if (isEditing || !Main.isAdminMode()) {
                rowId = database?.insertItem(item, false)!!
            }
            if (Main.isAdminMode()) {
                database?.insertItem(item, false)!!
            }
        }
        AppUtils.logDebug("created_rowId $rowId")
        // pendingList was set together with pendingAdd in loadIntentExtras. The flag is cleared so
        // that a following save does not add the item to the list again.
        if (pendingAdd) {
            database?.addToList(item, pendingList!!)
            pendingAdd = false
        }

        // Admin saves are uploaded, with resultCallback handling the answer; other saves push the
        // local row by its id.
        val cloudSync = CloudHistorySync(this)
        if (Main.isAdminMode()) {
            cloudSync.uploadItemAsync(item, isEditing, resultCallback)
        } else {
            HistorySync(this).pushRowAsync(DbHelper.getHistoryTable(), rowId)
        }

        // A new non-admin item turns on the my-entries filter and resets the form for another
        // entry; a non-admin edit closes the screen.
        if (!Main.isAdminMode()) {
            if (!isEditing) {
                val msg = getString(R.string.ItemCreated)

                config?.setShowFilterMyEntries(true)

                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                resetForm()
            } else {
                val msg = getString(R.string.ItemUpdated)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * When editing, the loaded item is changed in place and returned, so callers persist that same
     * object; the fresh HistoryEvent is used only for new items. Numeric fields go through
     * parseIntOrZero and parseLongOrZero. Each date's update() runs after its year, month and day
     * are set, and normalize and refresh run last on the finished item.
     */
    fun buildItemFromForm(): HistoryEvent {
        val item = HistoryEvent()
        val useItem = if (isEditing) {
            editingItem!!
        } else {
            item
        }
        useItem.setTitle(titleEdit!!.text.toString())
        useItem.setSubtitle(subtitleEdit?.text.toString())
        // Only the first two categories are stored, joined by Category.getSeparator(); the
        // category 3 and 4 labels are never read.
        val catStr = category1Value.toString() + Category.getSeparator() + category2Value.toString()
        useItem.setCategoryString(catStr)

        val count = AppUtils.parseIntOrZero(countButton?.text.toString())
        useItem.setCount(count)

        val textYear1 = startYearEdit?.text.toString()
        val year1 = AppUtils.parseLongOrZero(textYear1)
        useItem.getStartDate().setYear(year1)

        val yearStr = endYearEdit?.text.toString()
        val year = AppUtils.parseLongOrZero(yearStr)
        useItem.getEndDate().setYear(year)

        val posStr = positionEdit?.text.toString()
        val pos = AppUtils.parseLongOrZero(posStr)
        useItem.setPosition(pos)

        val orderStr = orderEdit?.text.toString()
        val order = AppUtils.parseLongOrZero(orderStr)
        useItem.setOrder(order)

        useItem.getStartDate().setMonth(startMonth)
        useItem.getEndDate().setMonth(endMonth)

        val textDay1 = startDayButton?.text.toString()
        val day1: Int = AppUtils.parseIntOrZero(textDay1)
        useItem.getStartDate().setDay(day1)

        val textDay2 = endDayButton?.text.toString()
        val day2 = AppUtils.parseIntOrZero(textDay2)
        useItem.getEndDate().setDay(day2)

        useItem.setLink(linkEdit?.text.toString())
        useItem.setChronology(chronologyButton?.text.toString())

        useItem.setLanguage(language)
        useItem.setFavorite(-1L)
        useItem.getStartDate().update()
        useItem.getEndDate().update()

        useItem.normalize()
        useItem.refresh()
        return useItem
    }

    // A wikipedia link must match the chosen language
    fun isValidItem(item: HistoryEvent): Boolean {
        // Edits skip the check. For a new item in eng, a URL containing "de.wiki" returns false,
        // while a URL naming neither wiki host always passes.
        if (isEditing) {
            return true
        }
        if (item.getUrl().contains("de.wiki") && language != "ger") {
            return false
        }
        return !item.getUrl().contains("en.wiki") || language == "eng"
    }

    /**
     * Admin saves are persisted at once. Other users see a preview first, and their new items are
     * flagged USER.
     */
    fun saveOrShowPreview(item: HistoryEvent) {

        if (Main.isAdminMode()) {
            persistItem(item)
        } else {
            if (!isEditing) {
                item.setFlag("USER")
            }
            showPreview(item)
        }
    }

    /**
     * Replaces the form layout with the preview, so the form's views are no longer on screen.
     * Publish persists the item and then rebuilds a blank form with initForNewItem; cancel
     * rebuilds the form from this item.
     */
    private fun showPreview(item: HistoryEvent) {

        if (!isEventValid(item)) {
            Toast.makeText(this, getString(R.string.title_cannot_be_empty), Toast.LENGTH_SHORT)
                .show()
            return
        }
        setContentView(R.layout.preview_new_item)
        previewShown = true
        val previewTitle = findViewById<MTextView>(R.id.preview_title)
        val previewSubtitle = findViewById<MTextView>(R.id.preview_subtitle)
        val previewDate = findViewById<MTextView>(R.id.preview_date)
        val publishButton = findViewById<Button>(R.id.publishButton)
        val cancelButton = findViewById<Button>(R.id.cancelButton)

        previewTitle.text = item.getTitle()

        if (AppUtils.isNotEmpty(item.getSubtitle())) {
            previewSubtitle.text = item.getSubtitle()
            previewSubtitle.visibility = View.VISIBLE

        } else {
            previewSubtitle.visibility = View.GONE
        }
        previewDate.text = item.getDateText(false)

        publishButton.setOnClickListener {
            persistItem(item)
            initForNewItem()
        }
        cancelButton.setOnClickListener { onCancelEdit(item) }
    }

    private fun onCancelEdit(item: HistoryEvent) {
        // initForNewItem clears isEditing and pendingAdd; an edit must stay an edit, or the next
        // save inserts a copy, and a requested list must still get the item.
        val wasEditing = isEditing
        val wasPending = pendingAdd
        initForNewItem()
        isEditing = wasEditing
        pendingAdd = wasPending
        // Refills the rebuilt form from the previewed item; because isEditing has been restored,
        // the item's language is kept too.
        bindItem(item)
        // The fresh layout is set up as for a new item, so an edit shows the delete button and the
        // save label again here.
        if (wasEditing) {
            deleteButton?.visibility = View.VISIBLE
            saveButton?.text = getString(R.string.save)
        }
    }

    /**
     * Flags the current form's item BAD and saves it, but only when it already has a cloud id; in
     * editing mode that is the loaded item's id.
     */
    private fun markAsBad() {
        val item = buildItemFromForm()
        if (item.getCloudId() > 0) {
            item.setFlag("BAD")
            persistItem(item)
        }
    }

    /**
     * Looks up every form view in the current layout and hides the admin controls outside admin
     * mode. Must run after setContentView(R.layout.create), because findViewById searches only the
     * current layout.
     */
    open fun bindViews() {
        titleEdit = findViewById<EditText>(R.id.editTitle)
        subtitleEdit = findViewById<EditText>(R.id.editSubTitle)

        chronologyButton = findViewById<Button>(R.id.chronologyButton)

        category1Button = findViewById<Button>(R.id.category1Button)
        category2Button = findViewById<Button>(R.id.category2Button)
        clearButton = findViewById<Button>(R.id.clearButton)
        category3Button = findViewById<Button>(R.id.category3Button)
        category4Button = findViewById<Button>(R.id.category4Button)
        wikiButton = findViewById<Button>(R.id.wikiButton)
        pasteDatesButton = findViewById<Button>(R.id.pasteDatesButton)
        pasteTitleButton = findViewById<Button>(R.id.pasteTitleButton)

        cat2 = findViewById(R.id.cat2Container)
        cat3 = findViewById(R.id.cat3Container)
        cat4 = findViewById(R.id.cat4Container)
        cat5 = findViewById(R.id.cat5Container)

        countButton = findViewById<Button>(R.id.countButton)

        startYearEdit = findViewById<EditText>(R.id.startYear)

        endYearEdit = findViewById<EditText>(R.id.endYear)

        positionEdit = findViewById<EditText>(R.id.position)

        orderEdit = findViewById<EditText>(R.id.orderText)
        val sysLabel1 = findViewById<View>(R.id.position_sys_text)
        if (!Main.isAdminMode()) {
            sysLabel1.visibility = View.GONE
        }

        startMonthButton = findViewById<Button>(R.id.startMonth)
        endMonthButton = findViewById<Button>(R.id.endMonth)
        startDayButton = findViewById<Button>(R.id.startDay)
        endDayButton = findViewById<Button>(R.id.endDay)

        searchButton = findViewById<Button>(R.id.searchButton)

        deleteButton = findViewById<Button>(R.id.deleteButton)

        badButton = findViewById<Button>(R.id.badButton)

        languageButton = findViewById<Button>(R.id.languageButton)

        saveButton = findViewById<Button>(R.id.saveButton)

        leftTodayView = findViewById<MTextView>(R.id.txtLeftToday)

        linkEdit = findViewById<EditText>(R.id.linkText)

        swapButton = findViewById<Button>(R.id.swapButton)

        if (!Main.isAdminMode()) {
            badButton?.visibility = View.GONE
            languageButton?.visibility = View.GONE
            sysLabel1?.visibility = View.GONE
            findViewById<View>(R.id.detailsContainer)?.visibility = View.GONE
            wikiButton?.visibility = View.GONE
            pasteDatesButton?.visibility = View.GONE
            pasteTitleButton?.visibility = View.GONE
            leftTodayView?.visibility = View.GONE
        }
    }

    /**
     * EXTRA_EDIT opens an existing item, using EXTRA_CLOUD_ID in preference to EXTRA_ROW_ID.
     * Without EXTRA_EDIT, EXTRA_LIST marks the new item to be added to that list.
     */
    open fun loadIntentExtras() {
        if (intent.hasExtra(EXTRA_EDIT)) {
            isEditing = true
            if (intent.hasExtra(EXTRA_CLOUD_ID)) {
                itemCloudId = intent.getLongExtra(EXTRA_CLOUD_ID, 0L)
            }

            val localRowId = if (intent.hasExtra(EXTRA_ROW_ID)) {
                intent.getLongExtra(EXTRA_ROW_ID, 0L)
            } else {
                0L
            }

            editingItem = if (itemCloudId > 0) {
                database?.getItemByCloudId(itemCloudId)
            } else {
                database?.getItemByRowId(localRowId)
            }

            // When no item is found the screen finishes, and the return keeps bindItem from
            // running on a null item.
            if (editingItem == null) {
                finish()
                return
            }
            bindItem(editingItem!!)
            deleteButton?.visibility = View.VISIBLE
        } else {
            if (intent.hasExtra(EXTRA_LIST)) {
                pendingList = intent.getStringExtra(EXTRA_LIST)
                pendingAdd = true
            }
        }
    }
}
