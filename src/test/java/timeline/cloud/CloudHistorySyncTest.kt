package timeline.cloud

import app.prefs.DbHelper
import app.sync.StandIn
import app.timeline.HistoryEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudHistorySyncTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun uploadedItemIsReturnedByTheNextFetch() {
        val item = HistoryEvent()
        item.setTitle("Opening of the Channel Tunnel")
        item.getStart().setYear(1994)
        item.getEnd().setYear(1994)
        var reply: String? = null
        val sync = CloudHistorySync(standIn.ctx)
        sync.uploadItemAsync(item, false) { reply = it }
        standIn.waitFor { reply != null }
        assertEquals("OK", reply)

        sync.fetchItems(0, "2025-06-01 00:00:00", 1000, false, false)
        val titles = DbHelper(standIn.ctx).apply { open() }.loadItems("eng").map { it.getTitle() }
        assertEquals(listOf("Opening of the Channel Tunnel"), titles)
    }

    @Test
    fun withoutNetworkNothingIsFetchedOrSent() {
        standIn.offline()
        val sync = CloudHistorySync(standIn.ctx)
        assertFalse(sync.fetchItems(0, "", 1000, false, false))
        var reply: String? = null
        sync.uploadItemAsync(HistoryEvent().apply { setTitle("Lost") }, false) { reply = it }
        standIn.waitFor { reply != null }
        assertEquals("NoInternet", reply)
    }
}
