/*
 * Builds a dialog with a title, a message and optional OK and Cancel buttons, then shows it
 * resized for phone or tablet. createDialog inflates and styles the layout and lets
 * DialogButtonBinder show or hide each button depending on whether its callback is null. It then
 * adjusts the labels and text size and stores the AlertDialog without showing it. show displays
 * that stored dialog and resizes it, so createDialog must run first.
 */
package com.selnevik.historytimeline.UIHelp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import com.selnevik.historytimeline.R
import app.prefs.AppUtils
import app.prefs.FontProvider

class MessageDialogHelper(act: Activity, width: Int) {

    private var activity: Activity? = null
    private var dialog: AlertDialog? = null

    private var inflater: LayoutInflater? = null
    private var density: Float = 0.toFloat()

    private var width: Int = 0

    private var useDefaultButtons: Boolean = false

    private var positiveText: String? = null
    private var negativeText: String? = null


    private var cancelListener: DialogInterface.OnCancelListener? = null


    private var resBackground = R.drawable.z_dialog_background3
    private var resDivider = R.drawable.z_dialog_divider4
    private var resTextColor = Color.WHITE


    init {

        init(act, width)
    }

    /**
     * Converts dp to px with rounding; 600 dp at density 1.5 gives 900.5, which truncates to 900.
     */
    private fun dpToPx(i: Int): Int {
        return (i * density + 0.5f).toInt()
    }

    private fun init(act: Activity, w: Int) {

        activity = act

        width = w

        // Get the screen's density scale
        density = act.resources.displayMetrics.density

        inflater = act.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        resBackground = R.drawable.z_dialog_background3
        resDivider = R.drawable.z_dialog_divider3
        resTextColor = Color.WHITE

    }

    fun dismiss() {
        if (dialog != null) dialog!!.dismiss()
    }

    fun createDialog(
            title: String?, message: String?, onOk: ((Any?) -> Unit)?,
            onCancel: ((Any?) -> Unit)?
    ): AlertDialog {

        val dialogView = inflater!!.inflate(R.layout.z_dialog_message, null)
        dialogView.setBackgroundResource(R.drawable.general_rounded_btn)

        // With no width the minimum is 250 px; a width of 1000 gives 200 * 4 = 800.
        dialogView.minimumWidth = (if (width != 0) width / 5 * 4 else 250)


        val divider = dialogView.findViewById<View>(R.id.view_divider)
        divider.setBackgroundResource(0)

        val vTitle = dialogView.findViewById<View>(R.id.title) as MTextView
        vTitle.setTextColor(FontProvider.textColor)

        // topMarginOn records whether a title is shown; it only decides whether the divider
        // background is cleared again when there is a message but no title.
        var topMarginOn = 0
        if (title != null && title.isNotEmpty()) {
            vTitle.text = title

            vTitle.visibility = View.VISIBLE
            topMarginOn = 1
        } else {
            vTitle.visibility = View.GONE
        }

        val vSubTitle = dialogView.findViewById<View>(R.id.textMessage) as MTextView
        vSubTitle.setTextColor(FontProvider.textColor)


        if (message != null && message.isNotEmpty()) {

            vSubTitle.text = message

            vSubTitle.visibility = View.VISIBLE

            if (topMarginOn == 0) {
                divider.setBackgroundResource(0)
            }
        } else {
            vSubTitle.visibility = View.GONE
        }


        // A null onOk or onCancel hides that button, so passing both as null gives a dialog with
        // no buttons.
        DialogButtonBinder(activity!!, dialogView, onOk, onCancel)


        val btnOk = dialogView.findViewById<View>(R.id.btnOK) as MTextView
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancel) as MTextView

        // The small text size is set before the labels, and labels set later keep it. positiveText
        // and negativeText override the default strings when they are non-empty.
        if (AppUtils.isTinyPhone(activity!!)) {
            btnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        if (useDefaultButtons) {
            btnOk.text = activity!!.getString(R.string.okay)
            btnCancel.text = activity!!.getString(R.string.cancel)
        }

        if (AppUtils.isNotEmpty(positiveText)) {
            btnOk.text = positiveText
        }

        if (AppUtils.isNotEmpty(negativeText)) {
            btnCancel.text = negativeText
        }


        val builder = AlertDialog.Builder(activity)
        // The cancel listener is set on the builder so the created dialog carries it.
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener)
        }

        // The view is attached with zero spacing and the dialog is not shown; the caller calls
        // show.
        dialog = builder.create()
        dialog?.setView(dialogView, 0, 0, 0, 0)

        return dialog!!
    }

    fun show() {

        dialog?.show()
        // dialog must already exist. resizeDialog gets the tablet check and DEFAULT_WIDTH
        // converted to px, which is 1200 px at density 2.
        AppUtils.resizeDialog(activity!!, dialog!!, AppUtils.isTabletSized(activity!!), dpToPx(DEFAULT_WIDTH))

    }

    companion object {
        private val DEFAULT_WIDTH = 600
    }

}
