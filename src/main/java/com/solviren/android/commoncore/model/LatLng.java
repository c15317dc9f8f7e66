/*
 * Mutable coordinate value whose equals and hashCode compare the exact float bit patterns of both
 * fields. toValidClamp builds a pair forced into the valid degree ranges. The constructors and
 * setters store any value as given, with no range check.
 */
package com.solviren.android.commoncore.model;

/**
 * A latitude/longitude pair in degrees, held as floats. Latitude is the y value and longitude the
 * x value where the pair is used in plane geometry.
 */
public class LatLng {

    /**
     * Bounds used only by toValidClamp; nothing else here checks them.
     */
    private static final float MAX_LATITUDE = 90f;
    private static final float MAX_LONGITUDE = 180f;

    /**
     * Mutable, so a LatLng used as a map or set key must not be changed while it is stored, or its
     * hash no longer matches.
     */
    private float mLatitude;
    private float mLongitude;

    public LatLng(float latitude, float longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Copy constructor. A null argument throws NullPointerException.
     */
    public LatLng(LatLng latLng) {
        this(latLng.mLatitude, latLng.mLongitude);
    }

    /**
     * Builds a LatLng with the latitude clamped to -90..90 and the longitude clamped to -180..180.
     */
    public static LatLng toValidClamp(float latitude, float longitude) {
        // Example: (95, -200) becomes (90, -180); a NaN input stays NaN, since Math.min and
        // Math.max both return NaN for it.
        return new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)),
                Math.max(-MAX_LONGITUDE, Math.min(MAX_LONGITUDE, longitude)));
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public void setLatitude(float latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(float longitude) {
        mLongitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) obj;
        // Comparing bits makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==, which keeps
        // equals consistent with hashCode.
        return Float.floatToIntBits(mLatitude) == Float.floatToIntBits(other.mLatitude)
                && Float.floatToIntBits(mLongitude) == Float.floatToIntBits(other.mLongitude);
    }

    @Override
    public int hashCode() {
        // Built from the same bit patterns as equals, so equal pairs always hash alike.
        return 31 * Float.floatToIntBits(mLatitude) + Float.floatToIntBits(mLongitude);
    }
}
