package com.solviren.android.commoncore.model;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.log.ErrorConditionLogger;
import com.solviren.android.commoncore.log.ErrorLoggingException;
import com.solviren.android.commoncore.util.ParamUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.math3.util.Precision;

/**
 * A {@link LatLngExtent} defines the geographic extent (a rectangle) of latitude/longitude data.
 * <p/>
 * The center and corner points are returned through {@link LatLng#toValidClamp(float, float)}, so any that are out
 * of range are corrected.
 */
public class LatLngExtent implements Serializable {

    /**
     * The default extent is the whole world. An empty point list leaves it unchanged.
     */
    private float mMinLat = -90f;
    private float mMinLng = -180f;
    private float mMaxLat = 90f;
    private float mMaxLng = 180f;

    public LatLngExtent() {
    }

    /**
     * Plain field copy. A null argument throws NullPointerException.
     */
    public LatLngExtent(LatLngExtent latLngExtent) {
        mMinLat = latLngExtent.mMinLat;
        mMinLng = latLngExtent.mMinLng;
        mMaxLat = latLngExtent.mMaxLat;
        mMaxLng = latLngExtent.mMaxLng;
    }

    /**
     * Create an extent set to the provided values.
     *
     * @param minLat latitude of the lower left corner
     * @param minLng longitude of the lower left corner
     * @param maxLat latitude of the upper right corner
     * @param maxLng longitude of the upper right corner
     */
    public LatLngExtent(float minLat, float minLng, float maxLat, float maxLng) {
        // No ordering check; a min larger than its max is kept as given.
        mMinLat = minLat;
        mMinLng = minLng;
        mMaxLat = maxLat;
        mMaxLng = maxLng;
    }

    /**
     * Create an extent from a list of {@link LatLng}s.
     * <p/>
     * The extent will cover all provided locations.
     *
     * @param points {@link LatLng}s for which to define the extent.
     */
    public LatLngExtent(List<LatLng> points) {
        set(points);
    }

    /**
     * Fully specify the geographic extent.
     *
     * @param points {@link LatLng}s for which to define the extent.
     * @see #LatLngExtent(List)
     */
    private void set(List<LatLng> points) {
        // An empty list yields the whole-world default, not an empty extent. A null list throws
        // NullPointerException.
        if (points.size() == 0) {
            return;
        }
        LatLng first = points.get(0);
        mMinLat = first.getLatitude();
        mMaxLat = first.getLatitude();
        mMinLng = first.getLongitude();
        mMaxLng = first.getLongitude();
        // The first point seeds all four bounds, so only the rest need comparing. The sublist is a
        // view, not a copy.
        extendWith(points.subList(1, points.size()));
    }

    private void extendWith(Collection<LatLng> points) {
        for (LatLng ll : points) {
            // The else-if relies on min <= max. A value below the minimum cannot also exceed the
            // maximum.
            if (ll.getLatitude() < mMinLat) {
                mMinLat = ll.getLatitude();
            } else if (ll.getLatitude() > mMaxLat) {
                mMaxLat = ll.getLatitude();
            }
            if (ll.getLongitude() < mMinLng) {
                mMinLng = ll.getLongitude();
            } else if (ll.getLongitude() > mMaxLng) {
                mMaxLng = ll.getLongitude();
            }
        }
    }

    /**
     * Returns true if other is completely inside (or on the border) of this boundary
     *
     * @param other LatLngExtent to check against this one
     * @return true if other is entirely inside (or on the border of) this extent
     */
    public boolean contains(LatLngExtent other) {
        // Every edge of other must lie within this extent's range, borders included. An extent
        // therefore contains itself.
        return (mMinLat <= other.getMinLat() && other.getMinLat() <= mMaxLat)
                && (mMinLat <= other.getMaxLat() && other.getMaxLat() <= mMaxLat)
                && (mMinLng <= other.getMinLng() && other.getMinLng() <= mMaxLng)
                && (mMinLng <= other.getMaxLng() && other.getMaxLng() <= mMaxLng);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LatLngExtent)) {
            return false;
        }
        LatLngExtent other = (LatLngExtent)obj;
        // Bit comparison keeps equals consistent with hashCode. NaN equals NaN, while 0.0f and
        // -0.0f differ.
        if (Float.floatToIntBits(mMaxLat) != Float.floatToIntBits(other.mMaxLat)) {
            return false;
        }
        if (Float.floatToIntBits(mMaxLng) != Float.floatToIntBits(other.mMaxLng)) {
            return false;
        }
        if (Float.floatToIntBits(mMinLat) != Float.floatToIntBits(other.mMinLat)) {
            return false;
        }
        if (Float.floatToIntBits(mMinLng) != Float.floatToIntBits(other.mMinLng)) {
            return false;
        }
        return true;
    }

    /**
     * Indicate whether the specified {@link LatLngExtent} equals this {@link LatLngExtent} object to
     * accommodate for floating point precision.
     *
     * @param other the reference geographic extent object with which to compare;
     * @param tolerance the absolute amount of error admitted to be considered equivalent;
     * @return true if this object is the same as the other argument upon evaluating both to
     * the specified tolerance; false otherwise.
     */
    public boolean equalsWithTolerance(LatLngExtent other, float tolerance) {
        return equalsWithTolerance(other, tolerance, tolerance);
    }

    /**
     * Indicate whether the specified {@link LatLngExtent} equals this {@link LatLngExtent} object to
     * accommodate for floating point precision.
     *
     * @param other the reference geographic extent object with which to compare;
     * @param latitudeTolerance the absolute amount of error admitted to be considered equivalent in
     * latitude;
     * @param longitudeTolerance the absolute amount of error admitted to be considered equivalent in
     * longitude;
     * @return true if this object is the same as the other argument upon evaluating both to
     * the specified tolerance; false otherwise.
     */
    public boolean equalsWithTolerance(LatLngExtent other, float latitudeTolerance, float longitudeTolerance) {
        // Each bound may differ by up to its tolerance, inclusive. Example: minLat 10.0 vs 10.05
        // with tolerance 0.1 still counts as equal.
        return Precision.equals(mMinLat, other.getMinLat(), latitudeTolerance)
                && Precision.equals(mMaxLat, other.getMaxLat(), latitudeTolerance)
                && Precision.equals(mMinLng, other.getMinLng(), longitudeTolerance)
                && Precision.equals(mMaxLng, other.getMaxLng(), longitudeTolerance);
    }

    /**
     * Calculates the center point of the extent.
     *
     * @return the center point of the extent, clamped to valid coordinates.
     */
    public LatLng getCenter() {
        // The average is taken before clamping. Example: latitudes 10 to 20 and longitudes 0 to 40
        // give (15, 20).
        return LatLng.toValidClamp((mMinLat + mMaxLat) * 0.5f, (mMinLng + mMaxLng) * 0.5f);
    }

    /**
     * Returns lower right corner of this LatLngExtent.
     *
     * @return The lower right corner of this LatLngExtent.
     */
    public LatLng getLowerRight() {
        // Lower right pairs the minimum latitude with the maximum longitude. getUpperLeft pairs
        // the opposite two.
        return LatLng.toValidClamp(mMinLat, mMaxLng);
    }

    /**
     * Returns upper left corner of this LatLngExtent.
     *
     * @return The upper left corner of this LatLngExtent.
     */
    public LatLng getUpperLeft() {
        return LatLng.toValidClamp(mMaxLat, mMinLng);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields and bit patterns as equals, so equal extents hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(mMaxLat);
        result = prime * result + Float.floatToIntBits(mMaxLng);
        result = prime * result + Float.floatToIntBits(mMinLat);
        result = prime * result + Float.floatToIntBits(mMinLng);
        return result;
    }

    /**
     * Expands this {LatLngExtent} to include the provided new coordinates.
     *
     * @param latLngs the new {@link LatLng}s to include in the extent.
     * @return a new {@link LatLngExtent}, the one on which this function was called remains unchanged.
     */
    public LatLngExtent extendedToInclude(@NonNull Collection<LatLng> latLngs) {
        ParamUtil.validateParamNotNull(latLngs);

        // Works on a copy, so this extent never changes. An empty collection returns a copy equal
        // to this one.
        LatLngExtent newExtent = new LatLngExtent(this);
        newExtent.extendWith(latLngs);
        return newExtent;
    }

    public float getMaxLat() {
        return mMaxLat;
    }

    public float getMaxLng() {
        return mMaxLng;
    }

    public float getMinLat() {
        return mMinLat;
    }

    public float getMinLng() {
        return mMinLng;
    }

    /**
     * Does this rectangular area intersect with other?
     * Both are treated as inside their border (i.e. shared edges are considered an intersection).
     *
     * @param other the other {@link LatLngExtent} to compare.
     * @return true if both overlap.
     */
    public boolean intersect(LatLngExtent other) {
        // Overlap fails only when other lies wholly to one side. Shared edges therefore count as
        // intersecting.
        return !(other.getMinLng() > mMaxLng ||
                other.getMaxLng() < mMinLng ||
                other.getMinLat() > mMaxLat ||
                other.getMaxLat() < mMinLat);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * @param latitude  the latitude to check
     * @param longitude the longitude to check
     * @return true if the point is inside this extent
     */
    public boolean within(float latitude, float longitude) {
        // Half-open, unlike contains and intersect. Minimum edges are inside, maximum edges
        // outside. Example: for latitudes 0 to 10, latitude 10 is not within.
        return latitude >= mMinLat && longitude >= mMinLng && latitude < mMaxLat && longitude < mMaxLng;
    }

    /**
     * Returns true if this {@link LatLngExtent} object contains the point
     *
     * @param latLng location with which to test for inclusion in the bounding rectangle.
     * @return true if this {@link LatLngExtent} object contains the point; false otherwise, or point
     * is null.
     */
    public boolean within(LatLng latLng) {
        if (latLng == null) {
            // A null point is reported and treated as outside rather than thrown.
            ErrorConditionLogger.logException(new ErrorLoggingException("Null parameter."));
            return false;
        }
        return within(latLng.getLatitude(), latLng.getLongitude());
    }
}
