/*
 * Holds a map coordinate with a port id and type, stored in JSON under the keys lat, lng, pid and
 * pt. fromJson returns null when either coordinate is missing or exactly 0.0. Otherwise pid
 * defaults to 0 and pt to 1. toJson leaves out zero fields, so a port of type 0 comes back as type
 * 1 after a round trip.
 */
package com.talmeza.android.data;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class RwGeoPort {
    public double lat;
    public double lng;
    public long portId;
    public int portType;

    public static RwGeoPort fromJson(JSONObject jo) {
        RwGeoPort port = null;
        try {
            double lat = 0.0;
            double lng = 0.0;
            if (jo.has("lat")) lat = jo.getDouble("lat");
            if (jo.has("lng")) lng = jo.getDouble("lng");
            // A point on the equator or the prime meridian is therefore rejected as well.
            if (lat == 0.0 || lng == 0.0) return port;  // a zero coordinate counts as missing

            port = new RwGeoPort();
            port.lat = lat;
            port.lng = lng;
            port.portId = jo.has("pid") ? jo.getLong("pid") : 0;
            // A missing type reads as 1, not the field's default of 0.
            port.portType = jo.has("pt") ? jo.getInt("pt") : 1;
        }
        catch (JSONException je) {
            // An error after the port is built, while reading pid or pt, returns the port with the
            // fields not yet read left at 0.
            RwLog.log("RwGeoPort.fromJson", "Cannot process JSON \n\n" + je.toString(), 1);
        }
        return port;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        // Because zero is left out, a zero latitude written here makes fromJson return null when
        // the JSON is read back.
        if (lat != 0.0) jo.put("lat", lat);
        if (lng != 0.0) jo.put("lng", lng);
        if (portId != 0) jo.put("pid", portId);
        if (portType != 0) jo.put("pt", portType);

        return jo;
    }

    public LatLng getPoint() {
        return new LatLng(lat, lng);
    }
}
