/*
 * Holds one geocoded place: coordinates, contact fields, a source and target kind, and optional
 * access ports. It is built from JSON by fromJson or fromJsonText, written back by toJson, and
 * passed between Android components through the Parcelable methods. The JSON and parcel forms
 * carry different field sets: the parcel holds id, name, address, altPlaceId, phone, email,
 * source, coordinates, target and source type, errorCode, isPartial and primaryId, but no ports,
 * placeId, nameId or href. isDelta and updateFrom are used as a pair to compare and merge a newly
 * saved copy.
 */
package com.talmeza.android.data;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.R;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RwGeoResult implements Parcelable {
    public String id;
    public String name;
    public String address;
    public String phone;
    public String email;
    public String source;
    public String baseColor;
    public String href;
    public String altPlaceId;
    public double lat;
    public double lng;
    /**
     * dataSource round-trips through JSON key "src"; sourceType and targetType are ordinals into
     * RwSrcTypes and RwTrgTypes, read back through getSourceType and getTargetType.
     */
    public int dataSource;
    public int targetType;
    public int sourceType;
    public int sequence;
    public int errorCode;
    public boolean isPartial;

    public RwSite site;
    public RwStop stop;

    /**
     * Zero means absent: toJson omits zero ids, fromJson defaults missing ones to 0, and
     * gotHrefStub treats nameId 0 as "no name record yet".
     */
    public long placeId;
    public long nameId;

    public List<String> types;

    /**
     * Stays null unless the JSON has "ports" or "AccessPoint", or updateFrom copies a list in;
     * gotPortInfo looks only at the first entry.
     */
    public List<RwGeoPort> ports;

    public RwGeoResult() {
    }

    /**
     * Carried only through the parcel, wrapped as a ParcelUuid; the JSON methods neither read nor
     * write it.
     */
    public UUID primaryId;

    @Nullable
    public static RwGeoResult fromJson(JSONObject json) throws JSONException {
        double lt = 0f;
        double lg = 0f;
        RwGeoResult result = null;

        if (json.has("lat")) {
            lt = json.getDouble("lat");
        }
        if (json.has("lng")) {
            lg = json.getDouble("lng");
        }

        // A zero coordinate counts as missing, the same rule gotCoord applies, so a point exactly
        // on the equator or prime meridian is rejected.
        if (lt != 0 && lg != 0) {
            result = new RwGeoResult();

            result.lat = lt;
            result.lng = lg;
            result.placeId = json.has("pid") ? json.getLong("pid") : 0;
            result.nameId = json.has("nid") ? json.getLong("nid") : 0;
            result.dataSource = json.has("src") ? json.getInt("src") : 0;
            result.href = json.has("href") ? json.getString("href") : null;
            result.sourceType = json.has("sourceType") ? json.getInt("sourceType") : 0;
            result.altPlaceId = json.has("place_id") ? json.getString("place_id") : null;
            if (json.has("nm")) {
                result.name = json.getString("nm");
            }
            if (json.has("add")) {
                result.address = json.getString("add");
            }
            if (json.has("phn")) {
                result.phone = json.getString("phn");
            }
            if (json.has("email")) {
                result.email = json.getString("email");
            }
            // alternative key names override the short ones
            if (json.has("name")) {
                result.name = json.getString("name");
            }
            if (json.has("description")) {
                result.address = json.getString("description");
            }
            if (json.has("phone")) {
                result.phone = json.getString("phone");
            }

            // The list is created as soon as the key exists, so an empty array gives an empty,
            // non-null list; entries for which RwGeoPort.fromJson returns null are skipped.
            if (json.has("ports")) {
                result.ports = new ArrayList<>();
                JSONArray ja = json.getJSONArray("ports");
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        RwGeoPort port = RwGeoPort.fromJson(ja.getJSONObject(i));
                        if (port != null) {
                            result.ports.add(port);
                        }
                    }
                }
            }
            // optJSONObject yields null when the value is not an object. toJson writes
            // "AccessPoint" as an array, so on a round trip this branch is skipped and the ports
            // come from "ports" alone.
            if (json.optJSONObject("AccessPoint") != null) {
                JSONObject ja = json.getJSONObject("AccessPoint");
                RwGeoPort port = new RwGeoPort();

                port.portType = 1;
                port.lat = ja.has("lat") ? ja.getDouble("lat") : 0;
                port.lng = ja.has("lng") ? ja.getDouble("lng") : 0;

                // A single AccessPoint replaces any list built from "ports". Its missing
                // coordinates become 0, which makes gotPortInfo false.
                result.ports = new ArrayList<>();
                result.ports.add(port);

            }
        }

        return result;
    }

    /**
     * Returns null for null or empty text, for text that fails to parse (the error is logged with
     * the raw text), and for JSON without both coordinates.
     */
    public static RwGeoResult fromJsonText(String value) {
        RwGeoResult result = null;
        try {
            if (!TextUtils.isEmpty(value)) {
                JSONObject json = new JSONObject(value);
                result = RwGeoResult.fromJson(json);
            }
        } catch (JSONException err) {
            RwLog.log("RwGeoResult.fromJsonText", "Cannot process JSON: " + value + "\n\n" + err.toString(), 1);
        }

        return result;
    }

    /**
     * With a name the result is name, newline, address; a null address is formatted as the text
     * "null". Without a name the address is returned alone, possibly null.
     */
    public String displayText() {
        String result = address;

        if (this.name != null) {
            result = String.format("%s\n%s", this.name, this.address);
        }
        return result;
    }

    public int getImageId() {
        int result = 0;
        RwSrcTypes st = this.getSourceType();
        switch (st) {
            case Contact:
                result = R.drawable.user;
                break;
            case Site:
                result = R.drawable.ic_action_star_10;
                break;
            case Web:
                result = R.drawable.ic_action_location;
                break;
        }

        return result;
    }

    public LatLng getPoint() {
        return new LatLng(this.lat, this.lng);
    }

    /**
     * Maps the stored int by ordinal, e.g. 1 gives Contact; any value outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public RwSrcTypes getSourceType() {
        return RwSrcTypes.values()[this.sourceType];
    }

    public RwTrgTypes getTargetType() {
        return RwTrgTypes.values()[this.targetType];
    }

    public boolean gotCoord() {
        return (this.lat != 0 && this.lng != 0);
    }

    public boolean gotHREF() {
        return !TextUtils.isEmpty(this.href);
    }

    /**
     * True for a result that has a link but no nameId yet.
     */
    public boolean gotHrefStub() {
        return this.nameId == 0 && !TextUtils.isEmpty(this.href);
    }

    /**
     * Only the first port is checked, and both of its coordinates must be nonzero.
     */
    public boolean gotPortInfo() {
        boolean result = false;
        if (this.ports != null && this.ports.size() > 0) {
            RwGeoPort port = this.ports.get(0);
            if (port != null) {
                result = (port.lat != 0 && port.lng != 0);
            }
        }

        return result;
    }

    /**
     * Fills in and caches a missing name from the address. A coordinate-like address is used as it
     * stands; otherwise RwTextUtils.getPartialName is called with 32. An address longer than 128
     * characters then replaces either result with its first 128 characters. When the address is
     * null, the name stays null and the derivation runs again on the next call.
     */
    public String getName() {
        if (this.name == null) {
            String s = this.address;
            // This check runs before the null test, so RwGeoUtils.isCoordinate also receives a
            // null address.
            boolean isCoordAddress = RwGeoUtils.isCoordinate(s);

            if (s != null) {
                if (isCoordAddress) {
                    this.name = s;
                } else {
                    String partialName = RwTextUtils.getPartialName(s, 32);
                    if (partialName != null) {
                        this.name = partialName;
                    }
                }
            }

            // cap the name at 128 characters of the address
            if (s != null && s.length() > 128) {
                this.name = s.substring(0, 128);
            }
        }

        return this.name;
    }

    /**
     * Returns the first port whose portType equals the ordinal of the requested type, or null;
     * AccessPoint ports from fromJson carry type 1.
     */
    public RwGeoPort getPort(RwStop.PortTypes type) {
        if (this.ports != null && this.ports.size() > 0) {
            for (RwGeoPort port : this.ports) {
                if (port.portType == type.ordinal()) {
                    return port;
                }
            }
        }

        return null;
    }

    /**
     * True when either coordinate differs, or when this object holds any ports list, even an empty
     * one; the ports of newSaved are not compared.
     */
    public boolean isDelta(RwGeoResult newSaved) {
        return (this.lat != newSaved.lat || this.lng != newSaved.lng || this.ports != null);
    }

    /**
     * Fields that are zero or null are left out, so fromJson falls back to its defaults; a zero
     * lat or lng is omitted, which makes fromJson of the output return null. href, sourceType and
     * altPlaceId are not written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (this.lat != 0) {
            json.put("lat", this.lat);
        }
        if (this.lng != 0) {
            json.put("lng", this.lng);
        }
        if (this.placeId != 0) {
            json.put("pid", this.placeId);
        }
        if (this.nameId != 0) {
            json.put("nid", this.nameId);
        }
        if (this.name != null) {
            json.put("nm", this.name);
        }
            if (this.address != null){
                json.put("add", this.address);
            }
            if (this.phone != null){
                json.put("phn", this.phone);
            }
            if (this.email != null){
                json.put("email", this.email);
            }
            if (this.dataSource != 0){
                json.put("src", this.dataSource);
            }

            if (this.ports != null && this.ports.size() > 0) {
                JSONArray ja = new JSONArray();
                for (RwGeoPort port : this.ports) {
                    ja.put(port.toJson());
                }
                json.put("ports", ja);
            }
            // The same port array is written a second time under "AccessPoint".
            if (this.ports != null && this.ports.size() > 0) {
                JSONArray ja = new JSONArray();
                for (RwGeoPort port : this.ports) {
                    ja.put(port.toJson());
                }
                json.put("AccessPoint", ja);
            }

            return json;
        }

        /**
         * The ports list is shared by reference, not copied, so later changes to either object's
         * list show in both.
         */
        public void updateFrom (RwGeoResult newSaved){
            this.nameId = newSaved.nameId;
            this.lat = newSaved.lat;
            this.lng = newSaved.lng;
            this.ports = newSaved.ports;
        }

        public static final Parcelable.Creator<RwGeoResult> CREATOR
                = new Parcelable.Creator<RwGeoResult>() {
            public RwGeoResult createFromParcel(Parcel in) {
                return new RwGeoResult(in);
            }

            public RwGeoResult[] newArray(int size) {
                return new RwGeoResult[size];
            }
        };

        @Override
        public int describeContents () {
            return 0;
        }

        @Override
        public void writeToParcel (Parcel dest,int flags){
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.address);

            dest.writeString(this.altPlaceId);
            dest.writeString(this.phone);
            dest.writeString(this.email);
            dest.writeString(this.source);

            dest.writeDouble(this.lat);
            dest.writeDouble(this.lng);
            dest.writeInt(this.targetType);
            dest.writeInt(this.sourceType);
            dest.writeInt(this.errorCode);
            dest.writeInt(this.isPartial ? 1 : 0);

            dest.writeParcelable(this.primaryId == null ? null : new ParcelUuid(this.primaryId), 0);
        }

        /**
         * Fields the parcel does not carry (ports, placeId, nameId, href, dataSource, baseColor,
         * sequence) keep their Java defaults after unparcelling.
         */
        public RwGeoResult(Parcel in){
            this.id = in.readString();
            this.name = in.readString();
            this.address = in.readString();

            this.altPlaceId = in.readString();
            this.phone = in.readString();
            this.email = in.readString();
            this.source = in.readString();

            this.lat = in.readDouble();
            this.lng = in.readDouble();
            this.targetType = in.readInt();
            this.sourceType = in.readInt();
            this.errorCode = in.readInt();
            this.isPartial = (in.readInt() == 1);

            //noinspection ConstantConditions
            ParcelUuid nullablePrimaryId = in.readParcelable(null);
            // A null primaryId is written as a null parcelable and restored as null.
            this.primaryId = nullablePrimaryId != null ? nullablePrimaryId.getUuid() : null;
        }

        /**
         * Stored as ordinals in sourceType, so reordering these constants changes the meaning of
         * saved values and of the icons chosen by getImageId.
         */
        public enum RwSrcTypes {
            Web,
            Contact,
            Site
        }

        /**
         * Stored by ordinal in targetType; the order of these constants must stay fixed.
         */
        public enum RwTrgTypes {
            Site,
            Stop,
            StartPoint;
        }

    }
