/*
 * Turns an RwUser into a JSON string for storage and back, nesting a purchase object and a
 * price-change object through two private converters. marshal writes each field under the key
 * constants below and drops empty strings and absent nested objects. unmarshal reads them back
 * through RwUser.Builder, treating numbers and booleans as required and strings, UUIDs, SKUs and
 * nested objects as optional. Both directions share the key constants, so a key renamed on one
 * side no longer matches data written by the other. JSON failures on write become
 * RuntimeException, while JSON and UUID format errors on read become UnmarshallingException.
 */
package com.talmeza.android.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.commoncore.marshalling.JsonObjectMarshaller;
import com.solviren.android.commoncore.marshalling.JsonObjectUnmarshaller;
import com.solviren.android.commoncore.marshalling.Marshaller;
import com.solviren.android.commoncore.marshalling.Unmarshaller;
import com.solviren.android.commoncore.marshalling.UnmarshallingException;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.model.PriceChangeInfo;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.model.RwUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converter from {@link RwUser} objects into String representation and from String into {@link RwUser} object.
 */
public enum StoredUserConverter implements Marshaller<RwUser, String>, Unmarshaller<String, RwUser> {

    /**
     * Sole instance of the converter; the only fields it reads are the constants below, so calls
     * do not affect each other.
     */
    INSTANCE;

    /**
     * Key strings are part of the stored format: renaming one means earlier data is read without
     * that field, or fails outright if that field is read with a required getter.
     */
    private static final String ACCOUNT_ID = "_accountId";
    private static final String MEMBER_ID = "_memberId";
    private static final String USER_ID = "_userId";
    private static final String USER_NAME = "_userName";
    private static final String NAME = "_name";
    private static final String LATITUDE = "_latitude";
    private static final String LONGITUDE = "_longitude";
    private static final String IS_PRO = "_isPro";
    private static final String IS_MISSING_TOKEN = "_isMissingToken";
    private static final String SKUS = "_skus";
    private static final String IS_ELIGIBLE = "_isEligible";
    private static final String ELIGIBILITY = "_eligibility";
    private static final String ALT_USER_NAME = "_altUserName";
    private static final String SUB_EXPIRES = "_subExpires";
    private static final String USER_TYPE = "_userType";
    private static final String ACCESS_TYPE = "_accessType";
    private static final String ACCOUNT_TYPE = "_accountType";
    private static final String NEXT_PROMPT_UPGRADE_IN_DAYS = "_nextPromptUpgradeInDays";
    private static final String INSTALL_ID = "installId";
    private static final String NOTE_ID = "noteId";
    private static final String NOTE_URL = "noteUrl";
    private static final String ACTIVE_SUB = "activeSub";
    private static final String PRICE_CHANGE_INFO = "mPriceChangeInfo";
    private static final String POD_ENABLED = "podEnabled";

    /**
     * Android's optString yields an empty string for a missing key, so both a missing key and a
     * stored empty string come back as null.
     */
    @Nullable
    private String optStringOrNull(JSONObject json, String key) {
        String optedString = json.optString(key);
        return !optedString.isEmpty() ? optedString : null;
    }

    /**
     * A missing or empty value gives null; any other text must parse as a UUID, otherwise
     * IllegalArgumentException is thrown and unmarshal wraps it in UnmarshallingException.
     */
    @Nullable
    private UUID optUuid(JSONObject json, String key) {
        String uuidStr = json.optString(key);
        return !uuidStr.isEmpty() ? UUID.fromString(uuidStr) : null;
    }

    /**
     * Skips null and empty strings so they are not stored; together with optStringOrNull on read,
     * an empty name round-trips to null.
     */
    private void putStringIfNotEmpty(JSONObject json, @NonNull String key, @Nullable String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }

    /**
     * Builds the JSON object field by field under the same keys unmarshal reads; a null UUID
     * passed to put removes the key, and optUuid later turns that absence back into null.
     */
    @Override
    public String marshal(@NonNull RwUser payload) {
        ParamUtil.validateParamsNotNull(payload);
        try {
            JSONObject json = new JSONObject();
            json.put(ACCOUNT_ID, payload._accountId);
            json.put(MEMBER_ID, payload._memberId);
            json.put(USER_ID, payload._userId);
            putStringIfNotEmpty(json, USER_NAME, payload._userName);
            putStringIfNotEmpty(json, NAME, payload._name);
            json.put(LATITUDE, payload._latitude);
            json.put(LONGITUDE, payload._longitude);
            json.put(IS_PRO, payload._isPro);
            json.put(IS_MISSING_TOKEN, payload._isMissingToken);
            JSONArray skuStringsJson = new JSONArray();
            List<String> skuStrings = payload._skus;
            // A null SKU list is written as an empty array, so the skus key is always present in
            // the output.
            for (String skuString : skuStrings != null ? skuStrings : Collections.<String>emptyList()) {
                skuStringsJson.put(skuString);
            }
            json.put(SKUS, skuStringsJson);
            json.put(IS_ELIGIBLE, payload._isEligible);
            json.put(ELIGIBILITY, payload._eligibility);
            putStringIfNotEmpty(json, ALT_USER_NAME, payload._altUserName);
            json.put(SUB_EXPIRES, payload._subExpires);
            json.put(USER_TYPE, payload._userType);
            json.put(ACCESS_TYPE, payload._accessType);
            json.put(ACCOUNT_TYPE, payload._accountType);
            json.put(NEXT_PROMPT_UPGRADE_IN_DAYS, payload._nextPromptUpgradeInDays);
            putStringIfNotEmpty(json, INSTALL_ID, payload.installId);
            json.put(NOTE_ID, payload.noteId);
            putStringIfNotEmpty(json, NOTE_URL, payload.noteUrl);
            // The nested objects are written only when present; unmarshal uses optJSONObject, so
            // an absent key leaves the builder's activeSub and price change unset.
            if (payload.activeSub != null) {
                json.put(ACTIVE_SUB, RwPurchaseConverter.INSTANCE.marshal(payload.activeSub));
            }
            if (payload.upcomingPriceChange() != null) {
                json.put(PRICE_CHANGE_INFO, PriceChangeInfoConverter.INSTANCE.marshal(payload.upcomingPriceChange()));
            }
            json.put(POD_ENABLED, payload.isPodEnabled());
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the string and fills RwUser.Builder field by field; required fields use get calls,
     * which throw JSONException when the key is missing or has the wrong type, so stored data
     * lacking any of them fails as a whole.
     */
    @Override
    public RwUser unmarshal(@NonNull String data) throws UnmarshallingException {
        ParamUtil.validateParamsNotNull(data);
        try {
            JSONObject json = new JSONObject(data);
            RwUser.Builder result = new RwUser.Builder();
            result.accountId(optUuid(json, ACCOUNT_ID));
            result.memberId(optUuid(json, MEMBER_ID));
            result.userId(optUuid(json, USER_ID));
            result.userName(optStringOrNull(json, USER_NAME));
            result.name(optStringOrNull(json, NAME));
            result.latitude(json.getDouble(LATITUDE));
            result.longitude(json.getDouble(LONGITUDE));
            result.isPro(json.getBoolean(IS_PRO));
            result.isMissingToken(json.getBoolean(IS_MISSING_TOKEN));
            // Reads the SKU array if present; a missing or empty array leaves skus unset on the
            // builder instead of passing an empty list, so the builder's own default applies.
            JSONArray skusJson = json.optJSONArray(SKUS);
            List<String> skus = new ArrayList<>();
            for (int i = 0, size = skusJson != null ? skusJson.length() : 0; i < size; i++) {
                skus.add(skusJson.getString(i));
            }
            if (!skus.isEmpty()) {
                result.skus(skus);
            }
            result.isEligible(json.getBoolean(IS_ELIGIBLE));
            result.eligibility(json.getInt(ELIGIBILITY));
            result.altUserName(optStringOrNull(json, ALT_USER_NAME));
            result.subExpires(json.getDouble(SUB_EXPIRES));
            result.userType(json.getInt(USER_TYPE));
            result.accessType(json.getInt(ACCESS_TYPE));
            result.accountType(json.getInt(ACCOUNT_TYPE));
            result.nextPromptUpgradeInDays(json.getInt(NEXT_PROMPT_UPGRADE_IN_DAYS));
            result.installId(optStringOrNull(json, INSTALL_ID));
            result.noteId(json.getInt(NOTE_ID));
            result.noteUrl(optStringOrNull(json, NOTE_URL));
            JSONObject activeSubJson = json.optJSONObject(ACTIVE_SUB);
            if (activeSubJson != null) {
                result.activeSub(RwPurchaseConverter.INSTANCE.unmarshal(activeSubJson));
            }
            JSONObject priceChangeInfoJson = json.optJSONObject(PRICE_CHANGE_INFO);
            if (priceChangeInfoJson != null) {
                result.priceChangeInfo(PriceChangeInfoConverter.INSTANCE.unmarshal(priceChangeInfoJson));
            }
            result.podEnabled(json.getBoolean(POD_ENABLED));

            return result.build();
        } catch (JSONException | IllegalArgumentException e) {
            throw new UnmarshallingException(e);
        }
    }

    /**
     * Converts the stored subscription purchase to a nested JSONObject and back. It always writes
     * the camelCase keys but falls back to the capitalized OLD_ keys on read, so purchase records
     * stored under either spelling load.
     */
    private enum RwPurchaseConverter implements JsonObjectMarshaller<RwPurchase>, JsonObjectUnmarshaller<RwPurchase> {

        INSTANCE;

        private static final String ORDER_ID = "orderId";
        private static final String OLD_ORDER_ID = "OrderId";
        private static final String EXPIRES_DATE = "expiresDate";
        private static final String OLD_EXPIRES_DATE = "ExpiresDate";
        private static final String RENEW_DATE = "renewDate";
        private static final String OLD_RENEW_DATE = "RenewDate";
        private static final String IS_ACTIVE = "isActive";
        private static final String OLD_IS_ACTIVE = "IsActive";
        private static final String AUTO_RENEW = "autoRenew";
        private static final String OLD_AUTO_RENEW = "AutoRenew";
        private static final String SKU = "sku";
        private static final String OLD_SKU = "SKU";

        /**
         * Formats with Joda's ISO date-time pattern, including milliseconds and offset; a null
         * date yields null, which put turns into an absent key.
         */
        private String marshalDateTime(@Nullable DateTime dateTime) {
            return dateTime != null ? ISODateTimeFormat.dateTime().print(dateTime) : null;
        }

        /**
         * withOffsetParsed keeps the offset written in the string, so a time stored with +02:00
         * comes back in that offset instead of the default zone.
         */
        private DateTime parseStoredDateTime(String dateTimeString) {
            return ISODateTimeFormat.dateTime().withOffsetParsed().parseDateTime(dateTimeString);
        }

        @Override
        public JSONObject marshal(RwPurchase payload) {
            try {
                JSONObject json = new JSONObject();
                json.put(ORDER_ID, payload.orderId);
                json.put(EXPIRES_DATE, marshalDateTime(payload.expiresDate));
                json.put(RENEW_DATE, marshalDateTime(payload.renewDate));
                json.put(IS_ACTIVE, payload.isActive);
                json.put(AUTO_RENEW, payload.autoRenew);
                json.put(SKU, payload.sku);
                return json;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public RwPurchase unmarshal(JSONObject json) throws UnmarshallingException {
            try {
                RwPurchase.Builder result = new RwPurchase.Builder();
                // Each optional field prefers the camelCase key, then the OLD_ key, and yields
                // null if neither is present; a date string that does not parse throws
                // IllegalArgumentException, which is not caught here but is wrapped by the outer
                // unmarshal.
                result.orderId(json.has(ORDER_ID) ? json.getString(ORDER_ID) : json.has(OLD_ORDER_ID) ? json.getString(OLD_ORDER_ID) : null);
                result.sku(json.has(SKU) ? json.getString(SKU) : json.has(OLD_SKU) ? json.getString(OLD_SKU) : null);
                result.expiresDate(json.has(EXPIRES_DATE) ? parseStoredDateTime(json.getString(EXPIRES_DATE)) : json.has(OLD_EXPIRES_DATE) ? parseStoredDateTime(json.getString(OLD_EXPIRES_DATE)) : null);
                result.renewDate(json.has(RENEW_DATE) ? parseStoredDateTime(json.getString(RENEW_DATE)) : json.has(OLD_RENEW_DATE) ? parseStoredDateTime(json.getString(OLD_RENEW_DATE)) : null);
                // The booleans have no null fallback: when the camelCase key is missing the OLD_
                // key is read, and if that is missing too, getBoolean throws and the purchase
                // fails to load.
                result.isActive(json.getBoolean(json.has(IS_ACTIVE) ? IS_ACTIVE : OLD_IS_ACTIVE));
                result.autoRenew(json.getBoolean(json.has(AUTO_RENEW) ? AUTO_RENEW : OLD_AUTO_RENEW));
                return result.build();
            } catch (JSONException e) {
                throw new UnmarshallingException(e);
            }
        }
    }

    /**
     * Stores an upcoming price change as four required fields: two int micros values, a currency
     * string and a long charge date.
     */
    private enum PriceChangeInfoConverter implements JsonObjectMarshaller<PriceChangeInfo>, JsonObjectUnmarshaller<PriceChangeInfo> {

        INSTANCE;

        private static final String OLD_MICROS = "oldMicros";
        private static final String NEW_MICROS = "newMicros";
        private static final String CURRENCY = "currency";
        private static final String CHARGE_DATE = "chargeDate";

        @Override
        public JSONObject marshal(PriceChangeInfo payload) {
            try {
                JSONObject json = new JSONObject();
                json.put(OLD_MICROS, payload.getOldMicros());
                json.put(NEW_MICROS, payload.getNewMicros());
                json.put(CURRENCY, payload.getCurrency());
                json.put(CHARGE_DATE, payload.getChargeDate());
                return json;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public PriceChangeInfo unmarshal(JSONObject json) throws UnmarshallingException {
            try {
                // Any missing key makes getInt, getString or getLong throw, so a partial
                // price-change object is rejected rather than filled with defaults.
                return new PriceChangeInfo(json.getInt(OLD_MICROS), json.getInt(NEW_MICROS), json.getString(CURRENCY), json.getLong(CHARGE_DATE));
            } catch (JSONException e) {
                throw new UnmarshallingException(e);
            }
        }
    }
}
