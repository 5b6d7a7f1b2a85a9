/*
 * Assigns each timeline item a row so that items whose horizontal spans overlap do not share a
 * row. setViewArea copies the items of a LimitStore and runs the layout at once. Each item first
 * tries the row stored for its event's rowId in the position map, then the lowest free row from 0
 * up to LimitStore.rowLimit; an item that fits nowhere is put in the last row anyway. rowOccupancy
 * holds the spans already taken in each row and is rebuilt on every setViewArea call. Rows found
 * by the scan are written back to the position map, which getPositionMap returns and the
 * constructor can copy from.
 */
package app.timeline2

import app.prefs.AppUtils
import app.timeline.TimelineLabels
import androidx.collection.ArrayMap

/**
 * The given map is copied, so placements made here never change the caller's map.
 */
class EventRowLayout(positionMap: ArrayMap<Long, Int>?) {
    private var positionMap: ArrayMap<Long, Int>? = null
    private var items: MutableList<ConfigStore>? = null
    private var viewArea: LimitStore? = null
    /**
     * Indexed by row; each entry lists spans as [start, end including gap, row], and a slot stays
     * null until the first item lands in that row.
     */
    private var rowOccupancy: Array<ArrayList<IntArray>?>? = null
    private var pixelsPerUnit = 0.0

    init {
        this.positionMap = clonePositionMap(positionMap)
    }

    /**
     * The stored end adds TimelineLabels.interval10 to the item's length as a gap, so a later item
     * must start past it to share the row; e.g. startX 100, length 50 and gap 10 store [100, 160,
     * row]. The result is always true.
     */
    private fun markOccupied(item: ConfigStore): Boolean {
        val startX = item.startX
        val endX = startX + item.length

        val occupiedSpan = intArrayOf(
            startX,
            endX + TimelineLabels.interval10,
            item.row
        )

        if (rowOccupancy!![item.row] == null) {
            rowOccupancy!![item.row] = ArrayList<IntArray>()
        }

        rowOccupancy!![item.row]!!.add(occupiedSpan)
        return true
    }

    /**
     * Only the first row seen for a rowId is kept; a row already in the map is not overwritten,
     * even when the item has just been placed somewhere else.
     */
    private fun recordPosition(item: ConfigStore) {
        if (!positionMap!!.containsKey(item.event.rowId)) {
            positionMap!![item.event.rowId] = item.row
        }
    }

    /**
     * Entries are copied one index at a time with keyAt; a null source is logged and gives an
     * empty map.
     */
    private fun clonePositionMap(positionMap: ArrayMap<Long, Int>?): ArrayMap<Long, Int> {
        if (positionMap == null) {
            AppUtils.logDebug("clonePositionMap IS NULL")
            return ArrayMap()
        }

        val clone = ArrayMap<Long, Int>(positionMap.size)
        val size: Int = positionMap.size
        AppUtils.logDebug("clonePositionMap size " + size)

        for (i in 0 until size) {
            val key = positionMap.keyAt(i)
            clone[key] = positionMap[key]!!
        }

        return clone
    }

    /**
     * Debug logging only: writes the timing fields of items whose title contains any entry of
     * titleKeywords, and has no effect on placement.
     */
    private fun logMatchingTitle(item: ConfigStore) {
        for (matchingTitle: String in titleKeywords) {
            if (item.event.title!!.contains(matchingTitle))
            {
                AppUtils.logDebug("TITLE " + item.event.title!!)
                AppUtils.logDebug("start.getDouble() " + item.event.start.value)
                AppUtils.logDebug("end.getDouble() " + item.event.end.value)
                AppUtils.logDebug("years " + item.event.years)
            }
        }
    }

    /**
     * Returns -1 when there is no stored row to reuse: a null item or event, a rowId of 0 or less,
     * or a rowId absent from the map; otherwise it returns the stored row.
     */
    private fun findStoredRow(item: ConfigStore?): Int {
        if (item == null || item.event == null) {
            return -1
        }

        synchronized(this) {
            positionMap ?: return -1
            return if (!(positionMap!!.containsKey(item.event.rowId)) || positionMap == null || item.event.rowId <= 0 || positionMap == null) -1 else positionMap!![item.event.rowId]!!
        }
    }

    /**
     * Allocates rowLimit + 1 slots so that rows 0 through rowLimit, the range scanned by
     * layoutOverlaps, can all be indexed.
     */
    private fun initRows() {
        rowOccupancy = arrayOfNulls(LimitStore.rowLimit + 1)
        layoutOverlaps()
    }

    /**
     * Two spans clash when the new start falls inside a stored span, or when the new span starts
     * before a stored one and reaches its start. Example: with [100, 160] stored, start 150
     * clashes, start 40 with end 100 clashes, and start 161 is free. A row with no list yet is
     * free.
     */
    private fun isRowFree(startX: Int, endX: Int, currentRow: Int): Boolean {
        val occupiedSpans = rowOccupancy!![currentRow] ?: return true

        for (span in occupiedSpans) {
            if (span == null || span[2] != currentRow) continue

            val overlapAtStart = startX >= span[0] && startX <= span[1]
            val overlapCovering = startX <= span[0] && endX >= span[0]

            if (overlapAtStart || overlapCovering) return false
        }

        return true
    }

    /**
     * Items are placed in list order, so earlier items claim rows first and later ones are pushed
     * to higher rows.
     */
    private fun layoutOverlaps() {
        AppUtils.logError("START OVERLAPS")

        for (item: ConfigStore in items!!) {
            logMatchingTitle(item)

            val startX = item.startX
            val endX = startX + item.length + TimelineLabels.interval10
            val storedRow = findStoredRow(item)

            // A stored row is reused only while it is still free; otherwise the item falls through
            // to the scan like a new one.
            if (storedRow != -1 && isRowFree(startX, endX, storedRow)) {
                item.row = storedRow
                markOccupied(item)
                continue
            }

            for (row in 0..LimitStore.rowLimit) {
                if (isRowFree(startX, endX, row)) {
                    item.row = row
                    markOccupied(item)
                    recordPosition(item)
                    break
                }

                // When even the last row is taken, the item is forced into it and overlaps; this
                // row is not recorded in the position map.
                if (row == LimitStore.rowLimit) {
                    item.row = row
                    markOccupied(item)
                }
            }
        }

        AppUtils.logError("END OVERLAPS")
    }

    fun getRowCount(): Int {
        return LimitStore.rowLimit
    }

    fun getPositionMap(): ArrayMap<Long, Int>? {
        return positionMap
    }

    /**
     * Clears the position map and the items; rowOccupancy is replaced only if it had been
     * allocated before.
     */
    fun reset() {
        positionMap!!.clear()

        if (items != null) items!!.clear()

        if (rowOccupancy != null) rowOccupancy = arrayOfNulls(LimitStore.rowLimit)
    }

    /**
     * The whole layout runs synchronously here, so every item.row is final when this returns.
     */
    fun setViewArea(viewArea: LimitStore) {
        this.viewArea = viewArea
        this.pixelsPerUnit = viewArea.pixelsPerUnit
        this.items =  viewArea.items.toMutableList()

        initRows()
    }

    /**
     * Title fragments matched by logMatchingTitle for debug output.
     */
    companion object {
        private val titleKeywords = arrayOf(
            "Winfr",
            "Rodrigue"
        )
    }

}
