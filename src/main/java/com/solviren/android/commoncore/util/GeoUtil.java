package com.solviren.android.commoncore.util;

import android.graphics.PointF;

import com.solviren.android.commoncore.model.LatLng;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GeoUtil {

    public static final LatLng GEOGRAPHIC_CENTER_OF_CONTIGUOUS_US = new LatLng(39.8282f, -98.5795f);

    public static final float METERS_PER_MILE = 1609.344f;
    public static final float METERS_PER_KILOMETER = 1000f;
    public static final float MILES_PER_KILOMETER = 0.6213712f;
    public static final float MILES_PER_METER = 0.0006213712f;

    /**
     * A float holds this value exactly, but the distance result is narrowed to float precision.
     */
    public static final float EARTH_RADIUS_METERS = 6378160;
    public static final float EARTH_RADIUS_MILES = 3963.205f;

    public static final float NORTH_BEARING_DEGREES = 0f;

    public static final float INDIVIDUAL_STREET_PRECISION_DECIMAL_DEGREES = 0.0001f;    // 11.1 meters / 36.4 feet
    public static final float NEIGHBORHOOD_PRECISION_DECIMAL_DEGREES = 0.001f;         // 111 meters   / 364 feet
    public static final float TOWN_PRECISION_DECIMAL_DEGREES = 0.01f;                  // 1.1 kilometers / 0.68 miles
    public static final float DISTRICT_PRECISION_DECIMAL_DEGREES = 0.1f;               // 11 kilometers  / 6.8 miles
    public static final float COUNTRY_PRECISION_DECIMAL_DEGREES = 1f;                  // 111 kilometers / 68 miles

    /**
     * Returns a bearing angle (clockwise, 0 &lt;= headingDegrees &lt; 360)
     */
    public static float bearingTo(LatLng ll1, LatLng ll2) {
        // Identical points have no direction, so north is returned.
        if (ll1.equals(ll2)) {
            return NORTH_BEARING_DEGREES;
        }

        final double lat1 = Math.toRadians(ll1.getLatitude());
        final double lat2 = Math.toRadians(ll2.getLatitude());
        final double dLng = Math.toRadians(ll2.getLongitude() - ll1.getLongitude());
        final float dir = (float) Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2), Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLng)));
        // For example, -90 (west) becomes 270, giving the documented range of 0 inclusive to 360
        // exclusive.
        return dir < 0 ? dir + 360 : dir;   // shift range from -180 to 180 -> 0 to 360
    }

    /**
     * Values in range are returned unchanged. Otherwise they wrap: 190 gives ((190+180)%360)-180 =
     * -170, and -190 gives ((-190-180)%360)+180 = 170. Java's % keeps the sign of the dividend,
     * which makes the negative case work.
     */
    public static double normalizeLng(double lng) {
        if (MathUtil.outOfRange(lng, -180.0, 180.0)) {
            final double offset = MathUtil.sign(lng) * 180;   // -180 or +180, matching the sign of lng
            lng = ((lng + offset) % 360) - offset;
        }
        return lng;
    }

    /**
     * Return the close point on segment (ll0, ll1) to point.
     */
    public static LatLng closestPoint(final LatLng point, final LatLng ll0, final LatLng ll1) {
        // Longitude and latitude are treated as flat x and y in degrees, so the result is a planar
        // projection, not a geodesic one.
        final float x0 = ll0.getLongitude();
        final float y0 = ll0.getLatitude();

        final float dx = ll1.getLongitude() - x0;
        final float dy = ll1.getLatitude() - y0;

        if (dx == 0f && dy == 0f) {  // (x0, y0) is a segment with no length.  Return it.
            return new LatLng(ll0);
        }

        final float dot = (point.getLongitude() - x0) * dx + (point.getLatitude() - y0) * dy;

        if (dot <= 0f) { // the normal to this line that contains tip lies outside of the segment.
            return new LatLng(ll0);
        }

        // t is the position along the segment, from 0 at ll0 to 1 at ll1. For example, with ll0
        // (0,0), ll1 at longitude 10 and latitude 0, and the point at longitude 4 and latitude 3:
        // dot = 40 and t = 0.4, giving longitude 4 and latitude 0.
        final float t = dot / (dx * dx + dy * dy);
        if (t >= 1.) {
            return new LatLng(ll1);
        } else {
            return new LatLng(y0 + t * dy, x0 + t * dx);
        }
    }

    /**
     * Calculates the distance along a list of latlongs.
     * @param points The latlongs to calculate the distance between.
     * @return The distance in meters.
     */
    public static float distanceAlongPointsInMeters(List<LatLng> points) {
        ParamUtil.validateParamNotNull(points);
        float dist = 0;
        // An empty or single-point list gives 0 because the loop runs zero times.
        for (int i = 0; i < points.size() - 1; i++) {
            dist += GeoUtil.distanceTo(points.get(i), points.get(i + 1));
        }
        return dist;
    }

    /**
     * Returns the approximate distance in meters between the two given LatLngs.
     */
    public static float distanceTo(LatLng ll1, LatLng ll2) {
        if (ll1.equals(ll2)) {
            return 0f;
        }

        // This calculation assumes the earth is perfectly spherical.
        final double dLon = ll2.getLongitude() - ll1.getLongitude();
        final double lat1 = Math.toRadians(ll1.getLatitude());
        final double lat2 = Math.toRadians(ll2.getLatitude());

        final double sinLat1 = Math.sin(lat1);
        final double sinLat2 = Math.sin(lat2);

        final double cosLat1 = Math.cos(lat1);
        final double cosLat2 = Math.cos(lat2);

        // This is the spherical law of cosines: the cosine of the central angle between the
        // points.
        final double cosEarth = sinLat1 * sinLat2 + cosLat1 * cosLat2 * Math.cos(Math.toRadians(dLon));

        if (cosEarth < -1) {
            // Rounding can push the cosine value below -1.0.
            return 20037582.0f;     // Half the Earth's circumference for traveling through a pole.
        } else if (cosEarth >= 1) { // a == 0
            return 0f;
        } else {
            return (float) (EARTH_RADIUS_METERS * Math.acos(cosEarth));
        }
    }

    /**
     * This is linear in raw degrees. A mix of 0 gives ll0, 1 gives ll1, and values outside 0 to 1
     * extrapolate.
     */
    public static LatLng interpolate(final LatLng ll0, final LatLng ll1, final float mix) {
        return new LatLng(
                ll0.getLatitude() + (ll1.getLatitude() - ll0.getLatitude()) * mix,
                ll0.getLongitude() + (ll1.getLongitude() - ll0.getLongitude()) * mix);
    }

    public static double metersPerSecondToMilesPerHour(final double speed) {
        // For example, 10 m/s * 3600 / 1609.344 ≈ 22.37 mph.
        return speed * TimeUnit.HOURS.toSeconds(1) / METERS_PER_MILE;
    }

    public static double milesPerHourToMetersPerSecond(final double mph) {
        return mph * (1 / (double)TimeUnit.HOURS.toSeconds(1)) * METERS_PER_MILE;
    }

    public static int to1E6(final double degrees) {
        // The cast truncates toward zero rather than rounding, and values beyond about ±2147
        // degrees saturate at the int limits.
        return  (int)(degrees * 1E6);
    }

    public static double milesToMeters(final double miles) {
        return miles * METERS_PER_MILE;
    }

    public static double metersToKilometers(final double meters) {
        return meters / METERS_PER_KILOMETER;
    }

    public static double kilometersToMeters(final double kilometers) {
        return kilometers * METERS_PER_KILOMETER;
    }

    public static double metersToMiles(final double meters) {
        return meters / METERS_PER_MILE;
    }

    /**
     * This is Euclidean distance in the points' own units, not meters.
     */
    public static double distanceTo(final PointF ll1, final PointF ll2) {
        return distanceTo(ll1.x, ll1.y, ll2.x, ll2.y);
    }

    public static double distanceTo(final float x1, final float y1, final float x2, final float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Return the close point on polyLine with a number of maxPoints where maxPoints is the number of points to consider in the polyline
     * <p/>
     * The algorithm searches for the closest point by looking to see if it matches those conditions:
     * The normal to the line segment that contains tip lies outside of the segment OR t is a number in the range [0-1] OR t >= 1
     * While looking for the closest point it choose the one with the smallest square distance between it and the point it is comparing to.
     * When a point with a smaller square distance is found it updates the testIndex passed in to the index of that closest point
     */
    public static LatLng closestPoint(final LatLng point, final List<LatLng> polyLine, int maxPoints, int[] testIndex) {
        // testIndex must have at least one element. It is written only when a closer candidate is
        // found, so otherwise the caller's value remains.
        ParamUtil.validateNotEmpty("shape list is empty", polyLine);

        final float pX = point.getLongitude();
        final float pY = point.getLatitude();

        float clX = 0f;   // current nearest point x
        float clY = 0f;   // current nearest point y
        float minDistSqr = Float.MAX_VALUE;
        // This is the index of the last point considered, floored at 0. For example, 5 points with
        // maxPoints 3 give 2, covering segments 0-1 and 1-2. A maxPoints of 1 or less considers
        // only point 0.
        int maxIndex = Math.max(0, Math.min(polyLine.size(), maxPoints) - 1);

        // It stays true when no segment is examined, such as for a single point or when every
        // segment is zero-length.
        boolean potentialLastPoint = true;      // we process the entire line for 0 <= x < N - 1, so the last point isn't processed and needs to be a possibility.

        for (int i = 0; i < maxIndex; i++) {

            final float x0 = polyLine.get(i).getLongitude(),
                    y0 = polyLine.get(i).getLatitude();

            final float dx = polyLine.get(i + 1).getLongitude() - x0,
                    dy = polyLine.get(i + 1).getLatitude() - y0;

            if (dx == 0f && dy == 0f) {  // (x0, y0) is a segment with no length.  Skip it.
                continue;
            }

            final float dot = (pX - x0) * dx + (pY - y0) * dy;

            // The segment start is the nearest spot on this segment. A vertex past the end of one
            // segment is the start of the next, so it is tested on the next iteration.
            if (dot <= 0f) { // the normal to this line that contains tip lies outside of the segment.
                final float distSqr = (pX - x0) * (pX - x0) + (pY - y0) * (pY - y0);
                if (distSqr < minDistSqr) {   // so if this is the closest so far, record this info.
                    clX = polyLine.get(i).getLongitude();
                    clY = polyLine.get(i).getLatitude();
                    minDistSqr = distSqr;
                    testIndex[0] = i;
                }
                potentialLastPoint = false;

            } else {

                final float t = dot / (dx * dx + dy * dy);
                if (t >= 1.) {
                    // The nearest spot is this segment's end. It becomes the next segment's start,
                    // or the last point checked after the loop.
                    potentialLastPoint = true;
                } else {
                    final float possibleX = x0 + t * dx;
                    final float possibleY = y0 + t * dy;
                    final float possibleMinDistSqr = distSqr(pX - possibleX, pY - possibleY);
                    if (possibleMinDistSqr < minDistSqr) {
                        testIndex[0] = i;
                        minDistSqr = possibleMinDistSqr;
                        clX = possibleX;
                        clY = possibleY;
                    }
                    potentialLastPoint = false;
                }
            }
        }

        if (potentialLastPoint) {
            // The last point is tested only when the final examined segment projected past its
            // end, or when no segment was examined.
            final float lastDistSqr = distSqr(pX - polyLine.get(maxIndex).getLongitude(), pY - polyLine.get(maxIndex).getLatitude());
            if (lastDistSqr < minDistSqr) {
                clX = polyLine.get(maxIndex).getLongitude();
                clY = polyLine.get(maxIndex).getLatitude();
                // The recorded index comes from maxIndex, bounded by the list size. For example,
                // maxPoints 3 gives 1, the start of the last segment considered.
                testIndex[0] = Math.max(0, maxIndex - 1);
            }
        }

        return (new LatLng(clY, clX));

    }

    /**
     * Squared distance avoids a sqrt and keeps the same ordering, which is all the comparisons
     * need.
     */
    public static float distSqr(float x, float y) {
        return (x * x + y * y);
    }
}
