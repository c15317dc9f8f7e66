/*
 * Checks that seconds format as d:h:m:s from the largest non-zero unit down, with zeros shown
 * below it, and that negatives throw.
 */
package com.solviren.android.common.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DurationFormatUtilTest {

    @Test
    public void smallerUnitsFollowOnceALargerOneIsShown() {
        assertEquals("0s", DurationFormatUtil.toFormattedDuration(0));
        assertEquals("1h:0m:0s", DurationFormatUtil.toFormattedDuration(3600));
        // 90061 = 86400 + 3600 + 60 + 1.
        assertEquals("1d:1h:1m:1s", DurationFormatUtil.toFormattedDuration(90061));
    }

    @Test
    public void negativeDurationIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> DurationFormatUtil.toFormattedDuration(-1));
    }
}
