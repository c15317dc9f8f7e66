/*
 * Describes an asynchronous lookup that turns a coarse location into a country and region. Callers
 * pass a Callbacks object to getApproximateLocationInfo and receive either a CoarseLocationInfo or
 * a no-info signal. GeocodeInfo records the outcome of one request: the location that was
 * geocoded, the result if there was one, and the elapsed-realtime clock value taken when the
 * record was built. That lets a caller tell a success from a failure and judge how stale the
 * record is.
 */
package com.solviren.android.common.geocoding;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.commoncore.model.Location;

/**
 * Async Geocoding service to help determine region and country based on coarse grained location.
 */
public interface CoarseGrainedGeocoder {

    /**
     * Get location info (country + region).
     * @param callbacks callbacks
     */
    void getApproximateLocationInfo(@NonNull Callbacks callbacks);

    /**
     * Exactly one of these two methods is meant to run per request: the first with a result, the
     * second when nothing could be determined.
     */
    interface Callbacks {
        void onLocationInfoAvailable(@NonNull CoarseLocationInfo locationInfo);

        void onNoLocationInfoAvailable();
    }

    /**
     * Both fields may be null, so a result can hold a country with no region, or neither.
     */
    class CoarseLocationInfo {

        private final @Nullable String mCountry;
        private final @Nullable String mRegion;

        public CoarseLocationInfo(@Nullable String country, @Nullable String region) {
            mCountry = country;
            mRegion = region;
        }

        public @Nullable String country() {
            return mCountry;
        }

        public @Nullable String region() {
            return mRegion;
        }
    }

    /**
     * The constructor is private, so records come only from failure or success; a null info field
     * is what marks a failure.
     */
    class GeocodeInfo {
        private final long mTimeOfRequest;
        private final @NonNull Location mLocationGeocoded;
        private final @Nullable CoarseLocationInfo mGeocodedInfo;

        private GeocodeInfo(@NonNull Location location, @Nullable CoarseLocationInfo geocodedInfo) {
            // elapsedRealtime is monotonic and keeps counting during deep sleep, so ages measured
            // from it are not affected by changes to the wall clock.
            mTimeOfRequest = SystemClock.elapsedRealtime();
            mLocationGeocoded = location;
            mGeocodedInfo = geocodedInfo;
        }

        public static GeocodeInfo failure(@NonNull Location location) {
            return new GeocodeInfo(location, null);
        }

        public static GeocodeInfo success(@NonNull Location location, @NonNull CoarseLocationInfo geocodedInfo) {
            return new GeocodeInfo(location, geocodedInfo);
        }


        /**
         * Callers should check wasSuccess first, because a failure record throws here instead of
         * returning null.
         */
        public @NonNull CoarseLocationInfo getSuccessfullyGeocodedInfo() {
            if (mGeocodedInfo == null) {
                throw new IllegalStateException("cannot get last geocoded info - last was not successful");
            }
            return mGeocodedInfo;
        }

        /**
         * The age is measured at call time: a record built at 10000 ms and read at 12500 ms
         * reports 2500.
         */
        public long timeSinceInMillis() {
            return SystemClock.elapsedRealtime() - mTimeOfRequest;
        }

        public @NonNull Location getLocationGeocoded() {
            return mLocationGeocoded;
        }

        public boolean wasSuccess() {
            return mGeocodedInfo != null;
        }
    }
}
