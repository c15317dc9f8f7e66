/*
 * Compares coordinates approximately, with a separate tolerance for each axis.
 */
package com.solviren.android.commoncore.util;

import com.solviren.android.commoncore.model.LatLng;

public final class LatLngUtil {

    private LatLngUtil() {
    }

    /**
     * True when latitudes differ by at most latTolerance and longitudes by at most lngTolerance.
     */
    public static boolean equalsWithTolerance(LatLng latLng1, LatLng latLng2, float latTolerance, float lngTolerance) {
        // Inclusive: latitudes 10.0 and 10.5 match with a tolerance of 0.5; a NaN difference never
        // matches.
        return Math.abs(latLng1.getLatitude() - latLng2.getLatitude()) <= latTolerance
                && Math.abs(latLng1.getLongitude() - latLng2.getLongitude()) <= lngTolerance;
    }
}
