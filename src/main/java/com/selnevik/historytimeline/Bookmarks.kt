/*
 * Shows the entries of one named bookmark list as rows that open or delete an event. onCreate
 * opens the database, reads the list name from the intent and builds a ResultsController whose
 * change callback redraws the rows, then loads on a plain background thread: the items come from
 * DbHelper, go to the controller with the stored sort order, and the row container is rebuilt.
 * Deleting removes the entry in the database and reruns that same load. Row text size and colours
 * live in companion fields shared by every instance, and setupBasics sets them before any row is
 * built.
 */
package com.selnevik.historytimeline

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.HistoryEvent
import app.timeline.SortOrder
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.UIHelp.ActivityRegistry
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.ResultsController

class Bookmarks : AppCompatActivity() {
	private var dbHelper: DbHelper? = null
	private var config: AppPreferences? = null
	private var bookmarkList: LinearLayout? = null
	/**
	 * Last loaded events, replaced on every renderBookmarks and read by addBookmarksToView to
	 * build the rows.
	 */
	private var itemsList: List<HistoryEvent>? = null
	private var resultsController: ResultsController? = null
	// Redraws the rows whenever the results controller reports a change
	private var onDataChanged: (Any?) -> Unit = { addBookmarksToView() }
	/**
	 * Stays null when the intent has no list extra; loading then stops early and the header falls
	 * back to the generic bookmarks title.
	 */
	private var bookmarkListName: String? = null
	private var layoutInflater: LayoutInflater? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.bookmark_list_layout)
		// setupBasics must come first because setupViews passes config!! to the controller.
		setupBasics()
		setupViews()
		loadBookmarksAsync()
		ActivityRegistry.instance.register(this)
		setHeaderText()
	}

	private fun setupBasics() {
		this.dbHelper = DbHelper(this)
		this.dbHelper?.openDatabase()
		this.config = AppPreferences(this)

		// 14 on tablet-sized screens and 12 otherwise; because the field is in the companion, the
		// value applies to every instance.
		textSize = 14
		textColorHighlighted = ContextCompat.getColor(this, R.color.grey)
		textColorNormal = Color.GRAY
		if (!AppUtils.instance.isTabletSized(this@Bookmarks)) {
			textSize = 12
		}

		if (intent.hasExtra(BOOKMARK_LIST_KEY)) {
			bookmarkListName = intent.getStringExtra(BOOKMARK_LIST_KEY)
		}
	}


	private fun setupViews() {
		this.bookmarkList = findViewById(R.id.bookmarkList)

		// Needs config from setupBasics and is created before loading, so setItems and
		// setSortOrder have a target.
		this.resultsController = ResultsController(this, config!!, true, false)
		this.resultsController!!.setOnDataChangedListener(onDataChanged)
	}

	private fun loadBookmarksAsync() {
		// A new thread runs each load so the database query stays off the main thread.
		Thread { renderBookmarks() }.start()
	}

	private fun renderBookmarks() {
		AppUtils.instance.logDebug("bookmarkList $bookmarkListName")
		// With no list name nothing is queried and the row container stays empty.
		val listName = bookmarkListName ?: return

		itemsList = dbHelper?.getBookmarkItems(listName)
		// The controller gets the same name and items; itemsList!! requires getBookmarkItems to
		// return a list.
		resultsController?.setItems(bookmarkListName!!, itemsList!!)
		val order =
			SortOrder.companion.fromName(config?.getSortOrderName()!!)
		AppUtils.instance.logDebug("S $order")
		resultsController?.setSortOrder(order)
		addBookmarksToView()

	}



	private fun createBookmarkView(ev: HistoryEvent): View {
		// Created once and reused for every row.
		if (layoutInflater == null) {
			layoutInflater = LayoutInflater.from(this)
		}
		val rowLayout =
			layoutInflater!!.inflate(
				R.layout.history_row_layout,
				null
			) as ConstraintLayout

		val titleView = rowLayout.findViewById<MTextView>(R.id.titleTextView)
		val dateView = rowLayout.findViewById<MTextView>(R.id.dateTextView)
		val descView = rowLayout.findViewById<MTextView>(R.id.descriptionTextView)
		val deleteButton = rowLayout.findViewById<ImageView>(R.id.deleteButton)

		deleteButton.setVisibility(View.VISIBLE)

		titleView.setTextColor(textColorNormal)
		dateView.setTextColor(dateTextColor)
		descView.setTextColor(textColorHighlighted)

		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
		// The date is sized in dp and the other two views in sp, so only the date ignores the
		// user's font scale.
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
		descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())

		titleView.setText(ev.getTitle())

		descView.setText(ev.getDescription())
		dateView.setText(ev.getDisplayDate(true))

		// Rows with an empty description show only the title and date.
		if (!AppUtils.instance.isNotEmpty(ev.getDescription())) {
			descView.setVisibility(View.GONE)
		}

		// All three text views open the same event.
		titleView.setOnClickListener { openBookmark(ev) }
		descView.setOnClickListener { openBookmark(ev) }
		dateView.setOnClickListener { openBookmark(ev) }

		deleteButton.setOnClickListener { deleteBookmark(ev) }

		return rowLayout
	}

	private fun deleteBookmark(item: HistoryEvent) {
		Thread {
			// Rows exist only after a load that had a list name, so the name is non-null here;
			// reloading afterwards drops the deleted row.
			dbHelper?.removeFromBookmarkList(item, this.bookmarkListName!!)
			renderBookmarks()
		}.start()
	}

	private fun openBookmark(item: HistoryEvent) {
		// Super users open items through the results controller. Other users are refused items
		// with a high level while only important events are shown.
		if (Main.isSuperUser) {
			resultsController?.openItem(item)
		} else {
			if (TimelineLabels.isShowOnlyImportantEvents()) {
				if (item.hasHighLevel()) {
					Toast
						.makeText(
							this,
							getString(R.string.only_details_in_bookmarks),
							Toast.LENGTH_SHORT
						)
						.show()
					return
				}
			}

			Main.setResultItem(this, item)
		}
	}

	private fun addBookmarksToView() {
		// Posted runnables run in queue order, so the clear happens before the additions queued
		// below.
		runOnUiThread {
			bookmarkList?.removeAllViews()
		}

		// One row is built and queued per item, so three bookmarks give three posted additions.
		itemsList?.let {
			for (item in it) {
				val itemLayout = createBookmarkView(item)
				runOnUiThread {
					bookmarkList?.addView(itemLayout)
				}
			}
		}
	}

	private fun setHeaderText() {
		val header = findViewById<MTextView>(R.id.scanResultsText)
		header.setText(if (AppUtils.instance.isNotEmpty(bookmarkListName)) bookmarkListName else getString(R.string.bookmarks))
		setHeaderClickListener()
	}

	private fun setHeaderClickListener() {
		val headerView = findViewById<TextView>(R.id.scanResultsText)
		headerView.setOnClickListener { onGroupChangedByUser() }
	}

	private fun onGroupChangedByUser() {

	}

	companion object {
		val BOOKMARK_LIST_KEY = "BOOKMARK_LIST"

		/**
		 * Shared by all instances; each onCreate overwrites size and colours.
		 */
		private var textSize: Int = 0
		private var textColorHighlighted: Int = 0
		private var textColorNormal: Int = Color.DKGRAY
		private var dateTextColor: Int = Color.GRAY

		/**
		 * Starts from the database names and appends each stored preference name not already
		 * there; for database [A, B] and stored {B, C} the result is [A, B, C]. The list from
		 * getBookmarkListNames is extended in place, and getBookmarkLists must be non-null.
		 */
		fun collectBookmarks(
			dbHelper: DbHelper,
			prefs: AppPreferences
		): ArrayList<String> {
			val list: ArrayList<String> = dbHelper.getBookmarkListNames()
			val storedLists: Set<String> = prefs.getBookmarkLists()!!
			for (item in storedLists) {
				if (!AppUtils.instance.containsString(item, list)) {
					list.add(item)
				}
			}
			return list
		}

		/**
		 * Returns the same value as BOOKMARK_LIST_KEY.
		 */
		val bookmarkListKey: String
			get() = BOOKMARK_LIST_KEY
	}
}
