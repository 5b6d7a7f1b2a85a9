/*
 * Models the visible window of a timeline: a start and end HistoryDate plus an index into
 * ZOOM_STEPS, a table of step lengths running from coarse to fine. Companion factories build
 * ranges from explicit years, preset eras, database rows or the year extent of a query cursor.
 * fromYears widens the requested years by the LimitStore zoom factor, and displayYears,
 * getSpanUnits and lockMaxItemDuration divide that factor back out. The navigation methods pan,
 * zoom, centerOn, zoomToYear and rangeForItem each build their result on copy() or a fresh
 * instance. toContentValues and fromCursor map the same DbHelper columns to and from a row.
 */
package app.timeline;

import app.prefs.AppUtils;
import app.prefs.DbHelper;
import app.timeline2.LimitStore;
import app.timeline2.TimelineScroller;

import android.content.ContentValues;
import android.database.Cursor;

import kotlin.jvm.internal.Intrinsics;

public final class TimeRange {
   /**
    * Set by fromCursor. toContentValues does not write it, and copy does not carry it.
    */
   private long rowId;
   private long modifiedTime;
   /**
    * Index into ZOOM_STEPS. Zoom changes clamp it, but setZoomIndex, the int constructor and
    * fromCursor store it unchecked; isValid reports an out-of-range value.
    */
   private int zoomIndex;
   /**
    * -1 means not yet locked; lockMaxItemDuration replaces it only while it still holds -1.
    */
   private double maxItemDuration;
   /**
    * Holds either a Preset constant name, which getIsPreset recognises, or any free title.
    */
   private String clusterTitle;
   private String sourceTag;
   private HistoryDate start;
   private HistoryDate end;
   public static final TimeRange.Companion Companion = new TimeRange.Companion();
   // Zoom steps from the coarsest (index 0) to the finest (last index).
   private static final long[] ZOOM_STEPS = new long[]{50000000000L, 15000000000L, 5000000000L, 1000000000L, 500000000L, 100000000L, 50000000L, 10000000L, 5000000L, 1000000L, 500000L, 100000L, 50000L, 25000L, 10000L, 5000L, 2500L, 1200L, 600L, 300L, 150L, 75L, 25L, 15L, 5L};

   public TimeRange() {
      // Index 7 selects the step 10000000 until a factory recomputes the index.
      this.zoomIndex = 7;
      this.maxItemDuration = -1.0;
      this.clusterTitle = "";
      this.sourceTag = "new";
      this.start = new HistoryDate();
      this.end = new HistoryDate();
   }

   /**
    * The span is truncated to a long before lookup. A span of 1000 years gives index 18 (step
    * 600), the first step strictly shorter than the span.
    */
   private final void updateZoomIndex() {
      double span = this.getSpan();
      this.zoomIndex = Companion.zoomIndexForStep((long)span);
   }

   /**
    * Out-of-range indexes are pulled to the nearest end of the table; an in-range index returns
    * untouched.
    */
   private final void clampZoomIndex() {
      int index = this.zoomIndex;
      int clamped;
      if(index >= ZOOM_STEPS.length) {
         clamped = ZOOM_STEPS.length - 1;
      } else {
         if(index >= 0) {
            return;
         }

         clamped = 0;
      }

      this.zoomIndex = clamped;
   }

   /**
    * Undoes the widening done by fromYears. For 1800..2100 with a factor of 3, the span is 300,
    * the visible span is 100 and the center is 1950, so the result is {1900, 2000}.
    */
   private final long[] displayYears() {
      double span = this.getSpan();
      double visibleSpan = span / LimitStore.instance.getZoomFactor();
      double center = this.start.getDecimalYear() + span / 2.0D;
      double halfVisible = visibleSpan / 2.0D;
      return new long[]{(long)(center - halfVisible), (long)(center + halfVisible)};
   }

   private final double halfSpan() {
      return this.getSpan() / 2.0D;
   }

   /**
    * True for indexes 0 through 11, whose steps are all at least 100000.
    */
   public final boolean isWideStep() {
      return ZOOM_STEPS[this.zoomIndex] >= 100000L;
   }

   public final boolean getIsFinest() {
      return this.zoomIndex == Companion.getLastZoomIndex();
   }

   public final boolean getIsCoarsest() {
      return this.zoomIndex == Companion.getFirstZoomIndex();
   }

   /**
    * Rejects an out-of-table index, a start after the end, and the case where both decimal years
    * are exactly zero.
    */
   public final boolean isValid() {
      int index = this.zoomIndex;
      if(index >= ZOOM_STEPS.length) {
         return false;
      } else if(index < 0) {
         return false;
      } else if(this.start.getDecimalYear() > this.end.getDecimalYear()) {
         return false;
      } else {
         return this.start.getDecimalYear() != 0.0D || this.end.getDecimalYear() != 0.0D;
      }
   }

   public final boolean getIsPreset() {
      if(Intrinsics.areEqual(this.clusterTitle, TimeRange.Preset.ID_21_CENTURY.toString())) {
         return true;
      }
      if(Intrinsics.areEqual(this.clusterTitle, TimeRange.Preset.ID_20_CENTURY.toString())) {
         return true;
      }
      if(Intrinsics.areEqual(this.clusterTitle, TimeRange.Preset.ID_MODERN_ERA.toString())) {
         return true;
      }
      if(Intrinsics.areEqual(this.clusterTitle, TimeRange.Preset.ID_MIDDLE_AGES.toString())) {
         return true;
      }
      if(Intrinsics.areEqual(this.clusterTitle, TimeRange.Preset.ID_ANCIENT_HISTORY.toString())) {
         return true;
      }
      if(Intrinsics.areEqual(this.clusterTitle, TimeRange.Preset.ID_HUMAN.toString())) {
         return true;
      }
      return false;
   }

   /**
    * This is long-by-int integer division, so the quotient truncates: a step of 25 with a factor
    * of 2 compares 12 against the limit.
    */
   public final boolean isStepBelow(long limit) {
      return ZOOM_STEPS[this.zoomIndex] / LimitStore.instance.getZoomFactor() < limit;
   }

   /**
    * Moves both ends by half the current span. Any direction other than Left or Right returns an
    * unshifted copy.
    */
   public final TimeRange pan(TimelineScroller.ScrollSide dir) {
      TimeRange range = this.copy();
      double startYear = range.start.getDecimalYear();
      double endYear = range.end.getDecimalYear();
      double shift = range.halfSpan();
      if(dir == TimelineScroller.ScrollSide.Left) {
         range.start.setDecimalYear(startYear - shift);
         range.end.setDecimalYear(endYear - shift);
      } else if(dir == TimelineScroller.ScrollSide.Right) {
         range.start.setDecimalYear(startYear + shift);
         range.end.setDecimalYear(endYear + shift);
      }

      return range;
   }

   public final void setModifiedTime(long modifiedTime) {
      this.modifiedTime = modifiedTime;
   }

   public final void setRowId(long rowId) {
      this.rowId = rowId;
   }

   public final void setSourceTag(String sourceTag) {
      this.sourceTag = sourceTag;
   }

   public final void setTitle(String title) {
      this.clusterTitle = title;
   }

   public final void setZoomIndex(int zoomIndex) {
      this.zoomIndex = zoomIndex;
   }

   /**
    * Records the unwidened span (span divided by zoom factor) once. Later calls keep the first
    * value even if the range has moved.
    */
   public final void lockMaxItemDuration() {
      if(this.maxItemDuration == -1.0D) {
         this.maxItemDuration = this.getSpan() / LimitStore.instance.getZoomFactor();
      }

   }

   /**
    * Only the zoom index and the two dates are carried over. Title, source tag, row id, modified
    * time and the locked item duration return to constructor defaults.
    */
   public final TimeRange copy() {
      TimeRange range = new TimeRange(this.zoomIndex);
      range.start = this.start.copy();
      range.end = this.end.copy();
      return range;
   }

   public final String formatEndYear() {
      return Long.toString(this.displayYears()[1]);
   }

   public final String formatStartYear() {
      return Long.toString(this.displayYears()[0]);
   }

   public final HistoryDate getEnd() {
      return this.end;
   }

   public final String getEndLabel() {
      return this.end.getYearString();
   }

   /**
    * Uses nothing from the receiver. It builds a fresh range that is one step length wide and
    * centred on the item's midpoint.
    */
   public final TimeRange rangeForItem(HistoryEvent item) {
      double itemStart = item.getStart().getDecimalYear();
      double duration = item.getDurationYears();
      double center = itemStart + duration / 2.0D;
      TimeRange range = new TimeRange();
      double scaledDuration = duration * LimitStore.instance.getZoomFactor();
      // The minus one selects the finest step that is not shorter than the scaled duration. With a
      // factor of 2, a 10-year item scales to 20; the lookup returns 23 (step 15), minus one gives
      // 22 (step 25). A scaled duration above the largest step yields -1, which the clamp turns
      // into 0.
      range.zoomIndex = Companion.zoomIndexForStep((long)scaledDuration) - 1;
      range.clampZoomIndex();
      double halfStep = Companion.stepOf(range.zoomIndex) / 2.0D;
      range.start.setDecimalYear(center - halfStep);
      range.end.setDecimalYear(center + halfStep);
      return range;
   }

   /**
    * The centre is the middle of the given year. With year 1900 and a factor of 2, stepForYear
    * gives 10, which maps to index 24 (step 5), so the range is 1898..1903.
    */
   public final TimeRange zoomToYear(long year) {
      double center = (double)year + 0.5D;
      TimeRange range = this.copy();
      range.zoomIndex = Companion.zoomIndexForYear(center);
      range.clampZoomIndex();
      double halfStep = Companion.stepOf(range.zoomIndex) / 2.0D;
      range.start.setDecimalYear(center - halfStep);
      range.end.setDecimalYear(center + halfStep);
      return range;
   }

   /**
    * The shift moves the current midpoint onto the centre. For 1900..2000 and a centre of 1800,
    * the shift is 50 + 1900 - 1800 = 150, giving 1750..1850.
    */
   public final TimeRange centerOn(double center) {
      TimeRange range = this.copy();
      double startYear = range.start.getDecimalYear();
      double endYear = range.end.getDecimalYear();
      double shift = range.getSpan() / 2.0D + startYear - center;
      range.start.setDecimalYear(startYear - shift);
      range.end.setDecimalYear(endYear - shift);
      return range;
   }

   /**
    * zoomIn moves to the next finer step. At either end of the table the clamp keeps the index, so
    * a repeated zoom only recentres. The new width is always the step length, whatever the old
    * span was.
    */
   public final TimeRange zoom(boolean zoomIn, double center) {
      TimeRange range = this.copy();
      range.zoomIndex = zoomIn ? this.zoomIndex + 1 : this.zoomIndex - 1;
      range.clampZoomIndex();
      double halfStep = Companion.stepOf(range.zoomIndex) / 2.0D;
      range.start.setDecimalYear(center - halfStep);
      range.end.setDecimalYear(center + halfStep);
      return range;
   }

   public final long getRowId() {
      return this.rowId;
   }

   public final HistoryDate getStart() {
      return this.start;
   }

   public final String getStartLabel() {
      return this.start.getYearString();
   }

   public final String getSourceTag() {
      return this.sourceTag;
   }

   public final String getClusterTitle() {
      return this.clusterTitle;
   }

   /**
    * Row id and modified time are not written. updatedAt is stamped with the current wall-clock
    * time on each call.
    */
   public final ContentValues toContentValues() {
      ContentValues values = new ContentValues();
      DbHelper.Columns columns = DbHelper.columns;
      values.put(columns.title(), this.clusterTitle);
      values.put(columns.startYear(), this.start.getYear());
      values.put(columns.startMonth(), this.start.getMonth());
      values.put(columns.startDay(), this.start.getDay());
      values.put(columns.endYear(), this.end.getYear());
      values.put(columns.endMonth(), this.end.getMonth());
      values.put(columns.endDay(), this.end.getDay());
      values.put(columns.zoomIndex(), this.zoomIndex);
      values.put(columns.sourceTag(), this.sourceTag);
      values.put(columns.updatedAt(), System.currentTimeMillis());
      return values;
   }

   /**
    * Steps of 150 or less give "", steps up to 100000 give "1", and coarser steps give "0".
    */
   public final String getDetailLevel() {
      long step = ZOOM_STEPS[this.zoomIndex];
      if(step <= 150L) {
         return "";
      }

      return step <= 100000L ? "1" : "0";
   }

   public final double getSpan() {
      double span = this.end.getDecimalDate() - this.start.getDecimalDate();
      // An end at the default year means an open end, measured up to today.
      return this.end.getYear() == HistoryEvent.Companion.getDefaultYear() ? TimelineLabels.instance.getToday().getDecimalDate() + 1 - this.start.getDecimalDate() : span;
   }

   public final double getSpanUnits() {
      return this.getSpan() / LimitStore.instance.getZoomFactor();
   }

   public final int getZoomIndex() {
      return this.zoomIndex;
   }

   /**
    * Until lockMaxItemDuration runs, the limit is -1, so an item fits only when its duration is -1
    * or less.
    */
   public final boolean fitsItem(HistoryEvent item) {
      return !(item.getDurationYears() > this.maxItemDuration);
   }

   /**
    * Stores zoomIndex without clamping, so callers must pass 0..24 for the ZOOM_STEPS lookups to
    * succeed.
    */
   public TimeRange(int zoomIndex) {
      this.maxItemDuration = -1.0D;
      this.clusterTitle = "";
      this.sourceTag = "new";
      this.zoomIndex = zoomIndex;
      this.start = new HistoryDate();
      this.end = new HistoryDate();
   }

   // Static forms of the companion's members and the names other callers use, for Kotlin.
   public static final int firstZoomIndex = 0;
   /**
    * ZOOM_STEPS has 25 entries, so this is 24.
    */
   public static final int lastZoomIndex = ZOOM_STEPS.length - 1;

   public static TimeRange fromYears(double startYear, double endYear) { return Companion.fromYears(startYear, endYear); }

   public static String localizeTitle(String title) { return Companion.localizeTitle(title); }

   /**
    * Same result as localizeTitle.
    */
   public static String formatTitle(String title) { return Companion.localizeTitle(title); }

   public static TimeRange forPreset(TimeRange.Preset preset) { return Companion.byPreset(preset); }

   public static TimeRange fromBookmarks(DbHelper db, String list) { return Companion.fromBookmarkList(db, list); }

   public static TimeRange fromYearCursor(Cursor cursor) { return Companion.fromCursorExtent(cursor); }

   public static TimeRange fromSearch(DbHelper db, String search) { return Companion.fromSearch(db, search); }

   public static TimeRange fromCursor(Cursor cursor) { return Companion.fromCursor(cursor); }

   public final HistoryDate getStartPoint() { return this.start; }

   public final HistoryDate getEndPoint() { return this.end; }

   public final String getTitle() { return this.clusterTitle; }

   public final TimeRange fitItem(HistoryEvent item) { return this.rangeForItem(item); }

   public final TimeRange forYear(long year) { return this.zoomToYear(year); }

   public final boolean isShorterThan(long limit) { return this.isStepBelow(limit); }

   /** The ruler's label at year 0. */
   public final String getZeroLabel() { return "0"; }

   /**
    * Each constant's name is stored as a range title. startYearOf and endYearOf supply its years.
    */
   public static enum Preset {
      ID_21_CENTURY,
      ID_20_CENTURY,
      ID_MODERN_ERA,
      ID_MIDDLE_AGES,
      ID_ANCIENT_HISTORY,
      ID_HUMAN
   }

   public static final class Companion {
      private Companion() {
      }

      // Step length used around the given year; older periods get coarser steps.
      private final long stepForYear(double year) {
         int factor = LimitStore.instance.getZoomFactor();
         long step;
         // Bands are tested from the most recent downwards and the first match wins. A year at or
         // below -1e10 falls through to a step equal to the factor itself.
         if(year > 2100.0D) {
            step = factor * 1000;
         } else if(year > 1800.0D) {
            step = factor * 5;
         } else if(year > 1500.0D) {
            step = factor * 10;
         } else if(year > 0.0D) {
            step = factor * 50;
         } else if(year > -1000.0D) {
            step = factor * 200;
         } else if(year > -5000.0D) {
            step = factor * 500;
         } else if(year > -10000.0D) {
            step = factor * 1000;
         } else if(year > -100000.0D) {
            step = factor * 10000;
         } else if(year > -1000000.0D) {
            step = factor * 100000;
         } else if(year > -1.0E8D) {
            step = factor * 10000000;
         } else if(year > -1.0E9D) {
            step = factor * 100000000;
         } else if(year > -1.0E10D) {
            step = factor * 1000000000L;
         } else {
            step = factor;
         }

         return step;
      }

      private final int zoomIndexForYear(double year) {
         return this.zoomIndexForStep(this.stepForYear(year));
      }

      /**
       * Returns the first index whose step is strictly below the given step, for example 1200
       * gives 18 (step 600). A step of 5 or less matches nothing and gets the last index.
       */
      private final int zoomIndexForStep(long step) {
         int length = ZOOM_STEPS.length;

         for(int index = 0; index < length; ++index) {
            if(step > ZOOM_STEPS[index]) {
               return index;
            }
         }

         return this.getLastZoomIndex();
      }

      /**
       * Reads only the current row. The caller positions the cursor and owns it.
       */
      public final TimeRange fromCursor(Cursor cursor) {
         TimeRange range = new TimeRange();
         DbHelper.Columns columns = DbHelper.columns;
         String title = cursor.getString(cursor.getColumnIndexOrThrow(columns.title()));
         range.setTitle(title);
         boolean fromPreset = false;
         // A preset row is rebuilt through byPreset, so its stored dates and zoom index are
         // ignored and its title becomes the localized label.
         if(range.getIsPreset()) {
            TimeRange.Preset preset = TimeRange.Preset.valueOf(range.getClusterTitle());
            if(preset != null) {
               range = this.byPreset(preset);
               if(range != null) {
                  fromPreset = true;
               }
            }
         }

         // These columns are applied after any preset swap, so a rebuilt preset range still keeps
         // the row's id, tag and modified time.
         range.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow(columns.rowId())));
         range.setSourceTag(AppUtils.instance.nullToEmpty(cursor.getString(cursor.getColumnIndexOrThrow(columns.sourceTag()))));
         range.setModifiedTime(cursor.getLong(cursor.getColumnIndexOrThrow(columns.modified())));
         if(!fromPreset) {
            range.setZoomIndex(cursor.getInt(cursor.getColumnIndexOrThrow(columns.zoomIndex())));
            range.getStart().setYear(cursor.getLong(cursor.getColumnIndexOrThrow(columns.startYear())));
            range.getStart().setMonth(cursor.getInt(cursor.getColumnIndexOrThrow(columns.startMonth())));
            range.getStart().setDay(cursor.getInt(cursor.getColumnIndexOrThrow(columns.startDay())));
            range.getEnd().setYear(cursor.getLong(cursor.getColumnIndexOrThrow(columns.endYear())));
            range.getEnd().setMonth(cursor.getInt(cursor.getColumnIndexOrThrow(columns.endMonth())));
            range.getEnd().setDay(cursor.getInt(cursor.getColumnIndexOrThrow(columns.endDay())));
            // Runs only after year, month and day are all set on both dates.
            range.getStart().computeDecimal();
            range.getEnd().computeDecimal();
         }

         return range;
      }

      /**
       * The default branch covers ID_21_CENTURY and ends five years after today; ID_MODERN_ERA
       * ends one year after today.
       */
      public final long endYearOf(TimeRange.Preset preset) {
         switch(preset) {
         case ID_20_CENTURY:
            return 2010L;
         case ID_MODERN_ERA:
            return (long)TimelineLabels.instance.getToday().getDecimalDate() + 1L;
         case ID_MIDDLE_AGES:
            return 1550L;
         case ID_ANCIENT_HISTORY:
            return 600L;
         case ID_HUMAN:
            return 2000000L;
         default:
            return (long)TimelineLabels.instance.getToday().getDecimalDate() + 5;
         }
      }

      public final int getLastZoomIndex() {
         return ZOOM_STEPS.length - 1;
      }

      public final int getFirstZoomIndex() {
         return 0;
      }

      /**
       * Any title that is not a preset name is returned unchanged.
       */
      public final String localizeTitle(String title) {
         if(Intrinsics.areEqual(title, TimeRange.Preset.ID_21_CENTURY.toString())) {
            return TimelineLabels.instance.getTwentyFirstCentury();
         }
         if(Intrinsics.areEqual(title, TimeRange.Preset.ID_20_CENTURY.toString())) {
            return TimelineLabels.instance.getTwentyCentury();
         }
         if(Intrinsics.areEqual(title, TimeRange.Preset.ID_MODERN_ERA.toString())) {
            return TimelineLabels.instance.getModernAges();
         }
         if(Intrinsics.areEqual(title, TimeRange.Preset.ID_MIDDLE_AGES.toString())) {
            return TimelineLabels.instance.getMiddleAges();
         }
         if(Intrinsics.areEqual(title, TimeRange.Preset.ID_ANCIENT_HISTORY.toString())) {
            return TimelineLabels.instance.getAncientHistory();
         }
         return Intrinsics.areEqual(title, TimeRange.Preset.ID_HUMAN.toString()) ? TimelineLabels.instance.getHumanEvolution() : title;
      }

      /**
       * A null preset yields null. The result's title is the localized label, not the preset name.
       */
      public final TimeRange byPreset(TimeRange.Preset preset) {
         if(preset == null) {
            return null;
         }

         long startYear = this.startYearOf(preset);
         long endYear = this.endYearOf(preset);
         TimeRange range = this.fromYears(startYear, endYear);
         range.setTitle(this.localizeTitle(preset.toString()));
         AppUtils utils = AppUtils.instance;
         utils.logDebug("getRangeByPreset preset: " + preset);
         utils.logDebug("getRangeByPreset b: " + range.getClusterTitle());
         return range;
      }

      /**
       * The margin grows the span to factor times the original span. For 1900..2000 with a factor
       * of 3, the margin is 100, giving 1800..2100. A factor of 1 leaves the years as given.
       */
      public final TimeRange fromYears(double startYear, double endYear) {
         TimeRange range = new TimeRange();
         range.getStart().setDecimalYear(startYear);
         range.getEnd().setDecimalYear(endYear);
         // Widen the range on both sides by the zoom factor.
         double margin = range.getSpan() * (LimitStore.instance.getZoomFactor() - 1) / 2;
         range.getStart().setDecimalYear(startYear - margin);
         range.getEnd().setDecimalYear(endYear + margin);
         // The zoom index is chosen from the widened span, not the requested one.
         range.updateZoomIndex();
         range.getStart().computeDecimal();
         range.getEnd().computeDecimal();
         return range;
      }

      public final TimeRange fromBookmarkList(DbHelper mDbHelper, String bookmarkList) {
         // Try-with-resources closes the cursor once the extent is computed. A null cursor is
         // skipped by the close and handled by fromCursorExtent.
         try (Cursor c = mDbHelper.queryBookmarkList(bookmarkList)) { return this.fromCursorExtent(c); }
      }

      /**
       * Scans every row for the earliest start and latest end, then widens them through fromYears.
       * A null or empty cursor yields the 1500..2030 default. The scan leaves the cursor after its
       * last row.
       */
      public final TimeRange fromCursorExtent(Cursor cursor) {
         if(cursor == null) {
            return this.fromYears(1500.0D, 2030.0D);
         }

         cursor.moveToFirst();
         if(cursor.getCount() == 0) {
            return this.fromYears(1500.0D, 2030.0D);
         }

         DbHelper.Columns columns = DbHelper.columns;
         int startColumn = cursor.getColumnIndexOrThrow(columns.startYear());
         int endColumn = cursor.getColumnIndexOrThrow(columns.endYear());
         int positiveCount = 0;
         int negativeCount = 0;
         // The int extremes, held as doubles, mark "no value seen yet".
         double minStart = Integer.MAX_VALUE;
         double maxEnd = Integer.MIN_VALUE;
         double minPositiveStart = Integer.MAX_VALUE;
         double minNegativeStart = Integer.MAX_VALUE;

         for(; !cursor.isAfterLast(); cursor.moveToNext()) {
            long startYear = cursor.getLong(startColumn);
            long endYear = cursor.getLong(endColumn);
            // This checks the latest end gathered from earlier rows, before the current row is
            // compared.
            if(maxEnd == HistoryEvent.Companion.getDefaultYear()) {
               maxEnd = TimelineLabels.instance.getToday().getYear() + 5;
            }

            // Zero counts as non-negative.
            if(startYear < 0L) {
               ++negativeCount;
               if((double)startYear < minNegativeStart) {
                  minNegativeStart = (double)startYear;
               }
            } else {
               ++positiveCount;
               if((double)startYear < minPositiveStart) {
                  minPositiveStart = (double)startYear;
               }
            }

            if((double)startYear < minStart) {
               minStart = (double)startYear;
            }

            if((double)endYear > maxEnd) {
               maxEnd = (double)endYear;
            }
         }

         // Mostly non-negative years: ignore the few negative outliers.
         if(minStart < 0.0D && (positiveCount > negativeCount || positiveCount > 5) && minPositiveStart != Integer.MAX_VALUE) {
            // For example, 8 non-negative starts and 2 negative ones: the range starts at the
            // smallest non-negative start.
            minStart = minPositiveStart;
         }

         if(minStart == Integer.MAX_VALUE) {
            return this.fromYears(1500.0D, 2030.0D);
         }

         // If no end exceeded the sentinel, the range falls back to 1600 through five years after
         // today.
         if(maxEnd == Integer.MIN_VALUE) {
            maxEnd = TimelineLabels.instance.getToday().getYear() + 5;
            minStart = 1600.0D;
         }

         // An open end at the default year becomes five years after today.
         if(maxEnd == HistoryEvent.Companion.getDefaultYear()) {
            maxEnd = TimelineLabels.instance.getToday().getYear() + 5;
         }

         AppUtils utils = AppUtils.instance;
         utils.logDebug("START FINAL II " + minStart);
         utils.logDebug("END FINAL II " + maxEnd);
         return this.fromYears(minStart, maxEnd);
      }

      public final TimeRange fromSearch(DbHelper mDbHelper, String search) {
         // The Date sort order does not change the extent computed from the rows.
         try (Cursor c = mDbHelper.searchEvents(search, SortOrder.Date)) { return this.fromCursorExtent(c); }
      }

      /**
       * Unchecked array access. Every caller in this class clamps the index first.
       */
      public final long stepOf(int index) {
         return ZOOM_STEPS[index];
      }

      /**
       * The default branch covers ID_20_CENTURY and starts at 1900.
       */
      public final long startYearOf(TimeRange.Preset preset) {
         switch(preset) {
         case ID_21_CENTURY:
            return 1999L;
         case ID_MODERN_ERA:
            return 1500L;
         case ID_MIDDLE_AGES:
            return 450L;
         case ID_ANCIENT_HISTORY:
            return -5500L;
         case ID_HUMAN:
            return -7500000L;
         default:
            return 1900L;
         }
      }
   }
}
