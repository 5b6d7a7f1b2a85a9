package com.selnevik.historytimeline

import app.prefs.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SuperUserTest {

    @Test
    fun leavesSuperUserModeForTheEnglishTimeline() {
        resetApp()
        val act = Robolectric.buildActivity(SuperUser::class.java).create().get() // it finishes in onCreate
        val main = shadowOf(act).nextStartedActivity
        assertEquals(Main::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("2", false) && main.getBooleanExtra("noSuperUser", false))
        assertEquals("eng", AppPreferences(app()).getLanguage())
        assertTrue(act.isFinishing)
    }
}
