/*
 * Synchronizes timeline events with a remote server through HTTP form posts. Creating a
 * CloudHistorySync opens its DbHelper at once, so the database is ready before any import.
 * fetchItems builds request parameters and posts them to the fetch endpoint. It passes the parsed
 * JSON to importItems, which saves each event locally and then advances the stored sync markers.
 * Uploads go the other way: uploadItemAsync runs sendItem on a background thread, which posts the
 * event's pairs plus flags to the create endpoint. All HTTP goes through the companion's post,
 * which returns failures as text instead of throwing.
 */
package timeline.cloud

import android.content.Context
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.timeline.HistoryEvent
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.Main
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.AbstractMap
import java.util.ArrayList

class CloudHistorySync(ctx: Context) {
    private var context: Context = ctx
    private var itemDatabase: DbHelper = DbHelper(context)

    /**
     * Runs before syncStore is created, because Kotlin runs property initializers and init blocks
     * in declaration order; callers never open the database themselves.
     */
    init {
        itemDatabase.open()
    }

    private var syncStore: AppPreferences = AppPreferences(context)

    companion object {
        val MAX_LINES = 1000
        // Built on each use, so the server URL setting (AppPreferences.getServerUrl) takes effect at
        // once.
        private val BASE_URL get() = "${AppPreferences.getServerUrl()}/remote/history/"
        private val CREATE_URL get() = BASE_URL + "create.php"
        private val FETCH_URL get() = BASE_URL + "fetch_items.php"

        /** SyncWorker (Java) reaches the companion through this field. */
        @JvmField
        val companion: Companion = this
        fun getMaxLines(): Int = MAX_LINES

        // Posts the form values to the url and returns the response body, or an error text
        private fun post(list: List<*>, url: String): String {
            var stream: InputStream? = null
            val result: String
            try {
                val httpConnection = URL(url).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: 10 s to read, 15 s to connect.
                httpConnection.readTimeout = 10000
                httpConnection.connectTimeout = 15000
                httpConnection.requestMethod = "POST"
                httpConnection.doInput = true
                httpConnection.doOutput = true
                // Getting the output stream already opens the connection, so the body is written
                // first and the later connect() call is ignored by HttpURLConnection.
                val outputStream: OutputStream = httpConnection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
                writer.write(AppUtils.buildQueryString(list))
                writer.flush()
                writer.close()
                outputStream.close()
                httpConnection.connect()
                stream = httpConnection.inputStream
                result = AppUtils.readStream(stream, "UTF-8")
                AppUtils.logDebug("RESULT $result")
            } catch (e: IOException) {
                e.printStackTrace()
                if (e.message != null) {
                    return e.message!!
                }
                return ""
            } catch (e: Exception) {
                e.printStackTrace()
                return "Error"
            } finally {
                // Runs on every path, including the early returns from the catch blocks, so the
                // response stream is closed whenever it was opened.
                if (stream != null) {
                    try {
                        stream.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return result
        }
    }

    private fun sendItem(
        item: HistoryEvent,
        includeId: Boolean,
        callback: ((String) -> Unit)?,
    ): String {
        // Without network the callback gets "NoInternet" while the return value is "No Internet",
        // so the two texts differ.
        if (!AppUtils.isNetworkAvailable(context)) {
            callback?.invoke("NoInternet")
            return "No Internet"
        }
        val list = item.toJsonPairs()
        // The list from toJsonPairs is appended to, so it must be mutable; cloudId is added only
        // when includeId is set.
        if (includeId) {
            list.add(AbstractMap.SimpleEntry("cloudID", item.cloudId.toString()))
        }
        list.add(AbstractMap.SimpleEntry("34tsgde", "true"))
        list.add(AbstractMap.SimpleEntry("afterbug1", "true"))
        // The callback receives exactly the returned text, whether that is the server body or an
        // error text from post.
        return post(list, CREATE_URL).also { callback?.invoke(it) }
    }

    /**
     * Java callers may pass five arguments, and fetchUnchecked then defaults to false.
     */
    @JvmOverloads
    fun fetchItems(
        lastId: Long,
        lastDate: String,
        maxLines: Int,
        isSystem: Boolean,
        fetchUser: Boolean,
        fetchUnchecked: Boolean = false,
    ): Boolean {
        // Returns false both here and after a failed parse, so the caller cannot tell no network
        // from a bad response.
        if (!AppUtils.isNetworkAvailable(context)) return false

        val params = ArrayList<AbstractMap.SimpleEntry<String, String>>()
        params.add(AbstractMap.SimpleEntry("language", TimelineLabels.getLanguage()))
        AppUtils.logDebug("lastDate $lastDate")
        // A non-empty lastDate wins and replaces lastMaxId and maxLines. For example, an empty
        // lastDate with lastId 40 sends lastMaxId=40 and maxLines=1000 when maxLines is 1000.
        if (AppUtils.isNotEmpty(lastDate)) {
            params.add(AbstractMap.SimpleEntry("lastDate", lastDate))
            params.add(AbstractMap.SimpleEntry("useLastDate", "true"))
        } else {
            params.add(AbstractMap.SimpleEntry("lastMaxId", lastId.toString()))
            params.add(AbstractMap.SimpleEntry("maxLines", maxLines.toString()))
        }
        params.add(AbstractMap.SimpleEntry("passcode", "YOUR_PASSCODE"))
        // The flags below are sent only for system fetches, so fetchUser and fetchUnchecked are
        // ignored when isSystem is false.
        if (isSystem) {
            params.add(AbstractMap.SimpleEntry("superuser", "true"))
            if (Main.isSuperuserChecked()) {
                params.add(AbstractMap.SimpleEntry("fetchCheckedSU", "true"))
            }
            if (fetchUser) {
                params.add(AbstractMap.SimpleEntry("fetchUser", "true"))
            }
            if (fetchUnchecked) {
                params.add(AbstractMap.SimpleEntry("fetchUnCheckedItems", "true"))
            }
        }

        for (value in params) {
            AppUtils.logDebug("xxxvalue: $value")
        }

        val response = post(params, FETCH_URL)
        // An error text from post is not JSON, so JSONObject throws here and the method returns
        // false.
        return try {
            importItems(JSONObject(response))
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Items are saved one by one. A failure partway leaves the earlier items saved but the markers
     * unchanged. After success the max id grows by the item count, so 25 items add 25, and an
     * empty array still updates the timestamps.
     */
    fun importItems(cloudJson: JSONObject): Boolean {
        try {
            val itemsArray = cloudJson.getJSONArray("items")
            for (i in 0 until itemsArray.length()) {
                val obj = itemsArray.getJSONObject(i)
                val item = HistoryEvent.fromJson(obj)
                val id = itemDatabase.saveItem(item, true)
                item.rowId = id
            }
            syncStore.incrementMaxId(itemsArray.length())
            syncStore.setLastServerLoad()
            syncStore.setLastDateFetchNow()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun uploadItemAsync(
        item: HistoryEvent,
        includeId: Boolean,
        callback: ((String) -> Unit)?,
    ) {
        // The result is only logged; the caller sees it through the callback, which runs on the
        // background thread.
        ActionRunner {
            val result = sendItem(item, includeId, callback)
            AppUtils.logDebug("result $result")
        }.run()
    }

    inner class ActionRunner(val action: (Any?) -> Unit) {
        fun run() {
            AppUtils.runInBackground {
                action.invoke(null)
            }
        }
    }
}
