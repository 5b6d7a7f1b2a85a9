package app.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.prefs.AppPreferences
import app.prefs.DbHelper
import historyserver.HistoryServer
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL

/** Test rule: the stand-in server on a free loopback port, the app pointed at it, Wi-Fi up, WorkManager synchronous. */
class StandIn : ExternalResource() {
    lateinit var server: HistoryServer
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = AppPreferences(ctx)

    override fun before() {
        server = HistoryServer.start(0)
        DbHelper.prepare() // connections of an earlier test point at its own files
        ctx.getSharedPreferences("MyPrefs", 0).edit().putString("SERVER_URL", "http://127.0.0.1:${server.port}").commit()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    override fun after() = server.stop()

    fun offline() = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()

    /** An account made the way Signup makes it: tokens stored, email set, sync on. */
    fun signUp(email: String = "ada@example.org", password: String = "analytical"): HistorySync {
        val sync = HistorySync(ctx)
        assertTrue(sync.createCloudAccount(email, password, "") == 1)
        prefs.setSyncEmail(email)
        prefs.setSyncEnabled(true)
        return sync
    }

    /** A raw POST to an endpoint, as another device or the web would send it. */
    fun post(endpoint: String, body: String): String {
        val c = URL("http://127.0.0.1:${server.port}/remote/history/$endpoint").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** Runs the main looper until [done] holds (background threads post back to it). */
    fun waitFor(done: () -> Boolean) {
        var tries = 0
        while (!done()) {
            assertTrue("timed out", ++tries < 1000)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
