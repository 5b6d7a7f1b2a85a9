/*
 * Checks two AppUtils helpers under Robolectric: link validation accepts a web link and rejects
 * plain text and null, and reading a clipboard that holds nothing gives an empty string.
 */
package app.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    @Test
    fun isValidUriTakesAWebLinkOnly() {
        assertTrue(AppUtils.isValidUri("https://en.wikipedia.org/wiki/Battle_of_Hastings"))
        assertFalse(AppUtils.isValidUri("not a link"))
        assertFalse(AppUtils.isValidUri(null))
    }

    @Test
    fun anEmptyClipboardPastesNothing() {
        assertEquals("", AppUtils.getClipboardText(RuntimeEnvironment.getApplication()))
    }
}
