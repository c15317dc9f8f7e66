/*
 * Builds the JSON body that describes the current user and device. toJson gathers location, app
 * version, device id, SDK level, locale, model, platform and push token from the system and
 * preference helpers. It then fills any missing user, account and member ids and name from stored
 * preferences and writes a flat JSON object in which optional fields appear only when set. Callers
 * set the public fields they need, such as credentials, purchase data or tokens, before calling
 * toJson. The fill-in step writes back into the instance, so later calls reuse those values.
 */
package com.talmeza.android.data;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSysUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.util.UUID;

import org.json.JSONStringer;

public class RwUserInfo {

    public static final String TAG = "RwUserInfo";

    /**
     * Keys of the JSON object written by toJson; several other keys there (model, platform, name,
     * ur, unew, po, sku, dp, sc) are inline literals instead.
     */
    public static final String PARAM_USER_ID = "uid";
    public static final String PARAM_VERSION = "cver";
    public static final String PARAM_SDK = "sdk";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LON = "lon";
    public static final String PARAM_LNG = "ap_lang";
    public static final String PARAM_RGN = "ap_regn";
    public static final String PARAM_DEVICEID = "device";
    public static final String PARAM_MEMB_ID = "mid";
    public static final String PARAM_ACCT_ID = "aid";
    public static final String PARAM_TOKEN = "tkn";
	public static final String PARAM_PUSH_TOKEN = "ptkn";
    public static final String PARAM_USERNAME = "uname";
    public static final String PARAM_PASSWORD = "upass";
    public static final String PARAM_PASSWORD_NEW = "npass";

    /**
     * Each of uid, aid and mid that is still null when toJson runs is replaced by the stored
     * preference value, and that assignment stays on the object.
     */
    public UUID uid;
    public UUID aid;
    public UUID mid;
    /**
     * Written as "sc" on every successful toJson call, true or false.
     */
    public boolean confirmed;
    /**
     * Written as "ur" only when nonzero, so a value of 0 never reaches the JSON.
     */
    public int revCat;
    public String token;
    public String username;
    public String usernameNew;
    public String password;
    public String passNew;
    public String name;
    public String sku;
    public String proofOfPurch;
    public String devPayload;

    /**
     * Returns the JSON text, or null if building it throws; the exception is logged, not rethrown.
     */
    public String toJson() {
        String json = null;
        double lat = 0;
        double lon = 0;

        Location myLoc = RwLocationService.getMyLocation();
        // A live fix wins, but a latitude of exactly 0.0 counts as no fix, so the stored map view
        // center is tried next; if that latitude is also 0, both coordinates stay 0. Example: no
        // fix and a stored center of 40.7/-74.0 give lat 40.7, lon -74.0.
        if (myLoc != null && myLoc.getLatitude() != 0.0) {
            lat = myLoc.getLatitude();
            lon = myLoc.getLongitude();
        } else if (RwPrefUtils.getViewCenterLat() != 0) {
            lat = RwPrefUtils.getViewCenterLat();
            lon = RwPrefUtils.getViewCenterLng();
        }

        String version = RwSysUtils.getVersionName();
        String deviceId = RwSysUtils.getDeviceId();
        // Example: on API level 33 this yields "AND:33".
        String sdk = "AND:" + Build.VERSION.SDK_INT;
        String pushToken = RwPrefUtils.getPushToken();

        // Only null fields are filled, so a value set by the caller always wins over the stored
        // one.
        if (uid == null) {
            uid = RwPrefUtils.getUserId();
        }

        if (aid == null) {
            aid = RwPrefUtils.getAcctId();
        }

        if (mid == null) {
            mid = RwPrefUtils.getMemberId();
        }

        if (name == null) {
            name = RwPrefUtils.getName();
        }

        try {
            // The version, SDK, device, coordinate, locale, model and platform keys are written on
            // every call and come first; the optional keys follow in a fixed order.
            JSONStringer stringer = new JSONStringer()
                    .object()
                    .key(RwUserInfo.PARAM_VERSION)
                    .value(version)
                    .key(RwUserInfo.PARAM_SDK)
                    .value(sdk)
                    .key(RwUserInfo.PARAM_DEVICEID)
                    .value(deviceId)
                    .key(RwUserInfo.PARAM_LAT)
                    .value(lat)
                    .key(RwUserInfo.PARAM_LON)
                    .value(lon)
                    .key(RwUserInfo.PARAM_LNG)
                    .value(RwSysUtils.getLocale())
                    .key("model")
                    .value(RwSysUtils.getDeviceModel())
                    .key("platform")
                    .value(RwSysUtils.getPlatform());

            // The ids are checked only for null, so one still null after the preference lookup is
            // simply left out.
            if (aid != null) {
                stringer.key(RwUserInfo.PARAM_ACCT_ID).value(aid);
            }
            if (mid != null) {
                stringer.key(RwUserInfo.PARAM_MEMB_ID).value(mid);
            }
            if (uid != null) {
                stringer.key(RwUserInfo.PARAM_USER_ID).value(uid);
            }
            if (name != null) {
                stringer.key("name").value(name);
            }
            if (revCat != 0) {
                stringer.key("ur").value(revCat);
            }
            // String fields use isEmpty, so both null and "" are left out, unlike the null-only
            // check on name above, where "" is still written.
            if (!TextUtils.isEmpty(username)) {
                stringer.key(RwUserInfo.PARAM_USERNAME).value(username);
            }
            if (!TextUtils.isEmpty(usernameNew)) {
                stringer.key("unew").value(usernameNew);
            }
            if (!TextUtils.isEmpty(password)) {
                stringer.key(RwUserInfo.PARAM_PASSWORD).value(password);
            }
            if (!TextUtils.isEmpty(passNew)) {
                stringer.key(RwUserInfo.PARAM_PASSWORD_NEW).value(passNew);
            }
            if (!TextUtils.isEmpty(proofOfPurch)) {
                stringer.key("po").value(proofOfPurch);
            }
            if (!TextUtils.isEmpty(sku)) {
                stringer.key("sku").value(sku);
            }
            if (!TextUtils.isEmpty(devPayload)) {
                stringer.key("dp").value(devPayload);
            }
            if (!TextUtils.isEmpty(token)) {
                stringer.key(RwUserInfo.PARAM_TOKEN).value(token);
            }
            if (!TextUtils.isEmpty(pushToken)) {
                stringer.key(RwUserInfo.PARAM_PUSH_TOKEN).value(pushToken);
            }
            stringer.key("sc").value(confirmed);
            
            stringer.endObject();

            json = stringer.toString();
        } catch (Exception ex) {
            RwLog.log(TAG, "toJson", ex, 0);
        }

        return json;
    }
}
