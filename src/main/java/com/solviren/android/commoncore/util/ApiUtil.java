/*
 * Compares Build.VERSION.SDK_INT with named version codes. Every named check delegates to has, so
 * the comparison is made in one place.
 */
package com.solviren.android.commoncore.util;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public final class ApiUtil {

    private ApiUtil() {
    }

    /**
     * @return true if the device runs the given API level or a later one
     */
    public static boolean has(int apiLevel) {
        // Inclusive: on API 33, has(31) and has(33) are true and has(34) is false.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean hasJellyBeanMr1() {
        // JELLY_BEAN_MR1 is API 17, M is API 23, N is API 24 and O is API 26.
        return has(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean hasMarshmallow() {
        return has(Build.VERSION_CODES.M);
    }

    public static boolean hasNougat() {
        return has(Build.VERSION_CODES.N);
    }

    public static boolean hasOreo() {
        return has(Build.VERSION_CODES.O);
    }

    /**
     * Android 12 (API 31).
     */
    public static boolean has12() {
        return has(Build.VERSION_CODES.S);
    }

    /**
     * Android 13 (API 33).
     */
    public static boolean has13() {
        return has(Build.VERSION_CODES.TIRAMISU);
    }
}
