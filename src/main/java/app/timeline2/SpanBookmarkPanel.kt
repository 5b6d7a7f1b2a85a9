/*
 * Builds and toggles the overlay for one selected timeline span: a start-date label, an end-date
 * label, and an info block with the description and buttons for the link, bookmark and optional
 * edit actions. The constructor immediately creates all three views and adds them to viewArea's
 * container. show and hide switch their visibility and notify span, while viewArea decides what is
 * collapsed or expanded. Bookmark actions write through activity.database, push the affected
 * bookmark row to sync and refresh the star icon.
 */
package app.timeline2

import app.prefs.AppUtils
import app.prefs.DbHelper
import app.sync.HistorySync
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.Bookmarks
import com.selnevik.historytimeline.Create
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.UIHelp.ImageClickTouchListener
import com.selnevik.historytimeline.UIHelp.MTextView
import com.selnevik.historytimeline.UIHelp.MessageDialogHelper
import com.selnevik.historytimeline.UIHelp.ViewAnimations
import dialog.ItemsDialogFragment
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

class SpanBookmarkPanel(
    val activity: Main,
    val span: ConfigStore,
    val viewArea: LimitStore,
) {
    private var startLabel: TextView? = null
    private var endLabel: TextView? = null
    private var infoLayout: LinearLayout? = null
    /**
     * Set by show and cleared by hide, so a second show on an expanded panel collapses viewArea
     * instead of re-expanding.
     */
    private var expanded = false
    private var gradient: GradientDrawable? = null
    private var bookmarkIcon: ImageView? = null
    /**
     * Holds the start-date text as it was when the start label was built.
     */
    private var lastText = ""

    init {
        setupViews()
    }

    private fun updateBookmarkIcon() {
        // The Boolean returned by saveTo alone picks the filled or outlined star.
        val saved = span.event.saveTo(activity.database!!)
        bookmarkIcon?.setImageResource(
            if (saved) R.drawable.ic_star2_18px
            else R.drawable.ic_star_outlined_18px
        )
    }

    private fun pickBookmarkList() {
        val lists = Bookmarks.collectBookmarks(activity.database!!, activity.settings!!)
        // With several lists the user picks one in a dialog. With exactly one, that list is used
        // directly. With none, the localized "MyBookmarks" name is passed to addBookmarkToList.
        when {
            lists.size > 1 -> showListChooser(lists)
            else -> {
                val listName = when {
                    lists.size == 1 -> lists[0]
                    else -> activity.getString(R.string.MyBookmarks)
                }
                pushBookmark(activity.database!!.addBookmarkToList(span.event, listName))
                updateBookmarkIcon()
                // The entry list is reloaded off the calling thread after the bookmark is added.
                // The chooser path instead reloads it inside its dialog callback.
                AppUtils.runInBackground {
                    TimelineLabels.setEntryList(activity.database!!.fetchEntryList())
                }
            }
        }
    }

    private fun buildButtonRow(): LinearLayout {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.addView(createLinkButton())
        row.addView(createBookmarkIcon())
        // The edit button appears in tablet mode or when the setting is on. The link and bookmark
        // buttons are always added.
        if (Main.isTabletMode() || activity.settings!!.showEditButton) {
            row.addView(createEditButton())
        }
        return row
    }

    private fun createLabelView(): TextView {
        val label = MTextView(activity)
        label.setPadding(
            TimelineLabels.getInterval2(), TimelineLabels.getInterval2(),
            TimelineLabels.getInterval2(), TimelineLabels.getInterval2()
        )
        // Dark mode pairs dark text with the gray gradient from createGradient, and light
        // text with the dark gradient.
        label.setTextColor(when {
            TimelineLabels.isDarkMode() -> darkTextColorAlt
            else -> lightTextColorAlt
        })
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
        AppUtils.setBackgroundDrawable(label, createGradient())
        return label
    }

    private fun createStartLabel(): TextView {
        val label = createLabelView()
        lastText = span.event.startDateText
        label.text = lastText

        val textWidth = ConfigStore.measureWidth(label)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Right-aligns the label so it ends interval10 before the span's start. For example,
        // startX 400, text width 120 and interval10 of 10 give a left margin of 270.
        val leftMargin = span.startX - textWidth - TimelineLabels.getInterval10()
        params.leftMargin = leftMargin
        params.topMargin =
            span.topY - TimelineLabels.getInterval5() * 2 - TimelineLabels.getInterval2()
        label.layoutParams = params
        return label
    }

    private fun createEndLabel(): TextView {
        val label = createLabelView()
        label.text = span.event.endDateText

        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The end label starts interval2 past the span's right edge and grows rightward, so it
        // needs no width measurement.
        params.leftMargin = span.startX + span.width + TimelineLabels.getInterval2()
        params.topMargin =
            span.topY - TimelineLabels.getInterval5() * 2 - TimelineLabels.getInterval2()
        label.layoutParams = params
        return label
    }

    private fun createNameView(): TextView {
        val name = MTextView(activity)
        AppUtils.setBackgroundDrawable(name, createGradient())
        name.text = span.event.description
        name.setPadding(
            TimelineLabels.getInterval2(), TimelineLabels.getInterval2(),
            TimelineLabels.getInterval2(), TimelineLabels.getInterval2()
        )
        name.setTextColor(when {
            TimelineLabels.isDarkMode() -> darkTextColor
            else -> lightTextColor
        })
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())

        // A description that AppUtils does not consider non-empty hides the name row, leaving only
        // the buttons.
        if (!AppUtils.isNotEmpty(span.event.description)) {
            name.visibility = View.GONE
        }
        return name
    }

    private fun buildInfoLayout(): LinearLayout {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL

        val width = span.maxWidth
        // Widens narrow spans to at least 300 dp, converted to pixels. If that conversion gives
        // 900 and maxWidth is 600, the block is 900 pixels wide.
        val finalWidth = when {
            span.maxWidth < AppUtils.dpToPixels(activity, minWidth) ->
                AppUtils.dpToPixels(activity, minWidth)

            else -> width
        }
        val params = RelativeLayout.LayoutParams(
            finalWidth,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = span.startX
        // The info block sits below the span's top by ConfigStore.lineOffset, while both date
        // labels sit above it.
        params.topMargin = span.topY + ConfigStore.lineOffset()
        layout.layoutParams = params

        layout.addView(createNameView())
        layout.addView(buildButtonRow())
        return layout
    }

    private fun createGradient(): GradientDrawable {
        val darkColor = intArrayOf(dimEndColor, dimStartColor)
        // BOTTOM_TOP puts the first colour at the bottom, so the more opaque end colour (alpha 220
        // dim or 240 gray) is at the bottom edge.
        val colors = when {
            TimelineLabels.isDarkMode() ->
                intArrayOf(grayEndColor, grayStartColor)

            else -> darkColor
        }
        // Each call creates a new drawable, so each view gets its own instance; the field only
        // keeps the most recent one.
        gradient = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors)
        gradient?.gradientType = GradientDrawable.LINEAR_GRADIENT
        return gradient!!
    }

    private fun createBookmarkIcon(): ImageView {
        bookmarkIcon = ImageView(activity)
        updateBookmarkIcon()
        bookmarkIcon?.setOnTouchListener(
            ImageClickTouchListener(
                { toggleBookmark() },
                R.drawable.ic_star_outlined_18px, R.drawable.ic_star_outlined_18px_bg
            )
        )
        return bookmarkIcon!!
    }

    private fun createEditButton(): ImageView {
        val button = ImageView(activity)
        button.setImageResource(R.drawable.ic_edit_18px)
        button.setOnTouchListener(
            ImageClickTouchListener(
                { openEditor() },
                R.drawable.ic_edit_18px, R.drawable.ic_edit_18px_bg
            )
        )
        return button
    }

    private fun createLinkButton(): ImageView {
        val button = ImageView(activity)
        button.setImageResource(R.drawable.ic_wikipedia_18px)
        button.setOnTouchListener(
            ImageClickTouchListener(
                { openLink() },
                R.drawable.ic_wikipedia_18px, R.drawable.ic_wikipedia_18px_bg
            )
        )
        return button
    }

    private fun toggleBookmark() {
        val bookmarkCount = activity.database!!.countBookmarks(span.event)
        // Zero bookmarks adds one, exactly one removes it, and more than one asks for confirmation
        // first.
        when {
            bookmarkCount <= 0 -> pickBookmarkList()
            else -> when (bookmarkCount) {
                1 -> {
                    val bookmarkId = activity.database!!.removeBookmark(span.event)
                    // After removal, the removed bookmark's row id is pushed to sync.
                    pushBookmark(bookmarkId); updateBookmarkIcon()
                }

                else -> showDuplicateDialog()
            }
        }
    }

    private fun openLink() {
        activity.setResumeSuppressed(true)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(span.event.wikiUrl))
        activity.startActivity(intent)
    }

    /**
     * Queues an async sync push of the given row of the bookmarks table.
     */
    private fun pushBookmark(bookmarkId: Long) {
        // A new HistorySync is constructed for each push.
        HistorySync(activity).pushRowAsync(DbHelper.getBookmarksTable(), bookmarkId)
    }

    private fun showListChooser(lists: ArrayList<String>) {
        val title = activity.getString(R.string.List)
        // This callback adds the bookmark to the chosen list, pushes it, reloads the entry list
        // and collapses viewArea. It does not refresh the star icon here.
        ItemsDialogFragment.show(activity, title, lists, { selected ->
            val listName = lists[selected]
            val bookmarkId = activity.database!!.addBookmarkToList(span.event, listName)
            pushBookmark(bookmarkId)
            TimelineLabels.setEntryList(activity.database!!.fetchEntryList())
            viewArea.collapse()
        }, true)
    }

    private fun showDuplicateDialog() {
        val dialog = MessageDialogHelper(activity, AppUtils.getLongerSide(activity))
        val title = activity.getString(R.string.ItemIsInSeveralBookmarks)
        // The first callback removes a bookmark for the event, pushes that row id and refreshes
        // the icon before dismissing. The second callback only dismisses.
        dialog.createDialog(title, "", {
            pushBookmark(activity.database!!.removeBookmark(span.event)); updateBookmarkIcon()
            dialog.dismiss()
        }) { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Called from init. The views are added to the container in the order start label, end label,
     * info block, so later ones draw on top.
     */
    fun setupViews() {
        startLabel = createStartLabel()
        endLabel = createEndLabel()
        infoLayout = buildInfoLayout()

        val container: ViewGroup = viewArea.container!!
        container.addView(startLabel)
        container.addView(endLabel)
        container.addView(infoLayout)
    }

    fun hide() {
        expanded = false
        startLabel?.visibility = View.GONE
        endLabel?.visibility = View.GONE
        infoLayout?.visibility = View.GONE
        // span is told after all three views are gone.
        span.onHide()
    }

    fun show() {
        when {
            // On an already expanded panel, show collapses viewArea and does nothing else here.
            expanded -> viewArea.collapse()
            else -> {
                viewArea.expand(this)
                expanded = true
                // The 300 constant that sets the minimum width also serves as the animation time
                // argument.
                val fadeAnimTime = minWidth
                ViewAnimations.fadeOutAndHide(startLabel!!, fadeAnimTime)

                when {
                    // The end label only gets the animation when its text differs from the start
                    // label's. Equal dates leave just the start label.
                    startLabel?.text.toString() != endLabel?.text.toString() ->
                        ViewAnimations.fadeOutAndHide(endLabel!!, fadeAnimTime)

                    else -> endLabel?.visibility = View.GONE
                }
                ViewAnimations.fadeOutAndHide(infoLayout!!, fadeAnimTime)
                span.onShow()
                updateBookmarkIcon()
            }
        }
    }

    fun openEditor() {
        val intent = Intent(activity, Create::class.java)
        // Create receives the edit flag and both the cloud id and the row id of the event. It is
        // launched through the activity's refreshLauncher.
        intent.putExtra(Create.editKey, true)
        intent.putExtra(Create.cloudIdKey, span.event.cloudId)
        intent.putExtra(Create.rowIdKey, span.event.rowId)
        activity.refreshLauncher.launch(intent)
    }

    /**
     * Colours are ARGB. The dim pair is black at alpha 200 and 220, and the gray pair is
     * 202,202,202 at alpha 220 and 240.
     */
    companion object {
        private const val textSize = 15
        private val lightTextColor = Color.parseColor("#ffffff")
        private val darkTextColor = Color.parseColor("#000000")
        private val lightTextColorAlt = Color.parseColor("#ffffff")
        private val darkTextColorAlt = Color.parseColor("#000000")
        private val dimStartColor = Color.argb(200, 0, 0, 0)
        private val dimEndColor = Color.argb(220, 0, 0, 0)
        private val grayStartColor = Color.argb(220, 202, 202, 202)
        private val grayEndColor = Color.argb(240, 202, 202, 202)
        private const val minWidth = 300
    }
}
