/*
 * Plane geometry on LatLng points, taking longitude as x and latitude as y with no map projection.
 */
package com.solviren.android.commoncore.util;

import com.solviren.android.commoncore.model.LatLng;
import com.solviren.android.commoncore.model.Line;

public final class GeometryUtil {

    private GeometryUtil() {
    }

    /**
     * Returns the line through both points, with longitude as x and latitude as y. Points of equal
     * longitude give a vertical line.
     */
    public static Line findLineContaining(LatLng point1, LatLng point2) {
        final float dx = point2.getLongitude() - point1.getLongitude();
        // Exact float equality: longitudes that are nearly but not exactly equal give a very steep
        // line that is not vertical.
        if (dx == 0f) {
            return Line.verticalLine(point1.getLongitude());
        }
        final float slope = (point2.getLatitude() - point1.getLatitude()) / dx;
        // Example: (lat 1, lng 0) and (lat 5, lng 2) give slope 4 / 2 = 2 and intercept 1 - 2 * 0
        // = 1.
        return new Line(slope, point1.getLatitude() - slope * point1.getLongitude());
    }
}
