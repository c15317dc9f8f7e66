package com.talmeza.android.utils.geo;

import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talmeza.android.RwApp;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSysUtils;

import java.util.List;

public class RwGeoUtils {

    static final String TAG = "RwGeoUtils";

    // Get the outter most lat/lng's centered around a center point and distances.
    // Technically, this is a square/rectangle bounds box that will
    // include all lat/lng's, even though it will contain area that isn't inside the
    // radius since we deal with bounds that have 4 sides.
    static final private double assumedInitLatLngDiff = 1.0;    // hold at 1.0
    /**
     * The tolerance is this fraction of the half distance, so a 50000 m target stops within 500 m.
     */
    static final private float accuracyAsPercentage = 0.01f;    // 1.0 is 100%, 0.01 is 1%, 0.001 is 0.1%, etc.
    /**
     * Searches for the degree offset whose ground distance from center is half the requested
     * distance, so the box spans the full distance. A 100000 m side gives a 50000 m target and a
     * 500 m tolerance, which at the equator ends near 0.45 degrees of longitude.
     */
    public static LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center, float latDistanceMeters, float lngDistanceMeters) {
        float latDistance = latDistanceMeters / 2.0f;    // the center point is half of that width
        float lngDistance = lngDistanceMeters / 2.0f;    // the center point is half of that height
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // distanceBetween writes the distance into results[0], so one array is reused by all three
        // searches.
        float[] results = new float[1];

        // Logic for east and west (the same tolerance is used for both sides)
        double fet = assumedInitLatLngDiff;  // fet => findEastTolerance
        double feInit = 0;
        boolean feSteppedDown = false;
        double newLng;
        float feError;
        do {
            // Get the distance between 2 points
            Location.distanceBetween(center.latitude, center.longitude, center.latitude, center.longitude + fet, results);

            // results[0] is now the distance between them
            feError = results[0] - lngDistance;

            // While too short, the offset doubles until it first overshoots; after that it halves
            // the gap toward feInit, the last offset that was too short.
            if (feError < 0) {
                double lastFet = fet;
                if (feSteppedDown) {
                    fet = fet + ((fet - feInit) / 2.0);  // we've already stepped down, so take a smaller step
                } else {
                    fet = fet * 2.0;
                }
                feInit = lastFet;   // remember the last lat/lng to step back to
            } else {
                fet = fet - ((fet - feInit) / 2.0);
                feSteppedDown = true;
            }
        } while (Math.abs(feError) > lngDistance * accuracyAsPercentage);  // repeat until we're close enough

        // Add to the bounds
        newLng = center.longitude + fet;
        // At a fixed latitude east and west distances are equal, so one offset serves both sides.
        builder.include(new LatLng(center.latitude, newLng));
        newLng = center.longitude - fet;
        builder.include(new LatLng(center.latitude, newLng));



        // Logic for north
        double fnt = assumedInitLatLngDiff;  // fnt => findNorthTolerance
        double fnInit = 0;
        boolean fnSteppedDown = false;
        float fnError;
        do {
            // Get the distance between 2 points
            Location.distanceBetween(center.latitude, center.longitude, center.latitude + fnt, center.longitude, results);

            // results[0] is now the distance between them
            fnError = results[0] - latDistance;

            if (fnError < 0) {
                double lastFnt = fnt;
                if (fnSteppedDown) {
                    fnt = fnt + ((fnt - fnInit) / 2);  // we've already stepped down, so take a smaller step
                } else {
                    fnt = fnt * 2.0;
                }
                fnInit = lastFnt;   // remember the last lat/lng to step back to
            } else {
                fnt = fnt - ((fnt - fnInit) / 2);
                fnSteppedDown = true;
            }
        } while (Math.abs(fnError) > latDistance * accuracyAsPercentage);  // repeat until we're close enough

        // Add to the bounds
        newLng = center.latitude + fnt;
        // newLng holds a latitude here.
        builder.include(new LatLng(newLng, center.longitude));

        // Logic for south
        double fst = assumedInitLatLngDiff;  // fst => findSouthTolerance
        double fsInit = 0;
        boolean fsSteppedDown = false;
        float fsError;
        do {
            // Get the distance between 2 points
            Location.distanceBetween(center.latitude, center.longitude, center.latitude - fst, center.longitude, results);

            // results[0] is now the distance between them
            fsError = results[0] - latDistance;

            if (fsError < 0) {
                double lastFst = fst;
                if (fsSteppedDown) {
                    fst = fst + ((fst - fsInit) / 2);  // we've already stepped down, so take a smaller step
                } else {
                    fst = fst * 2.0;
                }
                fsInit = lastFst;   // remember the last lat/lng to step back to
            } else {
                fst = fst - ((fst - fsInit) / 2);
                fsSteppedDown = true;
            }
        } while (Math.abs(fsError) > latDistance * accuracyAsPercentage);  // repeat until we're close enough

        // Add to the bounds
        newLng = center.latitude - fst;
        builder.include(new LatLng(newLng, center.longitude));

        return builder.build();
    }

    // Average latitude and longitude of the given locations
    public static double[] centroid(List<Location> locations) {
        // An empty list gives NaN for both values, since 0.0 / 0.0 is NaN.
        double[] center = {0.0, 0.0};
        for (int i = 0; i < locations.size(); i++) {
            center[0] += locations.get(i).getLatitude();
            center[1] += locations.get(i).getLongitude();
        }
        double count = locations.size();
        center[0] = center[0] / count;
        center[1] /= count;
        return center;
    }

    public static LatLng getGSpot(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    // Bounds around the active route's view center, its own center or the current location
    @Nullable
    public static LatLngBounds getLatLngBounds() {
        Location myLocation = RwLocationService.getMyLocation();
        RwRoute activeRoute = RwApp.model.activeRoute;
        LatLngBounds bounds = null;
        LatLng center;
        if (activeRoute != null) {
            // A value of exactly 0.0 in either coordinate counts as unset, so both must be nonzero
            // for a center to be used.
            if (activeRoute._viewLat != 0.0 && activeRoute._viewLng != 0.0) {
                center = new LatLng(activeRoute._viewLat, activeRoute._viewLng);
            } else if (activeRoute.lat != 0.0 && activeRoute.lng != 0.0) {
                center = new LatLng(activeRoute.lat, activeRoute.lng);
            } else if (myLocation != null) {
                center = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            } else {
                center = null;
            }
        } else {
            center = null;
        }
        // With no active route, or no usable center, the result is null.
        if (center != null) {
            int viewRadius = RwPrefUtils.getViewRadius();
            // A radius of 0 falls back to a 100000 m box; either way the value is the full side
            // length, not a radius.
            float distance = viewRadius == 0 ? 100000 : viewRadius;
            bounds = boundsWithCenterAndLatLngDistance(center, distance, distance);
        }
        return bounds;
    }

    public static Location getLocation(double latitude, double longitude) {
        Location location = new Location("RwGeoUtils");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    // "lat,lng|lat,lng|..."
    public static String getLocationListString(List<Location> locations) {
        // The builder is created on the first entry so "|" goes only between entries; an empty
        // list leaves it null and toString throws.
        StringBuilder builder = null;
        for (Location location : locations) {
            if (builder == null) {
                builder = new StringBuilder();
            } else {
                builder.append("|");
            }
            builder.append(location.getLatitude());
            builder.append(",");
            builder.append(location.getLongitude());
        }
        return builder.toString();
    }

    // Countries with bicycle routing coverage
    public static boolean hasBikeCoverage() {
        String countryCode = RwSysUtils.getCountryCode();
        boolean covered = true;
        // A null country code throws here, as a switch on a String does; the listed codes fall
        // through to stay covered.
        switch (countryCode) {
            case "AT":
            case "AU":
            case "AX":
            case "BE":
            case "CA":
            case "CH":
            case "DE":
            case "DK":
            case "FI":
            case "FR":
            case "GB":
            case "GG":
            case "IE":
            case "IM":
            case "JE":
            case "LI":
            case "LU":
            case "NL":
            case "NO":
            case "NZ":
            case "PL":
            case "SE":
            case "US":
                break;
            default:
                covered = false;
                break;
        }
        return covered;
    }

    public static boolean isCoordInRange(String text) {
        // Whitespace is removed first, so the \s* never matches anything. This accepts two signed
        // decimals joined by a comma, such as "-33.8, 151.2". Values are not checked against
        // coordinate limits, and "+1,2" or "1e5,2" fail.
        return text != null && text.replaceAll("\\s+", "").matches("^(\\-?\\d+(\\.\\d+)?),\\s*(\\-?\\d+(\\.\\d+)?)$");
    }

    public static boolean isCoordinate(String text) {
        return text != null && text.replaceAll("\\s+", "").matches("^(\\-?\\d+(\\.\\d+)?),\\s*(\\-?\\d+(\\.\\d+)?)$");
    }

    // True when both locations have exactly the same coordinates
    public static boolean mismo(Location location, Location other) {
        // Exact double comparison: coordinates that differ only in the last bit are not equal.
        return location.getLatitude() == other.getLatitude() && location.getLongitude() == other.getLongitude();
    }

    public static double round4(double value) {
        // Four decimals is about 11 m of latitude; round4(1.23456) is 1.2346.
        return Math.round(value * 10000.0) / 10000.0;
    }

    public static double round5(double value) {
        // Five decimals is about 1.1 m of latitude.
        return Math.round(value * 100000.0) / 100000.0;
    }
}
