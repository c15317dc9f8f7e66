/*
 * Tells one OS variant apart by the device maker string in Build.MANUFACTURER.
 */
package com.solviren.android.common.util;

import android.os.Build;

public final class OsUtil {

    private OsUtil() {
    }

    /**
     * @return true on Amazon devices, which run Fire OS
     */
    public static boolean isFireOs() {
        // The constant comes first, so a null manufacturer gives false instead of throwing.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
