/*
 * Lets the user type a time into an inline field over the timeline and jump the timeline to it.
 * bind fills the field, places the container under an x position and opens the keyboard. An IME
 * action calls commitEdit, and the IME back key or the cancel button calls hideEditor. The
 * container and field are looked up once, during construction, so the activity layout must already
 * be inflated.
 */
package app.timeline2

import app.prefs.AppUtils
import app.prefs.KeyboardUtils
import app.timeline.TimelineLabels
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.UIHelp.EditText_BE
import com.selnevik.historytimeline.UIHelp.HintHelper
import kotlin.math.roundToLong

class InlineEditor(private val activity: Main) {

    private var editText: EditText_BE? = null
    private var editing = false
    private var currentValue = 0.0
    private var currentIndex = 0
    /**
     * Kotlin runs property initializers in declaration order, so this must stay after editText;
     * otherwise editText's null initializer would overwrite the value buildRoot assigns.
     */
    private val rootLayout: LinearLayout = buildRoot()

    private fun buildRoot(): LinearLayout {
        val root = activity.findViewById<LinearLayout>(R.id.inlineEditContainer)
        editText = root.findViewById(R.id.editText)
        editText?.imeOptions = EditorInfo.IME_ACTION_GO
        editText?.setOnImeBackListener { hideEditor() }
        editText?.setOnEditorActionListener { editor, actionId, _ ->
            when {
                actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE -> commitEdit()
            }
            // Returning false leaves the action unconsumed, so the default IME handling still runs
            // after commitEdit.
            false
        }
        root.findViewById<View>(R.id.btnCancel).setOnClickListener { hideEditor() }
        return root
    }

    fun commitEdit() {
        val time = AppUtils.parseLongOrZero(editText!!.text.toString())
        val moved = activity.timeline!!.jumpToTime(time)
        // Only a successful jump closes the editor; otherwise it stays open with the typed text.
        // The hint below is scheduled in both cases.
        when {
            moved -> hideEditor()
        }
        HintHelper.INSTANCE.scheduleHint(activity, activity.settings!!, HintHelper.HintType.ZoomOutForOverview, 2)
    }

    fun hideEditor() {
        editing = false
        rootLayout.visibility = View.GONE
        KeyboardUtils.hideKeyboard(activity, editText)
    }

    fun bind(value: Double, index: Int, holder: TimelineScroller) {
        currentValue = value
        currentIndex = index
        positionEditor(index, defaultTopMargin, holder)
        // For NaN the field keeps whatever text it already held, and selectAll selects that
        // instead.
        when {
            !value.isNaN() -> editText?.setText(value.roundToLong().toString())
        }
        editText?.selectAll()
        KeyboardUtils.showKeyboardDelayed(activity, editText!!)
        showEditor()
    }

    fun positionEditor(index: Int, topMargin: Int, holder: TimelineScroller) {
        val params = rootLayout.layoutParams as RelativeLayout.LayoutParams
        // Centres the editor on index. For example, with an interval200 of 200, index 50 gives
        // -50, which the left clamp raises to 0.
        var leftMargin = index - TimelineLabels.getInterval200() / 2
        val viewWidth = holder.getScrollView().width
        // The right-edge clamp runs first, so a view narrower than the editor gives a negative
        // margin that the left clamp then sets to 0.
        when {
            (leftMargin + TimelineLabels.getInterval200()) > viewWidth ->
                leftMargin = viewWidth - TimelineLabels.getInterval200()
        }
        when {
            leftMargin < 0 -> leftMargin = 0
        }
        params.leftMargin = leftMargin
        params.topMargin = topMargin
        params.width = TimelineLabels.getInterval200()
        rootLayout.layoutParams = params
    }

    fun reset() = hideEditor()

    fun showEditor() {
        editing = true
        rootLayout.visibility = View.VISIBLE
    }

    companion object {
        private const val defaultTopMargin = 0
    }
}
