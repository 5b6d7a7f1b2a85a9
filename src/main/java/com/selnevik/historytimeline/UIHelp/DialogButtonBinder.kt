/*
 * Sets up the OK and Cancel buttons of an already inflated dialog layout. A button with a callback
 * gets a ClickTouchListener that calls it, and a button whose callback is null is removed from the
 * layout.
 */
package com.selnevik.historytimeline.UIHelp

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import com.selnevik.historytimeline.R

class DialogButtonBinder(ctx: Context, layout: View, onOk: ((Any?) -> Unit)?, onCancel: ((Any?) -> Unit)?) {


    init {

        // The layout must contain btnOK and btnCancel as MTextView, or the casts throw.
        val btnOK = layout.findViewById<View>(R.id.btnOK) as MTextView
        val btnCancel = layout.findViewById<View>(R.id.btnCancel) as MTextView

        // Both buttons get the same background and the same two color resources with the default
        // slop, so OK and Cancel look alike and differ only in their text.
        if (onOk != null) {

            btnOK.gravity = Gravity.CENTER
            btnOK.setTextColor(Color.WHITE)

            btnOK.setBackgroundResource(R.color.db_btn_green)
            btnOK.setOnTouchListener(ClickTouchListener(onOk, null,
                    R.color.db_btn_green, R.color.db_btn_green_p, ClickTouchListener.getDefaultSlop()))

        } else {
            btnOK.visibility = View.GONE
        }

        if (onCancel != null) {

            btnCancel.setTextColor(Color.WHITE)

            btnCancel.gravity = Gravity.CENTER
            btnCancel.setBackgroundResource(R.color.db_btn_green)

            btnCancel.setOnTouchListener(ClickTouchListener(onCancel, null,
                    R.color.db_btn_green, R.color.db_btn_green_p, ClickTouchListener.getDefaultSlop()))
        } else {
            btnCancel.visibility = View.GONE
        }

    }
}
