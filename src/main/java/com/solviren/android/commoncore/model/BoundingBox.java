package com.solviren.android.commoncore.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.commoncore.util.ParamUtil;

/**
 * Model representing rectangular area of latitude/longitude degrees.  The upper left hand corner
 * holds the maximum latitude and minimum longitude, the lower right hand corner holds the minimum
 * latitude and maximum longitude.
 */
public class BoundingBox {

    @NonNull
    private LatLng mLowerRight;
    @NonNull
    private LatLng mUpperLeft;

    /**
     * @param upperLeft Must not be equal to lowerRight or null.
     * @param lowerRight Must be not be equal to upperLeft or null.
     */
    public BoundingBox(@NonNull LatLng upperLeft, @NonNull LatLng lowerRight) {
        ParamUtil.validateParamsNotNull(upperLeft, lowerRight);
        // Corners that ParamUtil finds equal are rejected, so a single-point box cannot be built
        // here.
        ParamUtil.validateParamsNotEqual(upperLeft, lowerRight);
        mUpperLeft = upperLeft;
        mLowerRight = lowerRight;
    }

    /**
     * Computes union bounds of the specified {@link BoundingBox} and a {@link LatLng}.
     *
     * @param boundingBox  Bounding box to be expanded by the provided lat lng.
     * @param latLng       LatLng by which expansion of bounding box will occur.
     * @return BoundingBox whose bounds are the union of the {@link BoundingBox} and {@link LatLng} parameters.
     */
    public static BoundingBox expandBoundingBoxToIncludePoint(BoundingBox boundingBox, LatLng latLng) {
        // getUpperLeft and getLowerRight return the fields themselves. The setters below act on
        // these new instances, so the source box is left as it was.
        LatLng upperLeft = new LatLng(boundingBox.getUpperLeft());
        LatLng lowerRight = new LatLng(boundingBox.getLowerRight());

        // Each check only widens one edge. Longitudes compare as plain numbers; no wrap at ±180 is
        // handled. Example: upper left (10,0), lower right (0,10) and point (12,-3) give upper
        // left (12,-3), lower right unchanged.
        if (latLng.getLatitude() > upperLeft.getLatitude()) {
            upperLeft.setLatitude(latLng.getLatitude());
        }
        if (latLng.getLongitude() < upperLeft.getLongitude()) {
            upperLeft.setLongitude(latLng.getLongitude());
        }
        if (latLng.getLatitude() < lowerRight.getLatitude()) {
            lowerRight.setLatitude(latLng.getLatitude());
        }
        if (latLng.getLongitude() > lowerRight.getLongitude()) {
            lowerRight.setLongitude(latLng.getLongitude());
        }
        return new BoundingBox(upperLeft, lowerRight);
    }

    public static boolean intersect(BoundingBox boundingBox, BoundingBox other) {
        // Edges are inclusive, so boxes that only touch count as intersecting.
        return other.mUpperLeft.getLatitude() >= boundingBox.mLowerRight.getLatitude() &&
               other.mLowerRight.getLatitude() <= boundingBox.mUpperLeft.getLatitude() &&
               other.mUpperLeft.getLongitude() <= boundingBox.mLowerRight.getLongitude() &&
               other.mLowerRight.getLongitude() >= boundingBox.mUpperLeft.getLongitude();
    }

    /**
     * Computes union bounds of two {@link BoundingBox}es.
     *
     * @param boundingBox1  First bounding box.
     * @param boundingBox2  Second bounding box.
     * @return BoundingBox whose bounds are the union of the two {@link BoundingBox} parameters.
     */
    public static BoundingBox union(BoundingBox boundingBox1, BoundingBox boundingBox2) {
        // The other box's two corners carry its extreme latitudes and longitudes. Expanding by
        // both covers it fully.
        BoundingBox upperBoundingBox = expandBoundingBoxToIncludePoint(boundingBox1, boundingBox2.getUpperLeft());
        return expandBoundingBoxToIncludePoint(upperBoundingBox, boundingBox2.getLowerRight());
    }

    /**
     * @return true if this BoundingBox contains the other, the edges being treated as inclusive;
     * false if the other is null.
     */
    public boolean contains(@Nullable BoundingBox boundingBox) {
        if (boundingBox == null) {
            return false;
        }

        // Inclusive on all edges, so a box contains itself.
        return mUpperLeft.getLatitude() >= boundingBox.getUpperLeft().getLatitude() &&
               mUpperLeft.getLongitude() <= boundingBox.getUpperLeft().getLongitude() &&
               mLowerRight.getLatitude() <= boundingBox.getLowerRight().getLatitude() &&
               mLowerRight.getLongitude() >= boundingBox.getLowerRight().getLongitude();
    }

    public boolean contains(LatLng point) {
        return (point.getLatitude() <= mUpperLeft.getLatitude() &&
                point.getLatitude() >= mLowerRight.getLatitude() &&
                point.getLongitude() <= mLowerRight.getLongitude() &&
                point.getLongitude() >= mUpperLeft.getLongitude());
    }

    /**
     * @return the geometric center expressed as latlng
     */
    @NonNull
    public LatLng getCenter() {
        // Example: upper left (10,0), lower right (0,20) gives center (5,10).
        return new LatLng(((mUpperLeft.getLatitude() + mLowerRight.getLatitude()) / 2),
                          ((mUpperLeft.getLongitude() + mLowerRight.getLongitude()) / 2));
    }

    @NonNull
    public LatLng getLowerRight() {
        return mLowerRight;
    }

    @NonNull
    public LatLng getUpperLeft() {
        return mUpperLeft;
    }

    /**
     * @param latitudeFirst if true, latitude values are first, otherwise longitude values are first.
     * @return A comma-delimited set containing latlng box processed as two points, starting with the upperleft.
     */
    public String toString(boolean latitudeFirst) {
        final StringBuilder sb = new StringBuilder();
        if (latitudeFirst) {
            // Example: upper left (10,0), lower right (0,20) gives "10.0,0.0,0.0,20.0". With
            // latitudeFirst false it gives "0.0,10.0,20.0,0.0".
            sb.append(mUpperLeft.getLatitude())
              .append(",")
              .append(mUpperLeft.getLongitude())
              .append(",")
              .append(mLowerRight.getLatitude())
              .append(",")
              .append(mLowerRight.getLongitude());
        } else {
            sb.append(mUpperLeft.getLongitude())
              .append(",")
              .append(mUpperLeft.getLatitude())
              .append(",")
              .append(mLowerRight.getLongitude())
              .append(",")
              .append(mLowerRight.getLatitude());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }


}
