/*
 * Checks the two UIHelp dialog helpers on a bare AppCompatActivity. MessageDialogHelper, given a
 * null title and a null cancel callback, hides the title and the cancel button, and its OK runs
 * the callback. InputDialogHelper passes the typed text to both of its callbacks. It leaves
 * closing to the caller on OK and Enter, while Cancel closes the dialog itself.
 */
package com.selnevik.historytimeline

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.historytimeline.UIHelp.InputDialogHelper
import com.selnevik.historytimeline.UIHelp.MessageDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    private val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun messageDialogConfirmsAndHidesButtonsWithoutCallback() {
        val answers = ArrayList<Any?>()
        val d = MessageDialogHelper(act, 1080)
        d.createDialog(null, "Really?", { answers.add("ok"); d.dismiss() }, null)
        d.show()
        val dialog = latestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.title).visibility)
        assertEquals("Really?", dialog.findViewById<TextView>(R.id.textMessage).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnCancel).visibility)
        tapInDialog(R.id.btnOK)
        assertEquals(listOf<Any?>("ok"), answers)
        // The dialog is closed only because the OK callback itself calls dismiss.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun inputDialogPassesTheTextOnOkEnterAndCancel() {
        val answers = ArrayList<Any?>()
        val d = InputDialogHelper(act, 1080)
        // Arguments in order: title, an empty subtitle (hence the hidden subtitle view), OK
        // callback, cancel callback, OK label Go, and a final null.
        d.createDialog("Name", "", { answers.add("ok:$it") }, { answers.add("cancel:$it") }, "Go", null)
        d.setText("Ada")
        d.showFullscreen()
        val dialog = latestDialog()
        assertEquals("Go", dialog.findViewById<TextView>(R.id.btnOK).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.subtitle).visibility)
        tapInDialog(R.id.btnOK)
        // Enter on the input field fires the OK callback a second time, hence ok:Ada twice in the
        // answers.
        dialog.findViewById<EditText>(R.id.inputfield_txt_search)
            .dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue(dialog.isShowing) // OK and Enter leave closing to the caller
        tapInDialog(R.id.btnCancel)
        assertEquals(listOf<Any?>("ok:Ada", "ok:Ada", "cancel:Ada"), answers)
        assertFalse(dialog.isShowing)
    }
}
