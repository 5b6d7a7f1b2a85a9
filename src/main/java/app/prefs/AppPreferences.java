/*
 * Wraps the app's private SharedPreferences file with typed getters and setters for display
 * settings, the saved timeline range and active filter, bookmark lists, per-day counters, boolean
 * flags that mark one-off steps as done, and sync credentials. Each instance opens the file once
 * and keeps one shared Editor. Every writing method ends in apply(), which updates the in-memory
 * values at once and writes to disk in the background; the one exception is
 * markFeelingsAboutAppShown, which uses commit(). Several setters also push the new value into
 * TimelineLabels, ConfigStore or LimitStore, so those holders stay in step with what is stored.
 * Constructing an instance also refreshes the static server URL that getServerUrl and the
 * Companion return.
 */
package app.prefs;

import app.timeline.Filter;
import app.timeline.SortOrder;
import app.timeline.TimeRange;
import app.timeline.TimelineLabels;

import app.timeline2.ConfigStore;
import app.timeline2.LimitStore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.selnevik.historytimeline.Main;
import com.selnevik.historytimeline.UIHelp.HintHelper.HintType;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppPreferences {
    /**
     * Kotlin-style companion that forwards to the static getters below. It is built once, through
     * the synthetic constructor that takes a null marker.
     */
    public static final Companion Companion = new Companion(null);
    private static final String prefsName = "MyPrefs";
    private static final String serverUrl = "https://www.sync-server.example";
    // Setting SERVER_URL points the app at another server (e.g. the stand-in in stubs/); read by each new AppPreferences.
    private static final String serverUrlKey = "SERVER_URL";
    /**
     * Static, so one value is shared by all instances. Until the first AppPreferences is
     * constructed, getServerUrl returns this built-in default.
     */
    private static String serverUrlSetting = serverUrl;
    private static final String startsCountKey = "NR_OF_STARTS";
    private static final String chronologyKey = "CHRONOLOGY";
    private static final String lastServerLoadKey = "LAST_TIME_LOAD_SERVER";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. isFetchStale multiplies it by 3 for non-German data,
     * giving 259,200,000 ms.
     */
    private static final long dayMillis = 86400000L;
    private static final long hourMillis = 3600000L;
    /**
     * 60 × 1000 ms. Both syncWaitMillis and the two-minute German staleness window are built from
     * it.
     */
    private static final long minuteMillis = 60000L;
    private static final String lastMaxIdKey = "LAST_MAX_ID";
    private static final String itemsCreatedTodayKey = "NR_ITEMS_CREATED_TODAY";
    private static final String lastDayAddedKey = "LAST_DAY_ADDED";
    /**
     * The range keys are non-final statics. They are exposed through the static getters and the
     * Companion, so outside code can address the same entries that saveDateRange writes.
     */
    private static String rangeStartYearKey = "RANGE_START_YEAR";
    private static String rangeEndYearKey = "RANGE_END_YEAR";
    private static String rangeStartMonthKey = "RANGE_START_MONTH";
    private static String rangeEndMonthKey = "RANGE_END_MONTH";
    private static String rangeStartDayKey = "RANGE_START_DAY";
    private static String rangeEndDayKey = "RANGE_END_DAY";
    private static String rangeZoomKey = "RANGE_ZOOM";
    /**
     * Default for the start-year read in getDateRange. Getting this value back means no range was
     * saved, and that method then returns null.
     */
    private static final long unsetDateValue = 2399023897379L;
    private static final String centerYearKey = "CENTER_YEAR";
    /**
     * Fallback for getCenterYear when no center year is stored; getDefaultCenterYear also returns
     * it.
     */
    private static final float defaultCenterYear = -34.234234F;
    private static final String filterRowIdKey = "FILTER_ROWID";
    private static final String filterSearchKey = "FILTER_SEARCH";
    private static final String fontSizeKey = "FONT_SIZE";
    private static final String filterBookmarkListKey = "FILTER_BOOKMARK_LIST";
    private static final String sortBookmarksKey = "SORT_BOOKMARKS_BY";
    private static final String bookmarkListsKey = "BOOKMARK_LISTS";
    /**
     * Prefix for per-hint keys; hintKey appends the HintType's toString() to it.
     */
    private static final String hintKeyPrefix = "HINT";
    private static final String lastDateFetchKey = "LAST_DATE_FETCH_FROM_SERVER";
    private static final String showAddButtonKey = "SHOW_BTN_ADD";
    private static final String showMenuButtonKey = "SHOW_BTN_MENU";
    private static final String showEditButtonKey = "SHOW_BTN_EDIT_ITEM";
    private static final String useGradientsKey = "USE_GRADIENTS";
    private static final String showOnlyImportantKey = "SHOW_ONLY_IMPORTANT_EVENTS";
    private static final String showBirthsKey = "SHOW_BIRTHS";
    private static final String showBirthsSettingKey = "SHOW_BIRTHS_SETTING";
    private static final String showEndKey = "SHOW_END";
    private static final String lineCountKey = "LINE_COUNT";
    private static final String useBcAdKey = "USE_BC_AD";
    private static final String columnRowIdAddedKey = "COLUMN_ASS_ROWID_ADDED";
    private static final String languageKey = "LANGUAGE";
    private static final String currentCloudIdGermanKey = "CURRENT_CLOUD_ID_GERMAN_COPY";
    private static final String lastDayGermanItemKey = "LAST_DAY_GERMAN_ITEM_ADDED";
    private static final String germanItemsTodayKey = "NR_GERMAN_ITEMS_CREATED_TODAY";
    private static final String columnLangParentIdAddedKey = "COLUMN_LANG_PARENT_ID_ADDED";
    private static final String wasSanitizedGermanKey = "WAS_SANITIZED_GERMAN";
    private static final String syncEmailKey = "SYNC_EMAIL";
    private static final String syncEnabledKey = "IS_SYNC_ENABLED";
    private static final String syncPasswordKey = "SYNC_PW";
    private static final String cloudTokenKey = "CLOUD_TOKEN";
    private static final String cloudRefreshTokenKey = "CLOUD_REFRESH_TOKEN";
    private static final String cloudUserIdKey = "CLOUD_USER_ID";
    private static final String lastTimeSyncKey = "LAST_TIME_SYNC";
    /**
     * 180,000 ms. Once 25 starts have passed, shouldShowReviewPrompt requires more than this much
     * time since the last sync.
     */
    private static final long syncWaitMillis = 3L * minuteMillis; // 3 minutes
    private static final String lastDateSyncKey = "LAST_DATE_SYNC";
    private static final String wrongTokenProblemKey = "PROBLEM_WRONG_TOKEN_ISOTIMER_CLOUD_SYNC";
    private static final String columnSyncIdAddedKey = "COLUMN_SYNC_ID_ADDED";
    private static final String wasSanitizedForSyncKey = "WAS_SANITIZED_FOR_SYNC";
    private static final String startsWhenFirstSyncedKey = "NR_OF_STARTS_WHEN_FIRST_SYNCED";
    private static final String useDarkModeKey = "USE_DARK_MODE";
    private static final String lightModeEnforcedKey = "WAS_LIGHT_MODE_ENFORCED";

    private Context context;
    private final SharedPreferences prefs;
    /**
     * Created once in the constructor and reused by every setter. Puts from different setters
     * accumulate here until the next apply() or commit() writes them all together.
     */
    private final Editor editor;
    /**
     * Order matters here: prefs must be assigned before it is read for the server URL and before
     * edit() creates the shared editor. A null ctx makes checkNotNullParameter throw before
     * anything is stored.
     */
    public AppPreferences(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        this.context = ctx;
        // MODE_PRIVATE (0) keeps the file private to this app. Every instance that opens the same
        // name within the process works on the same underlying preferences object.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "ctx.getSharedPreferences(PREF, 0)");
        this.prefs = sharedPreferences;
        // Overwrites the shared static on every construction, so the stored value most recently
        // read by any instance is the one getServerUrl returns.
        serverUrlSetting = this.prefs.getString(serverUrlKey, serverUrl);
        Editor editorLocal = this.prefs.edit();
        Intrinsics.checkNotNullExpressionValue(editorLocal, "prefs.edit()");
        this.editor = editorLocal;
    }

    public static final float getDefaultCenterYear() {
        return defaultCenterYear;
    }

    /**
     * Static accessors for the range keys; the Companion methods forward to these.
     */
    public static final String getRangeEndDayKey() {
        return rangeEndDayKey;
    }

    public static final String getRangeEndMonthKey() {
        return rangeEndMonthKey;
    }

    public static final String getRangeEndYearKey() {
        return rangeEndYearKey;
    }

    public static final String getRangeStartDayKey() {
        return rangeStartDayKey;
    }

    public static final String getRangeStartMonthKey() {
        return rangeStartMonthKey;
    }

    public static final String getRangeStartYearKey() {
        return rangeStartYearKey;
    }

    public static final String getRangeZoomKey() {
        return rangeZoomKey;
    }

    /**
     * Returns the shared static value; it does not read preferences again.
     */
    public static final String getServerUrl() {
        return serverUrlSetting;
    }

    /**
     * Scans the stored set linearly and skips null entries. Matching is exact String equality, so
     * names that differ only in case count as different lists. addBookmarkList uses this to reject
     * duplicates.
     */
    private final boolean containsBookmarkList(String searchName) {
        Set<String> set = this.getBookmarkLists();
        Intrinsics.checkNotNull(set);
        for (String item : set) {
            if (item != null && Intrinsics.areEqual(item, searchName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the key as the prefix followed by the hint's toString(); for a value whose toString()
     * is X, the key becomes HINTX. setHintShown and isHintShown both go through here, so they
     * always address the same entry.
     */
    private final String hintKey(HintType type) {
        StringBuilder builder = new StringBuilder();
        builder.append(hintKeyPrefix);
        builder.append(type);
        return builder.toString();
    }

    /**
     * Falls back to a fixed timestamp string when setLastDateFetchNow has never run.
     */
    public final String getLastDateFetch() {
        return this.prefs.getString(lastDateFetchKey, "2025-01-08 12:55:00");
    }

    public final void setFilterSearch(String search) {
        // A null argument makes this check throw before anything is written.
        Intrinsics.checkNotNullParameter(search, "bookmarkList");
        this.editor.putString(filterSearchKey, search);
        this.editor.apply();
    }

    /**
     * The default comes from AppUtils.getDefaultDate() whenever setLastDateSync has not stored a
     * value.
     */
    public final String getLastDateSync() {
        return this.prefs.getString(lastDateSyncKey, AppUtils.instance.getDefaultDate());
    }

    /**
     * Mirrors the flag into TimelineLabels as well as storing it, so the label state and the
     * stored value are set in the same call.
     */
    public final void setShowBirths(boolean on) {
        this.editor.putBoolean(showBirthsKey, on);
        TimelineLabels.instance.setShowBirths(on);
        this.editor.apply();
    }

    public final int getLastGermanItemDay() {
        return this.prefs.getInt(lastDayGermanItemKey, 0);
    }

    public final void setShowAddButton(boolean on) {
        this.editor.putBoolean(showAddButtonKey, on);
        this.editor.apply();
    }

    public final int getLastDayAdded() {
        return this.prefs.getInt(lastDayAddedKey, 0);
    }

    public final void setShowEditButton(boolean on) {
        this.editor.putBoolean(showEditButtonKey, on);
        this.editor.apply();
    }

    public final long getLastMaxId() {
        return this.prefs.getLong(lastMaxIdKey, 0L);
    }

    public final boolean getShowMenuButton() {
        return this.prefs.getBoolean(showMenuButtonKey, false);
    }

    public final void setShowMenuButton(boolean on) {
        this.editor.putBoolean(showMenuButtonKey, on);
        this.editor.apply();
    }

    public final long getLastServerLoad() {
        return this.prefs.getLong(lastServerLoadKey, 0L);
    }

    /**
     * Stores the SHOW_BIRTHS_SETTING flag and passes the same value to
     * TimelineLabels.setShowDeaths.
     */
    public final void setShowBirthsSetting(boolean on) {
        this.editor.putBoolean(showBirthsSettingKey, on);
        TimelineLabels.instance.setShowDeaths(on);
        this.editor.apply();
    }

    public final long getLastTimeSync() {
        return this.prefs.getLong(lastTimeSyncKey, 0L);
    }

    /**
     * Also forwards the flag to TimelineLabels.setShowEnds.
     */
    public final void setShowEnd(boolean on) {
        this.editor.putBoolean(showEndKey, on);
        TimelineLabels.instance.setShowEnds(on);
        this.editor.apply();
    }

    /**
     * Returns 60 when setLineCount has never stored a value.
     */
    public final int getLineCount() {
        return this.prefs.getInt(lineCountKey, 60);
    }

    public final void setShowFilterMyEntries(boolean on) {
        // The key is a literal rather than a named constant, so any reader must use exactly this
        // spelling.
        this.editor.putBoolean("SHOW_FILTER_MYENTRIES", on);
        this.editor.apply();
    }

    public final int getGermanItemsToday() {
        return this.prefs.getInt(germanItemsTodayKey, 0);
    }

    /**
     * Stores the enum's toString(). getSortOrderName returns that string rather than a SortOrder,
     * which leaves converting it back to callers.
     */
    public final void setSortOrder(SortOrder sort) {
        Intrinsics.checkNotNullParameter(sort, "sort");
        this.editor.putString(sortBookmarksKey, sort.toString());
        this.editor.apply();
    }

    public final int getItemsCreatedToday() {
        return this.prefs.getInt(itemsCreatedTodayKey, 0);
    }

    /**
     * AppUtils.nullToEmpty turns null into the empty string before storing. Unlike setSyncPassword
     * and the token setters, this method therefore accepts null.
     */
    public final void setSyncEmail(String syncEmail) {
        String safeValue = AppUtils.instance.nullToEmpty(syncEmail);
        Intrinsics.checkNotNull(safeValue);
        this.editor.putString(syncEmailKey, safeValue);
        this.editor.apply();
    }

    public final int getStartsCount() {
        return this.prefs.getInt(startsCountKey, 0);
    }

    /**
     * Stores the value exactly as passed; a null argument throws from the check before any write.
     */
    public final void setSyncPassword(String password) {
        Intrinsics.checkNotNullParameter(password, "email");
        this.editor.putString(syncPasswordKey, password);
        this.editor.apply();
    }

    public final int getStartsWhenFirstSynced() {
        return this.prefs.getInt(startsWhenFirstSyncedKey, 0);
    }

    /**
     * apply() runs before the TimelineLabels call because apply() updates the in-memory
     * preferences at once. Any read of getUseBcAd during updateBcAdLabels(this) therefore already
     * sees the new value.
     */
    public final void setUseBcAd(boolean on) {
        this.editor.putBoolean(useBcAdKey, on);
        this.editor.apply();
        TimelineLabels.instance.updateBcAdLabels(this);
    }

    public final float getCenterYear() {
        return this.prefs.getFloat(centerYearKey, defaultCenterYear);
    }

    /**
     * Forwards the flag to TimelineLabels.setDarkMode alongside the write.
     */
    public final void setUseDarkMode(boolean on) {
        this.editor.putBoolean(useDarkModeKey, on);
        TimelineLabels.instance.setDarkMode(on);
        this.editor.apply();
    }

    /**
     * Rebuilds the range that saveDateRange stored, or returns null. The start year is read with
     * unsetDateValue as its default, so a range that was never saved yields null before any other
     * key is read. The remaining fields default to -1, and a missing zoom index also yields null.
     * Example: with every range key present and zoom 3 stored, the result carries those values; if
     * only RANGE_ZOOM is absent, the result is null.
     */
    public final TimeRange getDateRange() {
        TimeRange timeRange = new TimeRange();
        timeRange.getStartPoint().setYearRounded(this.prefs.getLong(rangeStartYearKey, unsetDateValue));
        if (timeRange.getStartPoint().getYear() == unsetDateValue) {
            return null;
        }
        timeRange.getEndPoint().setYearRounded(this.prefs.getLong(rangeEndYearKey, -1L));
        timeRange.getStartPoint().setMonth(this.prefs.getInt(rangeStartMonthKey, -1));
        timeRange.getEndPoint().setMonth(this.prefs.getInt(rangeEndMonthKey, -1));
        timeRange.getStartPoint().setDay(this.prefs.getInt(rangeStartDayKey, -1));
        timeRange.getEndPoint().setDay(this.prefs.getInt(rangeEndDayKey, -1));
        timeRange.setZoomIndex(this.prefs.getInt(rangeZoomKey, -1));
        if (timeRange.getZoomIndex() == -1) {
            return null;
        }
        // computeDecimal runs last, so each point works from its final year, month and day.
        timeRange.getStartPoint().computeDecimal();
        timeRange.getEndPoint().computeDecimal();
        return timeRange;
    }

    public final void markColumnSyncIdAdded() {
        this.editor.putBoolean(columnSyncIdAddedKey, true);
        this.editor.apply();
    }

    /**
     * Defaults to the string form of SortOrder.DateAdded when nothing has been stored.
     */
    public final String getSortOrderName() {
        return this.prefs.getString(sortBookmarksKey, SortOrder.DateAdded.toString());
    }

    /**
     * Marks the hint as shown under the key from hintKey; isHintShown reads it back with a default
     * of false.
     */
    public final void setHintShown(HintType hint) {
        Intrinsics.checkNotNullParameter(hint, "hint");
        this.editor.putBoolean(hintKey(hint), true);
        this.editor.apply();
    }

    public final String getSyncEmail() {
        // Returns the empty string when no e-mail has been stored; setSyncEmail(null) also leads
        // to "" here.
        return this.prefs.getString(syncEmailKey, "");
    }

    public final void setLightModeEnforced(boolean enforce) {
        this.editor.putBoolean(lightModeEnforcedKey, enforce);
        this.editor.apply();
    }

    public final boolean isSyncEnabled() {
        return this.prefs.getBoolean(syncEnabledKey, false);
    }

    public final void markLineCountSanitized() {
         // Literal key shared with wasLineCountSanitized; both must keep the same spelling.
         this.editor.putBoolean("wasSanitizedLineCount", true);
        this.editor.apply();
    }

    /**
     * Compares the time elapsed since setLastServerLoad with a window that depends on the stored
     * language: 2 × 60,000 = 120,000 ms for "ger", otherwise 3 × 86,400,000 = 259,200,000 ms. The
     * comparison is strict, so an elapsed time exactly equal to the window is not stale. If no
     * load was ever recorded, the stored time is 0, the difference is the whole current epoch
     * time, and the result is true.
     */
    public final boolean isFetchStale() {
        long last = this.getLastServerLoad();
        long current = System.currentTimeMillis();
        // Calling equals on the literal means a null language simply gives false rather than
        // throwing.
        boolean isGerman = "ger".equals(this.getLanguage());
        long diff = current - last;
        return isGerman ? diff > 2L * minuteMillis : diff > 3L * dayMillis;
    }

    public final void setWasSanitizedDuplicateBookmarks(boolean done) {
        this.editor.putBoolean("WAS_SANITIZED_DUPLICATE_BOOKMARKS", done);
        this.editor.apply();
    }

    /**
     * Counts starts since the snapshot taken by saveStartsWhenFirstSynced. Below 25 it returns
     * true at once. From 25 on, it returns true only when more than 180,000 ms have passed since
     * setLastTimeSync. Example: 30 starts with a snapshot of 3 gives 27; a sync 60,000 ms ago then
     * gives false, while one 200,000 ms ago gives true.
     */
    public final boolean shouldShowReviewPrompt() {
        int nrStarts = this.getStartsCount() - this.getStartsWhenFirstSynced();
        if (nrStarts >= 25) {
            long timeLastSync = this.getLastTimeSync();
            long timeNow = System.currentTimeMillis();
            return timeNow - timeLastSync > syncWaitMillis;
        }
        return true;
    }

    public final void markWasSanitizedForSync() {
        this.editor.putBoolean(wasSanitizedForSyncKey, true);
        this.editor.apply();
    }

    public final void setCenterYear(float centerYear) {
        // Stored as a float, so the value keeps only float precision.
        this.editor.putFloat(centerYearKey, centerYear);
        this.editor.apply();
    }

    public final void setWasSanitizedSyncDate(boolean done) {
        // Literal key shared with wasSyncDateSanitized.
        this.editor.putBoolean("WAS_SANITIZED_SYNCDATE_KOTLIN", done);
        this.editor.apply();
    }

    /**
     * Ignores null and any range whose isValid() is false, leaving the previous range stored.
     * Otherwise all seven range keys are put on the shared editor and written with a single
     * apply(), so getDateRange afterwards reads one consistent set from memory.
     */
    public final void saveDateRange(TimeRange timeRange) {
        if (timeRange == null) {
            return;
        }
        if (!timeRange.isValid()) {
            return;
        }
        this.editor.putLong(rangeStartYearKey, timeRange.getStartPoint().getYear());
        this.editor.putLong(rangeEndYearKey, timeRange.getEndPoint().getYear());
        this.editor.putInt(rangeStartMonthKey, timeRange.getStartPoint().getMonth());
        this.editor.putInt(rangeEndMonthKey, timeRange.getEndPoint().getMonth());
        this.editor.putInt(rangeStartDayKey, timeRange.getStartPoint().getDay());
        this.editor.putInt(rangeEndDayKey, timeRange.getEndPoint().getDay());
        this.editor.putInt(rangeZoomKey, timeRange.getZoomIndex());
        this.editor.apply();
    }

    public final void setColumnsAddedAfterKotlin(boolean added) {
        // Literal key with mixed case; wereColumnsAddedAfterKotlin reads the same spelling.
        this.editor.putBoolean("COLUMNs_ADDED_AFTER_KOTLIN", added);
        this.editor.apply();
    }

    /**
     * Acts only while the start counter is still 0, so it must run before the first
     * incrementStarts to have any effect; later calls keep the stored size. The checks run in
     * order, first match wins: tablet 18, tiny phone 11, phone 14, otherwise 16. A device reported
     * as both tiny and phone-sized therefore gets 11.
     */
    public final void initFontSize(Activity act) {
        Intrinsics.checkNotNullParameter(act, "act");
        if (this.getStartsCount() != 0) {
            return;
        }
        int size = 0;
        AppUtils app = AppUtils.instance;
        if (app.isTabletSized(act)) {
            size = 18;
        } else if (app.isTinyPhone(act)) {
            size = 11;
        } else if (app.isPhoneSized(act)) {
            size = 14;
        } else {
            size = 16;
        }
        // Goes through setFontSize, so ConfigStore receives the size as well as the preferences.
        this.setFontSize(size);
    }

    public final void setRefreshToken(String token) {
        // Stores the token as passed; a null argument throws before the write.
        Intrinsics.checkNotNullParameter(token, "email");
        this.editor.putString(cloudRefreshTokenKey, token);
        this.editor.apply();
    }

    public final boolean getShowBirths() {
        return this.prefs.getBoolean(showBirthsKey, true);
    }

    public final void setCloudToken(String token) {
        Intrinsics.checkNotNullParameter(token, "email");
        this.editor.putString(cloudTokenKey, token);
        this.editor.apply();
    }

    public final boolean getShowAddButton() {
        return this.prefs.getBoolean(showAddButtonKey, false);
    }

    /**
     * Stores the string that AppUtils.formatDate returns for its date-time format with the flag
     * set to true; getLastDateFetch returns that string later.
     */
    public final void setLastDateFetchNow() {
        AppUtils app = AppUtils.instance;
        String nowUTCFormatted = app.formatDate(app.getDateTimeFormat(), true);
        this.editor.putString(lastDateFetchKey, nowUTCFormatted);
        this.editor.apply();
    }

    public final boolean getShowEditButton() {
        return this.prefs.getBoolean(showEditButtonKey, false);
    }

    public final void setLastDateSync(String strDate) {
        Intrinsics.checkNotNullParameter(strDate, "strDate");
        this.editor.putString(lastDateSyncKey, strDate);
        this.editor.apply();
    }

    /**
     * Always true; no stored value is consulted.
     */
    public final boolean isSyncSupported() {
        return true;
    }

    public final void setWrongTokenProblem(boolean holds) {
        this.editor.putBoolean(wrongTokenProblemKey, holds);
        this.editor.apply();
    }

    public final boolean getShowBirthsSetting() {
        return this.prefs.getBoolean(showBirthsSettingKey, true);
    }

    /**
     * Uses commit() instead of apply(), so the disk write happens synchronously on the calling
     * thread. Any other puts still pending on the shared editor are written with it.
     */
    public final void markFeelingsAboutAppShown() {
        this.editor.putBoolean("wasShownFeelingsAboutApp", true);
        this.editor.commit();
    }

    public final boolean getShowEnd() {
        return this.prefs.getBoolean(showEndKey, true);
    }

    public final boolean getUseBcAd() {
        return this.prefs.getBoolean(useBcAdKey, true);
    }

    public final boolean getShowOnlyImportantEvents() {
        return this.prefs.getBoolean(showOnlyImportantKey, false);
    }

    public final void setShowOnlyImportantEvents(boolean on) {
        this.editor.putBoolean(showOnlyImportantKey, on);
        this.editor.apply();
    }

    public final boolean getUseDarkMode() {
        return this.prefs.getBoolean(useDarkModeKey, false);
    }

    public final void setColumnRowIdAdded(boolean added) {
        this.editor.putBoolean(columnRowIdAddedKey, added);
        this.editor.apply();
    }

    /**
     * Defaults to true, as getShowBirths, getShowBirthsSetting, getShowEnd and getUseBcAd do; the
     * button flags, dark mode and important-only flags default to false.
     */
    public final boolean getUseGradients() {
        return this.prefs.getBoolean(useGradientsKey, true);
    }

    public final void setFilterBookmarkList(String bookmarkList) {
        Intrinsics.checkNotNullParameter(bookmarkList, "bookmarkList");
        this.editor.putString(filterBookmarkListKey, bookmarkList);
        this.editor.apply();
    }

    public final boolean canUseReviewApi() {
        // No method in this class writes this literal key, so it reads true until some code stores
        // false under it.
        return this.prefs.getBoolean("useReviewAPI", true);
    }

    public final void setCloudUserId(long userId) {
        this.editor.putLong(cloudUserIdKey, userId);
        this.editor.apply();
    }

    public final boolean wasSyncIdAdded() {
        return this.prefs.getBoolean(columnSyncIdAddedKey, false);
    }

    public final void setColumnLangParentIdAdded(boolean added) {
        this.editor.putBoolean(columnLangParentIdAddedKey, added);
        this.editor.apply();
    }

    public final boolean isHintShown(HintType hint) {
        Intrinsics.checkNotNullParameter(hint, "hint");
        return this.prefs.getBoolean(hintKey(hint), false);
    }

    public final void setCloudId(long cloudId) {
        // Stored under the German cloud-id key; getCloudId falls back to its fixed default when
        // this has never run.
        this.editor.putLong(currentCloudIdGermanKey, cloudId);
        this.editor.apply();
    }

    public final boolean isLightModeEnforced() {
        return this.prefs.getBoolean(lightModeEnforcedKey, false);
    }

    /**
     * Records which filter is active as a row id and, for two kinds of filter, its text. Match-all
     * filters store the bookmark-list row id and the display name. Match-any filters store the
     * search row id and the search text. Any other filter stores getMyEntriesRowId() when
     * isMyEntries() is true, else its category id. A null filter does nothing. Each branch's
     * setters call apply() separately.
     */
    public final void setBookmarkPosition(Filter filter) {
        if (filter == null) {
            return;
        }
        if (filter.isMatchAll()) {
            this.setFilterRowId(Filter.companion.getBookmarkListRowId());
            this.setFilterBookmarkList(filter.getDisplayName());
        } else if (filter.isMatchAny()) {
            this.setFilterRowId(Filter.companion.getSearchRowId());
            this.setFilterSearch(filter.getSearchText());
        } else {
            long filterId = filter.isMyEntries() ? Filter.companion.getMyEntriesRowId() : filter.getCategoryId();
            this.setFilterRowId(filterId);
        }
    }

    public final boolean wasWrongTokenProblem() {
        return this.prefs.getBoolean(wrongTokenProblemKey, false);
    }

    public final void setBookmarkListFilter(String bookmarkList) {
        Intrinsics.checkNotNullParameter(bookmarkList, "bookmarkList");
        // Two writes, each applied on its own: the row id first, then the list name.
        this.setFilterRowId(Filter.companion.getBookmarkListRowId());
        this.setFilterBookmarkList(bookmarkList);
    }

    public final boolean wasDuplicateBookmarksSanitized() {
        return this.prefs.getBoolean("WAS_SANITIZED_DUPLICATE_BOOKMARKS", false);
    }

    public final boolean isColumnRowIdAdded() {
        return this.prefs.getBoolean(columnRowIdAddedKey, false);
    }

    public final void setBookmarkPositionNone() {
        // Only the row id changes. The stored search text and list name stay behind, and their
        // getters still return them.
        this.setFilterRowId(Filter.companion.getMyEntriesRowId());
    }

    public final boolean wasForSyncSanitized() {
        return this.prefs.getBoolean(wasSanitizedForSyncKey, false);
    }

    public final boolean isColumnLangParentIdAdded() {
        return this.prefs.getBoolean(columnLangParentIdAddedKey, false);
    }

    public final void setFilterRowId(long rowId) {
        this.editor.putLong(filterRowIdKey, rowId);
        this.editor.apply();
    }

    public final boolean wasLineCountSanitized() {
        return this.prefs.getBoolean("wasSanitizedLineCount", false);
    }

    /**
     * Returns false without writing for empty input (as judged by AppUtils.isNotEmpty) or for a
     * name already stored. Otherwise it stores the enlarged set and returns true. Example: with
     * {A, B} stored, adding "B" returns false, while adding "C" stores {A, B, C}.
     */
    public final boolean addBookmarkList(String bookmarksList) {
        boolean added = false;
        Intrinsics.checkNotNullParameter(bookmarksList, "bookmarksList");
        if (!AppUtils.instance.isNotEmpty(bookmarksList)) {
            return added;
        }
        if (this.containsBookmarkList(bookmarksList)) {
            return added;
        }
        // Copies into a new HashSet because the set from getStringSet belongs to SharedPreferences
        // and must not be modified; putting a fresh instance also lets the editor see a changed
        // value.
        Set<String> bookmarkList = new HashSet<>(this.getBookmarkLists());
        Intrinsics.checkNotNull(bookmarkList);
        bookmarkList.add(bookmarksList);
        this.editor.putStringSet(bookmarkListsKey, bookmarkList);
        this.editor.apply();
        return true;
    }

    public final void setSearchFilter(String search) {
        Intrinsics.checkNotNullParameter(search, "search");
        this.setFilterRowId(Filter.companion.getSearchRowId());
        this.setFilterSearch(search);
    }

    public final boolean wasSyncDateSanitized() {
        return this.prefs.getBoolean("WAS_SANITIZED_SYNCDATE_KOTLIN", false);
    }

    /**
     * Rebuilds the set without entries equal to the name and stores it even when nothing matched,
     * in which case the same contents are rewritten.
     */
    public final void removeBookmarkList(String bookmarksList) {
        Intrinsics.checkNotNullParameter(bookmarksList, "bookmarksList");
        Set<String> havingSet = getBookmarkLists();
        HashSet newSet = new HashSet();
        Intrinsics.checkNotNull(havingSet);
        for (String item : havingSet) {
            if (!Intrinsics.areEqual(bookmarksList, item)) {
                newSet.add(item);
            }
        }
        this.editor.putStringSet(bookmarkListsKey, newSet);
        this.editor.apply();
    }

    public final void setFontSize(int newFontSize) {
        this.editor.putInt(fontSizeKey, newFontSize);
        // ConfigStore gets the new size before apply(), so both end up holding the same value.
        ConfigStore.instance.setFontSize(newFontSize);
        this.editor.apply();
    }

    public final boolean wasFeelingsShown() {
        return this.prefs.getBoolean("wasShownFeelingsAboutApp", false);
    }

    /**
     * Three separate writes. The cloud token, refresh token and user id keep their stored values.
     */
    public final void clearSyncSettings() {
        this.setSyncEnabled(false);
        this.setSyncEmail("");
        this.setSyncPassword("");
    }

    public final void setSyncEnabled(boolean isEnabled) {
        this.editor.putBoolean(syncEnabledKey, isEnabled);
        this.editor.apply();
    }

    public final boolean wereColumnsAddedAfterKotlin() {
        return this.prefs.getBoolean("COLUMNs_ADDED_AFTER_KOTLIN", false);
    }

    /**
     * Returns the stored set, or a new empty HashSet when the key is absent. The stored set is the
     * preferences' own instance, so addBookmarkList and removeBookmarkList build new sets rather
     * than changing it.
     */
    public final Set<String> getBookmarkLists() {
        HashSet defaultSet = new HashSet();
        return this.prefs.getStringSet(bookmarkListsKey, defaultSet);
    }

    public final void setLanguage(String lang) {
        Intrinsics.checkNotNullParameter(lang, "lang");
        this.editor.putString(languageKey, lang);
        this.editor.apply();
    }

    public final TimelineLabels.Mode getSettingsDefault() {
        // Always returns this constant; no stored value is read.
        return TimelineLabels.Mode.M;
    }

    public final void setGermanItemDay(int dayOfYear) {
        this.editor.putInt(lastDayGermanItemKey, dayOfYear);
        this.editor.apply();
    }

    public final String getRefreshToken() {
        return this.prefs.getString(cloudRefreshTokenKey, "");
    }

    public final void setItemDay(int dayOfYear) {
        this.editor.putInt(lastDayAddedKey, dayOfYear);
        this.editor.apply();
    }

    public final String getCloudToken() {
        return this.prefs.getString(cloudTokenKey, "");
    }

    /**
     * Adds itemsAdded − 1 to the stored id. With 100 stored, 5 items give 104, 1 item leaves 100,
     * and 0 items give 99. The sum is plain long arithmetic with no range check.
     */
    public final void incrementMaxId(int itemsAdded) {
        long oldId = this.getLastMaxId();
        long newId = oldId + (itemsAdded - 1);
        this.editor.putLong(lastMaxIdKey, newId);
        this.editor.apply();
    }

    public final long getCloudId() {
        // Falls back to a fixed id when setCloudId has never stored one.
        return this.prefs.getLong(currentCloudIdGermanKey, 17592L);
    }

    public final void setLastServerLoad() {
        // Saves the current epoch milliseconds; isFetchStale measures elapsed time from this.
        this.editor.putLong(lastServerLoadKey, System.currentTimeMillis());
        this.editor.apply();
    }

    public final long getFilterRowId() {
        // -1 means no filter row has been stored.
        return this.prefs.getLong(filterRowIdKey, -1L);
    }

    public final void setLastTimeSync() {
        // This timestamp is what shouldShowReviewPrompt measures against.
        long timeNow = System.currentTimeMillis();
        this.editor.putLong(lastTimeSyncKey, timeNow);
        this.editor.apply();
    }

    public final String getBookmarkListsFilter() {
        return this.prefs.getString(filterBookmarkListKey, "");
    }

    public final void setLineCount(int lineCount) {
        this.editor.putInt(lineCountKey, lineCount);
        // Also forwards the count to LimitStore before apply().
        LimitStore.instance.setLineCount(lineCount);
        this.editor.apply();
    }

    public final String getFilterSearch() {
        return this.prefs.getString(filterSearchKey, "");
    }

    /**
     * Keeps a per-day counter keyed on the day of the year. If the stored day equals today, the
     * count goes up by one; otherwise it restarts at 1. Only the day of the year is compared, so
     * the year takes no part in the check. Example: with day 40 stored and a count of 3, today 40
     * gives 4, while today 41 gives 1.
     */
    public final void updateGermanCounter() {
        Calendar calendar = Calendar.getInstance();
        int dayToday = calendar.get(Calendar.DAY_OF_YEAR);
        int dayStored = this.getLastGermanItemDay();
        // The day is written before the count is read, but the branch below uses dayStored
        // captured earlier, so the comparison still sees the previous day.
        this.setGermanItemDay(dayToday);
        int nrItemsGerman = this.getGermanItemsToday();
        if (dayToday == dayStored) {
            nrItemsGerman++;
        } else {
            nrItemsGerman = 1;
        }
        this.editor.putInt(germanItemsTodayKey, nrItemsGerman);
        this.editor.apply();
    }

    public final int getFontSize() {
        return this.prefs.getInt(fontSizeKey, 14);
    }

    /**
     * Same day-of-year counter logic as updateGermanCounter, applied to the general item keys.
     */
    public final void updateItemCounter() {
        Calendar calendar = Calendar.getInstance();
        int dayToday = calendar.get(Calendar.DAY_OF_YEAR);
        int dayStored = this.getLastDayAdded();
        this.setItemDay(dayToday);
        int nrItems = this.getItemsCreatedToday();
        if (dayToday == dayStored) {
            nrItems++;
        } else {
            nrItems = 1;
        }
        this.editor.putInt(itemsCreatedTodayKey, nrItems);
        this.editor.apply();
    }

    public final void incrementStarts() {
        // initFontSize acts only while this counter is still 0.
        int starts = this.getStartsCount();
        starts++;
        this.editor.putInt(startsCountKey, starts);
        this.editor.apply();
    }

    public final String getLanguage() {
        // Defaults to "eng"; isFetchStale treats only "ger" differently.
        return this.prefs.getString(languageKey, "eng");
    }

    public final void saveStartsWhenFirstSynced() {
        // Snapshots the current start count; shouldShowReviewPrompt subtracts it to count the
        // starts since then.
        int starts = this.getStartsCount();
        this.editor.putInt(startsWhenFirstSyncedKey, starts);
        this.editor.apply();
    }

    /**
     * Forwards to the outer class's static getters, so callers can reach them through
     * AppPreferences.Companion.
     */
    public static final class Companion {
        private Companion() {
        }

        public final float getDefaultCenterYear() {
            return AppPreferences.getDefaultCenterYear();
        }

        public final String getRangeEndDayKey() {
            return AppPreferences.getRangeEndDayKey();
        }

        public final String getRangeEndMonthKey() {
            return AppPreferences.getRangeEndMonthKey();
        }

        public final String getRangeEndYearKey() {
            return AppPreferences.getRangeEndYearKey();
        }

        public final String getRangeStartDayKey() {
            return AppPreferences.getRangeStartDayKey();
        }

        public final String getRangeStartMonthKey() {
            return AppPreferences.getRangeStartMonthKey();
        }

        public final String getRangeStartYearKey() {
            return AppPreferences.getRangeStartYearKey();
        }

        public final String getRangeZoomKey() {
            return AppPreferences.getRangeZoomKey();
        }

        public final String getServerUrl() {
            return AppPreferences.getServerUrl();
        }

        /**
         * Synthetic constructor that ignores its marker argument; it lets the outer class create
         * the instance despite the private constructor.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
