package com.selnevik.historytimeline.UIHelp;

/**
 * Receives the HVScrollView that scrolled plus four int values it supplies.
 */
public interface ScrollCallback {
    void onScroll(HVScrollView obs, int i, int i2, int i3, int i4);
}
