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

/**
 * Creates a TimeRange, or edits one when the intent carries the row id extra.
 */
class EditRange : Activity() {

    private var dbHelper: DbHelper? = null
    private lateinit var prefs: AppPreferences
    private lateinit var startEdit: EditText
    private lateinit var endEdit: EditText
    private lateinit var labelEdit: EditText
    private var rangeRowId: Long = 0
    private var isEditing: Boolean = false
    private var currentRange: TimeRange? = null


    private fun loadRange() {
        if (intent.hasExtra(EXTRA_RANGE_ROWID)) {
            rangeRowId = intent.getLongExtra(EXTRA_RANGE_ROWID, 0L)
            currentRange = dbHelper!!.getRangeById(rangeRowId)
            isEditing = true
            // An unknown row id closes the screen without showing the form.
            if (currentRange == null) {
                finish()
                return
            }
            fillFields()
        } else {
            startEdit.setText(getString(R.string.range))
        }
    }

    private fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(this, endEdit)
        KeyboardUtils.hideKeyboard(this, labelEdit)
        KeyboardUtils.hideKeyboard(this, startEdit)
    }

    private fun saveRange() {
        hideKeyboard()
        val endStr = endEdit.text.toString()
        val labelStr = labelEdit.text.toString()

        // The name is checked first, then both years. The label field holds the end year, which
        // must not be before the start: 1914–1918 passes, 1918–1914 fails, and equal years pass.
        val message = when {
            !AppUtils.isNotEmpty(startEdit.text.toString()) -> getString(R.string.emptyRangeName)
            !AppUtils.isNotEmpty(endStr) || !AppUtils.isNotEmpty(labelStr) -> getString(R.string.emptyRange)
            else -> {
                val end = AppUtils.parseLongOrZero(endStr)
                val label = AppUtils.parseLongOrZero(labelStr)
                if (label < end) {
                    getString(R.string.emptyRange)
                } else {
                    val newRange = TimeRange.fromYears(end.toDouble(), label.toDouble()).apply {
                        title = startEdit.text.toString()
                    }
                    if (isEditing) {
                        // Reusing the row id makes the update replace the existing row. The
                        // in-memory lists are then reloaded from the database.
                        newRange.rowId = currentRange!!.rowId
                        dbHelper?.updateRange(newRange)
                        TimelineLabels.loadCustomLists(dbHelper!!)
                        finish()
                        return
                    }
                    val id = dbHelper!!.insertRange(newRange)
                    when {
                        // -2 returns with no toast and leaves the screen open. -1 shows ltcm010.
                        // Any other id is appended to customLists without a reload.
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
        // Reached only when validation or insertion failed.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun bindButtons() {
        findViewById<Button>(R.id.btnOk).setOnClickListener { saveRange() }

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            hideKeyboard()
            finish()
        }
    }

    private fun fillFields() {
        currentRange!!.run {
            startEdit.setText(TimeRange.localizeTitle(title))
            endEdit.setText(formatStartYear())
            labelEdit.setText(formatEndYear())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.editrange)
        dbHelper = DbHelper(this)
        dbHelper!!.open()
        prefs = AppPreferences(this@EditRange)
        startEdit = findViewById<EditText>(R.id.etDefText)
        endEdit = findViewById<EditText>(R.id.etDefEnd)
        labelEdit = findViewById<EditText>(R.id.tvLabel)

        loadRange()


        bindButtons()

        // Places the cursor after the prefilled or loaded name.
        startEdit.setSelection(startEdit.text.length)

    }

    companion object {


        /**
         * Exposes the extra key so callers and this screen use the same key.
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
