package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.view.View
import app.sync.StandIn
import app.timeline2.LimitStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Main as the launcher starts it, once its first timeline page is loaded. */
internal fun startMain(standIn: StandIn): Main = startMainController(standIn).get()

/** The same start; the controller then moves Main through its lifecycle. */
internal fun startMainController(standIn: StandIn): ActivityController<Main> {
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val started = Robolectric.buildActivity(Main::class.java, launch).setup()
    val main = started.get()
    standIn.waitFor { main.timeline!!.navigator!!.viewArea != null && main.pageDone() }
    return started
}

/** Runs [action] and waits until the page that it loads is shown and done, as [pageDone] tells. */
internal fun Main.reload(standIn: StandIn, action: () -> Unit): LimitStore {
    val scroller = timeline!!.navigator!!
    val old = scroller.viewArea
    action()
    standIn.waitFor { scroller.viewArea !== old && pageDone() }
    return scroller.viewArea!!
}

/** The shown page's first bars are placed and its ruler, built on a worker thread, is scrolled and shown. */
private fun Main.pageDone() = timeline!!.getLoadTask()?.status == AsyncTask.Status.FINISHED &&
    findViewById<View>(R.id.tickViews).visibility == View.VISIBLE

/** Builds the screen Main launched for a result, with the intent Main gave it. */
internal fun <T : Activity> Main.launched(cls: Class<T>): Pair<Intent, T> {
    val intent = shadowOf(this).nextStartedActivityForResult.intent
    org.junit.Assert.assertEquals(cls.name, intent.component!!.className)
    return intent to Robolectric.buildActivity(cls, intent).setup().get()
}

/** Hands the screen's result back to Main, as the system does when it finishes. */
internal fun Main.receive(request: Intent, screen: Activity) {
    val s = shadowOf(screen)
    shadowOf(this).receiveResult(request, s.resultCode, s.resultIntent)
    idle()
}
