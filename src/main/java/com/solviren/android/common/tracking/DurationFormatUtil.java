package com.solviren.android.common.tracking;

import com.solviren.android.commoncore.util.ParamUtil;

import java.util.concurrent.TimeUnit;

/** Formatting utilities. */
public class DurationFormatUtil {

    /**
     * Converts a duration in seconds to a simple colon separated format, i.e. "12d:10h:30m:15s".
     * Leading zero units are omitted, so 0 is converted to 0s.
     *
     * @param seconds duration in seconds
     * @return simple duration string
     */
    public static String toFormattedDuration(long seconds) {
        // Negative durations are rejected.
        ParamUtil.validateParamTrue("seconds must be >= 0", seconds >= 0);

        // Once a larger unit is shown, every smaller one follows even when zero. For example, 3600
        // gives "1h:0m:0s" and 90061 gives "1d:1h:1m:1s".
        int d = (int) TimeUnit.SECONDS.toDays(seconds);
        long runningSeconds = seconds;
        String formattedDuration = "";
        if (d > 0) {
            runningSeconds -= TimeUnit.DAYS.toSeconds(d);
            formattedDuration += d + "d:";
        }
        int h = (int) TimeUnit.SECONDS.toHours(runningSeconds);
        if (d > 0 || h > 0) {
            runningSeconds -= TimeUnit.HOURS.toSeconds(h);
            formattedDuration += h + "h:";
        }
        int m = (int) TimeUnit.SECONDS.toMinutes(runningSeconds);
        if (d > 0 || h > 0 || m > 0) {
            runningSeconds -= TimeUnit.MINUTES.toSeconds(m);
            formattedDuration += m + "m:";
        }
        int s = (int) runningSeconds;
        formattedDuration += s + "s";

        return formattedDuration;
    }
}
