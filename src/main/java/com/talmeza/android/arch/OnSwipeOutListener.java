/*
 * Callbacks for a swipe past the first or last pager page.
 */
package com.talmeza.android.arch;

public interface OnSwipeOutListener {

    void onSwipeOutAtStart();
    void onSwipeOutAtEnd();
}
