/*
 * Holds one timeline entry: title, description, a category string of joined tag names, a level,
 * start and end HistoryDate objects, wobble values, a chronology code, wiki link fields and sync
 * ids. The nested Factory builds entries from a database Cursor, where createFromCursor fills the
 * core columns and readCursorInto the rest before refreshing tags and calling adjustForEra, or
 * from a JSONObject. An entry writes itself out as ContentValues, a String array or key/value
 * pairs. Date text and era labels come from the shared TimelineLabels.instance, so the same entry
 * can display differently when that state changes. An end year equal to NO_YEAR marks an open end
 * in display, duration, range and era code.
 */
package app.timeline;

import app.prefs.AppUtils;
import app.prefs.DbHelper;
import app.timeline2.TimelineRuler;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.selnevik.historytimeline.Main;
import com.selnevik.historytimeline.R;
import com.selnevik.historytimeline.UIHelp.EventColors;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class HistoryEvent implements Comparable<Object>
{

    /**
     * The one Factory instance, also published as Companion and used by the static helpers
     * fromCursor, containsEvent and fromJson.
     */
    public static final Factory factory = new Factory();

    /**
     * Sentinel end year meaning the event has no end: the end text shows only the ellipsis label,
     * the duration runs to today, isEndInRange returns false and adjustForEra leaves it unshifted.
     * Years whose absolute value exceeds it skip day, month, wobble and era formatting.
     */
    private static final int NO_YEAR = 10000;
    /**
     * Years added or removed when adjustForEra moves a date between "S" and "M", e.g. year 100 in
     * "S" becomes 36 in "M".
     */
    private static final int YEAR_SHIFT = 64;
    /**
     * A nonzero wobble puts "~" before the date text; the alias getOrder and getPosition accessors
     * read and write the same two fields.
     */
    private long endWobble;
    private long startWobble;
    /**
     * compareTo sorts on this first; isLevelValid needs it positive and hasHighLevel needs it
     * above 3. Starts at 1.
     */
    private int level;
    private String language;
    /**
     * Local database id from cursor column 0; isSameEvent compares it when the other event has no
     * positive cloud id.
     */
    private long rowId;
    private String title;
    private String description;
    /**
     * Tag names joined by Category.helper's separator; parseTags splits it again on every call.
     */
    private String category;
    /**
     * Set only by adjustToRange and never reset in this class.
     */
    private boolean modified;
    /**
     * Id read from the JSON "_id" key; values above 0 count as present for hasCloudId and
     * isSameEvent.
     */
    private long cloudId;

    private HistoryDate start;
    private HistoryDate end;

    /**
     * Prefix for getWikiUrl when wikiLink is not a full http link.
     */
    private final String wikiBaseUrl;
    private String wikiLink;
    private String searchTerm;

    private int checked;
    private String date;
    private String imagePath;

    private String flags;
    private String status;
    private long updatedAt;
    /**
     * One of "S", "M" or "L", or empty; it picks the era suffix and drives adjustForEra.
     */
    private String chronology;
    /**
     * Both parent ids use -1 for unset; parentLangId is written out only for super users.
     */
    private long parentLangId;
    private long parentId;
    /**
     * Result of the last tag parse; refreshTags and every hasTagGroup check replace it.
     */
    private ArrayList cachedTags;

    /**
     * All string fields start as "" rather than null, and start and end are new HistoryDate
     * objects, so createFromCursor and fromJson can call getStart().setYear at once and keys
     * missing from a cursor or JSON keep these defaults.
     */
    public HistoryEvent() {
        title = "";
        description = "";
        category = "";
        level = 1;
        language = "eng";
        wikiBaseUrl = "https://en.wikipedia.org/wiki/";
        wikiLink = "";
        searchTerm = "";
        start = new HistoryDate();
        end = new HistoryDate();
        date = "";
        imagePath = "";
        flags = "";
        status = "new";
        chronology = "";
        parentLangId = -1;
        parentId = -1;
        cachedTags = new ArrayList();
    }

    public final String getFlags()
    {
        return flags;
    }

    public final void setFlags(String s)
    {
        flags = s;
    }

    public final String getLanguage()
    {
        return language;
    }

    public final void setLanguage(String s)
    {
        language = s;
    }

    public final void setDate(String s)
    {
        date = s;
    }

    public final void setChecked(int i)
    {
        checked = i;
    }

    public final void setSearchTerm(String s)
    {
        searchTerm = s;
    }

    public final String getWikiLink()
    {
        return wikiLink;
    }

    public final void setWikiLink(String s)
    {
        wikiLink = s;
    }

    public final void setEndWobble(long l)
    {
        endWobble = l;
    }

    public final long getEndWobble()
    {
        return endWobble;
    }

    public final void setStartWobble(long l)
    {
        startWobble = l;
    }

    public final long getStartWobble()
    {
        return startWobble;
    }

    public final long getCloudId()
    {
        return cloudId;
    }

    public final void setCloudId(long l)
    {
        cloudId = l;
    }

    public final void setEnd(HistoryDate historyDate)
    {
        end = historyDate;
    }

    public final HistoryDate getEnd()
    {
        return end;
    }

    public final void setStart(HistoryDate historyDate)
    {
        start = historyDate;
    }

    public final HistoryDate getStart()
    {
        return start;
    }

    public final void setDescription(String s)
    {
        description = s;
    }

    public final String getDescription()
    {
        return description;
    }

    public final void setCategory(String s)
    {
        category = s;
    }

    public final String getCategory()
    {
        return category;
    }

    public final void setLevel(int i)
    {
        level = i;
    }

    public final int getLevel()
    {
        return level;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String s)
    {
        title = s;
    }

    public final long getRowId()
    {
        return rowId;
    }

    public final void setRowId(long l)
    {
        rowId = l;
    }

    public final void setParentId(long l)
    {
        parentId = l;
    }

    public final void setImagePath(String s)
    {
        imagePath = s;
    }

    public final void setUpdatedAt(long l)
    {
        updatedAt = l;
    }

    public final void setStatus(String s)
    {
        status = s;
    }

    public final String getChronology()
    {
        return chronology;
    }

    public final void setChronology(String s)
    {
        chronology = s;
    }

    public final long getParentLangId()
    {
        return parentLangId;
    }

    public final void setParentLangId(long l)
    {
        parentLangId = l;
    }

    /**
     * Returns the field itself, so it reflects whichever parse last ran, not the current category
     * string.
     */
    public final ArrayList getCachedTags()
    {
        return cachedTags;
    }

    /**
     * Three-way compare for compareTo; when either value is NaN both tests fail and the result is
     * -1.
     */
    private final int compareDoubles(double d1, double d2)
    {
        if (d1 == d2)
        {
            return 0;
        }
        if (d1 > d2)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    // Moves both dates between the "S" and "M" chronologies when the selected mode differs.
    public final void adjustForEra()
    {
        // With no chronology set nothing moves.
        if (!AppUtils.instance.isNotEmpty
                (chronology)) { return; }
        if (chronology.equals("S"))
        {
            // Converts only when the current TimelineLabels mode differs from the stored code.
            // Example: chronology "S", year 100, mode M gives year 36 and chronology "M", so a
            // second call under the same mode changes nothing.
            if (TimelineLabels.instance.getMode() ==
                    TimelineLabels.Mode.M)
            {
                start.setYear(start
                        .getYear
                                () - YEAR_SHIFT);
                // An open end stays at NO_YEAR; shifting it would give 9936, which no longer reads
                // as open.
                if (end.getYear() != NO_YEAR) end.setYear(end
                        .getYear() - YEAR_SHIFT);
                // Decimals are recomputed after the year changes so comparisons, ranges and
                // durations use the shifted year; the end is recomputed even when it was not
                // shifted.
                start
                        .computeDecimal();
                end
                        .computeDecimal();
                chronology = "M";
            }
        }
        else if (chronology.equals("M"))
        {
            if (TimelineLabels.instance.getMode
                    () ==
                    TimelineLabels.Mode.S)
            {
                // Reverse move: year 36 in "M" becomes 100 in "S".
                start.setYear(start
                        .getYear
                                () + YEAR_SHIFT);
                if (end.getYear() != NO_YEAR) end.setYear(end
                        .getYear() + YEAR_SHIFT);
                start
                        .computeDecimal();
                end
                        .computeDecimal();
                chronology = "S";
            }
        }
    }

    // Turns a mobile wiki link into the desktop one.
    private final String toDesktopWikiLink()
    {
        String w = wikiLink;
        String mobilePrefix;
        String desktopPrefix;
        // An empty link yields "" rather than the page url built from the title.
        if (!AppUtils.instance.isNotEmpty
                (w)) { return ""; }
        if (StringsKt.startsWith(w, "https://en.m.", false))
        {
            mobilePrefix = "https://en.m.";
            desktopPrefix = "https://en.";
        }
        else if (!StringsKt.startsWith(w, "http://en.m.", false))
        {
            // Links that are neither English nor German mobile links come back unchanged.
            if (!StringsKt.startsWith(w, "http://de.m.", false)
                    && !StringsKt.startsWith(w, "https://de.m.", false))
            {
                return w;
            }
            mobilePrefix = StringsKt.startsWith(w, "https", false) ? "https://de.m." : "http://de.m.";
            desktopPrefix = "https://de.";
        }
        else
        {
            mobilePrefix = "http://en.m.";
            desktopPrefix = "https://en.";
        }
        // Kotlin replace swaps every occurrence of the prefix, matched case-sensitively.
        w = StringsKt.replace(w, mobilePrefix, desktopPrefix, false);
        return w;
    }

    /**
     * Returns empty when month is 0, even if day is set. A day of 0 yields just the month label,
     * e.g. month 3, day 15 gives "15 " plus the March label.
     */
    private final String formatDatePart(int
                                                month, int day)
    {
        String s = "";
        if (month > 0)
        {
            if (day > 0)
            {
                s = s + day;
                s = s + " ";
            }
            // monthLabel gives "" for months above 12, so month 13 with day 5 yields "5 ".
            s = s + factory.monthLabel(month);
        }
        return s;
    }

    private final void refreshTags() {
        // Replaces cachedTags with a fresh parse of the current category string.
        cachedTags = parseTags();
    }

    public final String getStartDateText()
    {
        String s;

        long year;
        // Years beyond plus or minus NO_YEAR, e.g. -2500000, are formatted by TimelineRuler alone,
        // with no "~", day, month, BC/AD label or chronology suffix.
        if (Math.abs(start.getYear())
                > NO_YEAR)
        {
            return TimelineRuler
                    .Companion
                    .formatValue(start
                            .getYear(), true);
        }
        else
        {
            // hasStartWobble is also true for years before -500, so very early dates get "~" even
            // with zero wobble.
            if (hasStartWobble())
            {
                s = "~";
            }
            else
            {
                s = "";
            }
            // Day and month appear only when the month is positive; see formatDatePart.
            String dayPart = formatDatePart
                    (start.getMonth(), start
                            .getDay());
            if (AppUtils.instance.isNotEmpty
                    (dayPart))
            {
                s = s + dayPart;
                s = s + " ";
            }

            // The absolute year is formatted because the sign is shown by the BC label instead.
            // Example: year -44, month 3, day 15 gives "15 " + March label + " " + formatted 44 +
            // " " + BC label.
            year = Math.abs(start.getYear
                    ());
            s = s + TimelineRuler
                    .Companion
                    .formatValue(year, true);
            // Year 0 gets neither label, and years of 500 and above get no AD label.
            if (start.getYear() < 0)
            {
                s = s + " ";
                TimelineLabels defaults =
                        TimelineLabels.instance;
                s = s + defaults
                        .getBcLabel();
            }
            else if (start.getYear() > 0 &&
                    start.getYear() < 500)
            {
                // With BC/AD order on, the AD label goes before the whole string, ahead of any "~"
                // and day part, e.g. AD label + " 15 " + month label + " 200".
                boolean adFirst = TimelineLabels
                        .instance.isBcAdOrder();
                String adLabel = TimelineLabels
                        .instance.getAdLabel();
                if (adFirst) {
                    s = adLabel + " " + s;
                }
                else
                {
                    s = s + " ";
                    s = s + adLabel;
                }

            }
        }
        // The chronology suffix is added last, after any BC or AD label.
        return withEraSuffix(s);
    }

    // Only dates whose start year is not positive get the chronology label.
    private final String withEraSuffix(String
                                               s)
    {
        String suffix;
        // The test reads the start year even when this is called for end text, so an event
        // starting at -100 and ending at 50 also gets the suffix on its end text.
        if (start.getYear() > 0)
        {
            return s;
        }
        else
        {
            // Codes are tried in order M, S, L; M adds the millennium label, S the century label,
            // L the lustrum label, and any other code returns the text as is. Example: "44 BC"
            // with "S" becomes "44 BC (" + century label + ")".
            if (isChronologyM())
            {
                suffix = TimelineLabels.instance
                        .getMillenniumLabel();
                s = s + " (" + suffix + ")";
                return s;
            }
            else
            {
                if (isChronologyS())
                {
                    suffix = TimelineLabels
                            .instance.getCenturyLabel();
                    s = s + " (" + suffix + ")";
                    return s;
                }
                else
                {
                    if (!isChronologyL())
                    {
                        return s;
                    }
                    suffix = TimelineLabels
                            .instance.getLustrum();
                    s = s + " (" + suffix + ")";
                    return s;
                }
            }
        }
    }

    public final String getEndDateText()
    {
        String s;
        // An open end returns only the ellipsis label, without wobble mark or suffix.
        if (end.getYear() == NO_YEAR)
        {
            s = TimelineLabels.instance
                    .getEllipsis();
            return s;
        }
        else
        {
            // Same bounds and layout as the start text, applied to the end date.
            if (Math.abs(end.getYear
                    ()) > NO_YEAR)
            {
                s = TimelineRuler
                        .Companion
                        .formatValue(end
                                .getYear(), true);
                return s;
            }
            else
            {
                if (hasEndWobble())
                {
                    s = "~";
                }
                else
                {
                    s = "";
                }

                String dayPart = formatDatePart
                        (end.getMonth(), end.getDay());
                if (AppUtils.instance.isNotEmpty
                        (dayPart))
                {
                    s = s + dayPart;
                    s = s + " ";
                }

                long year = Math.abs(end
                        .getYear());
                s = s + TimelineRuler
                        .Companion
                        .formatValue(year, true);
                if (end.getYear() < 0)
                {
                    s = s + " ";
                    TimelineLabels defaults =
                            TimelineLabels.instance;
                    s = s + defaults
                            .getBcLabel();
                }
                else if (end.getYear() > 0 &&
                        end.getYear() < 500)
                {
                    boolean adFirst = TimelineLabels
                            .instance.isBcAdOrder();
                    String adLabel = TimelineLabels
                            .instance.getAdLabel();
                    if (adFirst) {
                        s = adLabel + " " + s;
                    }
                    else
                    {
                        s = s + " ";
                        s = s + adLabel;
                    }
                }

                // The suffix depends on the start year, not the end year.
                return withEraSuffix(s);
            }
        }
    }

    public final String getDisplayDate(boolean
                                               multiLine)
    {
        String separator;
        String sDate = getStartDateText();
        String sEnd = getEndDateText();
        // Equal texts collapse to one, so a single-day event shows one date instead of a range.
        if (Objects.equals(sDate, sEnd)) { return
                sDate; }
        if (multiLine)
        {
            separator = "\n";
        }
        else
        {
            // A single-line range uses a spaced em dash; multiLine puts the end on its own line.
            separator = " \u2014 ";
        }
        sDate = sDate + separator;
        return sDate + sEnd;
    }

    private final boolean
    isChronologyL()
    {
        // Matches are exact and case-sensitive, so "l" is not treated as "L".
        if
        (!AppUtils.instance.isNotEmpty
                (chronology)) { return false;
        }
        else {
            return chronology.equals("L");
        }
    }

    private final boolean
    isChronologyS()
    {
        if
        (!AppUtils.instance.isNotEmpty
                (chronology)) { return false; }
        return chronology.equals("S");
    }

    public final boolean
    isChronologyM()
    {
        if
        (!AppUtils.instance.isNotEmpty
                (chronology)) { return false; }
        else {
            return chronology.equals("M");
        }
    }

    /**
     * An open end is measured up to TimelineLabels' today. For example, a start decimal of 100.0 and an
     * end of 150.5 give 50.5. The result is negative when end precedes start.
     */
    public final double getDurationYears
            ()
    {
        double startD = start
                .getDecimalDate();
        // TimelineLabels' today stands in for an open end, so the duration of an ongoing event
        // grows over time.
        double endD = (end
                .getYear() == NO_YEAR ? TimelineLabels
                .instance.getToday() : end)
                .getDecimalDate();
        return endD - startD;
    }

    public final boolean
    hasStartWobble()
    {
        // Either a nonzero wobble or a decimal year before -500.0 marks the date approximate: -501
        // gets "~", -500 does not.
        if (startWobble !=
                0) { return true; }
        if (start.getDecimalYear() <
                -500.0D) { return true; }
        return false;
    }

    public final boolean
    hasEndWobble()
    {
        // Same rule for the end; getEndDateText returns before this for an open end.
        if (endWobble != 0) {
            return true; }
        return end.getDecimalYear() <
                -500.0D;
    }

    private final boolean startInRange
            (TimeRange r)
    {
        // Bounds are strict: a start equal to the range's start or end point counts as outside,
        // e.g. 1900.0 is outside a 1900.0 to 2000.0 range.
        return start.getDecimalYear() >
                r.getStartPoint().getDecimalYear() &&
                start.getDecimalYear() <
                        r.getEndPoint().getDecimalYear();
    }

    private final boolean isEndInRange
            (TimeRange r)
    {
        // An open end is never in range, so adjustToRange then relies on the start alone.
        if (end.getYear() == NO_YEAR)
        {
            return false;
        }
        else if (end.getDecimalYear() >
                r.getStartPoint().getDecimalYear
                        () && end.getDecimalYear() < r
                .getEndPoint().getDecimalYear()) {
            return true; }
        return false;
    }

    /**
     * Builds a new list on each call; names that Category.helper.parseCategory maps to null are
     * dropped, and an empty category string yields an empty list.
     */
    public final ArrayList<Category> parseTags() {
        ArrayList<Category> tags =
                new ArrayList<Category>();
        if (!AppUtils.instance.isNotEmpty(category)) {
            return tags;
        }
        else
        {
            // Kotlin split with limit 0 splits on every separator, matched case-sensitively.
            List<String> names = StringsKt.split(category,
                    new String[]{Category.helper
                            .getSeparator()}, false, 0);
            for (String name : names) {
                Category cat = Category.helper
                        .parseCategory(name);
                if (cat != null) {
                    tags.add(cat);
                }
            }
            return tags;
        }
    }

    public final boolean isComplete()
    {
        // A title and at least one category are both required before dates are checked.
        if (!AppUtils.instance.isNotEmpty(title)) {
            return false; }
        if (!AppUtils.instance.isNotEmpty(category)) {
            return false; }
        double dur =
                getDurationYears();
        // A zero duration passes; a negative one passes only when the end is open. Example: start
        // 1950, end 1940 gives -10 and fails.
        if (!(dur < 0.0D)) { return true; }
        return end.getYear() ==
                NO_YEAR;
    }

    public final void trimTitle()
    {
        // A null title is left as is; otherwise leading and trailing whitespace is removed.
        if (title == null) { return; }
        title = StringsKt.trim(title).toString();
    }

    public final boolean
    isLevelValid()
    {
        // A level of 0 or below is logged and fails before completeness is checked.
        if (level <= 0)
        {
            AppUtils.instance.logDebug("LEVEL IS NOT OK" + level);
            return false;
        }
        return isComplete();
    }

    public final boolean hasHighLevel()
    {
        // Levels 4 and up count as high.
        if (level <= 3) { return false; }
        return true;
    }

    public final boolean overlapsEnd
            ()
    {
        // True when HistoryDate.sameDayAs reports the same day; isTimeSpan returns the opposite.
        return start.sameDayAs(end);
    }

    /**
     * If start lies strictly inside r, end is replaced by a date built from start. Otherwise, if
     * end lies inside r, start is replaced by one built from end. Either way the title gets a
     * marker and modified is set. Returning false means nothing was changed, including when a
     * TimelineLabels setting suppresses this kind of event.
     */
    public final boolean
    adjustToRange(TimeRange r)
    {
        String prepend;
        String append;
        // The start is tested first, so when both dates lie in the range the end is the one
        // replaced.
        if (startInRange(r))
        {
            // hasTagGroupMu reparses tags and refreshes cachedTags; with births switched off the
            // event is left untouched and false is returned.
            if (hasTagGroupMu()) {
                if
                (!TimelineLabels.instance.isShowBirths()) return false;
                prepend = TimelineLabels.instance
                        .getAsterisk();
                // requireNonNull throws NullPointerException if the title is null, before anything
                // is changed.
                append = Objects.requireNonNull(title);
            }
            else
            {
                // Non-Mu events with a start in range have no setting to check and always get the
                // arrow label appended.
                prepend = Objects.requireNonNull(title);
                append = TimelineLabels.instance.getArrow();
            }
            title = prepend + append;
            // The end becomes a new HistoryDate built from the start, so the event collapses to a
            // single point.
            end = new HistoryDate
                    (start);
        }
        else
        {
            // Neither date inside the range means no change.
            if (!isEndInRange(r)) {
                return false; }
            if
            (hasTagGroupMu())
            {
                if
                (!TimelineLabels.instance.isShowDeaths())
                    return false;
                prepend = TimelineLabels.instance
                        .getDagger();
                append = Objects.requireNonNull(title);
            }
            else
            {
                // Non-Mu events with only the end in range depend on the show-ends setting.
                if
                (!TimelineLabels.instance.isShowEnds())
                    return false;
                prepend = Objects.requireNonNull(title);
                append = TimelineLabels.instance
                        .getEndLabel();
            }
            title = prepend + append;
            // The start is rebuilt from the end, the mirror of the branch above.
            start = new HistoryDate
                    (end);
        }
        // Reached only after a title and date were actually changed.
        modified = true;
        return true;
    }

    public final boolean isModified() {
        return modified;
    }

    public final void logDetails()
    {
        AppUtils.instance.logDebug("cloud_id " + this.cloudId);
        AppUtils.instance.logDebug("rowId: " + this.rowId);
        AppUtils.instance.logDebug("title: " + this.title);
        AppUtils.instance.logDebug("description: " + this.description);
        AppUtils.instance.logDebug("category: " + this.category);
        AppUtils.instance.logDebug("level: " + this.level);
        AppUtils.instance.logDebug("startStr: " + this.start.formatDate());
        AppUtils.instance.logDebug("endStr: " + this.end.formatDate());
        AppUtils.instance.logDebug("language: " + this.language);
        AppUtils.instance.logDebug("wikiLink: " + this.wikiLink);
        AppUtils.instance.logDebug("flags: " + this.flags);
        AppUtils.instance.logDebug("status " + this.status);
    }

    public final String getWikiUrl()
    {
        String base;
        String page;
        // Only links that begin with "http", case-sensitive, go through the desktop rewrite;
        // anything else is replaced by a url built from the base.
        if
        (AppUtils.instance.isNotEmpty
                (wikiLink) && StringsKt.startsWith(wikiLink, "http", false))
        {
            return toDesktopWikiLink();
        }
        else
        {
            if (AppUtils.instance
                    .isNotEmpty(searchTerm))
            {
                base = wikiBaseUrl;
                page = searchTerm;
            }
            else
            {
                base = wikiBaseUrl;
                page = Objects.requireNonNull(title);
            }
            return base + page;
        }
    }

    public final boolean
    saveTo(DbHelper dbHelper)
    {
        // Only asks dbHelper.isBookmarked and returns its answer; no row is written here.
        return dbHelper.isBookmarked(this);
    }

    public final boolean isSameEvent
            (HistoryEvent
                     other)
    {
        // The other event's cloud id picks the test: positive means compare cloud ids, otherwise
        // compare row ids. Example: this cloud 5 row 3 against other cloud 0 row 3 is true, while
        // the reverse call compares 0 with 5 and is false.
        if (other == null) {
            return false; }
        if (other.cloudId > 0) return other.cloudId ==
                cloudId;
        return other.rowId == rowId;
    }

    public final boolean hasCloudId()
    {
        return cloudId > 0;
    }

    public final int
    getTagCount()
    {
        // Counts only names that parse into a Category.
        return parseTags()
                .size();
    }

    public final boolean hasTagGroupAlpha()
    {
        // Each group check in this series reparses the category string and stores the result in
        // cachedTags before asking Category.helper.
        cachedTags = parseTags();
        return Category.helper
                .inGroupAlpha(cachedTags);
    }

    public final boolean hasTagGroupBeta()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupBeta(cachedTags);
    }

    public final boolean hasTagGroupGamma()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupGamma(cachedTags);
    }

    public final boolean hasTagGroupDelta()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupDelta(cachedTags);
    }

    public final boolean hasTagGroupEpsilon()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupEpsilon(cachedTags);
    }

    public final boolean hasTagGroupZeta()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupZeta(cachedTags);
    }

    public final boolean hasTagGroupEta()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupEta(cachedTags);
    }

    public final boolean hasTagGroupTheta()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupTheta(cachedTags);
    }

    public final boolean hasTagGroupIota()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupIota(cachedTags);
    }

    public final boolean hasTagGroupKappa()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupKappa(cachedTags);
    }

    public final boolean hasTagGroupLambda()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupLambda(cachedTags);
    }

    public final boolean hasTagGroupMu()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupMu(cachedTags);
    }

    public final boolean hasTagGroupNu()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupNu(cachedTags);
    }

    public final boolean hasTagGroupXi()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupXi(cachedTags);
    }

    public final boolean hasTagGroupOmicron()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupOmicron(cachedTags);
    }

    public final boolean hasTagGroupPi()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupPi(cachedTags);
    }

    public final boolean hasTagGroupRho()
    {
        cachedTags = parseTags();
        return Category.helper
                .inGroupRho(cachedTags);
    }

    public final int getColor
            ()
    {
        // Dark mode yields -1 as the colour int; otherwise the parsed "#333333".
        return TimelineLabels.instance.isDarkMode() ? -1 :
                Color.parseColor("#333333");
    }

    public final Drawable getIcon()
    {
        // EventColors picks the drawable from this event.
        return EventColors.INSTANCE.drawableForItem(this);
    }

    public final int
    getIconRes()
    {
        // Groups are checked in the order beta, kappa, theta, nu, falling back to the default
        // colour, so an event in several groups gets the first match; each check parses the tags
        // again.
        if
        (hasTagGroupBeta()) { return
                R.color.tag_group_beta;
        }
        else {
            return
                    hasTagGroupKappa() ? R.color.tag_group_kappa : (hasTagGroupTheta() ?
                            R.color.tag_group_theta : (hasTagGroupNu() ?
                            R.color.tag_group_nu : R.color.tag_group_default));
        }
    }

    public final String getFullText
            ()
    {
        // Layout is the single-line date, a newline, the title, and the description on a third
        // line only when it is not empty.
        String text = getDisplayDate(false) + "\n";
        text = text + title;
        if (AppUtils.instance.isNotEmpty
                (description))
        {
            text = text + "\n";
            text = text + description;
        }
        return text;
    }

    @Override
    public int compareTo(Object
                                 e2)
    {
        // Casting throws ClassCastException for anything that is not a HistoryEvent.
        HistoryEvent other = (HistoryEvent) e2;
        // Lower levels sort first and equal levels sort by start decimal year, e.g. level 1 in
        // 1800 comes before level 2 in 1500.
        return level == other.level ?
                compareDoubles
                        (start.getDecimalYear(), other.start.getDecimalYear()) :
                (level < other.level ? -1 : 1);
    }

    public final String[] toStringArray()
    {
        // Events without a title produce null rather than an array.
        if (!AppUtils.instance.isNotEmpty(title)) {
            return null; }
        // Field order is title, start year, month, day, end year, month, day, description,
        // category and level.
        String[] fields = new String[10];
        fields[0] = title;
        fields[1] = start.getYearString();
        fields[2] = String.valueOf
                (start.getMonth());
        fields[3] = String.valueOf
                (start.getDay());
        fields[4] = end.getYearString();
        fields[5] = String.valueOf
                (end.getMonth());
        fields[6] = String.valueOf
                (end.getDay());
        fields[7] = description;
        fields[8] = category;
        fields[9] = String.valueOf
                (level);
        return fields;
    }

    public final ContentValues toContentValues()
    {
        ContentValues data = new ContentValues();
        // Row id and parent id are not written, so this suits both inserts and updates keyed
        // elsewhere.
        DbHelper.Companion columns = DbHelper.Companion;
        data.put(columns.cloudIdColumn(), cloudId);
        data.put(columns
                .titleColumn(), title);
        data.put(columns
                .descriptionColumn(), description);
        data.put(columns
                .categoryColumn(), category);
        data.put(columns
                .levelColumn(), level);
        data.put(columns
                .statusColumn(), status);
        data.put(columns
                .yearColumn(), start.getYear());
        data.put(columns
                .monthColumn(), start.getMonth());
        data.put(columns
                .dayColumn(), start.getDay());
        data.put(columns
                .endYearColumn(), end.getYear());
        data.put(columns
                .endMonthColumn(), end.getMonth());
        data.put(columns
                .endDayColumn(), end.getDay());
        data.put(columns
                .startWobbleColumn(), startWobble);
        data.put(columns
                .endWobbleColumn(), endWobble);
        data.put(columns
                .chronologyColumn(), chronology);
        data.put(columns
                .languageColumn(), language);
        data.put(columns
                .wikiLinkColumn(), wikiLink);
        data.put(columns
                .searchTermColumn(), searchTerm);
        data.put(columns
                .checkedColumn(), checked);
        data.put(columns
                .imagePathColumn(), imagePath);
        // The modified column gets the current time formatted at the moment of the call, not the
        // updatedAt field.
        data.put
                (columns.modifiedColumn(),
                        AppUtils.instance.formatDate
                        (AppUtils.instance.getDateTimeFormat(), true));
        data.put(columns
                .flagsColumn(), flags);
        // parentLangId is added only for super users, matching toJsonPairs and readCursorInto.
        if (Main.Companion.isSuperUser())
        {
            data.put(columns
                    .parentLangIdColumn(), parentLangId);
        }
        return data;
    }

    public final ArrayList toJsonPairs
            ()
    {
        // Every value is sent as a String in a SimpleEntry, in a fixed order; where a key is
        // shared, it matches the name fromJson reads.
        ArrayList nameValuePairs = new ArrayList();
        String key = "title";
        // requireNonNull throws NullPointerException here if the title is null.
        String val = Objects.requireNonNull(title);
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "description";
        val = description;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "category";
        val = category;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "level";
        val = String.valueOf
                (level);
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "year";
        val = String.valueOf
                (start.getYear());
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "month";
        val = String.valueOf
                (start.getMonth());
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "day";
        val = String.valueOf
                (start.getDay());
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "end_year";
        val = String.valueOf
                (end.getYear());
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "end_month";
        val = String.valueOf
                (end.getMonth());
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "end_day";
        val = String.valueOf
                (end.getDay());
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "start_wobble";
        val = String.valueOf
                (startWobble);
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "end_wobble";
        val = String.valueOf
                (endWobble);
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "chronology";
        val = chronology;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "language";
        val = language;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "wikiLink";
        val = wikiLink;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "searchTerm";
        val = searchTerm;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "checked";
        val = String.valueOf
                (checked);
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "imagePath";
        val = imagePath;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        key = "flags";
        val = flags;
        nameValuePairs.add(new AbstractMap.SimpleEntry
                (key, val));
        // Sent only for super users, like the parent_lang_id column in toContentValues.
        if (Main.Companion.isSuperUser())
        {
            key = "parent_lang_id";
            val = String.valueOf
                    (parentLangId);
            nameValuePairs.add(new AbstractMap.SimpleEntry
                    (key, val));
        }
        return nameValuePairs;
    }

    /** Java callers that write HistoryEvent.Companion reach the factory. */
    public static final Factory Companion = factory;

    /**
     * Static shortcuts that forward to the shared factory.
     */
    public static HistoryEvent fromCursor(Cursor c) { return factory.fromCursor(c); }

    public static boolean containsEvent(HistoryEvent e, List events) { return factory.contains(e, events); }

    public static HistoryEvent fromJson(JSONObject o) { return factory.fromJson(o); }

    /** True unless the event starts and ends on the same day. */
    public final boolean isTimeSpan() { return !start.sameDayAs(end); }

    // The colour groups EventColors asks for, over CategoryHelper's predicates.
    public final boolean isWar() { return Category.helper.isWar(parseTags()); }

    public final boolean isScience() { return Category.helper.containsScience(parseTags()); }

    /**
     * True as soon as any single tag counts as arts.
     */
    public final boolean isCulture() {
        for (Category c : parseTags()) { if (Category.helper.isArts(c)) return true; }
        return false;
    }

    public final boolean isTechnology() {
        List<Category> tags = parseTags();
        // True when either Invention or Inventor is among the tags.
        return Category.helper.containsCategory(tags, Category.Invention) || Category.helper.containsCategory(tags, Category.Inventor);
    }

    public final boolean isEpoch() { return Category.helper.isEpoch(parseTags()); }

    public final boolean isEurope() { return Category.helper.isEurope(parseTags()); }

    public final boolean isNorthAmerica() { return Category.helper.isNorthAmerican(parseTags()); }

    public final boolean isSouthAmerica() { return Category.helper.isSouthAmerican(parseTags()); }

    public final boolean isAsia() { return Category.helper.isAsian(parseTags()); }

    public final boolean isAfrica() { return Category.helper.isAfrican(parseTags()); }

    public final boolean isMiddleEast() { return Category.helper.isMiddleEastern(parseTags()); }

    public final boolean isWorldOther() { return Category.helper.isOceaniaOrWorld(parseTags()); }

    // The names the edit screen uses for the fields above.
    public final String getSubtitle() { return getDescription(); }

    public final void setSubtitle(String s) { setDescription(s); }

    public final HistoryDate getStartDate() { return start; }

    public final HistoryDate getEndDate() { return end; }

    /**
     * Count maps to level, and position and order map to the start and end wobble, so setting them
     * changes the "~" display and the sort.
     */
    public final int getCount() { return level; }

    public final void setCount(int i) { level = i; }

    public final String getLink() { return wikiLink; }

    public final void setLink(String s) { wikiLink = s; }

    public final long getPosition() { return startWobble; }

    public final void setPosition(long l) { startWobble = l; }

    public final long getOrder() { return endWobble; }

    public final void setOrder(long l) { endWobble = l; }

    public final ArrayList<Category> getCategories() { return parseTags(); }

    public final void setCategoryString(String s) { setCategory(s); }

    public final boolean isValidAdmin() { return isLevelValid(); }

    public final boolean isValid() { return isComplete(); }

    /**
     * Writes parentId, the same field cursor column 23 fills.
     */
    public final void setFavorite(long l) { parentId = l; }

    public final void normalize() { trimTitle(); }

    public final void refresh() { refreshTags(); }

    public final String getUrl() { return wikiLink; }

    public final void setFlag(String s) { flags = s; }

    public final String getDateText(boolean b) { return getDisplayDate(b); }

    public final long getId() { return rowId; }

    public final double getYears() { return getDurationYears(); }

    public final ArrayList<Category> getTags() { return parseTags(); }

    public static final class Factory
    {

        public final int getNoYear()
        {
            // Exposes the open-end sentinel so callers can build or test open ends; getDefaultYear
            // returns the same value.
            return NO_YEAR;
        }

        public final int getDefaultYear() { return NO_YEAR; }

        /**
         * Each list element is cast to HistoryEvent and asked isSameEvent(event), so event's cloud
         * id picks the comparison. A null event never matches.
         */
        public final boolean contains
                (HistoryEvent event, List events)
        {
            for (Object e : events)
            {
                // Each element is cast, so a non-HistoryEvent element throws ClassCastException
                // and a null element throws NullPointerException.
                if (((HistoryEvent) e)
                        .isSameEvent(event)) { return true; }
            }
            return false;
        }

        private final String monthLabel
                (int month)
        {
            // Months 1 to 12 map to TimelineLabels' labels; 0 and any other value give "".
            switch (month)
            {
                case 1:
                    return TimelineLabels.instance
                            .getJan();
                case 2:
                    return TimelineLabels.instance
                            .getFeb();
                case 3:
                    return TimelineLabels.instance
                            .getMar();
                case 4:
                    return TimelineLabels.instance
                            .getApr();
                case 5:
                    return TimelineLabels.instance
                            .getMay();
                case 6:
                    return TimelineLabels.instance
                            .getJun();
                case 7:
                    return TimelineLabels.instance
                            .getJul();
                case 8:
                    return TimelineLabels.instance
                            .getAug();
                case 9:
                    return TimelineLabels.instance
                            .getSep();
                case 10:
                    return TimelineLabels.instance
                            .getOct();
                case 11:
                    return TimelineLabels.instance
                            .getNov();
                case 12:
                    return TimelineLabels.instance
                            .getDec();
                default:
                    return "";
            }
        }

        /**
         * Private, so the static field holds the only instance.
         */
        private Factory() {}

        public final HistoryEvent fromCursor
                (Cursor c)
        {
            // createFromCursor runs first as the argument, building a new event with the core
            // columns; readCursorInto then fills the rest and needs those years already set for
            // adjustForEra.
            return readCursorInto(c,
                    createFromCursor(c));
        }

        public final HistoryEvent
        readCursorInto(Cursor c, HistoryEvent
                out)
        {
            // Columns are read by fixed index, so the query must return them in this order: 0 row
            // id, 3 description, 5 level, 12 and 13 wobbles, 14 wiki link.
            out.setRowId(c.getLong(0));
            out.setDescription(c.getString(3));
            out.setLevel(c.getInt(5));
            out.setStartWobble(c.getLong(12));
            out.setEndWobble(c.getLong(13));
            out.setWikiLink(c.getString(14));

            // Nullable columns are read only when not NULL, so the constructor defaults such as ""
            // and 0 stay otherwise.
            if (c.getType(15) != Cursor
                    .FIELD_TYPE_NULL) {
                String searchTerm = c
                        .getString(15);
                out.setSearchTerm(searchTerm);
            }

            if (c.getType(16) != Cursor
                    .FIELD_TYPE_NULL) {
                int checked = c.getInt
                        (16);
                out.setChecked(checked);
            }

            // Columns 17 to 19 and 21 are read without a NULL check.
            String date = c.getString(17);
            out.setDate(date);

            String language = c
                    .getString(18);
            out.setLanguage(language);

            String flags = c
                    .getString(19);
            out.setFlags(flags);

            if (c.getType(20) != Cursor
                    .FIELD_TYPE_NULL) {
                String imagePath = c
                        .getString(20);
                out.setImagePath(imagePath);
            }

            String status = c
                    .getString(21);
            out.setStatus(status);

            if (c.getType(22) != Cursor
                    .FIELD_TYPE_NULL) {
                String chronology = c
                        .getString(22);
                out.setChronology(chronology);
            }

            // Column 23 is read only when the cursor has at least 24 columns, so narrower queries
            // still load.
            if (c.getColumnCount() >= 24 && c.getType(23) !=
                    Cursor.FIELD_TYPE_NULL)
            {
                out.setParentId(c
                        .getLong(23));
            }
            // Tags are refreshed here so cachedTags matches the category string loaded by
            // createFromCursor.
            out.refreshTags();

            // Runs after the chronology from column 22 is set, moving the stored years into the
            // current TimelineLabels mode.
            out.adjustForEra();
            if (Main.Companion.isSuperUser())
            {
                // Column 24 when the cursor has at least 25 columns, else -1; set only for super
                // users.
                out.setParentLangId
                        (c.getColumnCount() >= 25 ? c.getLong(24) : -1L);
            }
            return out;
        }

        public final HistoryEvent
        createFromCursor(Cursor c)
        {
            HistoryEvent out = new HistoryEvent();
            // Core columns: 1 cloud id, 2 title, 4 category, 6 to 8 start year, month and day, 9
            // to 11 end year, month and day.
            out.setRowId(c.getLong(0));
            out.setCloudId(c.getLong(1));
            out.setTitle(c.getString(2));
            out.setCategory(c.getString(4));
            out.getStart().setYear(c.getLong(6));
            out.getStart().setMonth(c.getInt(7));
            out.getStart().setDay(c.getInt(8));
            out.getEnd().setYear(c.getLong(9));
            out.getEnd().setMonth(c.getInt(10));
            out.getEnd().setDay(c.getInt(11));
            // Decimals are computed only after year, month and day are all set, because ranges,
            // durations and sorting read them.
            out.getStart().computeDecimal();
            out.getEnd().computeDecimal();
            return out;
        }

        public final HistoryEvent fromJson
                (JSONObject jsonobj)
        {
            HistoryEvent out = new HistoryEvent();
            // A missing key or wrong type throws a JSONException that is caught and printed;
            // fields set before it keep their values, later ones keep the constructor defaults,
            // and the trim, tag refresh and decimal steps below are skipped.
            try
            {
                out.setCloudId(jsonobj.getLong("_id"));
                out.setTitle(jsonobj
                        .getString("title"));
                out.setDescription(jsonobj
                        .getString("description"));
                out.setCategory(jsonobj
                        .getString("category"));
                out.setLevel(jsonobj
                        .getInt("level"));
                out.getStart().setYear(jsonobj
                        .getLong("year"));
                out.getStart().setMonth(jsonobj
                        .getInt("month"));
                out.getStart().setDay(jsonobj
                        .getInt("day"));
                out.getEnd().setYear(jsonobj
                        .getLong("end_year"));
                out.getEnd().setMonth(jsonobj
                        .getInt("end_month"));
                out.getEnd().setDay(jsonobj
                        .getInt("end_day"));
                out.setStartWobble(jsonobj
                        .getLong("start_wobble"));
                out.setEndWobble(jsonobj
                        .getLong("end_wobble"));
                out.setChronology(jsonobj
                        .getString("chronology"));
                out.setWikiLink(jsonobj
                        .getString("wikiLink"));
                out.setSearchTerm(jsonobj
                        .getString("searchTerm"));
                out.setImagePath(jsonobj
                        .getString("imagePath"));
                out.setLanguage(jsonobj
                        .getString("language"));
                out.setDate(jsonobj
                        .getString("date"));
                out.setChecked(jsonobj
                        .getInt("checked"));
                out.setFlags(jsonobj
                        .getString("flags"));
                // parent_lang_id is the only optional key, checked with has before reading.
                if (jsonobj.has
                        ("parent_lang_id"))
                {
                    out.setParentLangId(jsonobj
                            .getLong("parent_lang_id"));
                }

                // Unlike the cursor path, adjustForEra is not called here, so years stay in the
                // chronology they arrived in.
                out.trimTitle();
                out.refreshTags();
                // Decimals are computed last, after every date part is set.
                out.getStart().computeDecimal();
                out.getEnd().computeDecimal();
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }

            return out;
        }
    }
}
