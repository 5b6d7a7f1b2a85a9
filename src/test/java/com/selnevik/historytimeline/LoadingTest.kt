/*
 * Tests the Loading screen on a prepared database. Online, it downloads the catalogue, fills the
 * English database and opens Main in a cleared task. Offline, it toasts NoInternetConnection and
 * then finishes.
 */
package com.selnevik.historytimeline

import android.content.Intent
import android.os.Looper
import app.prefs.DbHelper
import app.sync.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadingTest {

    @get:Rule
    val standIn = StandIn()

    @Before
    fun reset() = DbHelper.prepare()

    @Test
    fun downloadsTheCatalogueAndOpensMain() {
        val act = Robolectric.buildActivity(Loading::class.java).setup().get()
        standIn.waitFor { act.isFinishing }
        val main = shadowOf(act).nextStartedActivity
        assertEquals(Main::class.java.name, main.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK removes Loading from the task, so back from Main cannot return
        // to it.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // the English part of the stand-in's catalogue now fills the English database
        val english = File("stubs/historyserver/catalogue.tsv").readLines().count { it.split("\t").getOrNull(1) == "eng" }
        assertEquals(english, DbHelper(app(), "data_eng").apply { open() }.count())
    }

    @Test
    fun withoutNetworkItSaysSoAndCloses() {
        standIn.offline()
        val act = Robolectric.buildActivity(Loading::class.java).setup().get()
        assertEquals(act.getString(R.string.NoInternetConnection), ShadowToast.getTextOfLatestToast())
        // The screen finishes some time after the toast, so the looper is advanced one second
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(act.isFinishing)
    }
}
