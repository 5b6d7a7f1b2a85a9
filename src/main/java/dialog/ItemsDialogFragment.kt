/*
 * Shows a dialog with a list of text choices and passes the tapped row's index to a callback
 * supplied by the caller, then closes. The caller passes the title, labels and callback through
 * setItems, usually by way of Factory.show, before the fragment is shown. onCreate converts dp
 * sizes to pixels using the screen density. onCreateView then inflates the layout, binds the title
 * and container, and fills the container with one row per label. Nothing is written to the
 * instance state, so a recreated dialog dismisses itself.
 */
package dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.UIHelp.ClickTouchListener
import app.prefs.AppUtils
import app.prefs.FontProvider

class ItemsDialogFragment : DialogFragment() {

    /**
     * An empty or null title hides the title bar in bindViews.
     */
    private var title: String? = ""
    private var items: ArrayList<String>? = null
    /**
     * Receives the zero-based position of the tapped label; populateItems replaces a null value
     * with a no-op, so rows never get a null callback.
     */
    private var onItemClick: ((Int) -> Unit)? = null

    /**
     * Set by bindViews; populateItems needs it to be bound first.
     */
    private var container: LinearLayout? = null

    // region Style & layout

    private var smallTextSize: Int = 18
    private var largeTextSize: Int = 20
    /**
     * Fixed at false, so populateItems builds every row with createTextRow, and each row holds its
     * own divider.
     */
    private val showIcons = false
    private var icons: List<Int>? = null
    private var itemBackground: Int = 0
    private var highlightColor: Int = 0
    private var textColor: Int = 0

    /**
     * Zero until onCreate reads the display metrics, so dpToPx returns 0 for every input before
     * then.
     */
    private var density: Float = 0f
    private var textPadding: Int = 0
    private var largePadding: Int = 0
    private var itemPadding: Int = 0
    private var smallPadding: Int = 0

    /**
     * Rounds to the nearest pixel: at density 2.75, 15 dp gives 41.25 + 0.5 = 41.75, truncated to
     * 41.
     */
    private fun dpToPx(dp: Int): Int = (dp * density + 0.5f).toInt()

    private fun createDivider(): View {
        return View(requireContext()).apply {
            setBackgroundColor(Color.LTGRAY)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(dp = 1)
            )
        }
    }

    private fun createIconView(resourceId: Int): ImageView {
        return ImageView(requireContext()).apply {
            setImageResource(resourceId)
        }
    }

    private fun createIconRow(index: Int, label: String, onClick: (Int) -> Unit): View {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(itemPadding, 0, itemPadding, 0)
            gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
            setBackgroundResource(itemBackground)

            // A tap calls onClick with this row's index and then dismisses the dialog.
            setOnTouchListener(
                ClickTouchListener(
                    { _ -> onClick(index); dismiss() },
                    null,
                    itemBackground,
                    highlightColor,
                    ClickTouchListener.getDefaultSlop()
                )
            )

            addView(createIconView(icons!![index]))

            addView(createLabelView(label))
        }
    }

    /**
     * isLast leaves out the bottom divider, so N rows get N-1 dividers.
     */
    private fun createTextRow(index: Int, title: String, onClick: (Int) -> Unit, isLast: Boolean): View {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundResource(itemBackground)

            setOnTouchListener(
                ClickTouchListener(
                    { _ ->  onClick(index); dismiss() },
                    itemBackground,
                    highlightColor
                )
            )

            addView(createTitleView(title))

            if (!isLast) addView(createDivider())
        }
    }

    private fun createTitleView(label: String): TextView {
        return TextView(requireContext()).apply {
            text = label
            setPadding(textPadding, textPadding, textPadding, textPadding)
            // DIP units keep this text the same size whatever the user's font scale, unlike the SP
            // size in createLabelView.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize.toFloat())
            setTextColor(textColor)
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    private fun createLabelView(label: String): TextView {
        return TextView(requireContext()).apply {
            text = label
            setPadding(itemPadding, itemPadding, itemPadding, itemPadding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize.toFloat())
            setTextColor(textColor)
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    // endregion

    fun setItems(title: String?, items: ArrayList<String>, onItemsClick: (Int) -> Unit) {
        this.title = title
        this.items = items
        this.onItemClick = onItemsClick
    }

    private fun populateItems() {
        // With no items the dialog shows only the title and an empty container.
        val items = items ?: return
        if (onItemClick == null) onItemClick = {}

        val size = items.size
        for (i in 0 until size) {
            val item = items[i]
            val isLastItem = i == size - 1

            val itemView = if (showIcons) createIconRow(i, item, onItemClick!!)
            else createTextRow(i, item, onItemClick!!, isLastItem)

            container!!.addView(itemView)

            if (!isLastItem && showIcons) container!!.addView(createDivider())
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    fun bindViews(layout: View) {
        layout.setBackgroundResource(FontProvider.dialogBackground())

        val titleContainer = layout.findViewById<View>(R.id.titlecontainer)
        val titleView = layout.findViewById<View>(R.id.titleview) as TextView

        // The title is shown only when AppUtils.isNotEmpty accepts it; otherwise its container is
        // set to GONE and takes no space.
        val titleVisibility: Int = if (AppUtils.isNotEmpty(title)) {
            titleView.text = title
            View.VISIBLE
        } else
            View.GONE

        titleContainer.visibility = titleVisibility
        titleContainer.setBackgroundResource(FontProvider.titleBackground())
        titleView.setTextColor(FontProvider.titleTextColor())

        // Looked up here because populateItems adds rows to it right after this call.
        container = layout.findViewById<View>(R.id.container) as LinearLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system, the title, items and callback are gone: close instead of showing it empty.
        if (savedInstanceState != null) dismiss()

        // onCreate runs before onCreateView, so density and the paddings derived from it are ready
        // when rows are built.
        density = resources.displayMetrics.density
        textPadding = dpToPx(dp = 15)
        largePadding = dpToPx(dp = 25)
        itemPadding = dpToPx(dp = 10)
        smallPadding = dpToPx(dp = 5)
        itemBackground = R.drawable.dialog_text_item_background
        highlightColor = FontProvider.highlightColor()
        textColor = FontProvider.textColor()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = inflater.inflate(R.layout.dialog_items, container, false)

        // Order matters: bindViews sets container, which populateItems dereferences with !!.
        bindViews(layout)
        populateItems()

        return layout
    }

    companion object Factory {
        /**
         * The tag "DialogItems" registers the fragment with the manager; cancelable decides
         * whether back presses and outside taps close it.
         */
        fun show(act: FragmentActivity, title: String?, items: ArrayList<String>, onItemClick: (Int) -> Unit, cancelable: Boolean) {
            ItemsDialogFragment().apply {
                setItems(title, items, onItemClick)
                isCancelable = cancelable
            }.show(act.supportFragmentManager, "DialogItems")
        }

        /**
         * Delegates to show with the same arguments and returns Unit.
         */
        fun create(act: FragmentActivity, title: String?, items: ArrayList<String>, onItemClick: (Int) -> Unit, cancelable: Boolean) =
            show(act, title, items, onItemClick, cancelable)
    }
}
