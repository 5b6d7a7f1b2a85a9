/*
 * Checks HistoryDate's conversion to and from a decimal year and its same-day comparison.
 */
package app.timeline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryDateTest {
    @Test
    fun decimalYearOfADateAndBack() {
        val date = HistoryDate(2000, 7, 11)
        // 11 July 2000 becomes 2000 + 6/12 + 10/365: only the full months and days already passed
        // count, so months and days start at 1.
        assertEquals(2000.0 + 6.0 / 12 + 10.0 / 365, date.decimalYear, 1e-9)
        assertTrue(date.sameDayAs(HistoryDate(date)))
        assertFalse(HistoryDate(2000, 0, 11).sameDayAs(date))
        val back = HistoryDate()
        back.setDecimalYear(date.decimalYear)
        assertEquals(listOf(2000L, 7L, 11L), listOf(back.year, back.month.toLong(), back.day.toLong()))

        val bc = HistoryDate()
        // -500.25 floors to year -501 with 0.75 left over; 0.75 × 12 = 9 full months puts the date
        // in month 10.
        bc.setDecimalYear(-500.25)
        assertEquals(-501L, bc.year)
        assertEquals(10, bc.month)
    }
}
