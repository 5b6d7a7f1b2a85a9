package com.selnevik.historytimeline.Sync

import android.app.Activity
import android.view.MotionEvent
import android.widget.EditText
import app.sync.StandIn
import com.selnevik.historytimeline.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val standIn = StandIn()

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
    }

    /** A tap as ClickTouchListener sees it: down and up on the same spot. */
    private fun tap(activity: Activity, id: Int) {
        val view = activity.findViewById<android.view.View>(id)
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private fun logIn(email: String, password: String): Login {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        fill(login, R.id.emailField to email, R.id.passwordField to password)
        tap(login, R.id.submitButton)
        standIn.waitFor { login.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        return login
    }

    private fun cloudUserId() = standIn.ctx.getSharedPreferences("MyPrefs", 0).getLong("CLOUD_USER_ID", 0)

    @Test
    fun signUpCreatesTheAccountAndTurnsSyncOn() {
        val signup = Robolectric.buildActivity(Signup::class.java).setup().get()
        fill(signup, R.id.emailField to "grace@example.org", R.id.passwordField to "cobol-1959", R.id.confirmField to "cobol-1959")
        tap(signup, R.id.submitButton)
        standIn.waitFor { standIn.prefs.isSyncEnabled() }
        assertEquals("grace@example.org", standIn.prefs.getSyncEmail())
        assertTrue(standIn.prefs.getCloudToken()!!.length > 10)
        assertTrue(cloudUserId() > 0)
        standIn.waitFor { ShadowToast.getTextOfLatestToast() == signup.getString(R.string.sync_signed_up) }
    }

    @Test
    fun signUpWithAnEmailThatHasAnAccountSaysToLogIn() {
        standIn.post("signup_history_app.php", "email=alan%40example.org&password=enigma-1936&username=")
        val signup = Robolectric.buildActivity(Signup::class.java).setup().get()
        fill(signup, R.id.emailField to "alan@example.org", R.id.passwordField to "bombe-1940", R.id.confirmField to "bombe-1940")
        tap(signup, R.id.submitButton)
        standIn.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("An account with this email already exists: please log in", ShadowToast.getTextOfLatestToast())
        assertFalse(standIn.prefs.isSyncEnabled())
    }

    @Test
    fun logInStoresTheTokensAndTurnsSyncOn() {
        standIn.post("signup_history_app.php", "email=alan%40example.org&password=enigma-1936&username=")
        val login = logIn("alan@example.org", "enigma-1936")
        assertTrue(login.isFinishing)
        assertTrue(standIn.prefs.isSyncEnabled())
        assertEquals("alan@example.org", standIn.prefs.getSyncEmail())
        assertTrue(standIn.prefs.getCloudToken()!!.length > 10)
        assertTrue(cloudUserId() > 0)
    }

    @Test
    fun wrongPasswordOrUnknownEmailShowTheLoginError() {
        standIn.post("signup_history_app.php", "email=alan%40example.org&password=enigma-1936&username=")
        val login = logIn("alan@example.org", "bombe")
        assertEquals(login.getString(R.string.L_ERROR), ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing) // open for another try
        assertFalse(standIn.prefs.isSyncEnabled())
        assertEquals("", standIn.prefs.getSyncEmail())

        ShadowToast.reset()
        logIn("nobody@example.org", "enigma-1936")
        assertEquals(login.getString(R.string.L_ERROR), ShadowToast.getTextOfLatestToast())
        assertFalse(standIn.prefs.isSyncEnabled())
    }

    @Test
    fun withoutNetworkLoginAsksForAConnection() {
        standIn.offline()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        fill(login, R.id.emailField to "alan@example.org", R.id.passwordField to "enigma-1936")
        tap(login, R.id.submitButton)
        assertEquals(login.getString(R.string.NO_INTERNET_CONNECTION), ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
    }
}
