/*
 * Keeps the local history and bookmark tables in step with a remote server over HTTP POST, and
 * signs the user up, logs them in and refreshes their tokens. A sync run loads the credentials
 * from preferences and sends the stored last sync date. It writes the returned rows the local copy
 * should take, then uploads local rows as one batch and stores the ids and timestamp in the reply.
 * The fields email, token, refreshToken, lastSyncDate and remoteTimestamp are shared state:
 * credentials must be loaded before any request that sends them, and the timestamp taken from a
 * batch reply is what the last sync date becomes. Plain-text replies such as "TOKEN OUTDATED" or
 * "WRONG_TOKEN" lead to one refresh-and-retry or to the sync settings being cleared. The companion
 * builds every URL from the current server setting and holds the posting helpers.
 */
package app.sync

import android.content.Context
import android.database.Cursor
import androidx.work.Data
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.AppUtils.logD
import app.prefs.DbHelper
import app.prefs.SecretEncoder
import com.selnevik.historytimeline.Helpers.SyncWorker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.AbstractMap

/**
 * Syncs the history and bookmark tables with the cloud server and handles the cloud
 * account (sign-up, login and token refresh).
 */
class HistorySync(ctx: Context) {

    private val context: Context = ctx
    private val prefs = AppPreferences(context)
    private val dbHelper = DbHelper(context)

    /**
     * Stays empty until loadCredentials runs; performSync stops early while email or token is
     * still empty.
     */
    private var email = ""
    private var token = ""
    private var refreshToken = ""
    /**
     * Replaced from preferences at the start of performSync; buildBatchJson reads it to pick rows,
     * so a batch built before that uses the default date.
     */
    private var lastSyncDate = AppUtils.getDefaultDate()
    /**
     * Filled by storeRemoteTimestamp after a batch reply that was accepted; while empty,
     * updateLastSyncDate falls back to the current time.
     */
    private var remoteTimestamp = ""

    /** Tables that take part in sync. */
    enum class SyncTable {
        HISTORY,
        BOOKMARKS,
        /**
         * tableName has no branch for LISTS, so it resolves to the history table name there.
         */
        LISTS
    }

    init {
        // Runs once per instance, before any of the fetch or update calls below can reach the
        // database helper.
        dbHelper.initialize()
    }

    /**
     * Called at the start of performSync and pushTableToCloud, so each run picks up tokens that an
     * earlier refresh or login wrote to preferences.
     */
    private fun loadCredentials() {
        // The non-null assertions throw NullPointerException if a preference getter returns null;
        // neither caller catches it.
        email = prefs.getSyncEmail()!!
        token = prefs.getCloudToken()!!
        refreshToken = prefs.getRefreshToken()!!
    }

    // ---- shared JSON/cursor helpers -------------------------------------------------

    /**
     * Trim (both ends) the cloud id the server returned for one row and, if it is a valid
     * cloud id, persist it locally via [DbHelper.updateSyncId].
     */
    private fun saveCloudId(table: String, rowId: String, cloudId: String) {
        // The predicate strips every character up to and including space at both ends, so " 42\n"
        // becomes "42".
        val trimmed = cloudId.trim { it <= ' ' }
        // Rejects status text the server can return in place of an id: empty, "LOGIN_FAILED",
        // anything containing "WRONG_TOKEN" or "Error", "TOKEN OUTDATED" and "0". For example
        // "812" is stored, and "0" leaves the row's id untouched.
        if (AppUtils.isNotEmpty(trimmed)
            && trimmed != "LOGIN_FAILED"
            && !trimmed.contains("WRONG_TOKEN")
            && trimmed != "TOKEN OUTDATED"
            && !trimmed.contains("Error")
            && trimmed != "0"
        ) {
            dbHelper.updateSyncId(table, rowId, trimmed)
        }
    }

    /**
     * For the associated-row column, replaces the local row id with the id the server knows
     * (the sync id for user items, the cloud id otherwise). Other columns pass through.
     */
    private fun resolveAssociatedId(value: String?, columnName: String, cursor: Cursor): String {
        // cursorToJson has already turned SQL NULL into an empty string before calling here.
        var strVal = AppUtils.nullToEmpty(value)
        if (columnName == DbHelper.assRowIdColumn()) {
            val localRowId = AppUtils.parseLongOrZero(strVal)
            // Reads the user-item flag from the row the cursor is on, so the cursor must include
            // that column and be positioned on the current row. A missing column throws
            // IllegalArgumentException, which makes cursorToJson return null for the whole table.
            // For example, an associated id of "17" with the flag set to 1 is sent as row 17's
            // sync id instead of 17.
            strVal = if (cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.isUserItemColumn())) == 1) {
                dbHelper.fetchSyncIdByRowid(localRowId).toString()
            } else {
                dbHelper.fetchCloudIdByRowid(localRowId).toString()
            }
        }
        return strVal
    }

    // ---- JSON builders --------------------------------------------------------------

    /** One-table payload for a single row. */
    private fun buildTableJson(table: String, rowId: Long): JSONObject {
        // The payload has the same shape as buildBatchJson, keyed by table name, so sendBatch and
        // the reply handling serve both. If cursorToJson returns null, JSONObject.put with a null
        // value removes the key and the payload is sent empty.
        val payload = JSONObject()
        val cursor = dbHelper.fetchRowForSync(table, rowId)
        try {
            payload.put(table, cursorToJson(cursor))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return payload
    }

    /** History and bookmark rows to upload, selected by [lastSyncDate]. */
    private fun buildBatchJson(): JSONObject {
        // Both tables are selected by lastSyncDate, so performSync must load that date first. A
        // failure in one table leaves only the other table's key.
        val payload = JSONObject()

        val historyTableName = DbHelper.getHistoryTable()
        val historyCursor = dbHelper.fetchHistoryForCloud(lastSyncDate)
        logD("getDataforCloud_History count " + historyCursor.count)
        try {
            payload.put(historyTableName, cursorToJson(historyCursor))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val bookmarksTableName = DbHelper.getBookmarksTable()
        val bookmarksCursor = dbHelper.fetchBookmarksForCloud(lastSyncDate)
        try {
            payload.put(bookmarksTableName, cursorToJson(bookmarksCursor))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return payload
    }

    /**
     * Turns each row into an object keyed by column name with every value as a string, and returns
     * them in cursor order. A null or empty cursor gives an empty array. Any exception while
     * reading returns null instead of a partial array.
     */
    fun cursorToJson(cc: Cursor?): JSONArray? {
        try {
            val resArray = JSONArray()
            if (cc != null && cc.count > 0) {
                val columnsCount = cc.columnCount
                cc.moveToFirst()
                while (!cc.isAfterLast) {
                    val newObj = JSONObject()
                    for (j in 0 until columnsCount) {
                        val columnName = cc.getColumnName(j)
                        // Checking the type first keeps SQL NULL out of the JSON as "". Numeric
                        // columns come through getString as text, so 5 is sent as "5".
                        val thisVal = if (cc.getType(j) == Cursor.FIELD_TYPE_NULL) "" else cc.getString(j)
                        newObj.put(columnName, resolveAssociatedId(thisVal, columnName, cc))
                    }
                    resArray.put(newObj)
                    cc.moveToNext()
                }
            }
            // The cursor is closed only on this normal path; the catch below returns without
            // closing it.
            cc?.close()
            return resArray
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // ---- server call ----------------------------------------------------------------

    /** Raw reply text and its parsed JSON, filled by [postJsonRequest]. */
    inner class ResponseHolder {
        /**
         * Stays null when no text was read or the text does not parse as JSON; text stays null
         * when the request itself failed.
         */
        var json: JSONObject? = null
        var text: String? = null
    }

    /**
     * POSTs [json] to [myurl] and returns the raw reply together with its parsed JSON.
     * Network failures are swallowed; a reply that is not JSON leaves json null.
     */
    fun postJsonRequest(json: JSONObject, myurl: String): ResponseHolder {
        val holder = ResponseHolder()
        var `is`: InputStream? = null
        try {
            val url = URL(myurl)
            val conn = url.openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 10 s to read, 15 s to connect.
            conn.readTimeout = 10000
            conn.connectTimeout = 15000
            conn.requestMethod = "POST"
            conn.doInput = true
            conn.doOutput = true
            conn.setRequestProperty("accept-charset", "UTF-8")
            val os = conn.outputStream
            val bw = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            bw.write(json.toString())
            bw.flush()
            // Closing the writer sends the body before the response is read.
            bw.close()
            os.close()
            conn.connect()
            // Reading the response code completes the request. getInputStream then throws
            // IOException for an HTTP error status, so an error reply leaves text null.
            conn.responseCode
            `is` = conn.inputStream
            holder.text = AppUtils.readStream(`is`, "UTF-8")
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            // swallowed
        } finally {
            try {
                `is`?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // When text is null, the !! throws and the catch below handles it like a non-JSON
            // reply.
            holder.json = JSONObject(holder.text!!)
        } catch (e: Exception) {
            // Not JSON (e.g. a plain status message) - leave json null
            e.printStackTrace()
            logD("resObj RES OBJ " + holder.text)
            logD("ERROR URL  ERROR URL $myurl")
            holder.json = null
        }
        return holder
    }

    /**
     * Wraps the batch with the current email and token. An empty reply returns false. "TOKEN
     * OUTDATED" allows one refresh and retry, "WRONG_TOKEN" clears the sync settings, and text
     * starting with "Error" (any case) or a reply that is not JSON returns false. Only a JSON
     * reply stores the returned ids and the timestamp.
     */
    fun sendBatch(batchObj: JSONObject, tokenRefreshed: Boolean): Boolean {
        try {
            val postObj = JSONObject()
            postObj.put("email", email)
            postObj.put("token", token)
            postObj.put("myBatch", batchObj)

            val holder = postJsonRequest(postObj, syncBatchUrl)

            if (AppUtils.isNotEmpty(holder.text)) {
                if (holder.text == "TOKEN OUTDATED") {
                    // tokenRefreshed limits this to a single retry, so a second outdated reply
                    // returns false rather than looping.
                    if (!tokenRefreshed && refreshAccessToken()) {
                        // The retry builds a new request around the same batch; refreshAccessToken
                        // has already put the new token in the field this reads.
                        return sendBatch(batchObj, true)
                    }
                    return false
                } else {
                    if (holder.text!!.contains("WRONG_TOKEN")) {
                        handleWrongToken()
                        return false
                    }
                    if (holder.text!!.startsWith("Error", true)) {
                        return false
                    }
                    if (holder.json == null) {
                        return false
                    }
                    applyReturnedIds(holder.json)
                    storeRemoteTimestamp(holder.json)
                }
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Expects each table name as a key with an array of {mobile_rowId, sync_id} objects. For
     * example {"mobile_rowId":"5","sync_id":"812"} under the history table's name stores 812 for
     * local row 5. A missing key or a null reply throws, which ends the loop, but entries saved
     * before the throw stay saved.
     */
    fun applyReturnedIds(resObj: JSONObject?) {
        try {
            for (table in SyncTable.values()) {
                val tableName = RequestHelper.tableName(table)
                if (resObj!!.has(tableName)) {
                    val entries = resObj.getJSONArray(tableName)
                    for (i in 0 until entries.length()) {
                        val dbObj = entries.getJSONObject(i)
                        saveCloudId(
                            tableName,
                            dbObj.getString(ROW_ID_KEY),
                            dbObj.getString(SYNC_ID_KEY)
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun storeRemoteTimestamp(resObj: JSONObject?) {
        // Cleared first so a reply without the key leaves it empty, and updateLastSyncDate then
        // uses the current time.
        remoteTimestamp = ""
        try {
            var v = resObj!!.getString("remoteSyncTimeStamp")
            // getString returns a JSON array value as its JSON text, so stripping the brackets and
            // then the quotes turns ["t1"] into t1.
            v = v.replace("\\[|\\]".toRegex(), "")
            v = v.replace("\"".toRegex(), "")
            remoteTimestamp = v
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts the email and refresh token. "TOKEN NOT FOUND" or "EMAIL NOT FOUND" turns sync off and
     * returns false, and "ERROR" returns false. Any other reply must be JSON carrying both tokens;
     * an empty reply from a network failure fails to parse and returns false.
     */
    fun refreshAccessToken(): Boolean {
        val postObj = JSONObject()
        try {
            postObj.put("email", email)
            postObj.put("token_r", refreshToken)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val resResult = RequestHelper.postJson(postObj, refreshTokenUrl)

        if (AppUtils.isNotEmpty(resResult)) {
            if (resResult == "TOKEN NOT FOUND" || resResult == "EMAIL NOT FOUND") {
                resetSyncState()
                return false
            } else if (resResult == "ERROR") {
                return false
            }
        }

        try {
            val resObj = JSONObject(resResult)
            val token = resObj.getString("token")
            val tokenRefresh = resObj.getString("refreshToken")

            // Length checks reject short status strings. The access token is saved even when the
            // refresh token then fails its check, but the fields change only when both pass.
            if (token.length > 10) {
                prefs.setCloudToken(token)
                if (tokenRefresh.length > 10) {
                    prefs.setRefreshToken(tokenRefresh)
                    this.token = token
                    refreshToken = tokenRefresh
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun resetSyncState() {
        // The tokens are left in preferences; clearing the email alone stops the next performSync
        // at its credential check.
        prefs.setSyncEnabled(false)
        prefs.setSyncEmail("")
        prefs.setCloudUserId(0)
    }

    fun handleWrongToken() {
        // The flag is written before the sync settings are cleared.
        prefs.setWrongTokenProblem(true)
        resetSyncState()
    }

    // ---- full sync: receive + push --------------------------------------------------

    private fun receiveFromCloud(): Boolean {
        logD("START receiveFromCloud")

        // The class field lastSyncDate is passed in, so the server only sees the date loaded by
        // performSync.
        val cloudJson = fetchCloudData(syncUrl, lastSyncDate, false)

        // A null reply (a non-JSON reply or an error) fails the receive, as does a failure while
        // applying rows; "[]" (nothing new) comes back as empty lists.
        return if (cloudJson != null) {
            // Both steps run before the && is applied, so bookmarks are still applied when the
            // history step fails.
            val historyOk = receiveHistory(cloudJson, true)
            val bookmarksOk = receiveBookmarks(cloudJson, true)
            historyOk && bookmarksOk
        } else false
    }

    /**
     * Sends a URL-encoded form rather than JSON. A network IOException leaves the reply empty and
     * returns null, and any other exception returns null at once. A reply of "[]" becomes empty
     * history and bookmarks arrays, so the receive steps succeed with nothing to apply.
     */
    fun fetchCloudData(myUrl: String, lastSyncDate: String, tokenRefreshed: Boolean): JSONObject? {
        // The parameter lastSyncDate shadows the field of the same name within this method.
        val postData = ArrayList<AbstractMap.SimpleEntry<String?, String?>>()
        postData.add(AbstractMap.SimpleEntry("lastSyncDate", lastSyncDate))
        postData.add(AbstractMap.SimpleEntry("email", email))
        postData.add(AbstractMap.SimpleEntry("token", token))

        var resResult = ""
        var `is`: InputStream? = null

        try {
            val url = URL(myUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.readTimeout = 10000
            conn.connectTimeout = 15000
            conn.requestMethod = "POST"
            conn.doInput = true
            conn.doOutput = true
            val os = conn.outputStream
            val bw = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            bw.write(RequestHelper.buildQuery(postData))
            bw.flush()
            bw.close()
            os.close()
            conn.connect()
            conn.responseCode
            `is` = conn.inputStream
            resResult = AppUtils.readStream(`is`, "UTF-8")
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            try {
                `is`?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (AppUtils.isNotEmpty(resResult)) {
            // When no retry is allowed or the refresh fails, execution carries on to parsing
            // "TOKEN OUTDATED" as JSON, which fails and returns null.
            if (resResult == "TOKEN OUTDATED") {
                logD("TOKEN OUTDATED tokenRefreshed $tokenRefreshed")
                if (!tokenRefreshed && refreshAccessToken()) {
                    return fetchCloudData(myUrl, lastSyncDate, true)
                }
            } else if (resResult.contains("WRONG_TOKEN")) {
                logD("WRONG_TOKEN")
                handleWrongToken()
                return null
            } else if (resResult == "EMAIL NOT FOUND") {
                resetSyncState()
                logD("getDataFromCloud EMAIL NOT FOUND")
                return null
            }

            logD("result $resResult")
            if (resResult == "[]") {
                return JSONObject().put("history", JSONArray()).put("bookmarks", JSONArray())
            }
            return try {
                JSONObject(resResult)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        return null
    }

    /**
     * For each cloud bookmark, finds the local row it points to by ass_rowid. A user item
     * (is_user_item not 0) is matched through the user-row lookup and sync id, anything else
     * through the history lookup and cloud id. It writes only when that row exists and the local
     * date is the default date or isAfterDate(local, cloud) holds. A missing field throws, which
     * stops the loop and returns false, but rows written before that stay written.
     */
    fun receiveBookmarks(cloudJson: JSONObject, tokenRefreshed: Boolean): Boolean {
        try {
            val bookmarksArray = cloudJson.getJSONArray("bookmarks")
            logD("receiveFromCloud  history: $bookmarksArray")

            for (i in 0 until bookmarksArray.length()) {
                val dataObj = bookmarksArray.getJSONObject(i)

                val cloudModifiedDate = dataObj.getString("date")
                val cloudId = dataObj.getLong("_id")
                val isUserItem = dataObj.getInt("is_user_item")
                val associatedId = dataObj.getLong("ass_rowid")

                val localModifiedDate: String
                val localRowId: Long

                if (isUserItem == 0) {
                    localRowId = dbHelper.findHistoryRowId(associatedId)
                    localModifiedDate = dbHelper.fetchDateByCloudId(DbHelper.getBookmarksTable(), cloudId)
                } else {
                    localRowId = dbHelper.findUserRowId(associatedId)
                    localModifiedDate = dbHelper.fetchDateBySyncId(DbHelper.getBookmarksTable(), cloudId)
                }

                // A local row id of 0 or less means no match, so that entry is skipped without an
                // error.
                if (localRowId > 0) {
                    if (localModifiedDate == AppUtils.getDefaultDate()
                        || AppUtils.isAfterDate(localModifiedDate, cloudModifiedDate, AppUtils.getDateTimeFormat())
                    ) {
                        val listId = dataObj.getString("bookmark_list")
                        val status = dataObj.getString("status")
                        val retDate = dataObj.getString("date")

                        dbHelper.updateBookmarkFromCloud(
                            cloudId, localRowId, listId, status, isUserItem, retDate
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * History entries are matched only by sync id in the history table. They are written when the
     * local date is the default date or isAfterDate(local, cloud) holds. Every listed field is
     * required; one missing field aborts the loop and returns false after earlier rows were
     * already stored.
     */
    fun receiveHistory(cloudJson: JSONObject, tokenRefreshed: Boolean): Boolean {
        try {
            val historyArray = cloudJson.getJSONArray("history")
            logD("receiveFromCloud  history: $historyArray")

            if (historyArray.length() > 0) {
                // Set as soon as any history arrives, before any row is applied, so it stays set
                // even when the loop later fails.
                prefs.setShowFilterMyEntries(true)
            }

            for (i in 0 until historyArray.length()) {
                val dataObj = historyArray.getJSONObject(i)

                val cloudModifiedDate = dataObj.getString("date")
                val cloudId = dataObj.getLong("_id")
                val parentId = dataObj.getLong("parent_id")

                val localModifiedDate = dbHelper.fetchDateBySyncId(DbHelper.getHistoryTable(), cloudId)

                if (localModifiedDate == AppUtils.getDefaultDate()
                    || AppUtils.isAfterDate(localModifiedDate, cloudModifiedDate, AppUtils.getDateTimeFormat())
                ) {
                    val title = dataObj.getString("title")
                    val description = dataObj.getString("description")
                    val category = dataObj.getString("category")
                    val year = dataObj.getLong("year")
                    val month = dataObj.getInt("month")
                    val day = dataObj.getInt("day")
                    val endYear = dataObj.getLong("end_year")
                    val endMonth = dataObj.getInt("end_month")
                    val endDay = dataObj.getInt("end_day")
                    val startWobble = dataObj.getInt("start_wobble")
                    val endWobble = dataObj.getInt("end_wobble")
                    val chronology = dataObj.getString("chronology")
                    val level = dataObj.getInt("level")
                    val wikiLink = dataObj.getString("wikiLink")
                    val status = dataObj.getString("status")
                    // The stored language setting is attached to each applied row, not a value
                    // from the cloud.
                    val userLanguage = prefs.getLanguage()!!
                    val retDate = dataObj.getString("date")

                    val stored = dbHelper.updateHistoryFromCloud(
                        cloudId, parentId, title, description, category, year, month, day,
                        endYear, endMonth, endDay, startWobble, endWobble, chronology, level,
                        wikiLink, userLanguage, retDate, status
                    )

                    logD("syncItemFromCloud bln: $stored")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    private fun sendBatchToCloud(): Boolean {
        // Built after the receive step in performSync and selected by the same lastSyncDate.
        val myBatch = buildBatchJson()
        logD("START sendBatchToCloud $myBatch")
        return sendBatch(myBatch, false)
    }

    // ---- credentials / login --------------------------------------------------------

    /** Schedules the background sync job when sync is enabled. */
    fun startSync(useDelay: Boolean) {
        logD("START SYNC " + prefs.isSyncEnabled())

        // Does nothing unless sync is enabled.
        if (!prefs.isSyncEnabled()) {
            return
        }

        // Without a delay, the job is queued only when shouldShowReviewPrompt is true; with a
        // delay that check is skipped.
        if (!useDelay && !prefs.shouldShowReviewPrompt()) {
            return
        }

        if (prefs.getStartsWhenFirstSynced() != 0) {
            prefs.saveStartsWhenFirstSynced()
        }

        triggerSyncWorker()
    }

    /**
     * Receives changes from the cloud, then sends local changes; the last sync date is only
     * updated when both steps succeed.
     */
    fun performSync(): Boolean {
        // The send step runs even when the receive step failed, but the result is true only when
        // both succeed. For example, a failed receive and a good send return false and leave the
        // last sync date unchanged, so the next run asks again from the same date.
        if (!AppUtils.isNetworkAvailable(context)) {
            return false
        }

        loadCredentials()
        if (!AppUtils.isNotEmpty(email) || !AppUtils.isNotEmpty(token)) {
            logD("Sync EMAIL OR TOKEN IS NULL")
            return false
        }

        // Throws NullPointerException if the stored date is null; this must happen before
        // buildBatchJson reads the field.
        lastSyncDate = prefs.getLastDateSync()!!
        logD("MMM lastSyncDate: $lastSyncDate")

        val successReceive = receiveFromCloud()
        if (!successReceive) {
            logD("PROBLEM RECEIVE FROM CLOUD")
        }

        var success = false
        val successSend = sendBatchToCloud()
        if (!successSend) {
            logD("PROBLEM sendBatchToCloud")
        } else {
            success = successReceive
        }

        if (success) {
            updateLastSyncDate()
        }

        return success
    }

    /** Stores the server's timestamp, or the current time if none came back, as last sync date. */
    fun updateLastSyncDate() {
        // remoteTimestamp comes from the most recent accepted batch reply on this instance.
        val newSyncDate = if (AppUtils.isNotEmpty(remoteTimestamp)) {
            logD("updateLastSyncDate $remoteTimestamp")
            remoteTimestamp
        } else {
            AppUtils.formatDate(AppUtils.getDateTimeFormat(), true)
        }
        logD("remoteTimestamp $remoteTimestamp")
        logD("UPDATE LAST SYNC DATE $newSyncDate")
        prefs.setLastDateSync(newSyncDate)
        // The last sync time is recorded alongside the date.
        prefs.setLastTimeSync()
    }

    /**
     * Creates a cloud account. Returns 1 on success, 0 if the account exists, -2 if it exists
     * as a Google sign-up and -1 on error.
     */
    fun createCloudAccount(email: String, password: String, username: String): Int {
        // Plain-text status replies are checked first. Any other reply must be JSON with token,
        // refreshToken and user_id; a missing field or an empty reply from a network failure ends
        // in -1.
        try {
            val postData = ArrayList<AbstractMap.SimpleEntry<String?, String?>>()
            postData.add(AbstractMap.SimpleEntry("email", email))
            postData.add(AbstractMap.SimpleEntry("password", password))
            postData.add(AbstractMap.SimpleEntry("username", username))
            postData.add(AbstractMap.SimpleEntry("fromMobile", "true"))

            val resResult = RequestHelper.postForm(signupUrl, postData)
            logD("result CLOUD CREATE ACCOUNT $resResult")

            if (resResult == "ERROR") {
                return -1
            } else if (resResult == "ACCOUNT EXISTS") {
                return 0
            } else if (resResult == "ACCOUNT EXISTS GooglePlusSignUp") {
                return -2
            }

            try {
                val obj = JSONObject(resResult)
                val token = obj.getString("token")
                val tokenRefresh = obj.getString("refreshToken")
                val userId = obj.getInt("user_id")

                if (userId > 0) {
                    // Saved as soon as it is positive, even if the token checks below then fail
                    // and the method returns -1.
                    prefs.setCloudUserId(userId.toLong())
                }
                if (token.length > 10) {
                    prefs.setCloudToken(token)
                    // Returns 1 only when both tokens are longer than 10 characters; both are also
                    // copied into the fields so later requests use them at once.
                    if (tokenRefresh.length > 10) {
                        prefs.setRefreshToken(tokenRefresh)
                        this.token = token
                        this.refreshToken = tokenRefresh
                        return 1
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * Fetches the password hash stored for [email], encodes the password with it and then
     * logs in with the encoded password.
     */
    fun loginWithHashCheck(email: String, password: String): Int {
        // A reply shorter than 11 characters, such as "" from a network failure or "FAILURE",
        // counts as an error and gives -1. Otherwise the result is whatever login returns.
        val hash = fetchPasswordHash(email)
        if (hash != null) {
            if (hash == "ERROR") return -1
            if (hash.length > 10) {
                return login(
                    email,
                    if (AppUtils.isNotEmpty(password)) SecretEncoder(hash).encode(password) else password,
                    "",
                    false
                )
            }
        }
        return -1
    }

    /** Requests the login challenge (password hash) for [email]; "ERROR" on failure. */
    fun fetchPasswordHash(email: String): String? {
        // The reply is returned untrimmed of meaning: postForm already trims it, and a thrown
        // exception becomes "ERROR".
        return try {
            val postData = ArrayList<AbstractMap.SimpleEntry<String?, String?>>()
            postData.add(AbstractMap.SimpleEntry("email", email))
            postData.add(AbstractMap.SimpleEntry("fromMobile", "true"))
            RequestHelper.postForm(loginChallengeUrl, postData)
        } catch (e: Exception) {
            e.printStackTrace()
            "ERROR"
        }
    }

    /**
     * Submits the login. Returns 0 on success, 1 on wrong credentials, 2 if the email is
     * unknown, 3 if no hash is set and -1 otherwise.
     */
    fun login(
        email: String,
        password: String,
        username: String,
        isGoogleSignIn: Boolean
    ): Int {
        // A Google sign-in adds its flag and the username. Success needs a JSON reply whose token
        // and refreshToken are both longer than 10 characters; user_id is optional. A JSON reply
        // with short tokens returns -1 without checking the status strings.
        try {
            val postData = ArrayList<AbstractMap.SimpleEntry<String?, String?>>()
            postData.add(AbstractMap.SimpleEntry("email", email))
            postData.add(AbstractMap.SimpleEntry("password", password))
            postData.add(AbstractMap.SimpleEntry("fromMobile", "true"))
            postData.add(AbstractMap.SimpleEntry("historyTimelineLogin", "true"))

            if (isGoogleSignIn) {
                postData.add(AbstractMap.SimpleEntry("googlePlusSignIn", "true"))
                postData.add(AbstractMap.SimpleEntry("username", username))
            }

            val resResult = RequestHelper.postForm(loginUrl, postData)

            try {
                val obj = JSONObject(resResult)
                val token = obj.getString("token")
                logD("MMM ToKEN AFTER LOGIN")
                val tokenRefresh = obj.getString("refreshToken")
                // Missing user_id counts as 0, which skips saving the user id.
                val userId = if (obj.has("user_id")) obj.getInt("user_id") else 0

                if (userId > 0) {
                    prefs.setCloudUserId(userId.toLong())
                }

                if (token.length > 10) {
                    prefs.setCloudToken(token)
                    if (tokenRefresh.length > 10) {
                        prefs.setRefreshToken(tokenRefresh)
                        this.token = token
                        this.refreshToken = tokenRefresh
                        return 0
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                logD("LOGIN RESULT $resResult")
                // Status strings are only examined when the reply failed to parse as JSON.
                if (resResult == "WRONG PASSWORD" || resResult == "WRONG CREDENTIAL") {
                    return 1
                } else if (resResult == "EMAIL NOT FOUND") {
                    return 2
                } else if (resResult == "NO HASH SET") {
                    return 3
                } else if (resResult == "ERROR") {
                    return -1
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    /** Pushes one row in the background when the network is available. */
    fun pushRowAsync(table: String, rowId: Long) {
        // The network check runs on the calling thread; the push result is discarded once it runs
        // in the background.
        if (!AppUtils.isNetworkAvailable(context)) {
            return
        }
        AppUtils.runInBackground { pushTableToCloud(table, rowId) }
    }

    /** Pushes a single row of [table] to the cloud. */
    fun pushTableToCloud(table: String, rowId: Long): Boolean {
        // Loads credentials but not lastSyncDate, because the single-row payload is not selected
        // by date. An outdated token here also gets one refresh and retry through sendBatch.
        loadCredentials()
        val batch = buildTableJson(table, rowId)
        logD("push to Cloud $batch")
        return sendBatch(batch, false)
    }

    fun triggerSyncWorker() {
        // The START_SYNC flag and the "startSync" name are handed to SyncWorker.enqueue.
        val data = Data.Builder()
        data.putBoolean("START_SYNC", true)
        SyncWorker.enqueue(context, data, "startSync")
    }

    /**
     * These URLs are built on each use, so the server URL setting (AppPreferences.getServerUrl)
     * takes effect at once.
     */
    companion object RequestHelper {
        /**
         * Each getter re-reads the server URL on every access, so no URL is cached between calls.
         */
        private val ajaxServerUrl get() = AppPreferences.getServerUrl() + "/ajaxServer/"
        private val remoteHistoryUrl get() = AppPreferences.getServerUrl() + "/remote/history/"
        private val googlePlusAccessUrl get() = remoteHistoryUrl + "request_access_google_plus_history.php"
        private val loginChallengeUrl get() = remoteHistoryUrl + "login_historyapp_request_challenge.php"
        private val loginUrl get() = remoteHistoryUrl + "login_history_app.php"
        private val signupUrl get() = remoteHistoryUrl + "signup_history_app.php"
        private val syncUrl get() = remoteHistoryUrl + "synchistory.php"
        private val syncBatchUrl get() = remoteHistoryUrl + "sync_batch_history.php"
        private val refreshTokenUrl get() = AppPreferences.getServerUrl() + "/remote/history/refreshHistoryToken.php"
        /**
         * Keys read from each entry of a batch reply by applyReturnedIds.
         */
        private const val ROW_ID_KEY = "mobile_rowId"
        private const val SYNC_ID_KEY = "sync_id"

        /** URL-encodes the pairs as a form body (key=value&...). */
        @Throws(UnsupportedEncodingException::class)
        fun buildQuery(params: List<AbstractMap.SimpleEntry<String?, String?>>): String {
            // Each key and value is encoded as UTF-8 and the pairs are joined with "&" in list
            // order. For example ("lastSyncDate","x y") and ("email","a&b") give
            // "lastSyncDate=x+y&email=a%26b". A null key makes URLEncoder throw.
            val result = StringBuilder()
            var first = true
            for (pair in params) {
                val key = pair.key
                val value = pair.value
                if (first) {
                    first = false
                } else {
                    result.append("&")
                }
                result.append(URLEncoder.encode(key, "UTF-8"))
                result.append("=")
                result.append(URLEncoder.encode(AppUtils.nullToEmpty(value), "UTF-8"))
            }
            return result.toString()
        }

        fun tableName(updateType: SyncTable): String {
            // Any other value, including LISTS, falls back to the history table name.
            if (updateType == SyncTable.HISTORY) {
                return DbHelper.getHistoryTable()
            }
            if (updateType == SyncTable.BOOKMARKS) {
                return DbHelper.getBookmarksTable()
            }
            return DbHelper.getHistoryTable()
        }

        /** POSTs [json] and returns the raw reply, or "" on failure. */
        fun postJson(json: JSONObject, myurl: String): String {
            // Unlike postJsonRequest, it sets no accept-charset header and returns the reply
            // untrimmed. An HTTP error status raises IOException at getInputStream and ends as "".
            var `is`: InputStream? = null
            try {
                val url = URL(myurl)
                val conn = url.openConnection() as HttpURLConnection
                conn.readTimeout = 10000
                conn.connectTimeout = 15000
                conn.requestMethod = "POST"
                conn.doInput = true
                conn.doOutput = true
                val os = conn.outputStream
                val bw = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                bw.write(json.toString())
                bw.flush()
                bw.close()
                os.close()
                conn.connect()
                conn.responseCode
                `is` = conn.inputStream
                return AppUtils.readStream(`is`, "UTF-8")
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                // swallowed
            } finally {
                try {
                    `is`?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return ""
        }

        /**
         * POSTs [params] as a form and returns the trimmed reply; "" on a network error and
         * "FAILURE" on any other error.
         */
        fun postForm(myUrl: String, params: List<AbstractMap.SimpleEntry<String?, String?>>): String {
            // A network failure or an HTTP error status, both IOException, gives ""; any other
            // exception gives "FAILURE". Callers compare the result with exact status strings,
            // which is why it is trimmed.
            var `is`: InputStream? = null
            var resResult: String
            try {
                val url = URL(myUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.readTimeout = 10000
                conn.connectTimeout = 15000
                conn.requestMethod = "POST"
                conn.doInput = true
                conn.doOutput = true
                val os = conn.outputStream
                val bw = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                bw.write(buildQuery(params))
                bw.flush()
                bw.close()
                os.close()
                conn.connect()
                conn.responseCode
                `is` = conn.inputStream
                resResult = AppUtils.readStream(`is`, "UTF-8")
            } catch (e: IOException) {
                e.printStackTrace()
                resResult = ""
            } catch (e: Exception) {
                e.printStackTrace()
                resResult = "FAILURE"
            } finally {
                try {
                    `is`?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return AppUtils.nullToEmpty(resResult).trim { it <= ' ' }
        }
    }
}
