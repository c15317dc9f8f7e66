/*
 * Small numeric helpers on doubles.
 */
package com.solviren.android.commoncore.util;

public final class MathUtil {

    private MathUtil() {
    }

    /**
     * True when value lies outside min..max; both bounds count as in range.
     */
    public static boolean outOfRange(double value, double min, double max) {
        // NaN fails both comparisons, so it counts as in range.
        return value < min || value > max;
    }

    /**
     * -1 for negative values, 1 for positive values and 0 for zero (and NaN).
     */
    public static int sign(double value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }
}
