/*
 * Holds a date as year, month and day, plus a decimal year used for ordering and comparison. The
 * constructors that take parts, and update(), derive the decimal from the parts; setDecimalYear
 * works the other way and sets the parts from a decimal. After the plain setters the decimal stays
 * stale until update() is called. A month or day of 0 counts as 1 in the decimal and makes
 * sameDayAs false.
 */
package app.timeline;

import java.util.Calendar;

public final class HistoryDate {

    public static final DateFactory factory = new DateFactory();

    private long year;
    private int month = 1;
    private int day = 1;
    private double decimalYear;

    public HistoryDate() {
    }

    /**
     * Example: year 1900, month 7, day 15 gives 1900 + 6/12 + 14/365, about 1900.538. Days do not
     * carry into the next month, so day 31 adds 30/365.
     */
    public final void computeDecimal() {
        int d = day == 0 ? 1 : day;
        int m = month == 0 ? 1 : month;
        decimalYear = year + (double) (m - 1) / 12 + (double) (d - 1) / 365;
    }

    /**
     * Copies the decimal as stored, unlike HistoryDate(HistoryDate), which recomputes it from
     * year, month and day.
     */
    public final HistoryDate copy() {
        HistoryDate newDate = new HistoryDate();
        newDate.year = year;
        newDate.month = month;
        newDate.day = day;
        newDate.decimalYear = decimalYear;
        return newDate;
    }

    /**
     * Only this date's month and day are checked for 0. The match is exact equality of the two
     * decimals, so both must be current.
     */
    public final boolean sameDayAs(HistoryDate p) {
        if (month == 0) {
            return false;
        } else {
            return !(day == 0) && p.decimalYear == decimalYear;
        }
    }

    public static HistoryDate now() { return factory.currentDate(); }

    public final void update() { computeDecimal(); }

    public final double getValue() { return decimalYear; }

    public final double value() { return decimalYear; }

    public final double getYearDecimal() { return decimalYear; }

    public final double getDecimalYear() {
        return decimalYear;
    }

    public final int getDay() {
        return day;
    }

    public final String getDayString() {
        return Long.toString(day);
    }

    public final double getDecimalDate() {
        return decimalYear;
    }

    public final int getMonth() {
        return month;
    }

    /**
     * No padding is added: year -500, month 3, day 7 gives -500-3-7.
     */
    public final String formatDate() {
        return String.valueOf(getYearString()) + "-" + month + "-" + day;
    }

    public final long getYear() {
        return year;
    }

    public final String getYearString() {
        return Long.toString(year);
    }

    /**
     * setDay, setMonth and setYear leave decimalYear unchanged; call update() afterwards.
     */
    public final void setDay(int d) {
        day = d;
    }

    /**
     * The year is floored, so for negative values the fraction counts up from the year below.
     * Example: -500.25 gives year -501, diff 0.75, month 10. The day is what is left after the
     * month, in the 365ths that computeDecimal adds, so computeDecimal's value gives its day back.
     */
    public final void setDecimalYear(double decimal) {
        decimalYear = decimal;
        double rounded = Math.floor(decimal);
        year = (long) rounded;
        double diff = decimal - year;
        double monthVal = diff * 12D;
        month = (int) Math.floor(monthVal) + 1;
        double tempdays = diff - (month - 1) / 12D;
        double days = tempdays * 365D + 1D;
        // tempdays is below 1/12, so days normally lies between 1 and about 31.4; any value
        // outside 0 to 32 falls back to day 1.
        if (days > 0D && days < 32D) {
            day = (int) Math.round(days);
        } else {
            day = 1;
        }
        if (day < 1) {
            day = 1;
        }
        if (month < 1) {
            month = 1;
        }
    }

    public final void setMonth(int month) {
        this.month = month;
    }

    public final void setYear(long year) {
        this.year = year;
    }

    public final void setYearRounded(long year) {
        this.year = year;
    }

    public HistoryDate(long y, int m, int d) {
        year = y;
        month = m;
        day = d;
        computeDecimal();
    }

    public HistoryDate(HistoryDate p) {
        year = p.year;
        month = p.month;
        day = p.day;
        computeDecimal();
    }

    public static final class DateFactory {

        private DateFactory() {
        }

        public final HistoryDate currentDate() {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1.
            return new HistoryDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        }
    }
}
