/*
 * Plain holder for values read from a URI: short and long forms, place details, contact fields and
 * a success flag.
 */
package com.talmeza.android.data;

@SuppressWarnings({"unused", "WeakerAccess", "JavaDoc"})
public class RwUriInfo {

    public String uriShort = null;
    public String uriLong = null;

    public String name = null;
    public String address = null;
    public double lat = 0;
    public double lon = 0;

    public String phone = null;
    public String email = null;

    public boolean succeeded = false;
}
