/*
 * Gives millisecond timestamps for now and for a Location from one clock chosen by API level, so
 * the two can be compared. Below Jelly Bean MR1 it uses wall-clock UTC time; from that level on it
 * uses elapsed time since boot.
 */
package com.solviren.android.commoncore.util;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.solviren.android.commoncore.model.Location;

import java.util.concurrent.TimeUnit;

public class ApiAwareTimestampProvider implements TimestampProvider {
    /**
     * The single instance is created eagerly, and the constructor is private, so getInstance is
     * the only way to get one.
     */
    private static ApiAwareTimestampProvider sInstance = new ApiAwareTimestampProvider();

    @SuppressLint("NewApi")
    @Override
    public long getCurrentTimeStampInMillis() {
        if (!ApiUtil.hasJellyBeanMr1()) {
            return System.currentTimeMillis();
        } else {
            return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
        }
    }

    @Override
    public long getTimeStampFromLocationInMillis(Location location) {
        if (!ApiUtil.hasJellyBeanMr1()) {
            return location.getUtcTimeMillis();
        } else {
            return TimeUnit.NANOSECONDS.toMillis(location.getElapsedTimeNanos());
        }
    }

    private ApiAwareTimestampProvider() {
    }

    public static ApiAwareTimestampProvider getInstance() {
        return sInstance;
    }
}
