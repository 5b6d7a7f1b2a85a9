package com.selnevik.historytimeline.UIHelp;

/**
 * Receives the HVScrollView that scrolled, with its new and old scroll position.
 */
public interface ScrollCallback {
    void onScroll(HVScrollView scrollView, int x, int y, int oldX, int oldY);
}
