/*
 * Immutable line value, as produced by GeometryUtil.findLineContaining. Slope and y-intercept
 * describe ordinary lines; a flag and an x value describe vertical ones. Test isVerticalLine
 * before using the slope or the intercept.
 */
package com.solviren.android.commoncore.model;

/**
 * A straight line in the longitude (x) / latitude (y) plane, y = slope * x + yIntercept. A
 * vertical line has no slope form and is described by its x value instead.
 */
public class Line {

    private final float mSlope;
    private final float mYIntercept;
    private final boolean mVerticalLine;
    private final float mVerticalLineXValue;

    public Line(float slope, float yIntercept) {
        // A line built through this constructor is never vertical, and its vertical x value is
        // NaN.
        this(slope, yIntercept, false, Float.NaN);
    }

    private Line(float slope, float yIntercept, boolean verticalLine, float verticalLineXValue) {
        mSlope = slope;
        mYIntercept = yIntercept;
        mVerticalLine = verticalLine;
        mVerticalLineXValue = verticalLineXValue;
    }

    /**
     * The vertical line x = xValue. Its slope is infinite and its y-intercept undefined (NaN).
     */
    public static Line verticalLine(float xValue) {
        // The slope is positive infinity whichever order the two points came in.
        return new Line(Float.POSITIVE_INFINITY, Float.NaN, true, xValue);
    }

    public float getSlope() {
        return mSlope;
    }

    /**
     * NaN unless this is a vertical line.
     */
    public float getVerticalLineXValue() {
        return mVerticalLineXValue;
    }

    public float getYIntercept() {
        return mYIntercept;
    }

    public boolean isHorizontalLine() {
        // Vertical lines are excluded by their flag; a slope of -0f also counts as horizontal,
        // since -0f == 0f.
        return !mVerticalLine && mSlope == 0f;
    }

    public boolean isVerticalLine() {
        return mVerticalLine;
    }
}
