/*
 * Shows and hides the soft keyboard through the system input method service, using a view's window
 * token to hide it and a focused EditText to show it.
 */
package app.prefs

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils {

    /**
     * A null view does nothing; the view only supplies the window token.
     */
    fun hideKeyboard(act: Activity, view: View?) {
        if (view != null) {
            val inputMethodManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Focus is requested at once, but showSoftInput runs after delayMillis (200 by default) on the
     * EditText's message queue.
     */
    fun showKeyboardDelayed(act: Activity, editText: EditText, delayMillis: Int = 200) {
        editText.requestFocus()
        editText.postDelayed(Runnable {
            val inputMethodManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(editText, 0)
        } , delayMillis.toLong())
    }
}
