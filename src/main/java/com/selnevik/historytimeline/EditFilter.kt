/*
 * Lets the user create or edit a timeline filter by ticking broad categories in three groups
 * (regions, history, culture), saving it through DbHelper and returning its row id. onCreate wires
 * twenty category checkboxes and three group toggles, ticks them all, and loads an existing filter
 * when the launching intent carries its row id. Clicking a group toggle pushes its state onto
 * every box of that group, while clicking one box recomputes which group toggles show as fully
 * checked. Saving validates the form, stores ticked categories as includes and unticked ones as
 * excludes, reloads TimelineLabels' filter list and finishes with the row id as the result.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.BroadCategory
import app.timeline.Category
import app.timeline.Filter
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.UIHelp.ActivityRegistry

class EditFilter : Activity() {
    private var database: DbHelper? = null
    private var prefs: AppPreferences? = null
    /**
     * Row id read from the intent; stays 0 for a new filter.
     */
    private var rowId: Long = 0
    /**
     * True only when the intent named an existing filter; saveFilter then updates instead of
     * inserting.
     */
    private var isEditing = false
    private var isStartCustom = false
    /**
     * saveFilter and loadFilter dereference this with !!, relying on readIntentExtras finishing
     * and returning when the database gives back null.
     */
    private var currentFilter: Filter? = null
    private lateinit var nameField: EditText
    private var saveButton: Button? = null
    /**
     * Built once in buildCategoryBoxes; all group, load and save logic iterates this list, so a
     * checkbox not added to it is ignored.
     */
    private lateinit var categoryBoxes: ArrayList<CategoryBox>
    private var regionsCheck: CheckBox? = null
    private var historyCheck: CheckBox? = null
    private var cultureCheck: CheckBox? = null
    /**
     * Last state chosen per group toggle; written by the toggle handlers and read by the
     * apply*State methods.
     */
    private var regionsChecked: Boolean = true
    private var historyChecked: Boolean = true
    private var scienceChecked: Boolean = true
    private var cultureChecked: Boolean = true

    companion object {
        /**
         * Shared by all instances and set in onCreate before any box is built, because
         * styleCheckBox and CategoryBox's init read them; both stay 0 until then.
         */
        var startPadding: Int = 0
            private set
        var topMargin: Int = 0
            private set
        private val grayColor = -0x777778
        /**
         * Intent extra key used both for the incoming row id to edit and for the saved row id
         * returned as the result.
         */
        val extraFilterRowId = "EXTRA_FILTER_ROWID"
        /** Settings' name for extraFilterRowId. */
        val extraFilterRowIdKey get() = extraFilterRowId
        /**
         * Only its presence in the intent is checked here; its value is not read.
         */
        val extraStartCustomFilter = "EXTRA_START_CUSTOM_FILTER"

        /**
         * Applies white text, the custom button drawable and a left padding of startPadding
         * pixels; used for both group toggles and category boxes.
         */
        fun styleCheckBox(chk: CheckBox) {
            chk.setTextColor(Color.WHITE)
            chk.setButtonDrawable(R.drawable.checkbox_selector)

            val padding = startPadding
            chk.setPadding(padding, 0, 0, 0)
        }

        /**
         * Companion-level click handlers receive the activity explicitly, since the companion has
         * no instance of its own.
         */
        private fun onSaveClicked(activity: EditFilter, view: View) {
            activity.saveFilter()
        }

        /**
         * Any single category click re-derives all three group toggles from the boxes.
         */
        private fun onCategoryClicked(activity: EditFilter, view: View) {
            activity.updateToggleStates()
        }

        private fun toggleRegions(activity: EditFilter, view: View) {
            // Takes the state the click gave the checkbox, then pushes that value to every box of
            // the group.
            activity.regionsChecked = activity.regionsCheck?.isChecked == true
            activity.regionsCheck?.isChecked = activity.regionsChecked
            activity.applyRegionsState()
        }

        /**
         * Same pattern as toggleRegions, applied to the History group.
         */
        private fun toggleHistory(activity: EditFilter, view: View) {
            activity.historyChecked = activity.historyCheck?.isChecked == true
            activity.historyCheck?.isChecked = activity.historyChecked
            activity.applyHistoryState()
        }

        /**
         * Applies to the Culture group, which also holds the Science box, so this ticks or clears
         * Science too.
         */
        private fun toggleCulture(activity: EditFilter, view: View) {
            activity.cultureChecked = activity.cultureCheck?.isChecked == true
            activity.cultureCheck?.isChecked = activity.cultureChecked
            activity.applyCultureState()
        }
    }

    /**
     * buildCategoryBoxes files the Science box under Culture, so no box is built with the Science
     * entry.
     */
    enum class CategoryGroup {
        Regions,
        History,
        Science,
        Culture
    }

    /**
     * Pairs a checkbox with its broad category and group; construction styles it and sets its top
     * margin, and the cast of its layout params requires the checkbox to sit in a LinearLayout.
     */
    inner class CategoryBox(type: CategoryGroup, chk: CheckBox, cat: BroadCategory) {

        private val group: CategoryGroup = type
        private val checkBox: CheckBox = chk
        private val category: BroadCategory = cat

        init {
            styleCheckBox(chk)

            val boxLayoutParams = checkBox.layoutParams as LinearLayout.LayoutParams
            boxLayoutParams.topMargin = topMargin
            checkBox.layoutParams = boxLayoutParams
        }

        fun getCategory(): BroadCategory {
            return category
        }

        /**
         * Enum entries are singletons, so identity comparison here matches equality.
         */
        fun isRegions(): Boolean {
            return group === CategoryGroup.Regions
        }

        fun isHistory(): Boolean {
            return group === CategoryGroup.History
        }

        fun isCulture(): Boolean {
            return group === CategoryGroup.Culture
        }

        fun getCheckBox(): CheckBox {
            return checkBox
        }
    }

    /**
     * Ticks or clears every category box without touching the group toggles; setting isChecked in
     * code does not fire the click listeners, so updateToggleStates does not run.
     */
    private fun setAllCategories(checked: Boolean) {
        val iterator = categoryBoxes.iterator()

        while (iterator.hasNext()) {
            iterator.next().getCheckBox().isChecked = checked
        }
    }

    /**
     * Pushes cultureChecked to every Culture box; history and regions boxes keep their state.
     */
    private fun applyCultureState() {
        val iterator = categoryBoxes.iterator()

        while (iterator.hasNext()) {
            val box = iterator.next()
            if (box.isCulture()) {
                box.getCheckBox().isChecked = cultureChecked
            }
        }
    }

    private fun applyHistoryState() {
        val iterator = categoryBoxes.iterator()

        while (iterator.hasNext()) {
            val box = iterator.next()
            if (box.isHistory()) {
                box.getCheckBox().isChecked = historyChecked
            }
        }
    }

    private fun applyRegionsState() {
        val iterator = categoryBoxes.iterator()

        while (iterator.hasNext()) {
            val box = iterator.next()
            if (box.isRegions()) {
                box.getCheckBox().isChecked = regionsChecked
            }
        }
    }

    /**
     * Sets only the three group toggles; category boxes are left as they are.
     */
    private fun setToggleBoxes(checked: Boolean) {
        regionsCheck?.isChecked = checked
        historyCheck?.isChecked = checked
        cultureCheck?.isChecked = checked
    }

    /**
     * Returns every category from a fixed list of twenty that containsBroadCategory does not find
     * in selected, so includes and excludes together cover the list. Example: selected = [Europe,
     * War] gives the other eighteen, in the order checked below, starting Nation, Leader,
     * TreatiesLaws.
     */
    private fun missingCategories(selected: ArrayList<BroadCategory>): ArrayList<BroadCategory> {
        val result = ArrayList<BroadCategory>()
        val helper = Category.helper

        if (!helper.containsBroadCategory(selected, BroadCategory.War)) {
            result.add(BroadCategory.War)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Nation)) {
            result.add(BroadCategory.Nation)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Leader)) {
            result.add(BroadCategory.Leader)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.TreatiesLaws)) {
            result.add(BroadCategory.TreatiesLaws)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Events)) {
            result.add(BroadCategory.Events)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Epochs)) {
            result.add(BroadCategory.Epochs)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.HistoryOther)) {
            result.add(BroadCategory.HistoryOther)
        }


        // Culture categories, Science included.
        if (!helper.containsBroadCategory(selected, BroadCategory.Science)) {
            result.add(BroadCategory.Science)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Literature)) {
            result.add(BroadCategory.Literature)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Art)) {
            result.add(BroadCategory.Art)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Music)) {
            result.add(BroadCategory.Music)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.CultureOther)) {
            result.add(BroadCategory.CultureOther)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Philosophy)) {
            result.add(BroadCategory.Philosophy)
        }


        // Geographic categories.
        if (!helper.containsBroadCategory(selected, BroadCategory.Europe)) {
            result.add(BroadCategory.Europe)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.WorldOther)) {
            result.add(BroadCategory.WorldOther)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Asia)) {
            result.add(BroadCategory.Asia)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.Africa)) {
            result.add(BroadCategory.Africa)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.NorthAmerica)) {
            result.add(BroadCategory.NorthAmerica)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.SouthAmerica)) {
            result.add(BroadCategory.SouthAmerica)
        }

        if (!helper.containsBroadCategory(selected, BroadCategory.MiddleEast)) {
            result.add(BroadCategory.MiddleEast)
        }

        return result
    }

    /**
     * Collects ticked categories in categoryBoxes order: regions first, then history, then
     * culture.
     */
    private fun selectedCategories(): ArrayList<BroadCategory> {
        val categories = ArrayList<BroadCategory>()

        for (idx in categoryBoxes.indices) {
            if (categoryBoxes[idx].getCheckBox().isChecked) {
                categories.add(categoryBoxes[idx].getCategory())
            }
        }

        return categories
    }

    /**
     * Counts ticked and total boxes per group and shows a group toggle checked only when every box
     * in it is ticked. Example: six of seven region boxes ticked leaves Regions clear; ticking the
     * seventh checks it.
     */
    private fun updateToggleStates() {
        var historyTotal = 0
        var regionsTotal = 0
        var cultureTotal = 0
        var historyCheckedCount = 0
        var regionsCheckedCount = 0
        var cultureCheckedCount = 0

        for (box in categoryBoxes) {
            if (box.isHistory()) {
                historyTotal += 1
                if (box.getCheckBox().isChecked) {
                    historyCheckedCount++
                }
            } else if (box.isRegions()) {
                regionsTotal += 1
                if (box.getCheckBox().isChecked) {
                    regionsCheckedCount++
                }
            } else if (box.isCulture()) {
                cultureTotal++
                if (box.getCheckBox().isChecked) {
                    cultureCheckedCount++
                }
            }
        }

        if (regionsCheckedCount == regionsTotal) {
            regionsCheck?.isChecked = true
        } else {
            regionsCheck?.isChecked = false
        }

        if (historyCheckedCount == historyTotal) {
            historyCheck?.isChecked = true
        } else {
            historyCheck?.isChecked = false
        }

        if (cultureCheckedCount == cultureTotal) {
            cultureCheck?.isChecked = true
        } else {
            cultureCheck?.isChecked = false
        }
    }

    private fun countChecked(): Int {
        var count = 0

        for (box in categoryBoxes) {
            if (box.getCheckBox().isChecked) {
                count++
            }
        }

        return count
    }

    /**
     * The row id extra selects edit mode: the filter is fetched and shown; if none comes back the
     * activity finishes and returns before the custom-start extra is looked at.
     */
    private fun readIntentExtras() {
        val intent = intent

        if (intent.hasExtra(extraFilterRowId)) {
            rowId = intent.getLongExtra(extraFilterRowId, 0)
            currentFilter = database?.getFilter(rowId)
            isEditing = true

            if (currentFilter == null) {
                finish()
                return
            }

            // Relabels the save button here because setupSaveButton ran before isEditing was set.
            saveButton?.text = getString(R.string.edit_filter_title)
            loadFilter()
        }

        if (intent.hasExtra(extraStartCustomFilter)) {
            isStartCustom = true
        }
    }

    /**
     * True as soon as one category is cultural or historical per Category.helper; an empty list
     * gives false.
     */
    private fun anyHistoryOrCultureCategory(categories: List<BroadCategory>): Boolean {
        for (category in categories) {
            val helper = Category.helper
            if (helper.isCultural(category) || helper.isHistorical(category)) {
                return true
            }
        }

        return false
    }

    private fun anyGeographicCategory(categories: List<BroadCategory>): Boolean {
        for (category in categories) {
            if (Category.helper.isGeographic(category)) {
                return true
            }
        }

        return false
    }

    /**
     * Checks run in order: non-empty name, at least one ticked box, at least one geographic
     * category, then at least one historical or cultural one; the first failing check picks the
     * toast message.
     */
    private fun saveFilter() {
        var errorMessageResId: Int

        if (AppUtils.isNotEmpty(nameField.text.toString())) {
            if (countChecked() > 0) {
                val filter = Filter()
                val selected = selectedCategories()

                if (anyGeographicCategory(selected)) {
                    if (anyHistoryOrCultureCategory(selected)) {
                        // Unticked categories become excludes, so the saved filter places each of
                        // the twenty categories in one list or the other.
                        filter.setIncludesList(selected)
                        filter.setExcludesList(missingCategories(selected))
                        filter.setTitle(nameField.text.toString())
                        val categoryId: Long

                        // Editing reuses the existing category id so the update targets the same
                        // record and that id becomes the result.
                        if (isEditing) {
                            categoryId = currentFilter!!.getCategoryId()
                            filter.setCategoryId(currentFilter!!.getCategoryId())
                            database?.updateFilter(filter)
                        } else {
                            categoryId = database!!.insertFilter(filter)
                        }
                        val rowValue: Long
                        // A -1 id shows an error toast and then calls retryInsertFilter, whose
                        // return value replaces it.
                        if (categoryId == -1L) {
                            Toast.makeText(this, getString(R.string.edit_filter_toast_save_unknown_error), Toast.LENGTH_SHORT).show()
                            rowValue = database!!.retryInsertFilter(filter)
                        } else {
                            rowValue = categoryId
                        }
                        // Runs after any retry, so the reloaded filter list holds the saved filter.
                        TimelineLabels.loadFilterList(database!!)

                        // A -2 value, from the insert or the retry, keeps the activity open with
                        // no result set; any other value is handed back through finishWithRowId.
                        if (rowValue == -2L) {
                            return
                        }

                        finishWithRowId(rowValue)
                        return
                    }

                    errorMessageResId = R.string.edit_filter_toast_save_no_history_or_culture
                } else {
                    errorMessageResId = R.string.edit_filter_toast_save_no_geographic
                }
            } else {
                errorMessageResId = R.string.edit_filter_toast_save_no_categories
            }
        } else {
            errorMessageResId = R.string.edit_filter_toast_save_no_filter_name
        }

        Toast.makeText(this, getString(errorMessageResId), Toast.LENGTH_SHORT).show()
    }

    /**
     * The label change here takes effect only if isEditing is already set; on the onCreate path
     * readIntentExtras sets the label instead.
     */
    private fun setupSaveButton() {
        saveButton = findViewById<Button>(R.id.saveButton)
        if (isEditing && saveButton != null) {
            saveButton!!.text = getString(R.string.edit_filter_title)
        }

        saveButton?.setOnClickListener { onSaveClicked(this@EditFilter, it) }
    }

    /**
     * Builds twenty boxes: seven regions, seven history and six culture, with Science under
     * Culture; these are the same twenty categories missingCategories checks.
     */
    private fun buildCategoryBoxes() {
        categoryBoxes = ArrayList()
        val regions = CategoryGroup.Regions
        val history = CategoryGroup.History
        val culture = CategoryGroup.Culture

        categoryBoxes.add(CategoryBox(regions, findViewById<CheckBox>(R.id.chkEurope), BroadCategory.Europe))
        categoryBoxes.add(CategoryBox(regions, findViewById<CheckBox>(R.id.chkMiddleEast), BroadCategory.MiddleEast))
        categoryBoxes.add(CategoryBox(regions, findViewById<CheckBox>(R.id.chkNorthAmerica), BroadCategory.NorthAmerica))
        categoryBoxes.add(CategoryBox(regions, findViewById<CheckBox>(R.id.chkSouthAmerica), BroadCategory.SouthAmerica))
        categoryBoxes.add(CategoryBox(regions, findViewById<CheckBox>(R.id.chkAsia), BroadCategory.Asia))
        categoryBoxes.add(CategoryBox(regions, findViewById<CheckBox>(R.id.chkAfrica), BroadCategory.Africa))
        categoryBoxes.add(CategoryBox(regions, findViewById<CheckBox>(R.id.chkWorldOther), BroadCategory.WorldOther))
        categoryBoxes.add(CategoryBox(history, findViewById<CheckBox>(R.id.chkEpochs), BroadCategory.Epochs))
        categoryBoxes.add(CategoryBox(history, findViewById<CheckBox>(R.id.chkWars), BroadCategory.War))
        categoryBoxes.add(CategoryBox(history, findViewById<CheckBox>(R.id.chkNations), BroadCategory.Nation))
        categoryBoxes.add(CategoryBox(history, findViewById<CheckBox>(R.id.chkLeaders), BroadCategory.Leader))
        categoryBoxes.add(CategoryBox(history, findViewById<CheckBox>(R.id.chkEvents), BroadCategory.Events))
        categoryBoxes.add(CategoryBox(history, findViewById<CheckBox>(R.id.chkLawsTreaties), BroadCategory.TreatiesLaws))
        categoryBoxes.add(CategoryBox(history, findViewById<CheckBox>(R.id.chkHistoryOther), BroadCategory.HistoryOther))
        categoryBoxes.add(CategoryBox(culture, findViewById<CheckBox>(R.id.chkScience), BroadCategory.Science))
        categoryBoxes.add(CategoryBox(culture, findViewById<CheckBox>(R.id.chkArt), BroadCategory.Art))
        categoryBoxes.add(CategoryBox(culture, findViewById<CheckBox>(R.id.chkMusic), BroadCategory.Music))
        categoryBoxes.add(CategoryBox(culture, findViewById<CheckBox>(R.id.chkLiterature), BroadCategory.Literature))
        categoryBoxes.add(CategoryBox(culture, findViewById<CheckBox>(R.id.chkPhilosophy), BroadCategory.Philosophy))
        categoryBoxes.add(CategoryBox(culture, findViewById<CheckBox>(R.id.chkCultureOther), BroadCategory.CultureOther))
    }

    /**
     * Only per-box click listeners are set, so isChecked changes made in code elsewhere do not
     * trigger them.
     */
    private fun setupCategoryListeners() {
        val iterator = categoryBoxes.iterator()

        while (iterator.hasNext()) {
            iterator.next().getCheckBox().setOnClickListener { onCategoryClicked(this@EditFilter, it) }
        }
    }

    /**
     * Matches by category equality; each category is on exactly one box, so at most one checkbox
     * changes.
     */
    private fun setCategoryChecked(check: Boolean, category: BroadCategory) {
        for (categoryBox in categoryBoxes) {
            val cb = categoryBox.getCheckBox()
            if (category == categoryBox.getCategory()) {
                cb.isChecked = check
            }
        }
    }

    /**
     * Starts with every box and toggle clear, ticks each included category, sets a group toggle
     * when its included count equals that group's box count, then clears each excluded category.
     * Excludes run last, so a category in both lists ends unticked. Example: including all six
     * culture categories shows Culture checked.
     */
    private fun loadFilter() {
        setAllCategories(false)
        setToggleBoxes(false)
        var regionsTotal = 0
        var cultureTotal = 0
        var historyTotal = 0

        for (box in categoryBoxes) {
            if (box.isRegions()) {
                regionsTotal += 1
            }

            if (box.isCulture()) {
                cultureTotal++
            }

            if (box.isHistory()) {
                historyTotal += 1
            }
        }

        var cultureIncluded = 0
        var regionsIncluded = 0
        var historyIncluded = 0

        // Group counts here use Category.helper's classification rather than the box groups.
        for (item in currentFilter!!.getIncludes()) {
            setCategoryChecked(true, item)
            val helper = Category.helper
            if (helper.isGeographic(item)) {
                regionsIncluded++
            }

            if (helper.isCultural(item)) {
                cultureIncluded++
            }

            if (helper.isHistorical(item)) {
                historyIncluded++
            }
        }

        cultureCheck?.isChecked = cultureIncluded == cultureTotal
        historyCheck?.isChecked = historyIncluded == historyTotal
        regionsCheck?.isChecked = regionsIncluded == regionsTotal

        for (item in currentFilter!!.getExcludes()) {
            setCategoryChecked(false, item)
        }

        nameField.setText(currentFilter!!.getDisplayTitle(this))
    }

    /**
     * Hands the row id back under extraFilterRowId with RESULT_OK.
     */
    private fun finishWithRowId(rowId: Long) {
        val intent = Intent()
        intent.putExtra(extraFilterRowId, rowId)

        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Looks up, wires and styles the three group toggles; the !! calls require all three ids to
     * exist in the layout.
     */
    private fun setupToggleBoxes() {
        regionsCheck = findViewById<CheckBox>(R.id.chkRegions)
        historyCheck = findViewById<CheckBox>(R.id.chkHistory)
        cultureCheck = findViewById<CheckBox>(R.id.chkCulture)
        regionsCheck?.setOnClickListener { toggleRegions(this@EditFilter, it) }
        historyCheck?.setOnClickListener { toggleHistory(this@EditFilter, it) }
        cultureCheck?.setOnClickListener { toggleCulture(this@EditFilter, it) }

        styleCheckBox(regionsCheck!!)
        styleCheckBox(historyCheck!!)
        styleCheckBox(cultureCheck!!)
    }

    /**
     * Order matters: padding and margin are set before boxes and toggles are styled, boxes exist
     * before listeners and toggles use them, and the all-ticked defaults come before
     * readIntentExtras so a loaded filter overwrites them.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_edit_filter)

        // Opened here and used for both loading and saving filters.
        database = DbHelper(this)
        database!!.open()

        prefs = AppPreferences(this)

        startPadding = AppUtils.dpToPixels(this, 10)
        topMargin = AppUtils.dpToPixels(this, 5)

        nameField = findViewById<EditText>(R.id.edtFilterName)

        setupSaveButton()
        buildCategoryBoxes()
        setupCategoryListeners()
        setupToggleBoxes()
        setToggleBoxes(true)
        setAllCategories(true)
        readIntentExtras()

        // Puts the cursor after the name, including a loaded filter's title.
        nameField.setSelection(nameField.text.length)
        ActivityRegistry.register(this)
    }

}
