package com.talmeza.android.arch;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.talmeza.android.data.RwLog;

/**
 * Accepts an edit only if the resulting number lies between min and max inclusive. The bounds may
 * be given in either order.
 */
public class RwInputFilter implements InputFilter {

    public static final String TAG = "RwInputFilter";

    private int min;
    private int max;

    public RwInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        try {

            // empty input is accepted as is
            if (source.toString().isEmpty()) {
                return null;
            }

            // non-digit text is not filtered
            if (!TextUtils.isDigitsOnly(source) || !TextUtils.isDigitsOnly(dest)) {
                return null;
            }

            // Builds the text as it would be after the edit: the new text replaces dest between
            // dstart and dend. Overflowing input throws and is rejected.
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int input = Integer.parseInt(result);
            if (isInRange(min, max, input)) {
                return null;
            }
        } catch (Exception e) {
            RwLog.log(TAG, "Exception " + e.getLocalizedMessage(), 0);
        }
        // Returning "" rejects the typed text.
        return "";
    }

    /**
     * Checks if input found within min & max range
     *
     * @param a first bound
     * @param b 2nd bound
     * @param c input number
     * @return whether # found within range
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
