/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.talmeza.android.utils.geo;

abstract  public class GeoServiceBase {
}
