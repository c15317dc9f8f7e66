/*
 * Formats doubles with DecimalFormat patterns in US number style, so the decimal separator is
 * always a dot. All three methods share one formatter and set its pattern on each call before
 * formatting.
 */
package com.solviren.android.common.tracking;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.util.ParamUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Common formatting tools and strings.
 */
public class FormatUtil {

    /**
     * Format strings.
     */
    public static final String TWO_DECIMAL_PLACES_FORMAT_STRING = "0.00";


    public static final String WHOLE_NUMBER_FORMAT_STRING = "0";

    /**
     * Not thread-safe!
     */
    private static final DecimalFormat DECIMAL_FORMATTER =
            (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

    /**
     * For example, 3.14159 with "0.##" gives "3.14", and 2.0 gives "2".
     */
    public static String toStringWithFormat(double value, @NonNull String format) {
        ParamUtil.validateParamsNotNull(format);
        DECIMAL_FORMATTER.applyPattern(format);
        return DECIMAL_FORMATTER.format(value);
    }

    /**
     * Always shows two decimals, so 2.5 gives "2.50".
     */
    public static String toTwoDecimalPlaceString(double value) {
        DECIMAL_FORMATTER.applyPattern(TWO_DECIMAL_PLACES_FORMAT_STRING);
        return DECIMAL_FORMATTER.format(value);
    }

    /**
     * Rounds away the fraction, so 2.6 gives "3".
     */
    public static String toWholeNumberString(double value) {
        DECIMAL_FORMATTER.applyPattern(WHOLE_NUMBER_FORMAT_STRING);
        return DECIMAL_FORMATTER.format(value);
    }
}
