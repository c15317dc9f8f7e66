package com.solviren.android.commoncore.model;

import com.solviren.android.commoncore.util.ApiAwareTimestampProvider;
import com.solviren.android.commoncore.util.ApiUtil;
import com.solviren.android.commoncore.util.TimestampProvider;

import java.util.concurrent.TimeUnit;

/**
 * A data class to hold information about location from a geo location provider.
 *
 * <p>Unlike {@link LatLng}, this class contains additional information associated with
 * a specific location/location fix such as UTC time and provider.</p>
 */
public class Location extends LatLng {

    public long mElapsedRealtimeNanos;
    public long mUtcTimeMillis;
    public int mSatellites;
    public double mAltitude;

    public String mProvider = "unknown";
    public String mName;
    public double mDistance;

    private float mSpeed;
    private boolean mHasSpeed;
    private float mHorizontalAccuracy;
    private float mBearingDegrees;
    private float mSpeedAccuracyMetersPerSecond;
    private float mBearingAccuracyDegrees;
    public float mSmoothSpeed;
    public boolean mBeyondMovementLimits;

    /**
     * Constructs an instance of this class with base {@link com.solviren.android.commoncore.model.LatLng} properties
     * latitude and longitude.
     * <p/>
     * Assumes altitude of '0', utc time of 0, and horizontal accuracy of 0.
     *
     * @param lat : latitude in degrees.
     * @param lng : longitude in degrees.
     */
    public Location(double lat, double lng) {
        // Delegates with altitude 0, UTC time 0 and horizontal accuracy 0.
        this(lat, lng, 0, 0, 0);
    }

    /**
     * Constructs an instance of this class populated with the provided information.
     *
     * @param lat : latitude in degrees.
     * @param lng : longitude in degrees.
     * @param altitude : altitude in meters.
     * @param utcTimeMillis : the UTC time in milliseconds when the location was taken.
     * @param accuracyRadius : horizontal accuracy (or variance) in meters.
     */
    public Location(double lat, double lng, double altitude,
                    long utcTimeMillis, float accuracyRadius) {
        // Coordinates are narrowed to float here, so they keep only about seven significant digits
        // and may read back slightly different from the doubles passed in.
        super((float) lat, (float) lng);
        mHorizontalAccuracy = accuracyRadius;
        mAltitude = altitude;
        mUtcTimeMillis = utcTimeMillis;
    }

    /**
     * Get the millisecond duration between the given locations.
     * This method is preferred to getUtcMillis due to possibility of using monotonically increasing elapsed time in nanoseconds if the API level is high enough.
     *
     * @param from : one of the two locations to get the difference between.
     * @param to : one of the two locations to get the difference between.
     * @return the millisecond duration between two locations.
     */
    public static long millisBetween(Location from, Location to) {
        // On JellyBean MR1 and later, the elapsed-realtime nanoseconds are used instead of UTC, so
        // wall-clock changes do not affect the result. The sign is from minus to: from at
        // 3,000,000,000 ns and to at 1,000,000,000 ns gives 2000 ms. toMillis truncates toward
        // zero.
        if (ApiUtil.hasJellyBeanMr1()) {
            return (TimeUnit.NANOSECONDS.toMillis(from.getElapsedTimeNanos() - to.getElapsedTimeNanos()));
        } else {
            return from.getUtcTimeMillis() - to.getUtcTimeMillis();
        }
    }

    /**
     * Gets the age of this location in milliseconds,
     * as provided from our {@link com.solviren.android.commoncore.util.TimestampProvider}.
     *
     * @return The current time minus the timestamp of this location in milliseconds, as provided from our {@link com.solviren.android.commoncore.util.TimestampProvider}.
     */
    public long getAgeMillis() {
        // Both timestamps come from the same provider, so the age is measured against the same
        // clock basis as the location's own timestamp.
        TimestampProvider timestampProvider = ApiAwareTimestampProvider.getInstance();
        long currentTime = timestampProvider.getCurrentTimeStampInMillis();
        long locationTimestamp = timestampProvider.getTimeStampFromLocationInMillis(this);

        return currentTime - locationTimestamp;
    }

    /* Begin Object methods */

    @Override
    public String toString() {
        return String.format("lat:%s, lng:%s, altitude:%s, accuracy:%s, distance:%s, bearing:%s, speed:%s, utc time:%s, provider:%s",
                this.getLatitude(), this.getLongitude(), mAltitude, this.getAccuracy(), mDistance, getBearingDegrees(),
                mSpeed, mUtcTimeMillis, mProvider);
    }

    /* End Object methods */

    /**
     * Creates a copy of this location object.
     *
     * @return a copy of this location object.
     */
    @Override
    public Location clone() {
        // Copies field by field through the constructor rather than Object.clone. A field added to
        // this class survives cloning only if it is copied here.
        Location l = new Location(this.getLatitude(), this.getLongitude());
        l.setAccuracy(this.getAccuracy());
        l.mUtcTimeMillis = mUtcTimeMillis;
        l.mElapsedRealtimeNanos = mElapsedRealtimeNanos;
        l.mSatellites = mSatellites;
        l.mProvider = mProvider;
        l.mName = mName;
        l.mDistance = mDistance;
        l.mSpeed = mSpeed;
        l.mHasSpeed = mHasSpeed;
        l.mSmoothSpeed = mSmoothSpeed;
        l.setBearingDegrees(getBearingDegrees());
        l.mSpeedAccuracyMetersPerSecond = mSpeedAccuracyMetersPerSecond;
        l.mBearingAccuracyDegrees = mBearingAccuracyDegrees;
        l.mBeyondMovementLimits = mBeyondMovementLimits;
        l.mAltitude = mAltitude;
        return l;
    }

    @Override
    public void finalize() {
        mProvider = null;
        mName = null;
    }

    /**
     * Accuracy in meters.
     */
    public float getAccuracy() {
        return mHorizontalAccuracy;
    }

    /**
     * Altitude in meters
     */
    public double getAltitude() {
        return mAltitude;
    }

    public float getBearingAccuracyDegrees() {
        return mBearingAccuracyDegrees;
    }

    /**
     * Bearing in degrees from true north (clockwise from north)
     */
    public float getBearingDegrees() {
        return mBearingDegrees;
    }

    /**
     * Elapsed realtime of this location in nanoseconds.
     */
    public long getElapsedTimeNanos() {
        return mElapsedRealtimeNanos;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getSpeedAccuracyMetersPerSecond() {
        return mSpeedAccuracyMetersPerSecond;
    }

    /**
     * @return UTC time of this location in milliseconds
     */
    public long getUtcTimeMillis() {
        return mUtcTimeMillis;
    }

    /**
     * No separate flag is kept, so a bearing of exactly 0 (due north) reports as having no
     * bearing.
     */
    public boolean hasBearing() {
        return mBearingDegrees != 0;
    }

    /**
     * True only after setSpeed and until removeSpeed. A speed of 0 set through setSpeed still
     * counts as present.
     */
    public boolean hasSpeed() {
        return mHasSpeed;
    }

    public void removeSpeed() {
        mSpeed = 0f;
        mSpeedAccuracyMetersPerSecond = 0;
        mHasSpeed = false;
    }

    public void setAccuracy(float accuracy) {
        mHorizontalAccuracy = accuracy;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public void setBearingAccuracyDegrees(float bearingAccuracyDegrees) {
        mBearingAccuracyDegrees = bearingAccuracyDegrees;
    }

    public void setBearingDegrees(float bearingDegrees) {
        mBearingDegrees = bearingDegrees;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    /**
     * Marks the speed as present even when the value is 0.
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
        mHasSpeed = true;
    }

    public void setSpeedAccuracyMetersPerSecond(float speedAccuracyMetersPerSecond) {
        mSpeedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
    }

    public void setUtcTimeMillis(long utcTimeMillis) {
        mUtcTimeMillis = utcTimeMillis;
    }
}
