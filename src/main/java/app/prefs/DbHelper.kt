/*
 * Opens a per-file SQLite database, creates its schema, and serves all reads and writes for
 * events, bookmarks, filters, ranges, review queues and cloud sync. Each DbHelper instance holds
 * only its context, file name and two small counters. Every database access goes through the
 * helper property, which takes the lock on the companion's helpers map, so every instance for the
 * same path works on one SQLiteOpenHelper and its connection. Event reads build WHERE clauses from
 * constant SQL fragments with bound arguments and turn cursors into HistoryEvent lists through
 * readEvents. Sync methods upsert rows keyed by sync_id or cloud_id. A bulk import must start with
 * beginImport, then do its inserts, and end with close on the same instance, which commits the
 * transaction.
 */
package app.prefs

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.timeline.Filter
import app.timeline.HistoryEvent
import app.timeline.SortOrder
import app.timeline.TimeRange

/**
 * The local SQLite database of events (history), bookmarks, saved filters and saved ranges.
 * One SQLiteOpenHelper is shared per database file, so the instances that screens, loaders
 * and sync create all use the same connection. Rows whose status is "deleted" are soft-deleted and
 * never read back by the event queries. Event cursors come back on their first row.
 */
class DbHelper @JvmOverloads constructor(context: Context, private val dbName: String = "data") {

    /**
     * The context passed in is used only when applicationContext is null. This way the helper
     * cached in the shared map keeps the application context whenever there is one.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * Set by beginImport and cleared by close. It lives on the instance, so only a close on the
     * instance that called beginImport marks the open transaction successful.
     */
    private var importing = false
    /**
     * This is the OFFSET used by loadRecentItem, and it grows by one on each bumpRecent. Nothing
     * in this class resets it. A new DbHelper starts again at 0.
     */
    private var recentOffset = 0

    /**
     * SQLiteOpenHelper opens the file lazily and compares the stored schema version with VERSION
     * to decide whether onCreate or onUpgrade runs.
     */
    private class OpenHelper(ctx: Context, name: String) : SQLiteOpenHelper(ctx, name, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            createSchema(db)
        }

        /**
         * Upgrading reruns the same schema code as creating. Because every step is IF NOT EXISTS
         * or checks for the column first, an old file only gains the tables, columns and indexes
         * it lacks, and its existing rows are kept.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            createSchema(db)
        }
    }

    /** The shared helpers are keyed by the file's path, so another app context gets its own. */
    private val key: String
        get() = appContext.getDatabasePath(dbName).absolutePath

    /**
     * Each access takes the lock and looks up the helper by path. getOrPut builds a new OpenHelper
     * on first use, and again after close or prepare has removed the old one.
     */
    private val helper: OpenHelper
        get() = synchronized(helpers) { helpers.getOrPut(key) { OpenHelper(appContext, dbName) } }

    /**
     * The first call opens the file and triggers onCreate or onUpgrade. Later calls return the
     * connection that the shared helper already opened.
     */
    private val db: SQLiteDatabase
        get() = helper.writableDatabase

    /**
     * Column names of the ranges table. The start fields map to plain year, month and day. Both
     * updatedAt() and modified() return "updated_at".
     */
    object Columns {
        fun title(): String = "title"
        fun startYear(): String = "year"
        fun startMonth(): String = "month"
        fun startDay(): String = "day"
        fun endYear(): String = "end_year"
        fun endMonth(): String = "end_month"
        fun endDay(): String = "end_day"
        fun zoomIndex(): String = "zoom_index"
        fun sourceTag(): String = "source_tag"
        fun updatedAt(): String = "updated_at"
        fun modified(): String = "updated_at"
        fun rowId(): String = "_id"
    }

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and
         * onUpgrade reruns createSchema.
         */
        private const val VERSION = 3
        private const val HISTORY = "history"
        private const val BOOKMARKS = "bookmarks"
        private const val FILTERS = "filters"
        private const val RANGES = "ranges"
        private const val DELETED = "deleted"
        /**
         * Shared by every DbHelper in the process and keyed by absolute file path. It is only read
         * or changed inside synchronized(helpers).
         */
        private val helpers = HashMap<String, OpenHelper>()

        /** The history columns in the order HistoryEvent.Factory reads them by index. */
        private const val EVENT_COLUMNS = "_id, cloud_id, title, description, category, level, year, month, day, " +
                "end_year, end_month, end_day, start_wobble, end_wobble, wikiLink, searchTerm, checked, date, " +
                "language, flags, imagePath, status, chronology, parent_id, parent_lang_id"
        /**
         * Splitting on ", " gives the projection array in the same order as EVENT_COLUMNS. The
         * string must keep exactly one comma and one space between names, or a name would carry
         * part of the separator.
         */
        private val EVENT_PROJECTION = EVENT_COLUMNS.split(", ").toTypedArray()
        /**
         * The IS NULL branch is needed because status <> 'deleted' on a NULL status gives NULL,
         * which WHERE treats as false. Without it, rows whose status was never set would vanish
         * from every read.
         */
        private const val NOT_DELETED = "(status IS NULL OR status <> 'deleted')"
        /**
         * This is a substring match, so flags like "USER" or "X,USER" both qualify. NULL flags
         * never match. SQLite's LIKE ignores ASCII case, so "user" also qualifies.
         */
        private const val USER_ROWS = "flags LIKE '%USER%'"

        /**
         * Exposes the Columns object as a static field for Java callers.
         */
        @JvmField
        val columns = Columns

        /** Owner id of the rows kept on this device. */
        @JvmStatic
        val defaultUserId: Long = 0L

        /** Closes the shared connections, so the next DbHelper opens its file afresh. */
        @JvmStatic
        fun prepare() {
            // Closes every cached helper and empties the map. The next database access from any
            // instance then builds a new OpenHelper and reopens its file.
            synchronized(helpers) {
                helpers.values.forEach { it.close() }
                helpers.clear()
            }
        }

        @JvmStatic
        fun getVersion(): Int = VERSION

        @JvmStatic
        fun getHistoryTable(): String = HISTORY

        @JvmStatic
        fun getBookmarksTable(): String = BOOKMARKS

        /**
         * Bookmark columns. ass_rowid holds the _id of the bookmarked history row, which is how
         * bookmarkedWhere joins the two tables.
         */
        fun assRowIdColumn(): String = "ass_rowid"
        fun isUserItemColumn(): String = "is_user_item"

        fun cloudIdColumn(): String = "cloud_id"
        fun titleColumn(): String = "title"
        fun descriptionColumn(): String = "description"
        fun categoryColumn(): String = "category"
        fun levelColumn(): String = "level"
        fun yearColumn(): String = "year"
        fun monthColumn(): String = "month"
        fun dayColumn(): String = "day"
        fun endYearColumn(): String = "end_year"
        fun endMonthColumn(): String = "end_month"
        fun endDayColumn(): String = "end_day"
        fun startWobbleColumn(): String = "start_wobble"
        fun endWobbleColumn(): String = "end_wobble"
        fun wikiLinkColumn(): String = "wikiLink"
        fun searchTermColumn(): String = "searchTerm"
        fun checkedColumn(): String = "checked"
        /**
         * The history column "date" is the row's modified timestamp. The sync queries compare it
         * against the last sync date.
         */
        fun modifiedColumn(): String = "date"
        fun languageColumn(): String = "language"
        fun flagsColumn(): String = "flags"
        fun imagePathColumn(): String = "imagePath"
        fun statusColumn(): String = "status"
        fun chronologyColumn(): String = "chronology"
        fun parentLangIdColumn(): String = "parent_lang_id"

        // Filter table columns (the filter id is the primary key categoryIdColumn()).
        val TITLE: String = "title"
        val STATUS: String = "status"
        val INCLUDE: String = "include_categories"
        val EXCLUDE: String = "exclude_categories"
        /**
         * row_id is an ordinary filter column, while "_id" is the filter's primary key.
         * updateFilter removes row_id before updating, so an update never overwrites the stored
         * value.
         */
        fun rowIdColumn(): String = "row_id"
        fun categoryIdColumn(): String = "_id"
        fun matchAllColumn(): String = "match_all"
        fun matchAnyColumn(): String = "match_any"
        fun sortByDateColumn(): String = "sort_by_date"
        fun updatedAtColumn(): String = "updated_at"

        /**
         * Every statement is idempotent, so this can run on create, on upgrade and from
         * retryInsertFilter without failing on tables that already exist. Tables must come first,
         * then added columns, then indexes.
         */
        private fun createSchema(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, cloud_id INTEGER DEFAULT 0, " +
                        "title TEXT, description TEXT, category TEXT, level INTEGER DEFAULT 1, year INTEGER, month INTEGER, " +
                        "day INTEGER, end_year INTEGER, end_month INTEGER, end_day INTEGER, start_wobble INTEGER DEFAULT 0, " +
                        "end_wobble INTEGER DEFAULT 0, wikiLink TEXT, searchTerm TEXT, checked INTEGER, date TEXT, " +
                        "language TEXT, flags TEXT, imagePath TEXT, status TEXT DEFAULT 'new', chronology TEXT, " +
                        "parent_id INTEGER DEFAULT -1)"
            )
            // ass_rowid is not part of this CREATE statement. It is added by addColumn further
            // down, so fresh and older files end up with the same set of columns.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $BOOKMARKS (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_user_item INTEGER DEFAULT 0, " +
                        "bookmark_list TEXT, status TEXT DEFAULT 'new', date TEXT)"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $FILTERS (_id INTEGER PRIMARY KEY AUTOINCREMENT, row_id INTEGER DEFAULT 0, " +
                        "title TEXT, status TEXT, include_categories TEXT, exclude_categories TEXT, match_all INTEGER DEFAULT 0, " +
                        "match_any INTEGER DEFAULT 0, updated_at INTEGER)"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $RANGES (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, year INTEGER, " +
                        "month INTEGER, day INTEGER, end_year INTEGER, end_month INTEGER, end_day INTEGER, " +
                        "zoom_index INTEGER, source_tag TEXT DEFAULT 'new', updated_at INTEGER)"
            )
            // On a fresh file these run right after the CREATE statements. On an older file they
            // add only what is missing. ALTER TABLE ADD COLUMN gives existing rows the DEFAULT, so
            // for example old history rows get parent_lang_id -1.
            addColumn(db, HISTORY, "parent_lang_id", "INTEGER DEFAULT -1")
            addColumn(db, HISTORY, "sync_id", "INTEGER DEFAULT 0")
            addColumn(db, BOOKMARKS, "ass_rowid", "INTEGER")
            addColumn(db, BOOKMARKS, "sync_id", "INTEGER DEFAULT 0")
            addColumn(db, FILTERS, "sort_by_date", "INTEGER DEFAULT 0")
            // These indexes must come after the addColumn calls, because sync_id does not exist
            // until those calls have run.
            db.execSQL("CREATE INDEX IF NOT EXISTS history_cloud_id ON $HISTORY (cloud_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS history_sync_id ON $HISTORY (sync_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS bookmarks_sync_id ON $BOOKMARKS (sync_id)")
        }

        private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
            db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) {
                    if (c.getString(1) == column) return true
                }
            }
            return false
        }

        /** Adds the column unless the table already has it, so it can run any number of times. */
        private fun addColumn(db: SQLiteDatabase, table: String, column: String, type: String) {
            if (!hasColumn(db, table, column)) {
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
            }
        }

        /**
         * Produces the timestamp that goes into date columns. The sync queries compare date > ? as
         * text, so those comparisons hold only as far as this format sorts like time.
         */
        private fun now(): String = AppUtils.formatDate(AppUtils.getDateTimeFormat(), true)

        /**
         * Title sorts alphabetically and DateAdded sorts by newest _id first. Anything else,
         * including Date and null, gives chronological order. For example, getMyEntriesCursor
         * passes SortOrder.Date and gets "year, month, day".
         */
        private fun orderBy(order: SortOrder?): String = when (order) {
            SortOrder.Title -> "title"
            SortOrder.DateAdded -> "_id DESC"
            else -> "year, month, day"
        }

        /**
         * Positions the cursor on its first row. On an empty cursor moveToFirst fails and
         * isAfterLast becomes true, so readEvents adds nothing. A null cursor passes straight
         * through.
         */
        private fun <T : Cursor?> first(c: T): T {
            c?.moveToFirst()
            return c
        }
    }

    // ---- lifecycle and migrations ------------------------------------------------------

    /** Opens (and creates or upgrades, when needed) this database file. */
    fun open() {
        // Reading the property is enough to open the file, create or upgrade its schema, and cache
        // the connection.
        db
    }

    /**
     * Every one of these aliases does exactly what open does.
     */
    fun connect() = open()
    fun openDatabase() = open()
    fun initialize() = open()
    fun ensureSchema() = open()

    /** Closes the connection; a bulk import begun with [beginImport] is committed first. */
    fun close() {
        // Removes the helper under the lock. If no helper is registered for this path, it returns
        // at once and leaves importing unchanged.
        synchronized(helpers) {
            val h = helpers.remove(key) ?: return
            // endTransaction is only safe when a transaction is open. Marking it successful first
            // makes endTransaction commit the bulk import instead of rolling it back.
            if (importing && h.writableDatabase.inTransaction()) {
                h.writableDatabase.setTransactionSuccessful()
                h.writableDatabase.endTransaction()
            }
            importing = false
            // Closes the connection that all instances on this path share. Their next access
            // builds a new helper.
            h.close()
        }
    }

    /**
     * BackupManager closes the database, then copies or overwrites the file at this path, then
     * calls open again.
     */
    fun getDbFilePath(): String? = appContext.getDatabasePath(dbName).absolutePath

    /**
     * Runs on its own the same idempotent steps that createSchema performs, so calling it on a
     * current file does nothing.
     */
    fun addSyncIdColumn() {
        addColumn(db, HISTORY, "sync_id", "INTEGER DEFAULT 0")
        addColumn(db, BOOKMARKS, "sync_id", "INTEGER DEFAULT 0")
    }

    fun addRowIdColumn() = addColumn(db, BOOKMARKS, "ass_rowid", "INTEGER")

    fun addSyncIndex() {
        db.execSQL("CREATE INDEX IF NOT EXISTS history_cloud_id ON $HISTORY (cloud_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS history_sync_id ON $HISTORY (sync_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS bookmarks_sync_id ON $BOOKMARKS (sync_id)")
    }

    fun addFilterColumn() = addColumn(db, FILTERS, "sort_by_date", "INTEGER DEFAULT 0")

    fun addLangParentIdColumn() = addColumn(db, HISTORY, "parent_lang_id", "INTEGER DEFAULT -1")

    /** Makes sure bookmarks have the associated-row column; true when it is there afterwards. */
    fun needsRowIdColumn(): Boolean {
        addRowIdColumn()
        return hasColumn(db, BOOKMARKS, "ass_rowid")
    }

    /** Gives undated user rows and bookmarks a date, so the first sync uploads them. */
    fun sanitizeForSync() {
        // One timestamp is taken for the whole call. Only undated user history rows are touched,
        // but every undated bookmark is. NULL sync ids become 0, the value that marks a row as not
        // yet on the server.
        val values = ContentValues()
        values.put("date", now())
        db.update(HISTORY, values, "$USER_ROWS AND (date IS NULL OR date = '')", null)
        db.update(BOOKMARKS, values, "date IS NULL OR date = ''", null)
        db.execSQL("UPDATE $HISTORY SET sync_id = 0 WHERE sync_id IS NULL")
        db.execSQL("UPDATE $BOOKMARKS SET sync_id = 0 WHERE sync_id IS NULL")
    }

    /** Deletes all but the first bookmark of the same row in the same list. */
    fun sanitizeDuplicateBookmarks() {
        // Keeps the lowest _id in each group. Status is part of the group, so a deleted and a live
        // bookmark of the same row in the same list both survive. GROUP BY puts NULLs together.
        // For example, ids 4 and 9 with the same values leave only id 4.
        db.execSQL(
            "DELETE FROM $BOOKMARKS WHERE _id NOT IN (SELECT MIN(_id) FROM $BOOKMARKS " +
                    "GROUP BY ass_rowid, is_user_item, bookmark_list, status)"
        )
    }

    /** Cached query results are not kept, so there is nothing to invalidate. */
    fun markDirty() {}

    // ---- events ------------------------------------------------------------------------

    private fun queryEvents(where: String, args: Array<String>?, order: String?, limit: String? = null): Cursor =
        first(db.query(HISTORY, EVENT_PROJECTION, where, args, null, null, order, limit))

    /**
     * Reads from the cursor's current position, which queryEvents has set to the first row, and
     * closes the cursor when done. A cursor that was moved first would be read from that position.
     */
    private fun readEvents(c: Cursor): ArrayList<HistoryEvent> {
        val list = ArrayList<HistoryEvent>()
        c.use {
            while (!it.isAfterLast) {
                // The factory reads columns by index, which is why every event query uses
                // EVENT_PROJECTION.
                list.add(HistoryEvent.factory.fromCursor(it))
                it.moveToNext()
            }
        }
        return list
    }

    /**
     * Reads every row the cursor holds and keeps the first. Lookups by _id return at most one row.
     */
    private fun readEvent(c: Cursor): HistoryEvent? = readEvents(c).firstOrNull()

    /** Events overlapping the range; with [onlyImportant], levels 1 to 3 only. */
    fun fetchEvents(range: TimeRange, onlyImportant: Boolean): Cursor? {
        // noYear is the end_year value for events without an end year. Such events pass the end
        // check whenever they start before the range ends.
        val noYear = HistoryEvent.factory.getNoYear()
        var where = "$NOT_DELETED AND year <= ? AND (end_year >= ? OR end_year = $noYear)"
        if (onlyImportant) where += " AND level <= 3"
        // The arguments are in placeholder order, end year first. For a range 1900–1950 the
        // arguments are ["1950", "1900"]. A 1914–1918 event matches, a 1960 event does not, and an
        // event starting in 1800 with no end year does.
        val args = arrayOf(range.getEnd().getYear().toString(), range.getStart().getYear().toString())
        return queryEvents(where, args, null)
    }

    fun getEventById(rowId: Long): HistoryEvent? =
        readEvent(queryEvents("_id = ? AND $NOT_DELETED", arrayOf(rowId.toString()), null))

    fun getItemByRowId(rowId: Long): HistoryEvent? = getEventById(rowId)
    fun getItemById(rowId: Long): HistoryEvent? = getEventById(rowId)

    fun getItemByCloudId(cloudId: Long): HistoryEvent? =
        readEvent(queryEvents("cloud_id = ? AND $NOT_DELETED", arrayOf(cloudId.toString()), null))

    fun findItemByCloudId(cloudId: Long): HistoryEvent? = getItemByCloudId(cloudId)

    /**
     * Inserts the event and sets its row id. An item from the server that is already stored under
     * its cloud id replaces that row instead.
     */
    fun insertItem(item: HistoryEvent, fromCloud: Boolean): Long {
        // Only server items with a positive cloud id are looked up. findHistoryRowId returns -1
        // when no row has that cloud id, and the code then falls through to a plain insert.
        if (fromCloud && item.getCloudId() > 0) {
            val existing = findHistoryRowId(item.getCloudId())
            if (existing > 0) {
                item.setRowId(existing)
                updateItem(item)
                return existing
            }
        }
        // db.insert returns -1 on failure. In that case the item's row id is left as it was and
        // the -1 is returned.
        val id = db.insert(HISTORY, null, item.toContentValues())
        if (id > 0) item.setRowId(id)
        return id
    }

    /** Stores an item: rows that already exist (by row id or cloud id) are updated. */
    @JvmOverloads
    fun saveItem(item: HistoryEvent, fromCloud: Boolean = false): Long {
        // A local item that already has a row id is updated in place. Every other call, including
        // any with fromCloud true, goes to insertItem with fromCloud true, so a positive cloud id
        // that is already stored replaces that row.
        if (!fromCloud && item.getRowId() > 0) {
            updateItem(item)
            return item.getRowId()
        }
        return insertItem(item, true)
    }

    fun storeItem(item: HistoryEvent, fromCloud: Boolean): Long = insertItem(item, fromCloud)

    /**
     * Matches by row id alone and writes every value from toContentValues. A row id of 0 or -1
     * matches nothing, and the update count is not checked.
     */
    fun updateItem(item: HistoryEvent) {
        db.update(HISTORY, item.toContentValues(), "_id = ?", arrayOf(item.getRowId().toString()))
    }

    fun setCloudId(rowId: Long, cloudId: Long) {
        val values = ContentValues()
        values.put("cloud_id", cloudId)
        db.update(HISTORY, values, "_id = ?", arrayOf(rowId.toString()))
    }

    /** True when a row already is the German copy of the source with this cloud id. */
    fun isCloudIdTaken(cloudId: Long): Boolean =
        countOf(HISTORY, "parent_lang_id = ?", arrayOf(cloudId.toString())) > 0

    /**
     * Counts rows of every status, deleted ones included.
     */
    fun hasItemsAfter(cloudId: Long): Boolean =
        countOf(HISTORY, "cloud_id > ?", arrayOf(cloudId.toString())) > 0

    /**
     * Unlike the other event reads, this has no status filter, so soft-deleted rows of that
     * language are returned too, in _id order.
     */
    fun loadItems(lang: String): List<HistoryEvent> =
        readEvents(queryEvents("language = ?", arrayOf(lang), "_id"))

    /**
     * Counts every history row, deleted ones included.
     */
    fun count(): Int = countOf(HISTORY, null, null)

    /** Empties the history table and starts one transaction for a bulk insert; [close] commits it. */
    fun beginImport() {
        // The delete runs before the transaction starts, so it takes effect at once. Inserts that
        // follow on the shared connection join the transaction until close commits it.
        db.delete(HISTORY, null, null)
        db.beginTransaction()
        importing = true
    }

    fun getAllEntries(): Cursor? = queryEvents(NOT_DELETED, null, null)

    /** Source rows after [cloudId] that no German copy points to yet. */
    fun countRemaining(cloudId: Long): Int = countOf(
        HISTORY, "cloud_id > ? AND language = 'eng' AND cloud_id NOT IN " +
                "(SELECT parent_lang_id FROM $HISTORY WHERE parent_lang_id > 0)", arrayOf(cloudId.toString())
    )

    /**
     * The WHERE clause is appended only when one is given. COUNT(*) always returns one row, so the
     * 0 fallback covers only a cursor that cannot move.
     */
    private fun countOf(table: String, where: String?, args: Array<String>?): Int {
        val sql = "SELECT COUNT(*) FROM $table" + (if (where != null) " WHERE $where" else "")
        db.rawQuery(sql, args).use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    // ---- search and the user's own entries ---------------------------------------------

    private fun likeArg(q: String) = "%" + q.trim() + "%"

    /**
     * The query is trimmed and wrapped in %, so an empty query becomes "%%" and matches every live
     * row with a non-null title or category. A % or _ typed by the user acts as a wildcard.
     */
    fun searchEvents(q: String, order: SortOrder): Cursor? =
        queryEvents("$NOT_DELETED AND (title LIKE ? OR category LIKE ?)", arrayOf(likeArg(q), likeArg(q)), orderBy(order))

    /**
     * queryEvents always returns a Cursor, so the !! only unwraps the declared nullable type.
     */
    fun findEntries(q: String, order: SortOrder): ArrayList<HistoryEvent> = readEvents(searchEvents(q, order)!!)

    fun searchLocalTitles(q: String, order: SortOrder): Cursor? =
        queryEvents("$NOT_DELETED AND title LIKE ?", arrayOf(likeArg(q)), orderBy(order))

    fun searchLocalTags(q: String, order: SortOrder): Cursor? =
        queryEvents("$NOT_DELETED AND category LIKE ?", arrayOf(likeArg(q)), orderBy(order))

    /** Server items (with a cloud id) of every status whose title matches. */
    fun searchCloudEntries(q: String, order: SortOrder): Cursor? =
        queryEvents("cloud_id > 0 AND title LIKE ?", arrayOf(likeArg(q)), orderBy(order))

    /** The events the user created on this device (flag USER); a fresh cursor on each call. */
    fun getMyEntriesCursor(): Cursor = queryEvents("$NOT_DELETED AND $USER_ROWS", null, orderBy(SortOrder.Date))

    fun userEntriesCursor(): Cursor = getMyEntriesCursor()
    fun fetchFilterCursor(): Cursor = getMyEntriesCursor()

    // ---- bookmarks ---------------------------------------------------------------------

    private val bookmarkedWhere =
        "$NOT_DELETED AND _id IN (SELECT ass_rowid FROM $BOOKMARKS WHERE bookmark_list = ? AND $NOT_DELETED)"

    /**
     * Returns each list name that still has at least one live bookmark, in alphabetical order. A
     * list whose bookmarks are all deleted drops out of the result.
     */
    fun fetchEntryList(): ArrayList<String> {
        val names = ArrayList<String>()
        db.rawQuery(
            "SELECT DISTINCT bookmark_list FROM $BOOKMARKS WHERE $NOT_DELETED AND bookmark_list IS NOT NULL " +
                    "ORDER BY bookmark_list", null
        ).use { c -> while (c.moveToNext()) names.add(c.getString(0)) }
        return names
    }

    fun getBookmarkListNames(): ArrayList<String> = fetchEntryList()

    /**
     * Both the event and its bookmark in this list must be live. Results are in chronological
     * order.
     */
    fun queryBookmarkList(name: String): Cursor? = queryEvents(bookmarkedWhere, arrayOf(name), orderBy(SortOrder.Date))

    fun getBookmarkItems(name: String): ArrayList<HistoryEvent> = readEvents(queryBookmarkList(name)!!)
    fun getEntriesForBookmark(name: String): ArrayList<HistoryEvent> = getBookmarkItems(name)
    fun getBookmarksInList(name: String): ArrayList<HistoryEvent> = getBookmarkItems(name)

    /** Bookmarks the event in the list and returns the bookmark's row id. */
    fun addBookmarkToList(event: HistoryEvent, name: String): Long {
        // The user flag is checked with a case-sensitive contains, unlike the LIKE test in
        // USER_ROWS. Nothing checks for an existing bookmark, so adding twice stores two rows
        // until sanitizeDuplicateBookmarks collapses them.
        val values = ContentValues()
        values.put("ass_rowid", event.getRowId())
        values.put("is_user_item", if (event.getFlags()?.contains("USER") == true) 1 else 0)
        values.put("bookmark_list", name)
        values.put("status", "new")
        values.put("date", now())
        // A sync_id of 0 marks the bookmark as not yet on the server. updateSyncId stores the
        // server id later.
        values.put("sync_id", 0)
        return db.insert(BOOKMARKS, null, values)
    }

    fun addToList(event: HistoryEvent, name: String): Long = addBookmarkToList(event, name)

    /**
     * Counts live bookmarks of the event across all lists.
     */
    fun countBookmarks(event: HistoryEvent): Int =
        countOf(BOOKMARKS, "ass_rowid = ? AND $NOT_DELETED", arrayOf(event.getRowId().toString()))

    /** Whether the event is bookmarked in any list; writes nothing. */
    fun isBookmarked(event: HistoryEvent): Boolean = countBookmarks(event) > 0

    /**
     * Soft-deletes matching bookmarks and stamps them with the current date, so
     * fetchBookmarksForCloud picks them up on the next sync. Rows already deleted are excluded, so
     * they keep their old date. Returns the number of rows changed.
     */
    private fun markBookmarksDeleted(where: String, args: Array<String>): Int {
        val values = ContentValues()
        values.put("status", DELETED)
        values.put("date", now())
        return db.update(BOOKMARKS, values, "$where AND $NOT_DELETED", args)
    }

    /** Marks every bookmark of the event deleted (kept for sync); returns the last bookmark's row id. */
    fun removeBookmark(event: HistoryEvent): Long {
        // MAX(_id) must be read before the bookmarks are marked, because afterwards the live
        // filter would find none. An event with no bookmark yields a NULL row, so -1 is returned.
        var last = -1L
        db.rawQuery(
            "SELECT MAX(_id) FROM $BOOKMARKS WHERE ass_rowid = ? AND $NOT_DELETED", arrayOf(event.getRowId().toString())
        ).use { c -> if (c.moveToFirst() && !c.isNull(0)) last = c.getLong(0) }
        markBookmarksDeleted("ass_rowid = ?", arrayOf(event.getRowId().toString()))
        return last
    }

    fun removeFromBookmarkList(event: HistoryEvent, name: String) {
        markBookmarksDeleted("ass_rowid = ? AND bookmark_list = ?", arrayOf(event.getRowId().toString(), name))
    }

    /** Called when a bookmark list is deleted: marks all its bookmarks deleted. */
    fun deleteBookmarkList(userId: Long, name: String) {
        markBookmarksDeleted("bookmark_list = ?", arrayOf(name))
    }

    /** Moves the list's bookmarks to [newName], dated so that sync carries them. */
    fun renameBookmarkList(name: String, newName: String) {
        // Deleted bookmarks keep the old name. If newName already exists, the two lists merge into
        // one.
        val values = ContentValues()
        values.put("bookmark_list", newName)
        values.put("date", now())
        db.update(BOOKMARKS, values, "bookmark_list = ? AND $NOT_DELETED", arrayOf(name))
    }

    // ---- filters -------------------------------------------------------------------------

    fun fetchFilterList(): ArrayList<Filter> {
        // The filters' status column has no default, so filters whose status is NULL are treated
        // as live.
        val list = ArrayList<Filter>()
        db.query(FILTERS, null, NOT_DELETED, null, null, null, "_id").use { c ->
            while (c.moveToNext()) list.add(Filter.fromCursor(c))
        }
        return list
    }

    /**
     * Runs a fresh query on every access; nothing is cached.
     */
    val filters: List<Filter>
        get() = fetchFilterList()

    fun getFilterById(id: Long): Filter? {
        db.query(FILTERS, null, "_id = ? AND $NOT_DELETED", arrayOf(id.toString()), null, null, null).use { c ->
            return if (c.moveToFirst()) Filter.fromCursor(c) else null
        }
    }

    fun getFilter(id: Long): Filter? = getFilterById(id)

    fun insertFilter(f: Filter): Long = db.insert(FILTERS, null, f.toContentValues())

    /** After a failed insert: brings the filters table up to date and tries once more (-2 = give up). */
    fun retryInsertFilter(f: Filter): Long {
        // createSchema adds any table or column the filter's values need but the file lacks. The
        // second failure returns -2 so callers can tell it apart from the -1 of a first failed
        // insert.
        createSchema(db)
        val id = insertFilter(f)
        return if (id < 0) -2 else id
    }

    fun updateFilter(f: Filter) {
        val values = f.toContentValues()
        values.remove(rowIdColumn())
        db.update(FILTERS, values, "_id = ?", arrayOf(f.getCategoryId().toString()))
    }

    fun deleteFilter(userId: Long, f: Filter) {
        // Deletes the row outright, unlike bookmarks, which are only marked deleted.
        db.delete(FILTERS, "_id = ?", arrayOf(f.getCategoryId().toString()))
    }

    // ---- ranges --------------------------------------------------------------------------

    fun fetchCustomLists(): ArrayList<TimeRange> {
        // Returns all saved ranges in insertion (_id) order, with no status filter.
        val list = ArrayList<TimeRange>()
        db.query(RANGES, null, null, null, null, null, "_id").use { c ->
            while (c.moveToNext()) list.add(TimeRange.fromCursor(c))
        }
        return list
    }

    fun getRanges(): List<TimeRange> = fetchCustomLists()

    fun getRangeById(id: Long): TimeRange? {
        db.query(RANGES, null, "_id = ?", arrayOf(id.toString()), null, null, null).use { c ->
            return if (c.moveToFirst()) TimeRange.fromCursor(c) else null
        }
    }

    fun insertRange(r: TimeRange): Long = db.insert(RANGES, null, r.toContentValues())

    fun updateRange(r: TimeRange) {
        db.update(RANGES, r.toContentValues(), "_id = ?", arrayOf(r.getRowId().toString()))
    }

    fun deleteRange(userId: Long, r: TimeRange) {
        // Deletes the row outright.
        db.delete(RANGES, "_id = ?", arrayOf(r.getRowId().toString()))
    }

    // ---- admin review queues -----------------------------------------------------------

    private fun checkWhere(userOnly: Boolean) =
        "$NOT_DELETED AND (checked IS NULL OR checked <> ?)" + if (userOnly) " AND $USER_ROWS" else ""

    /** The next event not yet checked with [mode]. */
    fun getItemToCheck(filter: String?, mode: Int): HistoryEvent? =
        readEvent(queryEvents(checkWhere(false), arrayOf(mode.toString()), "_id", "1"))

    /** The next user-created event not yet checked with [mode]. */
    fun findItem(filter: String?, mode: Int): HistoryEvent? =
        readEvent(queryEvents(checkWhere(true), arrayOf(mode.toString()), "_id", "1"))

    /** The most recently changed event not yet checked with [mode], after the ones skipped by [bumpRecent]. */
    fun loadRecentItem(filter: String?, mode: Int): HistoryEvent? =
        readEvent(queryEvents(checkWhere(false), arrayOf(mode.toString()), "date DESC, _id DESC", "$recentOffset, 1"))

    /**
     * Each call moves loadRecentItem one row further back. For example, after two calls its LIMIT
     * is "2, 1", which returns the third most recently changed candidate.
     */
    fun bumpRecent() {
        recentOffset++
    }

    /**
     * Counts all live events.
     */
    fun getTotalCount(mode: Int): Int = countOf(HISTORY, NOT_DELETED, null)
    fun countTotal(mode: Int): Int = getTotalCount(mode)
    fun getItemCount(): Int = countOf(HISTORY, "$NOT_DELETED AND $USER_ROWS", null)

    /**
     * Counts live events whose checked value is NULL or differs from mode. The mode is bound as
     * text, but SQLite applies the column's INTEGER affinity when comparing, so with mode 2 a row
     * whose checked is 2 is excluded and rows with 1 or NULL are counted.
     */
    fun getUnsavedCount(mode: Int): Int = countOf(HISTORY, checkWhere(false), arrayOf(mode.toString()))
    fun countMatching(mode: Int): Int = getUnsavedCount(mode)
    fun getItemCountFor(mode: Int): Int = countOf(HISTORY, checkWhere(true), arrayOf(mode.toString()))

    // ---- cloud sync ----------------------------------------------------------------------

    fun updateSyncId(table: String, rowId: String, syncId: String) {
        // The server id arrives as a string. INTEGER affinity stores numeric text as an integer,
        // so later comparisons such as sync_id > 0 treat it as a number.
        val values = ContentValues()
        values.put("sync_id", syncId)
        db.update(syncTable(table), values, "_id = ?", arrayOf(rowId))
    }

    /**
     * Any table name other than "bookmarks" maps to history, so "history" and even "filters" both
     * resolve to the history table.
     */
    private fun syncTable(table: String) = if (table == BOOKMARKS) BOOKMARKS else HISTORY

    /**
     * Returns the first column of the first row, or absent when there is no row or the value is
     * NULL.
     */
    private fun longOf(sql: String, args: Array<String>, absent: Long): Long {
        db.rawQuery(sql, args).use { c -> return if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else absent }
    }

    fun fetchSyncIdByRowid(rowId: Long): Long = longOf("SELECT sync_id FROM $HISTORY WHERE _id = ?", arrayOf(rowId.toString()), 0)

    fun fetchCloudIdByRowid(rowId: Long): Long = longOf("SELECT cloud_id FROM $HISTORY WHERE _id = ?", arrayOf(rowId.toString()), 0)

    /**
     * Returns all columns. Unlike the event queries, the cursor is not moved to its first row, and
     * the caller must close it.
     */
    fun fetchRowForSync(table: String, rowId: Long): Cursor? =
        db.query(syncTable(table), null, "_id = ?", arrayOf(rowId.toString()), null, null, null)

    /**
     * Returns user rows changed after the last sync, soft-deleted ones included, so deletions
     * reach the server too.
     */
    fun fetchHistoryForCloud(lastSyncDate: String): Cursor =
        db.query(HISTORY, null, "$USER_ROWS AND date > ?", arrayOf(lastSyncDate), null, null, "_id")

    /**
     * Returns every bookmark dated after the last sync, deleted ones included.
     */
    fun fetchBookmarksForCloud(lastSyncDate: String): Cursor? =
        db.query(BOOKMARKS, null, "date > ?", arrayOf(lastSyncDate), null, null, "_id")

    /**
     * The cloud_id > 0 check means that 0 or a negative id never matches a row, so the method
     * returns -1 for them.
     */
    fun findHistoryRowId(cloudId: Long): Long =
        longOf("SELECT _id FROM $HISTORY WHERE cloud_id = ? AND cloud_id > 0", arrayOf(cloudId.toString()), -1)

    fun findUserRowId(syncId: Long): Long =
        longOf("SELECT _id FROM $HISTORY WHERE sync_id = ? AND sync_id > 0", arrayOf(syncId.toString()), -1)

    /**
     * The column > 0 check stops ids of 0 from matching unsynced rows. With no row or a NULL date,
     * the default date from AppUtils is returned.
     */
    private fun dateOf(table: String, column: String, id: Long): String {
        db.rawQuery("SELECT date FROM ${syncTable(table)} WHERE $column = ? AND $column > 0", arrayOf(id.toString())).use { c ->
            return if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else AppUtils.getDefaultDate()
        }
    }

    /** Local modified date of the row with this cloud id (bookmarks: server id), or the default date. */
    fun fetchDateByCloudId(table: String, id: Long): String =
        dateOf(table, if (syncTable(table) == BOOKMARKS) "sync_id" else "cloud_id", id)

    /** Local modified date of the row with this sync id, or the default date. */
    fun fetchDateBySyncId(table: String, id: Long): String = dateOf(table, "sync_id", id)

    /** Inserts or updates the bookmark the server knows under [cloudId]. */
    fun updateBookmarkFromCloud(cloudId: Long, localRowId: Long, list: String, status: String, isUserItem: Int, date: String) {
        val values = ContentValues()
        values.put("sync_id", cloudId)
        values.put("ass_rowid", localRowId)
        values.put("bookmark_list", list)
        values.put("status", status)
        values.put("is_user_item", isUserItem)
        values.put("date", date)
        // This is an upsert keyed on the server id. When the update changes no row, the same
        // values are inserted as a new bookmark.
        if (db.update(BOOKMARKS, values, "sync_id = ?", arrayOf(cloudId.toString())) == 0) {
            db.insert(BOOKMARKS, null, values)
        }
    }

    /** Inserts or updates the user's own event the server knows under [cloudId]. */
    fun updateHistoryFromCloud(
        cloudId: Long, parentId: Long, title: String, description: String, category: String, year: Long, month: Int,
        day: Int, endYear: Long, endMonth: Int, endDay: Int, startWobble: Int, endWobble: Int, chronology: String,
        level: Int, wikiLink: String, language: String, date: String, status: String
    ): Boolean {
        // Every row stored here is flagged USER, so it shows up in the user-entry queries and in
        // fetchHistoryForCloud.
        val v = ContentValues()
        v.put("sync_id", cloudId)
        v.put("parent_id", parentId)
        v.put("title", title)
        v.put("description", description)
        v.put("category", category)
        v.put("year", year)
        v.put("month", month)
        v.put("day", day)
        v.put("end_year", endYear)
        v.put("end_month", endMonth)
        v.put("end_day", endDay)
        v.put("start_wobble", startWobble)
        v.put("end_wobble", endWobble)
        v.put("chronology", chronology)
        v.put("level", level)
        v.put("wikiLink", wikiLink)
        v.put("language", language)
        v.put("date", date)
        v.put("status", status)
        v.put("flags", "USER")
        // Updates the row with this sync id, or inserts one if none exists. The result is true
        // when either step changed a row; a failed insert returns -1, which gives false.
        if (db.update(HISTORY, v, "sync_id = ?", arrayOf(cloudId.toString())) > 0) return true
        return db.insert(HISTORY, null, v) > 0
    }
}
