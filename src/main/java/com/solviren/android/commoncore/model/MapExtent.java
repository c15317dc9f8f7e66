package com.solviren.android.commoncore.model;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.CollectionsUtil;
import com.solviren.android.commoncore.util.GeometryUtil;
import com.solviren.android.commoncore.util.LatLngUtil;
import com.solviren.android.commoncore.util.ParamUtil;

import java.util.Arrays;
import java.util.List;

/**
 * It is possible that instances of this class have invalid internal state
 * when they are built from a point set in which at least two points are equal.
 * In that case {@link #contains(LatLng)} and
 * {@link #equalsWithTolerance(com.solviren.android.commoncore.model.MapExtent, float, float)}
 * always return false.
 */
public class MapExtent {

    /**
     * A linear form, coefficient * value + constant. Top and bottom edges use it as latitude in
     * terms of longitude. Left and right edges use it as longitude in terms of latitude.
     */
    private class Equation {

        private final float mCoefficient;
        private final float mConstant;

        public Equation(float coefficient, float constant) {
            mCoefficient = coefficient;
            mConstant = constant;
        }

        public float evaluate(float value) {
            return mCoefficient * value + mConstant;
        }
    }

    /**
     * Slots hold corners clockwise: 0 top left, 1 top right, 2 bottom right, 3 bottom left. Each
     * setter stores a new LatLng built from the argument, not the argument itself.
     */
    public static class Builder {

        private LatLng[] mPoints;

        public Builder() {
            mPoints = new LatLng[4];
        }

        public Builder bottomLeft(LatLng bottomLeft) {
            ParamUtil.validateParamNotNull(bottomLeft);
            mPoints[3] = new LatLng(bottomLeft);
            return this;
        }

        public Builder bottomRight(LatLng bottomRight) {
            ParamUtil.validateParamNotNull(bottomRight);
            mPoints[2] = new LatLng(bottomRight);
            return this;
        }

        public MapExtent build() {
            return new MapExtent(this);
        }

        public Builder topLeft(LatLng topLeft) {
            ParamUtil.validateParamNotNull(topLeft);
            mPoints[0] = new LatLng(topLeft);
            return this;
        }

        public Builder topRight(LatLng topRight) {
            ParamUtil.validateParamNotNull(topRight);
            mPoints[1] = new LatLng(topRight);
            return this;
        }
    }


    public static LatLngExtent getApproximateExtentContaining(@NonNull MapExtent mapExtent) {
        ParamUtil.validateParamNotNull(mapExtent);
        return new LatLngExtent(Arrays.asList(mapExtent.mPoints));
    }

    private final boolean mHasInvalidPoints;

    // four equations that describe the four lines connecting the points
    // of this MapExtent instance to each other in a clockwise fashion
    // going from maximum latitude to minimum latitude.
    // [min,max][Lat,Lng] is to be read as "minimum latitude", "minimum longitude",
    // "maximum latitude", and "maximum longitude", respectively.
    private Equation mMaxLatEquation;
    private Equation mMaxLngEquation;
    private Equation mMinLatEquation;
    private Equation mMinLngEquation;
    // the four corners of this MapExtent instance. This array of
    // corners is initialized in clockwise order, beginning with the top,
    // or maximum latitude, point.
    private LatLng[] mPoints;

    /**
     * Constructs an instance of this class using
     * the points contained in the {@code Builder}
     * argument. If at least two of the points in the
     * {@code Builder} argument are equal, the state of
     * this object will be invalid.
     *
     * @param builder the {@code Builder} instance containing
     *                the points that describe the bounded rectangle
     *                of this {@code MapExtent} instance.
     * @throws IllegalStateException if any of the top right, bottom right
     *                               or bottom left points are {@code null}.
     */
    @SuppressWarnings("ConstantConditions")
    public MapExtent(Builder builder) {
        mPoints = new LatLng[4];

        // find the max latitude point as the index into the LatLng array of the builder
        int topPoint = 0;
        // Index 0 is the first candidate, so the scan starts at 1. The strict greater-than keeps
        // the lowest index when latitudes tie.
        for( int i = 1; i < 4; i += 1) {
            if(builder.mPoints[i] == null) {
                throw new IllegalStateException("must specify all points before building");
            }
            float latitude = builder.mPoints[i].getLatitude();
            if(latitude > builder.mPoints[topPoint].getLatitude()) {
                topPoint = i;
            }
        }

        // After this early return, the equations stay null and mPoints holds no corners. contains
        // and equalsWithTolerance must check this flag before touching either.
        mHasInvalidPoints = arePointsInvalid(Arrays.asList(builder.mPoints));
        if (mHasInvalidPoints) {
            L.w("MapExtent was created with an invalid point set, at " +
                    "least two of the points were equal.");
            return;
        }

        // arrange the points starting with the top point
        int neighbor1 = (topPoint + 4 - 1) % 4;
        int neighbor2 = (topPoint + 4 + 1) % 4;
        // The start moves back to the previous corner when only the next corner shares the top's
        // longitude, or when the previous corner is higher than the next. With builder corners
        // aligned to the axes, the start stays at top left.
        Float latitude = builder.mPoints[topPoint].getLongitude();
        if( builder.mPoints[neighbor1].getLongitude() != latitude ) {
            if( builder.mPoints[neighbor2].getLongitude() == latitude ) {
                topPoint = neighbor1;
            } else if( builder.mPoints[neighbor1].getLatitude() > builder.mPoints[neighbor2].getLatitude() ) {
                topPoint = neighbor1;
            }
        }
        // The copy rotates the corners so that mPoints[0] is the chosen start, while the clockwise
        // order is kept.
        for(int i = 0; i < 4; i += 1) {
            int index = (topPoint + i) % 4;
            mPoints[i] = builder.mPoints[index];
        }

        // The edges are 0 to 1 top, 1 to 2 right, 2 to 3 bottom and 3 to 0 left. contains depends
        // on this pairing.
        mMaxLatEquation = getYEqualsEquation(topEdge());
        mMaxLngEquation = getXEqualsEquation(rightEdge());
        mMinLatEquation = getYEqualsEquation(bottomEdge());
        mMinLngEquation = getXEqualsEquation(leftEdge());
    }

    /**
     * Determine if the given set of LatLng's is an
     * invalid point set for constructing a MapExtent. The only
     * criterion for validity of point sets is that one cannot
     * specify two identical points.
     *
     * @return true if the point set is invalid, false otherwise.
     */
    private boolean arePointsInvalid(List<LatLng> points) {
        return CollectionsUtil.containsDuplicates(points);
    }

    /**
     * Return the bottom edge of the bounded rectangle
     * of this {@code MapExtent} instance.
     */
    private Line bottomEdge() {
        // the bottom edge spans from point 3 to point 4
        return GeometryUtil.findLineContaining(mPoints[2], mPoints[3]);
    }

    private Equation getXEqualsEquation(Line line) {
        // A vertical line gives longitude as a constant, its x value.
        if (line.isVerticalLine()) {
            return new Equation(0, line.getVerticalLineXValue());
        } else if (line.isHorizontalLine()) {
            return new Equation(line.getSlope(), line.getYIntercept());
        }

        // x = (1/m)y - b/m
        // mCoefficient is the reciprocal of the line's slope, and
        // mConstant is negative the line's Y-intercept divided by the
        // line's slope
        return new Equation(1 / line.getSlope(), -line.getYIntercept() / line.getSlope());
    }

    private Equation getYEqualsEquation(Line line) {
        return new Equation(line.getSlope(), line.getYIntercept());
    }

    /**
     * Return the left side of the bounded rectangle
     * of this {@code MapExtent} instance.
     */
    private Line leftEdge() {
        // the left edge spans from point 4 to point 1
        return GeometryUtil.findLineContaining(mPoints[3], mPoints[0]);
    }

    /**
     * Return the right side of the bounded rectangle
     * of this {@code MapExtent} instance.
     */
    private Line rightEdge() {
        // the right edge spans from point 2 to point 3
        return GeometryUtil.findLineContaining(mPoints[1], mPoints[2]);
    }

    /**
     * Return the top edge of the bounded rectangle
     * of this {@code MapExtent} instance.
     */
    private Line topEdge() {
        return GeometryUtil.findLineContaining(mPoints[0], mPoints[1]);
    }

    /**
     * Determines whether a point is contained in the bounded rectangle
     * of this {@code MapExtent} instance.
     *
     * @param point The point to check.
     * @return a boolean value indicating whether the argument {@code point}
     * is contained in the bounded rectangle of this {@code MapExtent} instance.
     */
    public boolean contains(LatLng point) {
        if (mHasInvalidPoints) {
            return false;
        }

        // All four bounds are inclusive, so a point lying exactly on an edge counts as contained.
        return point.getLatitude() <= mMaxLatEquation.evaluate(point.getLongitude()) &&
                point.getLatitude() >= mMinLatEquation.evaluate(point.getLongitude()) &&
                point.getLongitude() <= mMaxLngEquation.evaluate(point.getLatitude()) &&
                point.getLongitude() >= mMinLngEquation.evaluate(point.getLatitude());
    }

    /**
     * Return a boolean value indicating whether this
     * {@code MapExtent} instance is equal to the argument
     * {@code other}, within a certain tolerance. That is,
     * return whether the corresponding vertices of each
     * {@code MapExtent} instance are equivalent to one another
     * within certain latitudinal / longitudinal ranges.
     *
     * @param other        the {@code MapExtent} instance to compare to this instance.
     * @param latTolerance Latitude tolerance.
     * @param lngTolerance Longitude tolerance.
     * @return a boolean value indicating whether this
     * {@code MapExtent} instance is equal to the argument
     * {@code other}, within the specified tolerance.
     */
    public boolean equalsWithTolerance(MapExtent other, float latTolerance, float lngTolerance) {
        if (mHasInvalidPoints) {
            return false;
        }

        // Corners are compared index by index in each extent's normalized clockwise order.
        for (int i = 0; i < 4; i += 1) {
            if (!LatLngUtil.equalsWithTolerance(mPoints[i], other.mPoints[i], latTolerance, lngTolerance)) {
                return false;
            }
        }
        return true;
    }


}
