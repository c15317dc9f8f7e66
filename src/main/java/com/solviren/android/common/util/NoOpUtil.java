package com.solviren.android.common.util;

/**
 * Not supposed to be used, there is no operation defined here.
 * 
 */
public abstract class NoOpUtil {
    /**
     * The body is empty, so a call has no effect.
     */
    public static void doNothing() {
    }
}
