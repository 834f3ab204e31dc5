package com.welvirio.internetmeter.view.component;

/**
 * Told when a list's scrolling hides or shows its floating button.
 */
public interface ScrollListener {
    /**
     * Called on each downward scroll call, even while already hidden.
     */
    void onHide();

    void onShow();
}
