/*
 * Converts a minute-of-day count into a Joda LocalTime.
 */
package com.talmeza.android.utils;

import org.joda.time.LocalTime;

public class RwDateUtils {
    /**
     *
     * @param minutes of day in 24 hour time, 0 - 1440
     * @return a org.joda.time.LocalTime instance
     */
    public static LocalTime getLocalTimeFromMins (int minutes) {
        LocalTime time;
        int hour;
        int min;
        // Values over 1440 are divided by 60 first: 3000 becomes 50, giving 00:50, and 100000
        // becomes 1666, still over 1440, so 00:00. 1440 itself gives 00:00.
        if (minutes > 24 * 60) {
            minutes /= 60;
            if (minutes > 24 * 60) {
                minutes = 0;
            }
        }
        hour = (minutes / 60) % 24;
        min = minutes % 60;
        time = new LocalTime(hour,min);
        return time;
    }
}
