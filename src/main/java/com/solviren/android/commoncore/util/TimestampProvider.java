/*
 * Lets callers compare the present moment with a location's time, both in milliseconds on the same
 * clock.
 */
package com.solviren.android.commoncore.util;

import com.solviren.android.commoncore.model.Location;

/**
 * Supplies the current time and location timestamps on one common clock basis.
 */
public interface TimestampProvider {

    long getCurrentTimeStampInMillis();

    long getTimeStampFromLocationInMillis(Location location);
}
