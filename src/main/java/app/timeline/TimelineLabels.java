/*
 * Holds display state shared by the whole process in static fields: localized month, unit and era
 * labels, dp sizes converted to pixels, display preferences, and lists read from the database.
 * Until initialize runs with an activity and the preferences, these fields keep built-in English
 * defaults, empty strings, zero pixel sizes or null lists. initialize fills them from resources
 * and preferences, and calls updateBcAdLabels last so the era labels follow the BC/AD setting.
 * initialize, applyLanguageDefaults and updateBcAdLabels write some of the same labels, so
 * whichever of them runs last decides those labels' text.
 */
package app.timeline;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.prefs.DbHelper;
import app.timeline2.ConfigStore;
import app.timeline2.LimitStore;
import app.timeline2.TimelineRuler;
import app.timeline2.TimelineScroller;

import android.app.Activity;

import com.selnevik.historytimeline.R;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.Unit;

public final class TimelineLabels {

    /**
     * INSTANCE and instance are the same object. Its instance getters read static fields, so every
     * reference sees the same values.
     */
    public static final TimelineLabels INSTANCE = new TimelineLabels();
    public static final TimelineLabels instance = INSTANCE;

    /**
     * Starts as M; loadTodayAndMode replaces it with the default setting from the preferences.
     */
    public enum Mode {M, S}

    private static final int STYLE_FULL = 1;
    private static final int STYLE_SHORT = 2;
    /**
     * isFullStyle is true only for STYLE_FULL. setDisplayStyle accepts any int, so STYLE_SHORT or
     * any other value reads as not full.
     */
    private static int displayStyle = STYLE_FULL;

    /**
     * applyLanguageDefaults acts only on "ger" and "eng"; any other value leaves the labels as
     * they are.
     */
    public static String language = "eng";
    public static int rangeStart;
    public static int rangeEnd;
    /**
     * A blank date (year 0, month 1, day 1) until loadTodayAndMode or setToday replaces it.
     * getToday hands out this shared object, so any change made to it reaches every reader.
     */
    private static HistoryDate today = new HistoryDate();
    private static Mode mode = Mode.M;

    /**
     * Null until loadLists or the setters fill them. loadCustomLists and loadFilterList replace
     * them from a background task, so readers may see the old list until that task ends.
     */
    public static ArrayList<String> entryList;
    public static ArrayList<TimeRange> customLists;
    public static ArrayList<Filter> filterList;

    private static boolean showOnlyImportantEvents;
    private static boolean showBirths;
    private static boolean showDeaths;
    private static boolean showEnds;
    public static boolean darkMode;

    private static boolean useGradients = true;

    // ---- Intervals ----
    private static int interval1, interval2, interval3, interval5;
    /**
     * Pixel sizes for 1 to 200 dp on the current screen; all are zero until initialize runs.
     */
    public static int interval10, interval15, interval30, interval100, interval200;

    // ---- Unit labels ----
    private static String sep = "Sep";
    /**
     * English defaults. initialize reads billion, million and thousand from resources, and
     * applyLanguageDefaults may overwrite them again.
     */
    private static String billion = "b", million = "m", thousand = "k", ellipsis = "...";

    private static String jan = "Jan"; // default values
    private static String feb = "Feb";
    private static String mar = "Mar";
    private static String apr = "Apr";
    private static String may = "May";
    private static String jun = "Jun";
    private static String jul = "Jul";
    private static String aug = "Aug";
    private static String oct = "Oct";
    private static String nov = "Nov";
    private static String dec = "Dec";

    /**
     * millenniumLabel, centuryLabel and lustrumLabel keep these values, since nothing here
     * reassigns them. twentyFirstCentury and the era and filter names below start empty until
     * loadLabels reads them from resources.
     */
    private static String millenniumLabel = "m.c.";
    private static String centuryLabel = "s.c.";
    private static String lustrumLabel = "l.c.";
    private static String twentyFirstCentury = "";

    private static String twentyCentury = "";
    private static String modernAges = "";
    private static String middleAges = "";
    private static String ancientHistory = "";
    private static String humanEvolution = "";
    private static String lifeEvolution = "";
    private static String universeHistory = "";
    private static String customFilter = "";
    private static String bookmarks = "";
    private static String myEntries = "";

    private static String arrow = " ->";
    /**
     * endLabel follows applyLanguageDefaults; arrow is never reassigned.
     */
    private static String endLabel = " (End)";

    // ---- BC/AD labels ----
    private static String bcLabel = "BC", adLabel = "AD";
    /**
     * bceLabel and ceLabel are the language's other era forms. When the BC/AD preference is off,
     * updateBcAdLabels copies them into bcLabel and adLabel, the fields the getters return.
     */
    private static String bceLabel = "BCE", ceLabel = "CE";

    // ---- Markers ----
    private static String asterisk = "*", dagger = "\u2020";
    /**
     * Follows the BC/AD preference once updateBcAdLabels runs; true until then.
     */
    private static boolean bcAdOrder = true;

    private TimelineLabels() { }

    private static void loadLabels(Activity act) {
        twentyFirstCentury = act.getString(R.string.TwentyFirstCentury);
        twentyCentury = act.getString(R.string.TwentyCentury);
        modernAges = act.getString(R.string.ModernAges);
        middleAges = act.getString(R.string.MiddleAges);
        ancientHistory = act.getString(R.string.AncientHistory);
        humanEvolution = act.getString(R.string.HumanEvolution);
        lifeEvolution = act.getString(R.string.LifeEvolution);
        universeHistory = act.getString(R.string.UniverseHistory);
        customFilter = act.getString(R.string.CustomFilter);
        bookmarks = act.getString(R.string.Bookmarks);
        myEntries = act.getString(R.string.MyEntries);
    }

    /**
     * Acts only on tiny phones: it sets 20 lines and an 800-event load cap. initialize later calls
     * setMaxLines again with the stored line count; the 800 cap stays.
     */
    private static void applyLimits(Activity act) {
        if (!AppUtils.INSTANCE.isTinyPhone(act)) {
            return;
        }
        LimitStore.Companion.setMaxLines(20);
        EventLoader.factory.setMaxResults(800);
    }

    public final ArrayList<TimeRange> getCustomLists() {
        return customLists;
    }

    public static void loadCustomLists(DbHelper mDbHelper) {
        // Runs the database read off the caller's thread, so customLists keeps its earlier value
        // until the task ends. The lambda returns Unit.INSTANCE because runInBackground takes a
        // Kotlin function returning Unit.
        AppUtils.INSTANCE.runInBackground(() -> {
            setCustomLists(mDbHelper.fetchCustomLists());
            return Unit.INSTANCE;
        });
    }

    public static String getSep() {
        return sep;
    }

    public static String getBillion() {
        return billion;
    }

    public static String getMillion() {
        return million;
    }

    public final String getEllipsis() {
        return ellipsis;
    }

    public static String getThousand() {
        return thousand;
    }

    public final String getCustomFilter() {
        return customFilter;
    }

    public final String getAsterisk() {
        return asterisk;
    }

    public final String getDagger() {
        return dagger;
    }

    public final String getEndLabel() {
        return endLabel;
    }

    public final String getArrow() {
        return arrow;
    }

    public final String getBookmarks() {
        return bookmarks;
    }

    public final String getLustrum() {
        return lustrumLabel;
    }

    public final String getMillenniumLabel() {
        return millenniumLabel;
    }

    public final String getTwentyCentury() {
        return twentyCentury;
    }

    public final String getTwentyFirstCentury() {
        return twentyFirstCentury;
    }

    public final String getAncientHistory() {
        return ancientHistory;
    }

    public final String getHumanEvolution() {
        return humanEvolution;
    }

    public final String getMiddleAges() {
        return middleAges;
    }

    public final String getModernAges() {
        return modernAges;
    }

    public final String getCenturyLabel() {
        return centuryLabel;
    }

    public final int getRangeEnd() {
        return rangeEnd;
    }

    public static int getRangeStart() {
        return rangeStart;
    }

    public final boolean isShowBirths() {
        return showBirths;
    }

    public final boolean isShowDeaths() {
        return showDeaths;
    }

    public final boolean isShowEnds() {
        return showEnds;
    }

    public final String getAdLabel() {
        return adLabel;
    }

    public static boolean isShowOnlyImportantEvents() {
        return showOnlyImportantEvents;
    }

    public static String getApr() {
        return apr;
    }

    public final boolean isBcAdOrder() {
        return bcAdOrder;
    }

    public static String getAug() {
        return aug;
    }

    public final boolean isUseGradients() {
        return useGradients;
    }

    public final String getBcLabel() {
        return bcLabel;
    }

    public static int getInterval200() {
        return interval200;
    }

    public static ArrayList<String> getEntryList() {
        return entryList;
    }

    /**
     * Call this with a live activity before any label or size is read. The order inside matters:
     * ConfigStore is set up first, applyLimits runs before the stored line count is applied, and
     * updateBcAdLabels runs last.
     */
    public static void initialize(Activity act, AppPreferences cfg) {
        ConfigStore.Companion.init(act, cfg);
        interval1 = AppUtils.INSTANCE.dpToPixels(act, 1);
        interval2 = AppUtils.INSTANCE.dpToPixels(act, 2);
        interval3 = AppUtils.INSTANCE.dpToPixels(act, 3);
        interval5 = AppUtils.INSTANCE.dpToPixels(act, 5);
        interval10 = AppUtils.INSTANCE.dpToPixels(act, 10);
        interval15 = AppUtils.INSTANCE.dpToPixels(act, 15);
        interval30 = AppUtils.INSTANCE.dpToPixels(act, 30);
        interval100 = AppUtils.INSTANCE.dpToPixels(act, 100);
        interval200 = AppUtils.INSTANCE.dpToPixels(act, 200);

        billion = act.getString(R.string.billion);
        million = act.getString(R.string.million);
        thousand = act.getString(R.string.thousand);


        jan = act.getString(R.string.Jan);
        feb = act.getString(R.string.Feb);
        mar = act.getString(R.string.Mar);
        apr = act.getString(R.string.Apr);
        may = act.getString(R.string.May_short);
        jun = act.getString(R.string.Jun);
        jul = act.getString(R.string.Jul);
        aug = act.getString(R.string.Aug);
        sep = act.getString(R.string.Sep);
        oct = act.getString(R.string.Oct);
        nov = act.getString(R.string.Nov);
        dec = act.getString(R.string.Dec);

        loadTodayAndMode(cfg);
        useGradients = cfg.getUseGradients();
        loadLabels(act);
        applyLimits(act);
        TimelineRuler.Companion.setTickDimensions(act);

        showOnlyImportantEvents = cfg.getShowOnlyImportantEvents();

        showBirths = cfg.getShowBirths();

        showDeaths = cfg.getShowBirthsSetting();
        showEnds = cfg.getShowEnd();

        LimitStore.Companion.setMaxLines(cfg.getLineCount());

        TimelineScroller.Companion.setPageLimit(interval30);

        // setMaxLines above was already given cfg.getLineCount(), so this write of 50 is not the
        // value that call received.
        if (!AppUtils.INSTANCE.isEnabled()) {
            cfg.setLineCount(50);
        }
        updateBcAdLabels(cfg);
    }

    public final Mode getMode() {
        return mode;
    }

    /**
     * Each call rereads the device clock, so calling it again refreshes today.
     */
    public static void loadTodayAndMode(AppPreferences cfg) {
        today = HistoryDate.factory.currentDate();
        mode = cfg.getSettingsDefault();
    }

    public static HistoryDate getToday() {
        return today;
    }

    public static int getStyleShort() {
        return STYLE_SHORT;
    }

    public static String getDec() {
        return dec;
    }

    public static boolean isFullStyle() {
        return displayStyle == STYLE_FULL;
    }

    public final int getInterval1() {
        return interval1;
    }

    public static boolean isDarkMode() {
        return darkMode;
    }

    public static int getInterval10() {
        return interval10;
    }

    public static void setEntryList(ArrayList<String> entries) {
        entryList = entries;
    }

    public final int getInterval100() {
        return interval100;
    }

    public static void setToday(HistoryDate date) {
        today = date;
    }

    public static int getInterval2() {
        return interval2;
    }

    public static void setFilterList(ArrayList<Filter> filters) {
        filterList = filters;
    }

    public final void setLanguage(String lang) {
        language = lang;
    }

    public static int getInterval5() {
        return interval5;
    }

    /**
     * Reads all three lists on the caller's thread, unlike loadCustomLists and loadFilterList,
     * which run in the background.
     */
    public static void loadLists(DbHelper mDbHelper) {
        AppUtils.INSTANCE.logDebug("SET LISTS");
        customLists = mDbHelper.fetchCustomLists();
        entryList = mDbHelper.fetchEntryList();
        filterList = mDbHelper.fetchFilterList();
    }

    public final int getInterval3() {
        return interval3;
    }

    public final void setDarkMode(boolean dark) {
        darkMode = dark;
    }

    public static void setCustomLists(ArrayList<TimeRange> lists) {
        customLists = lists;
    }

    public final ArrayList<Filter> getFilterList() {
        return filterList;
    }

    public final void setRangeEnd(int end) {
        rangeEnd = end;
    }

    public final void setRangeStart(int start) {
        rangeStart = start;
    }

    public static String getFeb() {
        return feb;
    }

    public static String getJan() {
        return jan;
    }

    public static String getJul() {
        return jul;
    }

    public static String getJun() {
        return jun;
    }

    public final void setShowBirths(boolean show) {
        showBirths = show;
    }

    public final void setShowDeaths(boolean show) {
        showDeaths = show;
    }

    public final void setShowEnds(boolean show) {
        showEnds = show;
    }

    public static int getStyleFull() {
        return STYLE_FULL;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getMar() {
        return mar;
    }

    /**
     * Example: with "ger", thousand becomes "Tsd" and bcLabel becomes "v. Chr.". This method
     * writes bcLabel and adLabel directly, so a later updateBcAdLabels call replaces them again.
     */
    public static void applyLanguageDefaults() {
        if (Objects.equals(language, "ger")) {
            endLabel = " (Ende)";
            ellipsis = "...";
            billion = "Mrd";
            million = "Mio";
            thousand = "Tsd";
            bcLabel = "v. Chr.";
            adLabel = "n. Chr.";
            bceLabel = "v. u. Z";
            ceLabel = "u. Z.";
        }
        if (Objects.equals(language, "eng")) {
            endLabel = " (End)";
            ellipsis = "...";
            billion = "b";
            million = "m";
            thousand = "k";
            bcLabel = "BC";
            adLabel = "AD";
            bceLabel = "BCE";
            ceLabel = "CE";
        }
    }

    public static String getMay() {
        return may;
    }

    public static void setDisplayStyle(int style) {
        displayStyle = style;
    }

    public static String getNov() {
        return nov;
    }

    /**
     * With the preference on, the labels are the fixed text BC and AD in any language. With it
     * off, they take bceLabel and ceLabel, for example "v. u. Z" and "u. Z." after
     * applyLanguageDefaults with "ger".
     */
    public static void updateBcAdLabels(AppPreferences cfg) {
        bcAdOrder = cfg.getUseBcAd();
        if (bcAdOrder) {
            bcLabel = "BC";
            adLabel = "AD";
        } else {
            bcLabel = bceLabel;
            adLabel = ceLabel;
        }
        AppUtils.INSTANCE.logDebug("updateBCAD BC: " + bcLabel);
        AppUtils.INSTANCE.logDebug("updateBCAD AD: " + adLabel);
    }

    public static String getOct() {
        return oct;
    }

    /**
     * Uses the same background pattern as loadCustomLists, here for filterList.
     */
    public static void loadFilterList(DbHelper mDbHelper) {
        AppUtils.INSTANCE.runInBackground(() -> {
            setFilterList(mDbHelper.fetchFilterList());
            return Unit.INSTANCE;
        });
    }

    /** Extra slide distance added to the range start; no setting changes it. */
    public static int getRangeOffset() {
        return 0;
    }
}
