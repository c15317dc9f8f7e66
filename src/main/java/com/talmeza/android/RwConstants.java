/*
 * Resolves the backend base address at run time and derives from it the web links, the upload
 * endpoint and the WebSocket base. It also holds small service-time checks and the enums that
 * other code stores or passes by ordinal. coreUri() is the single source: the static links capture
 * its value once, at class load, while coreUri(), coreUriSock() and svcUri() read the setting
 * again on each call.
 */
package com.talmeza.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Server addresses, web links and the enums shared across the app.
 *
 * Preference keys and broadcast actions are not members here: the code spells them as literal
 * strings of the form "com.talmeza.android.data.RwConstants.NAME".
 *
 * The backend base URL is a setting. coreUri() takes the first non-empty value of:
 * 1. the Java system property "talmeza.coreUri" (JVM / Robolectric runs),
 * 2. the default SharedPreferences string "com.talmeza.android.data.RwConstants.SERVER_CoreUri",
 * 3. "http://127.0.0.1:8080" (a stand-in on this machine; on a device use adb reverse).
 * The value must have the form scheme://host[:port]; trailing slashes are dropped.
 */
public class RwConstants {

    /**
     * Checked first, so a set property overrides any stored preference.
     */
    private static final String CORE_URI_PROPERTY = "talmeza.coreUri";
    private static final String CORE_URI_PREF = "com.talmeza.android.data.RwConstants.SERVER_CoreUri";
    private static final String CORE_URI_DEFAULT = "http://127.0.0.1:8080";

    /**
     * Web links and the upload endpoint are read once, when this class is loaded.
     */
    public static final String TUS_UPLOAD_URL = coreUri() + "/files/";

    /**
     * Fixed at class load, so later preference changes never reach these links; if RwApp.current
     * is still null at that moment, they use the property or the default.
     */
    public static final String accountUrl = coreUri() + "/account";
    public static final String navigationUrl = coreUri() + "/support/navigation";
    public static final String privacyPolicyUrl = coreUri() + "/privacy";
    public static final String supportAppleUrl = coreUri() + "/support/apple";
    public static final String supportRwUrl = coreUri() + "/support";
    public static final String termsOfUseURL = coreUri() + "/terms";
    public static final String whatsNewUrl = coreUri() + "/whatsnew";

    public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
    public static final String SUPPORT_EMAIL = "support@tripplanner.example";

    /**
     * Base of the REST backend, scheme://host[:port] without a path. Read again on every call.
     */
    public static String coreUri() {
        String uri = System.getProperty(CORE_URI_PROPERTY);
        // TextUtils.isEmpty treats null and "" alike, so a blank property falls through to the
        // preference.
        if (TextUtils.isEmpty(uri)) {
            Context context = RwApp.current;
            // Without a current app context the preference step is skipped.
            if (context != null) {
                uri = PreferenceManager.getDefaultSharedPreferences(context).getString(CORE_URI_PREF, null);
            }
        }
        if (TextUtils.isEmpty(uri)) {
            uri = CORE_URI_DEFAULT;
        }
        while (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    /**
     * WebSocket base: the system property "talmeza.coreUriSock" when set, else coreUri() with http
     * mapped to ws and https to wss.
     */
    public static String coreUriSock() {
        // Returned verbatim: unlike coreUri(), this value gets no trailing-slash removal and no
        // scheme mapping.
        String sock = System.getProperty("talmeza.coreUriSock");
        if (!TextUtils.isEmpty(sock)) {
            return sock;
        }
        String uri = coreUri();
        if (uri.startsWith("https://")) {
            return "wss://" + uri.substring("https://".length());
        }
        if (uri.startsWith("http://")) {
            return "ws://" + uri.substring("http://".length());
        }
        return uri;
    }

    /**
     * Base of the membership service, served by the same backend.
     */
    public static String svcUri() {
        // Follows every coreUri() source, including the system property.
        return coreUri();
    }

    /**
     * A negative service time (-1) means "inherit from the site or the app setting".
     */
    public static boolean isSvcTimeInherited(int svcTime) {
        // Any negative value counts, not only -1; 0 is an explicit zero-minute time.
        return svcTime < 0;
    }

    /**
     * Zero or more minutes is an explicit service time.
     */
    public static boolean isSvcTimeOverride(int svcTime) {
        return !isSvcTimeInherited(svcTime);
    }

    /**
     * Stored by ordinal in ROUTING_DistanceUnit, whose default "1" is Miles.
     */
    public enum RwDistUnits {
        /**
         * Ordinals are stored, so Kilometers must stay 0 and Miles 1; reordering or inserting here
         * changes saved settings.
         */
        Kilometers,
        Miles
    }

    /**
     * Stored by ordinal in ROUTING_OptMeasure and sent as "om": 1 shortest distance, 2 quickest.
     */
    public enum RwOptModes {
        /**
         * None holds ordinal 0, so Shortest and Quickest get 1 and 2, the values sent as "om".
         */
        None,
        Shortest,
        Quickest
    }

    /**
     * Passed by ordinal in the search screen's intent and saved state.
     */
    public enum RwSearchTypes {
        /**
         * Ordinals cross intents and saved state, so reordering would make a restored screen pick
         * another type.
         */
        Stop,
        Site,
        StartPoint
    }

    /**
     * Saved by ordinal in the action picker's state.
     */
    public enum RwMultiModes {
        /**
         * Reordering here would restore a different mode from saved state.
         */
        Normal,
        MultiStop,
        MultiSite,
        MultiRoute,
        MultiSched,
        MultiHist
    }

    public enum RwEditTypes {
        Route,
        Stop,
        Site,
        SharedSched,
        Avail,
        History
    }

    /**
     * Where an effective setting (service time, color) comes from.
     */
    public enum RwDataScopes {
        App,
        Site,
        Stop
    }

    /**
     * Steps of the user's progress, reported to the backend by RwLog.logProgress. The stored
     * progress only moves up.
     */
    public enum RwProgLevel {
        /**
         * RwLog.logProgress sends a step only when level exceeds the stored progress, so with 2
         * stored, Searched (1) is skipped.
         */
        Searched(1),
        Navigated(2);

        public final long level;

        RwProgLevel(long level) {
            this.level = level;
        }
    }
}
