/*
 * Describes one timeline filter: which history events it lets through, how it is saved as a
 * database row and how it is rebuilt. A filter either checks membership in a preloaded list of
 * events (bookmarks, search results or the user's own entries) or tests an event's parsed tags
 * against include and exclude lists of broad categories. The nested Companion, reached through one
 * shared static instance, builds the special filters, reads a filter back from a cursor and turns
 * category lists to and from '#'-terminated strings. Static methods on Filter forward to it.
 * toContentValues and Companion.fromCursor are the write and read halves of the stored form.
 */
package app.timeline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.prefs.AppUtils;
import app.prefs.DbHelper;
import com.selnevik.historytimeline.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.text.StringsKt;

public final class Filter {

	/**
	 * The single Companion instance; its constructor is private, so the static forwards and every
	 * caller share this object.
	 */
	public static final Companion Companion = new Companion();
	/** The same companion under the name the preferences use. */
	public static final Companion companion = Companion;

	/**
	 * Every category name written to storage is followed by this mark, the last one included, so
	 * joined strings always end with it.
	 */
	private static final String SEPARATOR = "#";
	/**
	 * A title equal to this string is shown through getDisplayTitle as the localized my-items
	 * label.
	 */
	private static final String MY_ITEMS_FILTER_ID = "ID_FILTER_MY_ITEMS";
	/**
	 * Given as categoryId to the bookmark, search and my-entries filters that the Companion
	 * builds.
	 */
	private static final int BOOKMARKS_ID = -10;
	private static final int SEARCH_ID = -11;
	private static final int MY_ENTRIES_ID = -12;

	// Static forms of the companion's members, for Kotlin callers.
	public static Filter createAllFilter() { return Companion.createAllFilter(); }

	public static Filter createBookmarkFilter(Context ctx, DbHelper db, String title) { return Companion.createBookmarkFilter(ctx, db, title); }

	public static Filter createSearchFilter(DbHelper db, String search) { return Companion.createSearchFilter(db, search); }

	public static Filter fromUserEntries(Context ctx, Cursor c) { return Companion.fromUserEntries(ctx, c); }

	public static Filter fromCursor(Cursor c) { return Companion.fromCursor(c); }

	/** The user's own entries, read from the cursor, as one filter. */
	public static Filter fromCursor(Context ctx, Cursor c) { return Companion.fromUserEntries(ctx, c); }

	/**
	 * A name that fails isNotEmpty falls back to the shared bookmarks label; any other name is
	 * returned unchanged.
	 */
	public static String formatBookmarkTitle(String name) { return Companion.orDefaultBookmarks(name); }

	public static String getSeparator() { return SEPARATOR; }

	public static int getBookmarksId() { return BOOKMARKS_ID; }

	public static int getMyEntriesId() { return MY_ENTRIES_ID; }

	public static int getSearchId() { return SEARCH_ID; }

	/**
	 * Static access to the user-entry list, used by fromUserEntries to fill a new filter.
	 */
	public static ArrayList<HistoryEvent> getUserEntries(Filter filter) {
		return filter.userEntries;
	}

	public static void setUserEntries(Filter filter, ArrayList<HistoryEvent> entries) {
		filter.userEntries = entries;
	}

    public String 	getDisplayName() { return displayName; }
	public List<BroadCategory> getExcludes() { return excludes; } 
	public String	getExcludesString() {
		return Companion.joinCategories(excludes); 
	}
	public List<BroadCategory> getIncludes() { return includes; }
	public String	getIncludesString() { 
		return Companion.joinCategories(includes);
	}
	public long		getCategoryId() { return categoryId; } 
	public String	getSearchText() { return searchText; } 
	public String	getStatus() { return status; } 
	public String	getTitle() { return title; }
	
	public String getDisplayTitle(Context act) {
		// A title that fails isNotEmpty shows the custom-filter label. Titles equal to a preset
		// name or to the my-items id map to localized strings. Any other title, such as a bookmark
		// list name, is shown as it is.
		if (!AppUtils.instance.isNotEmpty(title)) return TimelineLabels.instance.getCustomFilter(); 
		if (title.equals(Preset.ID_FILTER_NATIONS.toString())) {
			return act.getString(R.string.FilterNations); 
		} else if (title.equals(Preset.ID_FILTER_WARS.toString())) {
			return act.getString(R.string.FilterWars);
		} else if (title.equals(Preset.ID_FILTER_ARTS.toString())) {
			return act.getString(R.string.FilterArts);
		} else if (title.equals(Preset.ID_FILTER_LEADERS.toString())) {
			return act.getString(R.string.FilterLeaders);
		} else if (title.equals(Preset.ID_FILTER_SCIENCE.toString())) {
			return act.getString(R.string.FilterScience);
		} else if (title.equals(MY_ITEMS_FILTER_ID)) {
			return act.getString(R.string.FilterMyItems);
		}
		
		return title; 
	} 
	
	public ContentValues toContentValues() {
		ContentValues fv = new ContentValues(); 
		DbHelper.Companion columns = DbHelper.Companion;

		fv.put(columns.rowIdColumn(), rowId); 
		fv.put(columns.getTITLE(), title); 
		fv.put(columns.getSTATUS(), status);
		fv.put(columns.getINCLUDE(), getIncludesString());
		fv.put(columns.getEXCLUDE(), getExcludesString());
	
		// Flags are written as the integers 1 or 0, the form Companion.fromCursor reads back.
		int matchAllInt = 0;
		if (matchAll) matchAllInt = 1; 
		int matchAnyInt = 0;
		if (matchAny) matchAnyInt = 1; 
		int sortByDateInt = 0;
		if (sortByDate) sortByDateInt = 1; 

		fv.put(columns.matchAllColumn(), matchAllInt);
		fv.put(columns.matchAnyColumn(), matchAnyInt);
		fv.put(columns.sortByDateColumn(), sortByDateInt);

		// The time is taken on each call, so building the values twice gives two different
		// timestamps.
		fv.put(columns.updatedAtColumn(), System.currentTimeMillis());
		
		return fv; 		
	}

	public boolean isMatchAll() { return matchAll; }

	public boolean isMyEntries() { return myEntries; }

	public boolean isSortByDate() { return sortByDate; }

	public boolean isMatchAny() { return matchAny; }

	public boolean isActive() {
		// A filter counts as active only if its title is non-empty and it has at least one
		// included or excluded category. The result of createAllFilter keeps an empty title, so it
		// is inactive even though it includes every category.
		if (!AppUtils.instance.isNotEmpty(title)) return false; 
		
		return !includes.isEmpty() || !excludes.isEmpty();

	}
	
	public void setFilterEntries(ArrayList<HistoryEvent> filterEntries) {
		this.filterEntries = filterEntries;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setExcludes(List<BroadCategory> excludes) {
		this.excludes = excludes;
	}

	public void setExcludesList(ArrayList<BroadCategory> excludes) {
		this.excludes = excludes;
	}

	public void setMatchAll(boolean matchAll) {
		this.matchAll = matchAll;
	}
	
	public void setMyEntries(boolean b) {
		myEntries = b; 
	}

	public void setSortByDate(boolean sortByDate) {
		this.sortByDate = sortByDate;
	}

	public void setMatchAny(boolean matchAny) {
		this.matchAny = matchAny;
	}
	public void setIncludes(List<BroadCategory> includes) {
		this.includes = includes;
	}
	public void setIncludesList(ArrayList<BroadCategory> includes) {
		this.includes = includes;
	}
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Names of the built-in filters. Their toString forms are compared with the title in
	 * getDisplayTitle, and the Companion's preset methods build category strings from them.
	 */
	public enum Preset {
		ID_FILTER_WARS, 
		ID_FILTER_NATIONS,
		ID_FILTER_LEADERS,
		ID_FILTER_SCIENCE, 
		ID_FILTER_ARTS
	}

	/**
	 * Mode flags are checked in a fixed order: matchAll, then matchAny, then myEntries. Only when
	 * none is set are the category lists used. matchAll and matchAny both compare against
	 * filterEntries, so setFilterEntries must have been called first.
	 */
	public boolean matches(HistoryEvent item) {
		// Both membership branches return here without looking at includes or excludes.
		if (matchAll) {
			return containsEntry(item);
		} else if (matchAny) {
			return containsEntry(item); 
		} else if (myEntries) {
			return inUserEntries(item); 
		}
		
		// Tags are parsed again on every call, so the item's tags are never cached on the filter.
		List<Category> categories = item.parseTags();
		
		// Includes are tried in list order, and the first non-geographic include the item carries
		// decides the result through the exclude check. A geographic include alone never admits an
		// item. For example, with includes [a geographic category, War], an item tagged only with
		// the geographic one skips past it and is rejected at the end.
		for (BroadCategory cat : includes) {
			if (Category.helper.hasBroadCategory(categories, cat)) {
				if (Category.helper.isGeographic(cat)) continue; 
				return passesExcludes(item); 
			}
		}
		
		// Reached when no usable include matched, which is always the case for an empty include
		// list.
		return false;
	}

	/**
	 * An empty title keeps isActive false and makes getDisplayTitle show the custom-filter label.
	 */
	private String title = ""; 
	/**
	 * Status given to any filter that was not read from storage.
	 */
	private String status = "new";

	private String displayName = ""; 
	private String searchText = ""; 
	private long categoryId; 
	private List<BroadCategory> includes;
	private List<BroadCategory> excludes; 
	private Preset preset = null; 
	private boolean matchAll; 
	private boolean myEntries; 
	private boolean matchAny; 
	private boolean sortByDate;

	/**
	 * Preloaded events for matchAll and matchAny; it stays null until setFilterEntries is called.
	 */
	private ArrayList<HistoryEvent> filterEntries; 
	private long rowId;
	
	/**
	 * Set only by fromUserEntries, and read when myEntries is set.
	 */
	private ArrayList<HistoryEvent> userEntries; 

    /**
     * Includes and excludes start as empty lists rather than null, so matches and the join getters
     * work on a fresh filter.
     */
    public Filter() {
    	sortByDate = false; 
		includes = new ArrayList<BroadCategory>();
		excludes = new ArrayList<BroadCategory>();
		preset = null; 
    }

	/**
	 * Items are matched by their row id in the app's database, so two different HistoryEvent
	 * objects with the same id count as the same entry.
	 */
	private boolean containsEntry(HistoryEvent item) {
		
		// A linear scan, so each call costs one comparison per entry in filterEntries.
		for (HistoryEvent histItem : filterEntries) {
			if (item.getRowId() == histItem.getRowId()) {
				return true; 
			}
		}
		
		return false;
	}

	/**
	 * @return true if the item is in the UserEntries list
	 */
	private boolean inUserEntries(HistoryEvent item) {
		// Entries are compared by cloud id here, unlike containsEntry, which compares row ids.
		for (HistoryEvent histItem : userEntries) {
			if (item.getCloudId() == histItem.getCloudId()) {
				return true; 
			}
		}
		
		return false;
	}

	private boolean passesExcludes(HistoryEvent item) {
		// If the item carries any excluded category, it is rejected. An empty exclude list passes
		// every item.
		List<Category> categories = item.parseTags();
		for (BroadCategory cat : excludes) {
			if (Category.helper.hasBroadCategory(categories, cat)) {
				return false; 
			}  
		}
		
		return true;
	}

	public static final class Companion {

		private Companion() {
		}

		public String getSeparator() { return Filter.getSeparator(); }

		public int getBookmarksId() { return Filter.getBookmarksId(); }

		public int getMyEntriesId() { return Filter.getMyEntriesId(); }

		public int getSearchId() { return Filter.getSearchId(); }

		/**
		 * The same special ids widened to long, for places that expect a row id.
		 */
		public long getBookmarkListRowId() { return Filter.getBookmarksId(); }

		public long getSearchRowId() { return Filter.getSearchId(); }

		public long getMyEntriesRowId() { return Filter.getMyEntriesId(); }

		/**
		 * Every BroadCategory, geographic ones included, in declaration order.
		 */
		private List<BroadCategory> getAllCategories() {
			ArrayList<BroadCategory> allCategories = new ArrayList<BroadCategory>();
			for (BroadCategory cat : BroadCategory.values()) {
				allCategories.add(cat);
			}

			return allCategories;
		}

		private String joinAllCategories() {
			return joinCategories(new ArrayList<BroadCategory>(Arrays.asList(BroadCategory.values())));
		}

		/**
		 * Only the stored value 1 turns a flag on, matching the 0/1 written by toContentValues.
		 * myEntries, displayName, searchText and filterEntries are left at their defaults.
		 */
		public Filter fromCursor(Cursor c) {
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
			// the cursor must carry every column read below.
			Filter f = new Filter();
			DbHelper.Companion columns = DbHelper.Companion;
			int index = c.getColumnIndexOrThrow(columns.getTITLE());
			f.setTitle(c.getString(index));
			index = c.getColumnIndexOrThrow(columns.getSTATUS());
			f.setStatus(c.getString(index));
			index = c.getColumnIndexOrThrow(columns.rowIdColumn());
			f.setRowId(c.getLong(index));
			index = c.getColumnIndexOrThrow(columns.categoryIdColumn());
			f.setCategoryId(c.getLong(index));
			index = c.getColumnIndexOrThrow(columns.getINCLUDE());
			f.setIncludes(parseCategories(c.getString(index)));
			index = c.getColumnIndexOrThrow(columns.getEXCLUDE());
			f.setExcludes(parseCategories(c.getString(index)));
			index = c.getColumnIndexOrThrow(columns.matchAllColumn());
			int matchAll = c.getInt(index);
			index = c.getColumnIndexOrThrow(columns.matchAnyColumn());
			int matchAny = c.getInt(index);
			f.setMatchAll(matchAll == 1);
			f.setMatchAny(matchAny == 1);
			index = c.getColumnIndexOrThrow(columns.sortByDateColumn());
			int sortByDate = c.getInt(index);
			f.setSortByDate(sortByDate == 1);

			return f;
		}

		private List<BroadCategory> parseCategories(String catString) {
			// Splitting a '#'-terminated string such as "A#B#" gives "A", "B" and a trailing empty
			// piece. Any piece for which parseBroadCategory returns null is dropped, so unknown
			// names leave no entry.
			List<String> items = StringsKt.split(catString, new String[]{getSeparator()}, false, 0);
			ArrayList<BroadCategory> categories = new ArrayList<BroadCategory>();
			for (String s : items) {
				BroadCategory parsed = Category.helper.parseBroadCategory(s);
				if (parsed != null) {
					categories.add(parsed);
				}
			}

			return categories;
		}

		/**
		 * Every non-geographic category except cat, each followed by the separator;
		 * presetFilterString builds its strings from this.
		 */
		public String joinCategoriesExcept(BroadCategory cat) {
			String s = "";
			for (BroadCategory nextCat : BroadCategory.values()) {
				if (nextCat == cat) { continue; }
				if (Category.helper.isGeographic(nextCat)) { continue; }
				s += nextCat.toString();
				s += getSeparator();
			}

			return s;
		}

		/**
		 * Leader plus every geographic category, in enum order. The Nation, Science and War
		 * versions below follow the same pattern with their own category.
		 */
		public String joinLeaderCategories() {
			String s = "";
			for (BroadCategory nextCat : BroadCategory.values()) {
				if (nextCat == BroadCategory.Leader) {
					s += nextCat.toString();
					s += getSeparator();
				} else if (Category.helper.isGeographic(nextCat)) {
					s += nextCat.toString();
					s += getSeparator();
				}
			}

			return s;
		}

		/**
		 * Reads every row, from the first onward, into the user-entry list and then closes the
		 * cursor, so the caller must not use the cursor afterwards. With an empty cursor the loop
		 * body never runs and the list stays empty.
		 */
		public Filter fromUserEntries(Context ctx, Cursor c) {
			Filter f = new Filter();
			f.setTitle(ctx.getString(R.string.MyEntries));
			f.setCategoryId(getMyEntriesId());
			f.setMatchAll(false);
			f.setMyEntries(true);
			f.setMatchAny(false);
			Filter.setUserEntries(f, new ArrayList<HistoryEvent>());

			c.moveToFirst();
			while (!c.isAfterLast()) {
				HistoryEvent item = HistoryEvent.Companion.fromCursor(c);
				Filter.getUserEntries(f).add(item);
				c.moveToNext();
			}

			c.close();

			return f;
		}

		public String joinNationCategories() {
			String s = "";
			for (BroadCategory nextCat : BroadCategory.values()) {
				if (nextCat == BroadCategory.Nation) {
					s += nextCat.toString();
					s += getSeparator();
				} else if (Category.helper.isGeographic(nextCat)) {
					s += nextCat.toString();
					s += getSeparator();
				}
			}

			return s;
		}

		/**
		 * There are no excludes, so matches admits any item that carries at least one
		 * non-geographic broad category.
		 */
		public Filter createAllFilter() {
			Filter f = new Filter();
			f.setIncludes(getAllCategories());
			f.setSortByDate(true);

			return f;
		}

		public String joinScienceCategories() {
			String s = "";
			for (BroadCategory nextCat : BroadCategory.values()) {
				if (nextCat == BroadCategory.Science) {
					s += nextCat.toString();
					s += getSeparator();
				} else if (Category.helper.isGeographic(nextCat)) {
					s += nextCat.toString();
					s += getSeparator();
				}
			}

			return s;
		}

		/**
		 * Returns the non-geographic categories outside the preset's own, the counterpart of
		 * presetString. A null preset makes the switch throw NullPointerException before any case
		 * runs.
		 */
		public String presetFilterString(Preset preset) {
			switch (preset) {
				case ID_FILTER_ARTS: return joinCategoriesExceptArts();
				case ID_FILTER_LEADERS: return joinCategoriesExcept(BroadCategory.Leader);
				case ID_FILTER_NATIONS: return joinCategoriesExcept(BroadCategory.Nation);
				case ID_FILTER_SCIENCE: return joinCategoriesExcept(BroadCategory.Science);
				case ID_FILTER_WARS: return joinCategoriesExcept(BroadCategory.War);
			}

			return "";
		}

		/**
		 * Like joinCategoriesExcept, but it drops every category that isArtsCulture accepts rather
		 * than a single one.
		 */
		private String joinCategoriesExceptArts() {
			String s = "";
			for (BroadCategory nextCat : BroadCategory.values()) {
				if (Category.helper.isArtsCulture(nextCat)) { continue; }
				if (Category.helper.isGeographic(nextCat)) { continue; }
				s += nextCat.toString();
				s += getSeparator();
			}

			return s;
		}

		/**
		 * The search runs once here, sorted by date added. Later calls to matches only test row-id
		 * membership in the list it returns.
		 */
		public Filter createSearchFilter(DbHelper dbHelper, String search) {
			Filter f = new Filter();
			f.setTitle(search);
			f.setSearchText(search);
			f.setCategoryId(getSearchId());
			f.setMatchAny(true);
			f.setMyEntries(false);
			f.setMatchAll(false);
			f.setFilterEntries(dbHelper.findEntries(search, SortOrder.DateAdded));

			return f;
		}

		public Filter createBookmarkFilter(Context ctx, DbHelper mDbHelper, String optionalTitle) {
			Filter f = new Filter();

			// An empty title falls back to the shared bookmarks label for the title and to the
			// localized bookmarks string for the display name.
			if (!AppUtils.instance.isNotEmpty(optionalTitle)) {
				f.setTitle(TimelineLabels.instance.getBookmarks());
				f.setDisplayName(ctx.getString(R.string.MyBookmarks));
			} else {
				f.setTitle(optionalTitle);
				f.setDisplayName(optionalTitle);
			}
			f.setCategoryId(getBookmarksId());
			f.setMatchAll(true);
			f.setMyEntries(false);
			f.setMatchAny(false);
			// The lookup uses the display name, which differs from the title when the default
			// label is used.
			f.setFilterEntries(mDbHelper.getEntriesForBookmark(f.getDisplayName()));

			return f;
		}

		/**
		 * The preset's own categories plus all geographic ones. The final joinAllCategories line
		 * is reached only if a Preset constant has no case in this switch.
		 */
		public String presetString(Preset preset) {
			switch (preset) {
				case ID_FILTER_ARTS: return joinArtsCategories();
				case ID_FILTER_LEADERS: return joinLeaderCategories();
				case ID_FILTER_NATIONS: return joinNationCategories();
				case ID_FILTER_SCIENCE: return joinScienceCategories();
				case ID_FILTER_WARS: return joinWarCategories();
			}

			return joinAllCategories();
		}

		/**
		 * Every category that isArtsCulture accepts, plus every geographic one.
		 */
		private String joinArtsCategories() {
			String s = "";
			for (BroadCategory nextCat : BroadCategory.values()) {
				if (Category.helper.isArtsCulture(nextCat)) {
					s += nextCat.toString();
					s += getSeparator();
				} else if (Category.helper.isGeographic(nextCat)) {
					s += nextCat.toString();
					s += getSeparator();
				}
			}

			return s;
		}

		public String joinWarCategories() {
			String s = "";
			for (BroadCategory nextCat : BroadCategory.values()) {
				if (nextCat == BroadCategory.War) {
					s += nextCat.toString();
					s += getSeparator();
				} else if (Category.helper.isGeographic(nextCat)) {
					s += nextCat.toString();
					s += getSeparator();
				}
			}

			return s;
		}

		public String orDefaultBookmarks(String bookmarksList) {
			return !AppUtils.instance.isNotEmpty(bookmarksList) ? TimelineLabels.instance.getBookmarks() : bookmarksList;
		}

		/**
		 * The separator follows every name, so an empty list gives an empty string and two
		 * categories give name1#name2#.
		 */
		private String joinCategories(List<BroadCategory> l) {
			String s = "";
			for (BroadCategory cat : l) {
				s += cat.toString();
				s += getSeparator();
			}

			return s;
		}
	}
}
