/*
 * Lets the user create or edit a named range of years. If the intent carries the row-id extra,
 * loadRange reads that range through the opened DbHelper, marks the screen as editing and fills
 * the fields; it finishes when no row is found. Otherwise only the name is prefilled. OK runs
 * saveRange, which validates the input. It then either updates the existing row and reloads
 * TimelineLabels' custom lists, or inserts a new row and appends it to TimelineLabels.customLists.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.prefs.KeyboardUtils
import app.timeline.TimeRange
import app.timeline.TimelineLabels

class EditRange : Activity() {

    private var dbHelper: DbHelper? = null
    private lateinit var prefs: AppPreferences
    private lateinit var nameEdit: EditText
    private lateinit var startYearEdit: EditText
    private lateinit var endYearEdit: EditText
    private var rangeRowId: Long = 0
    private var isEditing: Boolean = false
    private var currentRange: TimeRange? = null


    private fun loadRange() {
        if (intent.hasExtra(EXTRA_RANGE_ROWID)) {
            rangeRowId = intent.getLongExtra(EXTRA_RANGE_ROWID, 0L)
            currentRange = dbHelper!!.getRangeById(rangeRowId)
            isEditing = true
            // isEditing is already set, but the activity closes without saving when the row is
            // missing.
            if (currentRange == null) {
                finish()
                return
            }
            fillFields()
        } else {
            nameEdit.setText(getString(R.string.range))
        }
    }

    private fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(this, startYearEdit)
        KeyboardUtils.hideKeyboard(this, endYearEdit)
        KeyboardUtils.hideKeyboard(this, nameEdit)
    }

    private fun saveRange() {
        // The keyboard is hidden first for every outcome, including validation errors.
        hideKeyboard()
        val startYearText = startYearEdit.text.toString()
        val endYearText = endYearEdit.text.toString()

        // The name is checked first, then both years. The end year must not be before the
        // start: 1914–1918 passes, 1918–1914 fails, and equal years pass.
        val message = when {
            !AppUtils.isNotEmpty(nameEdit.text.toString()) -> getString(R.string.emptyRangeName)
            !AppUtils.isNotEmpty(startYearText) || !AppUtils.isNotEmpty(endYearText) -> getString(R.string.emptyRange)
            else -> {
                val startYear = AppUtils.parseLongOrZero(startYearText)
                val endYear = AppUtils.parseLongOrZero(endYearText)
                if (endYear < startYear) {
                    getString(R.string.emptyRange)
                } else {
                    val newRange = TimeRange.fromYears(startYear.toDouble(), endYear.toDouble()).apply {
                        title = nameEdit.text.toString()
                    }
                    if (isEditing) {
                        // Keeps the loaded row id so the update targets the existing row. The
                        // lists are then reloaded from the database, while a new range is appended
                        // in memory instead.
                        newRange.rowId = currentRange!!.rowId
                        dbHelper?.updateRange(newRange)
                        TimelineLabels.loadCustomLists(dbHelper!!)
                        finish()
                        return
                    }
                    val id = dbHelper!!.insertRange(newRange)
                    // A result of -2 returns silently, -1 shows the ltcm010 error toast, and any
                    // other id counts as inserted.
                    when {
                        id == -2L -> return
                        id == -1L -> getString(R.string.ltcm010)
                        else -> {
                            TimelineLabels.customLists?.add(newRange)
                            finish()
                            return
                        }
                    }
                }
            }
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancel hides the keyboard and closes without saving.
     */
    private fun bindButtons() {
        findViewById<Button>(R.id.btnOk).setOnClickListener { saveRange() }

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            hideKeyboard()
            finish()
        }
    }

    private fun fillFields() {
        currentRange!!.run {
            // The stored title is localized for display, and the years are formatted by the range
            // itself.
            nameEdit.setText(TimeRange.localizeTitle(title))
            startYearEdit.setText(formatStartYear())
            endYearEdit.setText(formatEndYear())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editrange)
        dbHelper = DbHelper(this)
        // Opened before loadRange, which reads the range through it.
        dbHelper!!.open()
        prefs = AppPreferences(this@EditRange)
        nameEdit = findViewById<EditText>(R.id.etDefText)
        startYearEdit = findViewById<EditText>(R.id.etDefEnd)
        endYearEdit = findViewById<EditText>(R.id.tvLabel)

        loadRange()


        bindButtons()

        // Puts the cursor after the prefilled or loaded name.
        nameEdit.setSelection(nameEdit.text.length)

    }

    companion object {


        /**
         * Both public getters return the key that loadRange reads the row id from.
         */
        val rangeExtraKey: String
            get() = EXTRA_RANGE_ROWID

        /** Settings' name for rangeExtraKey. */
        val extraRangeRowIdKey: String
            get() = EXTRA_RANGE_ROWID

        private val EXTRA_RANGE_ROWID = "EXTRA_RANGE_ROWID"
        private val DEFAULT_COLOR = Color.GRAY
    }
}
