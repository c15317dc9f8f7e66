/*
 * Translates the app's tracking parameter keys into the property names sent to Amplitude. A static
 * table, filled once when the class loads and then made read-only, pairs each listed RwEventParam
 * constant with its string name. The single shared instance answers lookups through getNameFor. A
 * parameter left out of the table gets null, so a new RwEventParam that needs an Amplitude name
 * must be added with its own put here.
 */
package com.talmeza.android.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.common.tracking.AmplitudeTracker;
import com.solviren.android.common.tracking.TrackingEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own beyond the shared static table, so one instance can serve every
 * caller.
 */
public class AmplitudeParamMap implements AmplitudeTracker.ParamNameMap {
    /**
     * Keyed by the app's own enum, while getNameFor receives the broader TrackingEvent.EventParam
     * type, so only values that are RwEventParam constants can ever match.
     */
    private static final Map<RwEventData.RwEventParam, String> AMPLITUDE_NAMES_FOR_PARAMS;
    static {
        // Filled through a local HashMap and assigned to the field only after wrapping at the end,
        // so the field never exposes a mutable or half-filled map.
        Map<RwEventData.RwEventParam, String> paramsToNames = new HashMap<>();
        paramsToNames.put(RwEventData.RwEventParam.PERMISSION_REQUESTED, "requested_permission");
        paramsToNames.put(RwEventData.RwEventParam.EXTERNAL_NAV_APP, "nav_app");
        paramsToNames.put(RwEventData.RwEventParam.NAV_TARGET, "nav_target");
        paramsToNames.put(RwEventData.RwEventParam.NAV_DEST_LABEL, "nav_dest_label");
        paramsToNames.put(RwEventData.RwEventParam.NAV_MAP_MODE, "nav_map_mode");
        paramsToNames.put(RwEventData.RwEventParam.NAV_INTENT_URL, "nav_uri");
        paramsToNames.put(RwEventData.RwEventParam.PLAY_BILLING_ERROR_DETAIL, "play_billing_error_detail");
        paramsToNames.put(RwEventData.RwEventParam.REV_CAT_ERROR_DETAIL, "rev_cat_error_detail");
        paramsToNames.put(RwEventData.RwEventParam.REV_CAT_ERROR_EXTRA_DETAIL, "rev_cat_error_extra_detail");
        paramsToNames.put(RwEventData.RwEventParam.ERROR_EMAIL, "error_email");
        paramsToNames.put(RwEventData.RwEventParam.ERROR_DETAILED_REASON, "error_reason");
        paramsToNames.put(RwEventData.RwEventParam.PROMPT_MESSAGE, "message_text");
        paramsToNames.put(RwEventData.RwEventParam.ROUTE_NAME, "route_name");
        paramsToNames.put(RwEventData.RwEventParam.ROUTE_ID, "route_id");
        paramsToNames.put(RwEventData.RwEventParam.TIME_SAVINGS, "route_time_savings");
        paramsToNames.put(RwEventData.RwEventParam.STOP_ID, "stop_id");
        paramsToNames.put(RwEventData.RwEventParam.STOP_NAME, "stop_name");
        paramsToNames.put(RwEventData.RwEventParam.STOP_ADDRESS, "stop_address");
        paramsToNames.put(RwEventData.RwEventParam.FAVORITE_ID, "favorite_id");
        paramsToNames.put(RwEventData.RwEventParam.FAVORITE_NAME, "favorite_name");
        paramsToNames.put(RwEventData.RwEventParam.CRASH_STACK_TRACE, "crash_stack_trace");
        paramsToNames.put(RwEventData.RwEventParam.NAV_NAME, "nav_name");
        paramsToNames.put(RwEventData.RwEventParam.NAV_ADDRESS, "nav_address");
        paramsToNames.put(RwEventData.RwEventParam.HISTORY_COLOR, "history_color");
        paramsToNames.put(RwEventData.RwEventParam.HTTP_CODE, "http_code");
        paramsToNames.put(RwEventData.RwEventParam.SERVICE_ERROR_CODE, "service_error_code");
        paramsToNames.put(RwEventData.RwEventParam.REV_CAT_ERROR_CODE, "rev_cat_error_code");
        paramsToNames.put(RwEventData.RwEventParam.NUM_PLAY_PURCHASES_RECEIVED, "play_billing_num_purchases");
        // These four keys are the counts that UploadPhotoManager.UploadStatsParameterInserter
        // attaches from its launch and latest stats. For example, a launch with three scheduled or
        // running uploads sends uploads_pending_at_launch = 3.
        paramsToNames.put(RwEventData.RwEventParam.NUM_PENDING_UPLOADS_ON_LAUNCH, "uploads_pending_at_launch");
        paramsToNames.put(RwEventData.RwEventParam.NUM_TEMPORARILY_FAILED_UPLOADS_ON_LAUNCH, "uploads_temporarily_failed_at_launch");
        paramsToNames.put(RwEventData.RwEventParam.NUM_PERMANENTLY_FAILED_UPLOADS_ON_LAUNCH, "uploads_permanently_failed_at_launch");
        paramsToNames.put(RwEventData.RwEventParam.NUM_CURRENT_PENDING_UPLOADS, "uploads_pending_current");
        paramsToNames.put(RwEventData.RwEventParam.CHECKIN_NUM_PHOTOS, "checkin_photo_count");

        // Numeric route and coordinate values follow. Each name keeps the stop_, stop_nav_, nav_
        // or route_ prefix of its key, so the four latitude/longitude pairs stay distinct
        // properties.
        paramsToNames.put(RwEventData.RwEventParam.NUM_ACTIVE_STOPS, "route_active_stops");
        paramsToNames.put(RwEventData.RwEventParam.NUM_VALID_STOPS, "route_valid_stops");
        paramsToNames.put(RwEventData.RwEventParam.DRIVE_TIME_SECONDS, "route_drive_time_seconds");
        paramsToNames.put(RwEventData.RwEventParam.TIME_SAVINGS_SECONDS, "route_time_savings_seconds");
        paramsToNames.put(RwEventData.RwEventParam.STOP_NAV_LAT, "stop_nav_lat");
        paramsToNames.put(RwEventData.RwEventParam.STOP_NAV_LNG, "stop_nav_lng");
        paramsToNames.put(RwEventData.RwEventParam.STOP_LAT, "stop_lat");
        paramsToNames.put(RwEventData.RwEventParam.STOP_LNG, "stop_lng");
        paramsToNames.put(RwEventData.RwEventParam.NAV_LAT, "nav_lat");
        paramsToNames.put(RwEventData.RwEventParam.NAV_LNG, "nav_lng");
        paramsToNames.put(RwEventData.RwEventParam.LAT, "lat");
        paramsToNames.put(RwEventData.RwEventParam.LNG, "lng");

        // Flags and reason or type strings follow. Only the key is renamed here; the value is
        // whatever the event builder attached.
        paramsToNames.put(RwEventData.RwEventParam.UNCONDITIONAL_REVIEW_FLOW_TIME_IN_MILLI_SEC_TO_COMPLETE, "unconditional_review_flow_time_in_milli_sec_to_complete");
        paramsToNames.put(RwEventData.RwEventParam.PROMPT_CHECKIN_ENABLED, "prompt_check_in_enabled");
        paramsToNames.put(RwEventData.RwEventParam.POP_NEXT_ENABLED, "pop_next_enabled");
        paramsToNames.put(RwEventData.RwEventParam.SPOTLIGHT_ENABLED, "spotlight_enabled");
        paramsToNames.put(RwEventData.RwEventParam.MOVE_CAMERA_NEXT_ENABLED, "move_camera_next_enabled");
        paramsToNames.put(RwEventData.RwEventParam.CHECKIN_HAS_SIGNATURE, "checkin_has_signature");
        paramsToNames.put(RwEventData.RwEventParam.CHECKIN_HAS_NOTES, "checkin_has_notes");
        paramsToNames.put(RwEventData.RwEventParam.GPS_ENABLED, "gps_enabled");
        paramsToNames.put(RwEventData.RwEventParam.STOP_HAS_POD_REQUIREMENTS, "stop_has_pod_requirements");
        paramsToNames.put(RwEventData.RwEventParam.IS_FIRST_LAUNCH, "is_first_launch");
        paramsToNames.put(RwEventData.RwEventParam.LOGGED_IN_PREVIOUSLY, "logged_in_previously");
        paramsToNames.put(RwEventData.RwEventParam.MONTHLY_FREE_TRIAL_AVAILABLE, "free_trial_available_monthly");
        paramsToNames.put(RwEventData.RwEventParam.YEARLY_FREE_TRIAL_AVAILABLE, "free_trial_available_yearly");
        paramsToNames.put(RwEventData.RwEventParam.IS_MANUAL_ORDER, "is_manual_order");
        paramsToNames.put(RwEventData.RwEventParam.IS_MULTI_MODE, "is_multi_mode");
        // Names need not be unique: this key and ERROR_DETAILED_REASON both map to "error_reason",
        // so a value under either one lands in the same Amplitude property.
        paramsToNames.put(RwEventData.RwEventParam.EMAIL_ERROR_REASON, "error_reason");
        paramsToNames.put(RwEventData.RwEventParam.UPGRADE_PAGE_SOURCE, "page_source");
        paramsToNames.put(RwEventData.RwEventParam.UPGRADE_ALERT_TYPE, "alert_reason");
        paramsToNames.put(RwEventData.RwEventParam.SUBSCRIPTION_TYPE, "subscription_frequency");
        paramsToNames.put(RwEventData.RwEventParam.ACCOUNT_LIMIT_TYPE, "account_limit_type");
        paramsToNames.put(RwEventData.RwEventParam.UPGRADE_FAILURE_REASON, "upgrade_failure_reason");
        paramsToNames.put(RwEventData.RwEventParam.UPGRADE_FAILURE_CLASSIFICATION, "upgrade_failure_classification");
        paramsToNames.put(RwEventData.RwEventParam.PLAY_BILLING_ERROR_REASON, "play_billing_error_reason");
        paramsToNames.put(RwEventData.RwEventParam.REQUEST_FAILURE_REASON, "error_type");
        paramsToNames.put(RwEventData.RwEventParam.LOGOUT_REASON, "logout_reason");
        paramsToNames.put(RwEventData.RwEventParam.UNCONDITIONAL_REVIEW_FLOW_ERROR_REASON, "unconditional_review_flow_error_reason");
        paramsToNames.put(RwEventData.RwEventParam.ROUTE_START_TYPE, "route_start_type");
        paramsToNames.put(RwEventData.RwEventParam.ORDER_STOPS_ERROR_TYPE, "order_stops_error_type");
        paramsToNames.put(RwEventData.RwEventParam.HISTORY_TYPE, "history_type");
        paramsToNames.put(RwEventData.RwEventParam.PIN_TYPE, "pin_type");
        paramsToNames.put(RwEventData.RwEventParam.SEARCH_TYPE, "search_type");
        paramsToNames.put(RwEventData.RwEventParam.PAYWALL_NOT_SHOWN_REASON, "paywall_not_shown_reason");
        paramsToNames.put(RwEventData.RwEventParam.HISTORY_DATE, "history_date");
        // The wrapper makes any put through this field throw UnsupportedOperationException, so the
        // table stays the same for all readers once class initialization finishes.
        AMPLITUDE_NAMES_FOR_PARAMS = Collections.unmodifiableMap(paramsToNames);
    }

    /**
     * Created eagerly during class initialization, so get() needs no null check or locking.
     */
    private static final AmplitudeParamMap sInstance = new AmplitudeParamMap();

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private AmplitudeParamMap() {}

    @Override
    @Nullable
    public String getNameFor(@NonNull TrackingEvent.EventParam eventParam) {
        // Plain map lookup with no fallback. An unmapped key or a key that is not an RwEventParam
        // returns null; for example, a constant added to RwEventData but never put into the table
        // above.
        return AMPLITUDE_NAMES_FOR_PARAMS.get(eventParam);
    }

    /**
     * Returns the same eagerly built instance on every call.
     */
    public static AmplitudeParamMap get() {
        return sInstance;
    }
}
