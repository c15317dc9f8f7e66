/*
 * Defines the values that tracking events carry for each parameter. Every value is a ParamValue.
 * Simply named values expose a single string through name(): enum constants give their constant
 * name and CustomValue gives preformatted text. MultiValuedParamValue and its ordered subclass
 * hold several values. CustomValue's factories fix how dates, numbers, durations and coordinates
 * become text, so trackers only copy strings.
 */
package com.solviren.android.common.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.commoncore.model.LatLng;
import com.solviren.android.commoncore.util.ParamUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * MapQuest tracking event data definitions.
 */
public final class EventData {



    /**
     * Boolean parameter values that can be used for any parameter in any event.
     */
    public enum BooleanValue implements SimplyNamedParamValue {
        TRUE, FALSE;

        public static ParamValue from(boolean value) {
            return value ? TRUE : FALSE;
        }
    }

    /**
     * Holds a ready-made string; the private constructor turns null into an empty string, so each
     * factory given null yields "".
     */
    public static class CustomValue implements SimplyNamedParamValue {

        /**
         * DecimalFormat patterns allowing up to 1, 2 or 6 decimals with trailing zeros dropped;
         * for example, 3.14 with one place gives "3.1" and 2.0 gives "2".
         */
        private static final String DOUBLE_FORMAT_1_PLACES = "0.#";

        private static final String DOUBLE_FORMAT_2_PLACES = "0.##";

        private static final String DOUBLE_FORMAT_6_PLACES = "0.######";

        private static SimpleDateFormat TIME_FORMATTER =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

        private static DateTimeFormatter JODA_TIME_FORMATTER =
                DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

        private final String mCustomString;

        private CustomValue(@Nullable String customString) {
            mCustomString = StringUtils.defaultString(customString);
        }

        /**
         * A null date gives an empty string rather than failing.
         */
        public static ParamValue fromDate(@Nullable Date time) {
            return new CustomValue(time == null ? null : TIME_FORMATTER.format(time));
        }

        public static ParamValue fromDateTime(@Nullable DateTime time) {
            return new CustomValue(time == null ? null : JODA_TIME_FORMATTER.print(time));
        }

        public static ParamValue fromDouble(double value, String format) {
            return new CustomValue(FormatUtil.toStringWithFormat(value, format));
        }

        public static ParamValue fromDouble1(double value) {
            return fromDouble(value, DOUBLE_FORMAT_1_PLACES);
        }

        public static ParamValue fromDouble2(double value) {
            return fromDouble(value, DOUBLE_FORMAT_2_PLACES);
        }

        public static ParamValue fromDouble6(double value) {
            return fromDouble(value, DOUBLE_FORMAT_6_PLACES);
        }

        /**
         * Rounds to whole seconds first, so 3725.4 becomes 3725 and then "1h:2m:5s"; a result
         * below zero fails DurationFormatUtil's non-negative check.
         */
        public static ParamValue fromDurationSeconds(double durationSeconds) {
            return new CustomValue(DurationFormatUtil.toFormattedDuration(Math.round(durationSeconds)));
        }

        public static ParamValue fromFloat(float value) {
            return new CustomValue(String.valueOf(value));
        }

        public static ParamValue fromInt(int value) {
            return new CustomValue(Integer.toString(value));
        }

        public static ParamValue fromLatLng(LatLng latLng) {
            ParamUtil.validateParamNotNull(latLng);
            return fromLatLng(latLng.getLatitude(), latLng.getLongitude());
        }

        /**
         * Joins the two values without a space, so 40.5 and -74.25 give "40.5,-74.25".
         */
        public static ParamValue fromLatLng(float latitude, float longitude) {
            return new CustomValue(latitude + "," + longitude);
        }

        public static ParamValue fromLong(long value) {
            return new CustomValue(Long.toString(value));
        }

        public static ParamValue fromString(@Nullable CharSequence value) {
            return new CustomValue(value != null ? value.toString() : null);
        }

        @Override
        public String name() {
            return mCustomString;
        }

        @Override
        public String toString() {
            return mCustomString;
        }
    }

    /**
     * Multiple values, usually all {@link SimplyNamedParamValue}s.
     */
    public static class MultiValuedParamValue implements ParamValue {

        protected List<ParamValue> mValues;

        /**
         * Keeps the given list itself, not a copy; the public constructor passes a fixed-size
         * Arrays.asList view of its arguments.
         */
        private MultiValuedParamValue(List<ParamValue> values) {
            mValues = values;
        }

        public MultiValuedParamValue(ParamValue... values) {
            this(Arrays.asList(values));
        }

        /**
         * Copies before appending, so this instance is unchanged and the result is a new
         * MultiValuedParamValue.
         */
        public MultiValuedParamValue extend(ParamValue more) {
            List<ParamValue> extended = new ArrayList<>(mValues);
            extended.add(more);
            return new MultiValuedParamValue(extended);
        }

        /**
         * Read-only view; callers cannot change the held list through it.
         */
        public Collection<ParamValue> getMultiValues() {
            return Collections.unmodifiableCollection(mValues);
        }

        @Override
        public String toString() {
            return "MultiValuedParamValue{" +
                   "mValues=" + mValues +
                   '}';
        }
    }

    public static class OrderedListParamValue extends MultiValuedParamValue {

        private OrderedListParamValue(List<ParamValue> values) {
            super(values);
        }

        /**
         * Applies asParam to each item in list order into a new list sized for the items, so items
         * [a, b] give [asParam(a), asParam(b)].
         */
        public static <I> OrderedListParamValue of(List<I> items,
                                                   Transformer<I, ParamValue> asParam) {
            return new OrderedListParamValue(CollectionUtils.collect(items, asParam, new ArrayList<ParamValue>(items.size())));
        }

        /**
         * Copies the list, so later changes to the caller's list do not reach this value.
         */
        public static OrderedListParamValue of(List<ParamValue> paramValues) {
            return new OrderedListParamValue(new ArrayList<>(paramValues));
        }

        /**
         * Narrows the return type to List, so order and index access are available to callers.
         */
        @Override
        public List<ParamValue> getMultiValues() {
            return ListUtils.unmodifiableList(mValues);
        }

        @Override
        public String toString() {
            return "OrderedListParamValue{" +
                   "mValues=" + mValues +
                   '}';
        }
    }

    /**
     * Parameters common to all events.
     */
    enum CommonEventParam implements TrackingEvent.EventParam {
        APP_STATE
    }

    /**
     * Marker type; AmplitudeTracker sends only multi-valued and simply named values and logs any
     * other kind.
     */
    public interface ParamValue {
    }

    public interface SimplyNamedParamValue extends ParamValue {

        /**
         * This is required because enums cannot be partially implemented so we have to have a
         * common, well-known method for retrieving the name of any enum parameter.
         */
        @NonNull
        String name();
    }

    private EventData() {
    }
}
