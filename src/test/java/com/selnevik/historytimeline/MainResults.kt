package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import app.sync.StandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Main as the launcher starts it, once its first timeline page is loaded. */
internal fun startMain(standIn: StandIn): Main {
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val main = Robolectric.buildActivity(Main::class.java, launch).setup().get()
    standIn.waitFor {
        main.timeline!!.navigator!!.viewArea != null &&
            main.timeline!!.getLoadTask()?.status == AsyncTask.Status.FINISHED
    }
    return main
}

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
