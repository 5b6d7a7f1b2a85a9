/*
 * Launches Main with the last catalogue load set four days in the past and checks the background
 * fetch that Main schedules. After the main looper has idled for three seconds, item 13 is stored
 * with its newer title and the German item 113 is not. The last fetch date has also changed.
 */
package com.selnevik.historytimeline.Helpers

import android.os.Looper
import app.prefs.DbHelper
import app.sync.StandIn
import com.selnevik.historytimeline.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun mainEnqueuesTheBackgroundFetchThatStoresItemsNewerThanTheLastFetch() {
        // the catalogue was loaded once, four days ago
        standIn.ctx.getSharedPreferences("MyPrefs", 0).edit()
            .putLong("LAST_TIME_LOAD_SERVER", System.currentTimeMillis() - Duration.ofDays(4).toMillis()).commit()
        // Kept to show afterwards that the fetch wrote a new last-fetch date.
        val before = standIn.prefs.getLastDateFetch()

        Robolectric.buildActivity(Main::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // Main.fetchIfNeeded, then SyncWorker FETCH_ITEMS

        // A separate DbHelper on the same context reads what the worker stored.
        val db = DbHelper(standIn.ctx).apply { open() }
        assertEquals("End of the Western Roman Empire", db.getItemByCloudId(13)!!.getTitle()) // newer than the shipped data
        assertNull(db.getItemByCloudId(113)) // German
        assertNotEquals(before, standIn.prefs.getLastDateFetch())
    }
}
