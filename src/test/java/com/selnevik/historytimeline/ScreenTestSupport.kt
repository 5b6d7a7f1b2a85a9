package com.selnevik.historytimeline

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.prefs.DbHelper
import app.timeline.HistoryEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the screen tests: taps as the touch listeners expect them, dialogs, a stored event. */
internal fun app(): Context = RuntimeEnvironment.getApplication()

/** Drops database handles of earlier tests and keeps the app off any real host. */
internal fun resetApp() {
    DbHelper.prepare()
    useServer()
}

/** Points the app's server at a closed loopback port (app.sync.StandIn points it at the stand-in). */
internal fun useServer() {
    app().getSharedPreferences("MyPrefs", 0).edit().putString("SERVER_URL", "http://127.0.0.1:9").commit()
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A press and a release on the spot: what ClickTouchListener and ImageClickTouchListener take as a tap. */
internal fun tap(v: View) {
    val t = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val e = MotionEvent.obtain(t, t, action, 1f, 1f, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }
    idle()
}

internal fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

internal fun tapInDialog(id: Int) = tap(latestDialog().findViewById(id))

/** Taps row [index] of the ItemsDialogFragment the activity shows. */
internal fun pickItem(act: FragmentActivity, index: Int) {
    idle()
    val f = act.supportFragmentManager.findFragmentByTag("DialogItems") as DialogFragment
    tap(f.requireView().findViewById<LinearLayout>(R.id.container).getChildAt(index))
}

internal fun db(): DbHelper = DbHelper(app()).apply { open() }

/** Stores an event in the local database and returns its row id. */
internal fun storeEvent(title: String, cloudId: Long = 0, year: Long = 1900, lang: String = "eng"): Long {
    val e = HistoryEvent()
    e.title = title
    e.description = "about $title"
    e.category = "Event#Europe"
    e.level = 3
    e.cloudId = cloudId
    e.language = lang
    e.getStart().setYear(year)
    e.getEnd().setYear(year + 1)
    e.getStart().computeDecimal()
    e.getEnd().computeDecimal()
    return db().insertItem(e, false)
}
