/*
 * Orders timeline events by calling HistoryEvent's own compareTo, so sorting with it gives the
 * same order as the events' natural order.
 */
package com.selnevik.historytimeline.UIHelp;

import app.timeline.HistoryEvent;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class TimelineItemComparator implements Comparator {
    public int compareTimelineItems(HistoryEvent o1, HistoryEvent o2) {
        Intrinsics.checkNotNullParameter(o1, "o1");
        Intrinsics.checkNotNullParameter(o2, "o2");
        return o1.compareTo(o2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: an element that is not a HistoryEvent causes a ClassCastException, and
        // the checks in compareTimelineItems reject nulls.
        return compareTimelineItems((HistoryEvent) o1, (HistoryEvent) o2);
    }
}
