package com.talmeza.android.arch;

/**
 * Answer of a confirmation dialog.
 */
public interface RwOnCompleted {

    /**
     * The user confirmed.
     */
    void onPositive();

    /**
     * The user declined.
     */
    void onNegative();

}
