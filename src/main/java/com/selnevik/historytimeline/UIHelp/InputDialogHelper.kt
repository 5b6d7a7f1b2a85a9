/*
 * Builds and shows a text input dialog whose OK button, Cancel button and Enter key pass the typed
 * text to callbacks. The constructor stores the activity, the inflater and a width. createDialog
 * inflates and styles the layout, binds the buttons through DialogButtonBinder, shows the dialog
 * and then sets its minimum width. inputField and dialog are only set by createDialog, so dismiss
 * and showFullscreen must run after it.
 */
package com.selnevik.historytimeline.UIHelp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.selnevik.historytimeline.R
import app.prefs.AppUtils
import app.prefs.FontProvider
import app.prefs.KeyboardUtils

class InputDialogHelper(ctx: Activity, width: Int) {
    var activity: Activity? = null
        private set
    private var dialog: AlertDialog? = null

    var inputField: EditText? = null
        private set

    private var dialogView: View? = null
    private var inflater: LayoutInflater? = null
    private var density: Float = 0.toFloat()
    private var width: Int = 0


    init {
        this.width = width
        init(ctx)
    }

    private fun init(act: Activity) {
        activity = act

        // Get the screen's density scale
        density = act.resources.displayMetrics.density

        inflater = act.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // A width of zero or less falls back to the display width; a 1080 px display then gives a
        // minimum dialog width of 864.
        if (this.width <= 0) {
            this.width = act.windowManager.defaultDisplay.width
        }
    }

    fun dismiss() {
        // Throws if createDialog has not run yet, because inputField is still null.
        KeyboardUtils.hideKeyboard(activity!!, inputField!!)
        if (dialog != null) dialog!!.dismiss()
    }

    fun createDialog(
            title: String, subtitle: String,
            onOk: ((Any?) -> Unit)?,
            onCancel: ((Any?) -> Unit)?,
            buttonGreenOverride: String?,
            buttonRedOverride: String?): AlertDialog {
        var buttonGreen = buttonGreenOverride
        var buttonRed = buttonRedOverride
        dialogView = inflater?.inflate(R.layout.z_dialog_input_mtext, null)

        dialogView?.setBackgroundResource(FontProvider.backgroundRes)

        inputField = dialogView?.findViewById<View>(R.id.inputfield_txt_search) as EditText

        val vTitle = dialogView?.findViewById<View>(R.id.title) as MTextView
        val vSubTitle = dialogView?.findViewById<View>(R.id.subtitle) as MTextView

        val divider = dialogView?.findViewById<View>(R.id.view_divider1)

        divider?.setBackgroundResource(0)

        inputField?.setTextColor(FontProvider.inputTextColor)
        if (AppUtils.isNotEmpty(title)) {

            vTitle.setTextColor(FontProvider.textColor)
        } else {
            vTitle.visibility = View.GONE
        }
        if (AppUtils.isNotEmpty(subtitle)) {

            vSubTitle.setTextColor(FontProvider.textColor)
            vSubTitle.text = subtitle
        } else {
            vSubTitle.visibility = View.GONE
        }

        if (!AppUtils.isNotEmpty(title) && !AppUtils.isNotEmpty(subtitle)) {
            if (divider != null) {
                divider.visibility = View.GONE
            }
        }

        // The keyboard request goes out before the dialog is built or shown, with a delay argument
        // of 500.
        KeyboardUtils.showKeyboardDelayed(activity!!, inputField!!, 500)

        val builder = AlertDialog.Builder(activity)
        vTitle.text = title
        dialog = builder.create()

        // OK passes the current text but leaves the dialog open; the caller must dismiss it.
        val okAction: (Any?) -> Unit = {
            val str = inputField?.text.toString()
            onOk?.invoke(str)
        }
        // Cancel hands the text to onCancel when one was given, and closes the dialog either way.
        val cancelAction: (Any?) -> Unit = {
            if (onCancel != null) {
                val str = inputField?.text.toString()
                onCancel.invoke(str)
            }
            KeyboardUtils.hideKeyboard(activity!!, inputField!!)
            dismiss()
        }

        // okAction and cancelAction are never null, so DialogButtonBinder keeps both buttons even
        // when onOk or onCancel is null.
        DialogButtonBinder(activity!!, dialogView!!, okAction, cancelAction)
        val btnOK = dialogView?.findViewById<View>(R.id.btnOK) as MTextView
        // A label is only replaced by a non-empty string; otherwise the layout's own text stays.
        if (AppUtils.isNotEmpty(buttonGreen)) {
            btnOK.text = buttonGreen
        }
        val btnCancel = dialogView?.findViewById<View>(R.id.btnCancel) as MTextView
        if (AppUtils.isNotEmpty(buttonRed)) {
            btnCancel.text = buttonRed
        }

        dialog?.setView(dialogView, 0, 0, 0, 0)
        dialog?.show()

        // This is set after show. width / 5 * 4 uses integer division, so 1083 gives 216 * 4 =
        // 864.
        dialogView?.minimumWidth = width / 5 * 4

        // Enter calls onOk directly rather than okAction and consumes only the key-down event;
        // key-up and all other keys fall through to the field.
        inputField?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        val str = inputField?.text.toString()
                        if (onOk != null) onOk.invoke(str)
                        return true
                    }
                }
                return false
            }
        })

        return dialog!!
    }

    /**
     * Replaces the field's content with str by clearing it and then appending.
     */
    fun setText(str: String) {
        inputField?.setText("")
        inputField?.append(str)
    }

    /**
     * Shows the dialog and sets FLAG_FULLSCREEN on its window; without an earlier createDialog the
     * window lookup throws.
     */
    fun showFullscreen() {
        dialog?.show()

        val window = dialog!!.window
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }


}
