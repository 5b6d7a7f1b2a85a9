package app.sync

import android.database.sqlite.SQLiteDatabase
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.HistoryEvent
import com.selnevik.historytimeline.Main
import com.selnevik.historytimeline.R
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistorySyncTest {
    @get:Rule
    val standIn = StandIn()
    /**
     * Lazy, so the helper is built on first use inside a test, after the rule's before() has run
     * DbHelper.prepare() and set up the context. A plain initializer would run when the class is
     * constructed, before the rule.
     */
    private val db by lazy { DbHelper(standIn.ctx).apply { open() } }

    /** An own event saved the way Create saves it. */
    private fun ownEvent(title: String): Long {
        val event = HistoryEvent()
        event.setTitle(title)
        event.getStart().setYear(2001)
        event.getEnd().setYear(2001)
        // The USER flag is what the tests below rely on when own rows are sent and rows from
        // elsewhere are looked up with findUserRowId.
        event.setFlag("USER")
        return db.insertItem(event, false)
    }

    /**
     * Reads sync_id of a bookmark straight from the database file through a separate read-only
     * connection. A value above 0 is taken as "sent to the server".
     */
    private fun bookmarkSyncId(rowId: Long): Long =
        SQLiteDatabase.openDatabase(db.getDbFilePath()!!, null, SQLiteDatabase.OPEN_READONLY).use { d ->
            d.rawQuery("SELECT sync_id FROM bookmarks WHERE _id = ?", arrayOf(rowId.toString())).use { it.moveToFirst(); it.getLong(0) }
        }

    /**
     * Builds the JSON body for sync_batch_history.php: the account email and token, plus the rows
     * under myBatch keyed by the history table name.
     */
    private fun batch(token: String, history: JSONArray) = JSONObject().put("email", "ada@example.org").put("token", token)
        .put("myBatch", JSONObject().put(DbHelper.getHistoryTable(), history)).toString()

    @Test
    fun syncOnAppStartSendsOwnRowsAndReceivesRowsFromElsewhere() {
        // The tablet row is posted raw, as another device would send it, and the server's reply
        // gives the sync_id it assigned. That id is later used to find the copy the app receives.
        standIn.signUp()
        val rowId = ownEvent("Founded the chess club")
        val bookmark = db.addBookmarkToList(db.getEventById(rowId)!!, "Mine")
        val fromTablet = JSONObject().put("_id", "7").put("title", "Moved to Leeds").put("year", "1999").put("flags", "USER")
        val reply = standIn.post("sync_batch_history.php", batch(standIn.prefs.getCloudToken()!!, JSONArray().put(fromTablet)))
        val tabletId = JSONObject(reply).getJSONArray("history").getJSONObject(0).getLong("sync_id")

        HistorySync(standIn.ctx).startSync(false) // Main.onStart: SyncWorker START_SYNC runs performSync

        // One startSync(false) is expected to send both the own event and its bookmark, pull in
        // the tablet's event and move the last sync date off its default.
        assertTrue(db.fetchSyncIdByRowid(rowId) > 0)
        assertTrue(bookmarkSyncId(bookmark) > 0)
        assertEquals("Moved to Leeds", db.getEventById(db.findUserRowId(tabletId))!!.getTitle())
        assertNotEquals(AppUtils.getDefaultDate(), standIn.prefs.getLastDateSync())
    }

    @Test
    fun savedEventAndBookmarkArePushedOneByOne() {
        standIn.signUp()
        val sync = HistorySync(standIn.ctx)
        val rowId = ownEvent("First marathon")
        // pushRowAsync works off the main thread, so waitFor idles the main looper until the row's
        // sync id appears.
        sync.pushRowAsync(DbHelper.getHistoryTable(), rowId)
        standIn.waitFor { db.fetchSyncIdByRowid(rowId) > 0 }
        val bookmark = db.addBookmarkToList(db.getEventById(rowId)!!, "Sport")
        // The bookmark is pushed only after its event has a sync id; the server's copy must carry
        // that id as ass_rowid.
        sync.pushRowAsync(DbHelper.getBookmarksTable(), bookmark)
        standIn.waitFor { bookmarkSyncId(bookmark) > 0 }

        // A form-encoded read of everything changed since 2010, as another device would ask for
        // it.
        val seen = JSONObject(standIn.post("synchistory.php",
            "lastSyncDate=2010-01-01+00%3A00%3A00&email=ada%40example.org&token=" + standIn.prefs.getCloudToken()))
        assertEquals("First marathon", seen.getJSONArray("history").getJSONObject(0).getString("title"))
        assertEquals(db.fetchSyncIdByRowid(rowId), seen.getJSONArray("bookmarks").getJSONObject(0).getLong("ass_rowid"))
    }

    @Test
    fun outdatedTokenIsRefreshedAndTheSyncRetried() {
        standIn.signUp()
        val rowId = ownEvent("Learnt to sail")
        val oldToken = standIn.prefs.getCloudToken()
        // Two hours on the server's clock make the stored token outdated, so performSync has to
        // refresh it before the upload succeeds.
        standIn.server.passTime(Duration.ofHours(2))

        assertTrue(HistorySync(standIn.ctx).performSync())
        assertNotEquals(oldToken, standIn.prefs.getCloudToken())
        assertTrue(db.fetchSyncIdByRowid(rowId) > 0)
    }

    @Test
    fun wrongTokenTurnsSyncOffAndLeavesTheWarningForTheNextStart() {
        standIn.signUp()
        // the same account logs in on another device: the token kept here is no longer the current one
        val challenge = standIn.post("login_historyapp_request_challenge.php", "email=ada%40example.org")
        // The login password is Base64 of the challenge followed by the account password. A
        // successful login issues a new token, which leaves the one stored in the app stale.
        val encoded = java.util.Base64.getEncoder().encodeToString((challenge + "analytical").toByteArray())
        standIn.post("login_history_app.php", "email=ada%40example.org&password=" + java.net.URLEncoder.encode(encoded, "UTF-8"))

        // A rejected token is expected to turn sync off and clear the email rather than retry.
        assertFalse(HistorySync(standIn.ctx).performSync())
        assertFalse(standIn.prefs.isSyncEnabled())
        assertEquals("", standIn.prefs.getSyncEmail())
        // the next two starts: the warning once
        Robolectric.buildActivity(Main::class.java).setup()
        assertEquals(standIn.ctx.getString(R.string.wrongtokenproblem), ShadowToast.getTextOfLatestToast())
        // The toast is reset between starts, so null after the second start means no new warning
        // was shown.
        ShadowToast.reset()
        Robolectric.buildActivity(Main::class.java).setup()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedRefreshOrUnknownAccountTurnsSyncOffWithoutAdvancingTheSyncDate() {
        standIn.signUp()
        ownEvent("Planted an oak")
        // An unknown refresh token plus an outdated access token forces a refresh that fails.
        standIn.prefs.setRefreshToken("refresh-token-of-an-old-install")
        standIn.server.passTime(Duration.ofHours(2))
        val before = standIn.prefs.getLastDateSync()
        assertFalse(HistorySync(standIn.ctx).performSync())
        assertFalse(standIn.prefs.isSyncEnabled())
        assertEquals(before, standIn.prefs.getLastDateSync())

        // A second case in the same test: sync is switched back on for an email the server does
        // not know.
        standIn.prefs.setSyncEmail("nobody@example.org") // EMAIL NOT FOUND
        standIn.prefs.setSyncEnabled(true)
        assertFalse(HistorySync(standIn.ctx).performSync())
        assertFalse(standIn.prefs.isSyncEnabled())
        assertEquals("", standIn.prefs.getSyncEmail())
    }

    @Test
    fun aFailedReceiveKeepsTheSyncDateThoughTheUploadWentThrough() {
        standIn.signUp()
        val rowId = ownEvent("Visited Rome")
        // between app and stand-in: the receive gets an HTTP error, the upload is passed on
        val gate = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        gate.createContext("/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            val reply = if (name == "synchistory.php") null else standIn.post(name, String(ex.requestBody.readBytes())).toByteArray()
            ex.sendResponseHeaders(if (reply == null) 500 else 200, reply?.size?.toLong() ?: -1)
            ex.responseBody.use { reply?.let(it::write) }
        }
        gate.start()
        try {
            // The app reads its server URL from this preference, so from here on its requests go
            // through the proxy.
            standIn.ctx.getSharedPreferences("MyPrefs", 0).edit().putString("SERVER_URL", "http://127.0.0.1:${gate.address.port}").commit()
            val before = standIn.prefs.getLastDateSync()
            assertFalse(HistorySync(standIn.ctx).performSync())
            // The upload still assigns a sync id, but the failed receive must leave the sync date
            // where it was.
            assertTrue(db.fetchSyncIdByRowid(rowId) > 0)
            assertEquals(before, standIn.prefs.getLastDateSync())
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            gate.stop(0)
        }
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        standIn.signUp()
        val rowId = ownEvent("Offline entry")
        // Clears every network, so performSync must fail before anything is sent and the row keeps
        // sync id 0.
        standIn.offline()
        assertFalse(HistorySync(standIn.ctx).performSync())
        assertEquals(0L, db.fetchSyncIdByRowid(rowId))
    }
}
