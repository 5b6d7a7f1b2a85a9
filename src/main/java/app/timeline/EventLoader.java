/*
 * Loads timeline events for a time range from a database cursor, keeps those that pass the
 * wide-step, range and filter checks, then sorts them and cuts the list to a result cap shared by
 * all loaders. The active Filter starts as the all-events filter and is replaced through
 * setFilter, or through setFilterFromConfig, which picks a filter kind from the stored filter id.
 * getEvents returns the list built by the latest loadEvents call, or null before the first call.
 */
package app.timeline;

import android.database.Cursor;

import app.prefs.AppPreferences;
import app.prefs.DbHelper;
import com.selnevik.historytimeline.Main;
import com.selnevik.historytimeline.UIHelp.TimelineItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class EventLoader {

    /**
     * Changes maxResults through setMaxResults; the field is static, so the new cap applies to
     * every loader, and TimelineLabels.applyLimits lowers it to 800 on tiny phones.
     */
    public static final LoaderFactory factory = new LoaderFactory();

    private static int maxResults = 2000;

    private Main activity;
    private DbHelper dbHelper;
    private Filter filter;
    private List<HistoryEvent> events;

    public EventLoader(Main act, DbHelper mDbHelper) {
        activity = act;
        dbHelper = mDbHelper;
        filter = Filter.Companion.createAllFilter();
    }

    /**
     * A null filter lets every event through.
     */
    private final boolean matchesFilter(HistoryEvent event) {
        Filter currentFilter = filter;
        return currentFilter == null || currentFilter.matches(event);
    }

    /**
     * Clearing the subList view removes its entries from events itself: with 2500 events and max
     * 2000, indices 2000 to 2499 go and the first 2000 in sorted order stay.
     */
    private final void trimTo(int max) {
        int size = events.size();
        if (size > max && events != null) {
            List eventList = events;
            List list = eventList != null ? eventList.subList(max, size) : null;
            if (list != null) {
                list.clear();
            }
        }
    }

    private final void sortEvents() {
        Collections.sort(events, new TimelineItemComparator());
    }

    /**
     * True when the start year is before -8000, or when the event is a span of more than 400
     * years. Start -9000 gives true; start -3000 spanning 500 years gives true; start -3000
     * spanning 300 years, or a single point at -3000, gives false.
     */
    private final boolean isFarPast(HistoryEvent event) {
        long year = event.getStart().getYear();
        boolean farPast = true;
        boolean veryEarlyStart;
        if (year < -8000) {
            veryEarlyStart = true;
        } else {
            veryEarlyStart = false;
        }
        if (!veryEarlyStart) {
            if (event.isTimeSpan()) {
                if (!(event.getDurationYears() > 400D)) {
                    farPast = false;
                }
            } else {
                farPast = false;
            }
        }
        return farPast;
    }

    /**
     * Items that already fit pass at once; adjustToRange is called only for items that do not fit,
     * and its result decides.
     */
    private final boolean inRange(HistoryEvent event, TimeRange range) {
        return !range.fitsItem(event) ? event.adjustToRange(range) : true;
    }

    public final void loadEvents(TimeRange range) {
        boolean wideStep = range.isWideStep();
        range.lockMaxItemDuration();
        events = new ArrayList();
        Cursor cursor = dbHelper.fetchEvents(range, TimelineLabels.INSTANCE.isShowOnlyImportantEvents());
        if (cursor != null) {
            // Reading starts from the cursor's current row. With a null cursor, events stays an
            // empty, unsorted list.
            while (!cursor.isAfterLast()) {
                HistoryEvent.Factory eventFactory = HistoryEvent.factory;
                HistoryEvent event = eventFactory.createFromCursor(cursor);
                if (!wideStep || isFarPast(event)) {
                    if (inRange(event, range) && matchesFilter(event)) {
                        HistoryEvent loaded = eventFactory.readCursorInto(cursor, event);
                        List list = events;
                        if (list != null) {
                            list.add(loaded);
                        }
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
            // Sorting comes before trimming, so the cap keeps the first maxResults items in
            // TimelineItemComparator order, not the first rows read.
            sortEvents();
            trimTo(maxResults);
        }
    }

    public final Filter getFilter() {
        return filter;
    }

    public final List<HistoryEvent> getEvents() {
        return events;
    }

    public final void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * The bookmarks, search and my-entries ids build a filter from other stored values; any other
     * id is looked up as a stored filter row. requireNonNull throws NullPointerException when the
     * bookmark list or the search text preference is null.
     */
    public final void setFilterFromConfig(AppPreferences cfg) {
        Filter newFilter;
        long filterId = cfg.getFilterRowId();
        Filter.Companion companion = Filter.Companion;
        if (filterId == companion.getBookmarksId()) {
            String bookmarkIds = cfg.getBookmarkListsFilter();
            Objects.requireNonNull(bookmarkIds);
            newFilter = companion.createBookmarkFilter(activity, dbHelper, bookmarkIds);
        } else if (filterId == companion.getSearchId()) {
            String query = cfg.getFilterSearch();
            Objects.requireNonNull(query);
            newFilter = companion.createSearchFilter(dbHelper, query);
        } else if (filterId == companion.getMyEntriesId()) {
            Cursor cursor = dbHelper.getMyEntriesCursor();
            newFilter = companion.fromUserEntries(activity, cursor);
        } else {
            newFilter = dbHelper.getFilterById(filterId);
        }
        filter = newFilter;
    }

    public static final class LoaderFactory {

        private LoaderFactory() {
        }

        public final void setMaxResults(int max) {
            EventLoader.maxResults = max;
        }
    }
}
