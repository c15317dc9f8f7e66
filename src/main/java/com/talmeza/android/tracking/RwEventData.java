package com.talmeza.android.tracking;

import com.solviren.android.common.tracking.EventData;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwPin;

/**
 * Specifications of custom event properties for RW events.
 */
public class RwEventData {
    /**
     * Every tracked action is one constant, grouped by screen or flow under the heading comments.
     * Constants are referred to by name elsewhere, so renaming one means updating every place that
     * reports it.
     */
    public enum RwEventAction implements TrackingEvent.EventAction {
        //AUTHENTICATION and APP LAUNCH
        APP_ACTIVATED,
        GET_STARTED_PAGE_SHOWN,
        GET_STARTED_CLICKED,
        EMAIL_SUBMIT_CLICKED,
        EMAIL_CLEAR_CLICKED,
        EMAIL_ERROR_SHOWN,
        CONFIRM_EMAIL_YES_CLICKED,
        CONFIRM_EMAIL_NO_CLICKED,
        LOGIN_BACK_CLICKED,
        PASSWORD_SHOW_CLICKED,
        PASSWORD_HIDE_CLICKED,
        PASSWORD_CLEAR_CLICKED,
        FORGOT_PASSWORD_CLICKED,
        LOGIN_SUBMIT_CLICKED,
        LOGIN_SUCCEEDED,
        LOGIN_FAILED,
        CREATE_ACCOUNT_SUBMIT_CLICKED,
        CREATE_ACCOUNT_SUCCEEDED,
        CREATE_ACCOUNT_FAILED,

        //ONBOARDING
        ONBOARDING_GPS_FULL_PAGE_SHOWN,
        ONBOARDING_GPS_ALLOW_CLICKED,
        ONBOARDING_GPS_SKIP_CLICKED,
        ONBOARDING_PUSH_FULL_PAGE_SHOWN,
        ONBOARDING_PUSH_ALLOW_CLICKED,
        ONBOARDING_PUSH_SKIP_CLICKED,
        PERMISSION_MESSAGE_SHOWN,

        //UPGRADE
        UPGRADE_FULL_PAGE_SHOWN,
        UPGRADE_PAGE_NOT_SHOWN,
        UPGRADE_FAILED,
        UPGRADE_SUCCEEDED,
        UPGRADE_MONTHLY_SELECTED,
        UPGRADE_YEARLY_SELECTED,
        UPGRADE_CLOSE_BUTTON_CLICKED,
        UPGRADE_TERMS_BUTTON_CLICKED,
        UPGRADE_PRIVACY_BUTTON_CLICKED,
        UPGRADE_TO_PRO_CLICKED,
        UPGRADE_ALERT_SHOWN,
        PRICE_CHANGE_PROMPT_SHOWN,
        PRICE_CHANGE_PROMPT_OK_CLICKED,
        PRICE_CHANGE_PROMPT_MANAGE_CLICKED,

        //MENU
        MENU_UPGRADE_TO_PRO_CLICKED,
        MENU_PROFILE_CLICKED,
        MENU_PLANNER_CLICKED,
        MENU_ROUTES_CLICKED,
        MENU_FAVORITES_CLICKED,
        MENU_SCHEDULES_CLICKED,
        MENU_HISTORY_CLICKED,
        MENU_SETTINGS_CLICKED,
        MENU_HELP_CLICKED,
        MENU_SYNC_CLICKED,

        PROFILE_BACK_PRESSED,
        PROFILE_EXIT_UP_CLICKED,
        PROFILE_UPGRADE_TO_PRO_CLICKED,
        PROFILE_UPGRADE_INFORMATION_CLICKED,
        PROFILE_MANAGE_SUBSCRIPTION_CLICKED,
        PROFILE_LOGOUT_CLICKED,

        PROFILE_REFRESH_RECEIPT_CLICKED,
        REFRESH_RECEIPT_ALT_ACCT_MESSAGE_SHOWN,
        REFRESH_RECEIPT_UNREGISTERED_MESSAGE_SHOWN,
        REFRESH_RECEIPT_NO_ALT_MESSAGE_SHOWN,
        REFRESH_RECEIPT_LOGOUT_CLICKED,

        ORDER_STOPS_EXIT_UP_CLICKED,
        ORDER_STOPS_MANUAL_ORDER_CLICKED,
        ORDER_STOPS_CONFIRM_MANUAL_ORDER_YES_CLICKED,
        ORDER_STOPS_CONFIRM_MANUAL_ORDER_NO_CLICKED,
        ORDER_STOPS_OPTIMIZE_CLICKED,
        ORDER_STOPS_CONFIRM_OPTIMIZATION_YES_CLICKED,
        ORDER_STOPS_CONFIRM_OPTIMIZATION_NO_CLICKED,
        ORDER_STOPS_CALCULATE_CLICKED,

        LOGOUT_CONFIRM_CLICKED,
        LOGOUT_CANCEL_CLICKED,

        HELP_BACK_PRESSED,
        HELP_EXIT_UP_CLICKED,
        HELP_VIEW_GUIDE_CLICKED,
        HELP_MANAGE_SUBSCRIPTION_CLICKED,
        HELP_CONTACT_SUPPORT_CLICKED,
        HELP_SEND_DIAGNOSTICS_CLICKED,
        HELP_REFRESH_PUSH_CLICKED,
        HELP_DELETE_ACCOUNT_CLICKED,
        HELP_LOGOUT_CLICKED,

        DELETE_ACCOUNT_CONFIRM_CLICKED,
        DELETE_ACCOUNT_CANCEL_CLICKED,
        DELETE_ACCOUNT_COMPLETED,

        ACTION_PICKER_DISMISSED,
        ACTION_PICKER_CLOSE_CLICKED,

        ROUTE_ACTION_PICKER_DELETE_CLICKED,
        ROUTE_ACTION_PICKER_EDIT_CLICKED,
        ROUTE_ACTION_PICKER_MARK_FIRST_CLICKED,
        ROUTE_ACTION_PICKER_MARK_FINAL_CLICKED,
        ROUTE_ACTION_PICKER_UNMARK_FIRST_CLICKED,
        ROUTE_ACTION_PICKER_UNMARK_FINAL_CLICKED,
        ROUTE_ACTION_PICKER_SHARE_CLICKED,
        ROUTE_ACTION_PICKER_DISPLAY_CLICKED,
        ROUTE_ACTION_PICKER_OPEN_IN_PLANNER_CLICKED,
        ROUTE_ACTION_PICKER_COPY_CLICKED,
        ROUTE_ACTION_PICKER_COPY_AND_OPEN_CLICKED,
        ROUTE_ACTION_PICKER_UPDATE_START_CLICKED,
        ROUTE_ACTION_PICKER_NAVIGATE_CLICKED,

        HISTORY_ACTION_PICKER_DELETE_CLICKED,
        HISTORY_ACTION_PICKER_EDIT_CLICKED,

        FAVORITE_ACTION_PICKER_DELETE_CLICKED,
        FAVORITE_ACTION_PICKER_EDIT_CLICKED,
        FAVORITE_ACTION_PICKER_REMOVE_FROM_ROUTE_CLICKED,
        FAVORITE_ACTION_PICKER_ADD_TO_ROUTE_CLICKED,
        FAVORITE_ACTION_PICKER_MANAGE_HOURS_CLICKED,
        FAVORITE_ACTION_PICKER_VIEW_HISTORY_CLICKED,
        FAVORITE_ACTION_PICKER_VIEW_RELOCATE_MAP_PIN_CLICKED,

        STOP_ACTION_PICKER_DELETE_CLICKED,
        STOP_ACTION_PICKER_EDIT_CLICKED,
        STOP_ACTION_PICKER_ADD_SCHED_CLICKED,
        STOP_ACTION_PICKER_REMOVE_SCHED_CLICKED,
        STOP_ACTION_PICKER_CALL_PHONE_CLICKED,
        STOP_ACTION_PICKER_SEND_TEXT_CLICKED,
        STOP_ACTION_PICKER_GLYMPSE_CLICKED,
        STOP_ACTION_PICKER_CHECK_IN_CLICKED,
        STOP_ACTION_PICKER_NAVIGATE_CLICKED,
        STOP_ACTION_PICKER_RESTORE_CLICKED,
        STOP_ACTION_PICKER_DROP_STOP_ADD_CLICKED,
        STOP_ACTION_PICKER_DROP_STOP_REMOVE_CLICKED,
        STOP_ACTION_PICKER_ADD_FAVORITE_CLICKED,
        STOP_ACTION_PICKER_VIEW_FAVORITE_CLICKED,
        STOP_ACTION_PICKER_VIEW_CLICKED,

        SCHEDULE_ACTION_PICKER_DELETE_CLICKED,
        SCHEDULE_ACTION_PICKER_EDIT_CLICKED,

        //NAVIGATION
        NAV_NOTIFICATION_EXIT_CLICKED,
        NAV_NOTIFICATION_PREV_CLICKED,
        NAV_NOTIFICATION_NEXT_CLICKED,
        NAV_NOTIFICATION_CHECK_CLICKED,
        NAV_NOTIFICATION_NAV_CLICKED,

        NAV_SETTINGS_PAGE_SHOWN,
        NAV_SETTINGS_NAVIGATE_CLICKED,
        NAV_SETTINGS_HELP_CLICKED,
        NAV_SETTINGS_EXIT_UP_CLICKED,
        EXTERNAL_NAVIGATION_APP_LAUNCHED,
        EXTERNAL_NAVIGATION_APP_NOT_INSTALLED,
        EXTERNAL_NAVIGATION_APP_UNABLE_TO_LAUNCH,

        ROUTE_COMPLETED,

        //MAP SCREEN
        MAP_LONG_PRESSED,
        LONG_PRESS_POPUP_UPDATE_START_CLICKED,
        LONG_PRESS_POPUP_SAVE_FAVORITE_CLICKED,
        LONG_PRESS_POPUP_ADD_STOP_CLICKED,
        SEARCH_SCREEN_EXIT_UP_CLICKED,
        SEARCH_SCREEN_BACK_PRESSED,
        SEARCH_SCREEN_EXIT_CLICKED,
        SEARCH_SCREEN_SETTINGS_CLICKED,
        SEARCH_SCREEN_CONFIRM_CLICKED,
        SEARCH_SCREEN_ADD_STOP_CLICKED,
        SEARCH_SCREEN_ADD_FAVORITE_CLICKED,
        SEARCH_SCREEN_UPDATE_START_CLICKED,

        //PLANNER
        PLANNER_SEARCH_CLICKED,
        PLANNER_NEW_ROUTE_CLICKED,
        PLANNER_ORDER_STOPS_CLICKED,
        PLANNER_ORDER_STOPS_ERROR_MESSAGE_SHOWN,
        PLANNER_ROUTE_INFO_CLICKED,
        PLANNER_SELECT_ALL_CLICKED,
        PLANNER_MENU_MULTI_SELECT_STOPS_CLICKED,
        PLANNER_MENU_MULTI_SELECT_FAVORITES_CLICKED,
        PLANNER_MENU_FILTER_MAP_PINS_CLICKED,
        PLANNER_MENU_SHOW_ROUTE_INFO_CLICKED,

        NEW_ROUTE_EXIT_UP_CLICKED,
        NEW_ROUTE_CREATE_BLANK_ROUTE_CLICKED,
        NEW_ROUTE_CREATE_COPY_ACTIVE_ROUTE_CLICKED,
        NEW_ROUTE_OPEN_RECENT_ROUTE_CLICKED,

        ACCOUNT_LIMIT_DIALOG_SHOWN,

        //LOGOUT
        USER_LOGGED_OUT,


        HISTORY_EDIT_CANCEL_CLICKED,
        HISTORY_EDIT_DONE_CLICKED,

        SHUT_DOWN_EXIT_CLICKED,
        SHUT_DOWN_CANCEL_CLICKED,

        CHECKIN_SIGN_CLICKED,
        CHECKIN_TAKE_PHOTO_CLICKED,
        CHECKIN_BROWSE_PHOTO_CLICKED,
        CHECKIN_ADD_ANOTHER_CLICKED,
        CHECKIN_ADD_ANOTHER_CANCEL_CLICKED,
        CHECKIN_CANCEL_CLICKED,
        CHECKIN_DONE_CLICKED,
        CHECKIN_SIGNATURE_ERROR_SHOWN,
        CHECKIN_PHOTO_ERROR_SHOWN,
        CHECKIN_NO_CAMERA_ERROR_SHOWN,
        CHECKIN_CAMERA_PERMISSION_ERROR_SHOWN,
        CHECKIN_BROWSE_ERROR_SHOWN,


        ROUTE_COMPLETE_RATE_PROMPT_SHOWN,
        RATE_PROMPT_RATE_CLICKED,
        RATE_PROMPT_HAVE_FEEDBACK_CLICKED,
        RATE_PROMPT_ASK_LATER_CLICKED,
        RATE_PROMPT_CLOSE_CLICKED,


        UNCONDITIONAL_REVIEW_FLOW_COMPLETED,
        UNCONDITIONAL_REVIEW_FLOW_FAILED,

        FEEDBACK_EGGO_SHOWN,
        FEEDBACK_EGGO_POSITIVE_CLICKED,
        FEEDBACK_EGGO_NEUTRAL_CLICKED,
        FEEDBACK_EGGO_NEGATIVE_CLICKED,
        FEEDBACK_EGGO_CLOSE_CLICKED,
        FEEDBACK_EGGO_POSITIVE_RATE_CLICKED,
        FEEDBACK_EGGO_POSITIVE_LATER_CLICKED,
        FEEDBACK_EGGO_POSITIVE_CLOSE_CLICKED,
        FEEDBACK_EGGO_NEGATIVE_SEND_EMAIL_CLICKED,
        FEEDBACK_EGGO_NEGATIVE_CLOSE_CLICKED,
        FEEDBACK_EGGO_NEUTRAL_SEND_EMAIL_CLICKED,
        FEEDBACK_EGGO_NEUTRAL_CLOSE_CLICKED,

        FEEDBACK_EGGO_DISMISSED,
        FEEDBACK_EGGO_CRASH_SKIPPED,

        PURCHASES_RESPONSE_RECEIVED_FROM_PLAY,

        PING_REQUEST_FAILED,
        SYNC_REQUEST_FAILED,
        OPTIMIZE_REQUEST_FAILED,
        SEARCH_AHEAD_REQUEST_FAILED,
        SEARCH_REQUEST_FAILED,
        GET_USER_REQUEST_FAILED,
        PUSH_TOKEN_UPDATE_REQUEST_FAILED,
        PUSH_TOKEN_DELETE_REQUEST_FAILED,
        REFRESH_TOKEN_REQUEST_FAILED,

        DELETE_ACCOUNT_REQUEST_FAILED,

        APP_CRASHED
    }
        
    /**
     * Keys for event properties. The heading comments group them by the kind of value each key is
     * meant to carry: text, numeric, boolean, reason or item type.
     */
    public enum RwEventParam implements TrackingEvent.EventParam {
        PERMISSION_REQUESTED,
        EXTERNAL_NAV_APP,
        NAV_TARGET,
        NAV_DEST_LABEL,
        NAV_MAP_MODE,

        NAV_INTENT_URL,

        PLAY_BILLING_ERROR_DETAIL,
        REV_CAT_ERROR_DETAIL,
        REV_CAT_ERROR_EXTRA_DETAIL,
        ERROR_EMAIL,
        ERROR_DETAILED_REASON,
        PROMPT_MESSAGE,

        ROUTE_NAME,
        ROUTE_ID,
        TIME_SAVINGS,
        STOP_ID,

        STOP_NAME,
        STOP_ADDRESS,

        FAVORITE_ID,
        FAVORITE_NAME,
        CRASH_STACK_TRACE,
        NAV_NAME,            //the name of the nav target
        NAV_ADDRESS,         //the address of the nav target
        HISTORY_COLOR,

        // Numeric values
        HTTP_CODE,
        SERVICE_ERROR_CODE,
        REV_CAT_ERROR_CODE,
        NUM_PLAY_PURCHASES_RECEIVED,

        NUM_PENDING_UPLOADS_ON_LAUNCH,
        NUM_TEMPORARILY_FAILED_UPLOADS_ON_LAUNCH,
        NUM_PERMANENTLY_FAILED_UPLOADS_ON_LAUNCH,
        NUM_CURRENT_PENDING_UPLOADS,

        CHECKIN_NUM_PHOTOS,

        NUM_ACTIVE_STOPS,
        NUM_VALID_STOPS,
        DRIVE_TIME_SECONDS,
        TIME_SAVINGS_SECONDS,
        /**
         * Coordinates come in LAT/LNG pairs: STOP_NAV_*, STOP_*, NAV_* and a plain LAT/LNG pair.
         * Each pair is meant to be set together.
         */
        STOP_NAV_LAT,
        STOP_NAV_LNG,
        STOP_LAT,
        STOP_LNG,
        NAV_LAT,
        NAV_LNG,
        LAT,
        LNG,
        UNCONDITIONAL_REVIEW_FLOW_TIME_IN_MILLI_SEC_TO_COMPLETE,

        // Boolean values
        PROMPT_CHECKIN_ENABLED,
        POP_NEXT_ENABLED,
        SPOTLIGHT_ENABLED,
        MOVE_CAMERA_NEXT_ENABLED,

        CHECKIN_HAS_SIGNATURE,
        CHECKIN_HAS_NOTES,
        GPS_ENABLED,
        STOP_HAS_POD_REQUIREMENTS,

        IS_FIRST_LAUNCH,
        LOGGED_IN_PREVIOUSLY,

        YEARLY_FREE_TRIAL_AVAILABLE,
        MONTHLY_FREE_TRIAL_AVAILABLE,

        IS_MANUAL_ORDER,
        IS_MULTI_MODE,

        // Reasons
        EMAIL_ERROR_REASON,
        UPGRADE_PAGE_SOURCE,
        UPGRADE_ALERT_TYPE,
        SUBSCRIPTION_TYPE,
        ACCOUNT_LIMIT_TYPE,
        UPGRADE_FAILURE_REASON,
        UPGRADE_FAILURE_CLASSIFICATION,
        PLAY_BILLING_ERROR_REASON,
        REQUEST_FAILURE_REASON,
        LOGOUT_REASON,
        UNCONDITIONAL_REVIEW_FLOW_ERROR_REASON,

        ROUTE_START_TYPE,
        ORDER_STOPS_ERROR_TYPE,

        // Item Type
        HISTORY_TYPE,
        PIN_TYPE,
        SEARCH_TYPE,
        PAYWALL_NOT_SHOWN_REASON,
        HISTORY_DATE

    }

    /**
     * Extra-data keys: the purchase, and the product offering shown on the purchase page. A new
     * kind of extra data needs a constant here.
     */
    public enum RwExtraData implements TrackingEvent.ExtraData {
        PURCHASE,
        PRODUCT_OFFERING
    }


    /**
     * Classification of subscription upgrade failures.
     */
    public enum UpgradeFailureClassificaton implements EventData.SimplyNamedParamValue {
        USER_CANCELLED,
        OFFLINE,
        PURCHASED_ON_OTHER_ACCOUNT,
        NO_PERMISSION_TO_PURCHASE,
        PURCHASED_BUT_NOT_APPLIED,
        OTHER_ERROR
    }


    /**
     * Reasons for upgrade page not being shown.
     */
    public enum PaywallNotShownReason implements EventData.SimplyNamedParamValue {
        // Cannot connect to RW server
        OFFLINE,
        // Cannot connect to the Google Play store to get in-app purchase info
        STORE_NOT_READY,
        // Error occurred when launching the app
        LAUNCHING_ERROR,
        // Problem with remote user detected
        OUT_OF_SYNC_USER
    }

    /**
     * Search types
     */
    public enum SearchType implements EventData.SimplyNamedParamValue {
        /**
         * from() never produces GENERAL; it can only come from code that names it directly.
         */
        GENERAL,
        STOP,
        SITE,
        START_POINT;

        /**
         * Converts a RwConstants.RwSearchTypes value for tracking. Only Stop, Site and StartPoint
         * are handled, so this method never returns GENERAL. A null argument throws
         * NullPointerException from the switch.
         */
        public static SearchType from(RwConstants.RwSearchTypes type){
            switch (type){
                case Stop: return STOP;
                case Site: return SITE;
                case StartPoint: return START_POINT;
                // Reached by any RwSearchTypes constant without a case above. A constant added to
                // RwSearchTypes needs a case here, or every search of that type throws at runtime
                // instead of being tracked.
                default: throw new RuntimeException("unhandled enum case");
            }
        }
    }


    /**
     * Pin types
     */
    public enum PinType implements EventData.SimplyNamedParamValue  {
        NONE,
        SITE,
        STOP,
        START_POINT,
        ACTIVITY,
        QUICK_STOP,
        SCHEDULE,
        CLUSTER,
        END_POINT,
        TARGET;

        /**
         * Maps each RwPin.RwPinTypes constant to exactly one PinType, with no two sources sharing
         * a target. The source uses mixed-case names, so renaming a constant on either side means
         * updating its case label here.
         */
        public static PinType from(RwPin.RwPinTypes pinType){
            switch (pinType){
                // NONE has its own case and is returned as NONE. It is not rejected by the
                // throwing default.
                case NONE: return NONE;
                case Site: return SITE;
                case Stop: return STOP;
                case StartPoint: return START_POINT;
                case Activity: return ACTIVITY;
                case QuickStop: return QUICK_STOP;
                case Schedule: return SCHEDULE;
                case Cluster: return CLUSTER;
                case EndPoint: return END_POINT;
                case Target: return TARGET;
                // Reached only by a RwPinTypes constant with no case above. A pin type added to
                // RwPin needs a matching constant and case here, or tracking that pin throws.
                default: throw new RuntimeException("unhandled enum case");
            }
        }
    }


    /**
     * History Types
     */
    public enum HistoryType implements EventData.SimplyNamedParamValue  {
        CHECK_IN,
        CHECK_OUT,
        NAVIGATION,
        PHONE_CALL,
        PHONE_TEXT,
        APPT,
        NONE;
        /**
         * The source names differ from the tracked names: Nav becomes NAVIGATION, Phone becomes
         * PHONE_CALL and Text becomes PHONE_TEXT. Renaming either side means updating the case
         * labels.
         */
        public static HistoryType from(RwHistory.HistTypes histType){
            switch (histType){
                case CheckIn: return CHECK_IN;
                case CheckOut: return CHECK_OUT;
                case Nav: return NAVIGATION;
                case Phone: return PHONE_CALL;
                case Text: return PHONE_TEXT;
                case Appt: return APPT;
                // NONE has its own case, so it is returned and does not fall into the throwing
                // default.
                case NONE: return NONE;
                // A HistTypes constant added without a case here throws when tracked. A null
                // argument throws NullPointerException from the switch.
                default: throw new RuntimeException("unhandled enum case");
            }
        }
    }

    /**
     * Errors types of order stops action
     */
    public enum OrderStopsErrorType implements EventData.SimplyNamedParamValue {
        // Fixed start point cannot be used in reorder
        FIXED_START_INVALID,
        // Could not reorder due to unreachable stops
        UNREACHABLE_STOPS,
        // Unknown backend or client error
        OTHER_ERROR
    }

    /**
     * Dynamic or fixed start type on reorder stops
     */
    public enum RouteStartType implements EventData.SimplyNamedParamValue {
        /**
         * A reorder either uses a start point that can move when the route is optimized, or a
         * fixed one. FIXED_START_INVALID in OrderStopsErrorType applies to the second case.
         */
        DYNAMIC_ON_OPTIMIZE,
        FIXED
    }

    /**
     * Reasons of why user logging out
     */
    public enum LogoutReason implements EventData.SimplyNamedParamValue {
        // User tapped logout button
        USER_INITIATED_LOGOUT,
        // User logged in elsewhere
        LOGGED_IN_ELSEWHERE,
        // Invalid user credentials flagged by server
        INVALID_CREDENTIALS,
        // Credentials flagged by server as invalid during the login upgrade process
        LOGIN_UPGRADE_INVALID_CREDENTIALS,
        // While launching app, could not reach server and no fallback available for auto-login
        ON_LAUNCH_OFFLINE_NO_FALLBACK,
        // While launching app, server unexpectedly responded and no fallback available for auto-login
        ON_LAUNCH_ERROR_NO_FALLBACK,
        // App is in a bad state after launching
        BAD_CLIENT_STATE,
        // User's account was deleted
        ACCOUNT_DELETED;


        /**
         * Converts the app's logout reason into the tracked reason. Both enums are called
         * LogoutReason, and inside this enum the simple name refers to itself, so the parameter
         * type must stay qualified as RwApp.LogoutReason. Several constants change name on the
         * way, so the case labels and return values cannot be matched by name.
         */
        public static LogoutReason from(RwApp.LogoutReason logoutReason) {
            switch (logoutReason) {
                case USER_INITIATED: return USER_INITIATED_LOGOUT;
                case CREDENTIALS_INVALID: return INVALID_CREDENTIALS;
                // A device count limit is reported as LOGGED_IN_ELSEWHERE, not as
                // LOGGED_IN_DEVICES_LIMIT_REACHED from AccountLimitType.
                case LOGGED_IN_DEVICE_COUNT_EXCEEDED: return LOGGED_IN_ELSEWHERE;
                // A failed login upgrade is recorded as invalid credentials during that upgrade.
                case LOGIN_UPGRADE_FAILED: return LOGIN_UPGRADE_INVALID_CREDENTIALS;
                case ERROR_NO_FALLBACK: return ON_LAUNCH_ERROR_NO_FALLBACK;
                case OFFLINE_NO_FALLBACK: return ON_LAUNCH_OFFLINE_NO_FALLBACK;
                case BAD_CLIENT_STATE: return BAD_CLIENT_STATE;
                case ACCOUNT_DELETED: return ACCOUNT_DELETED;
                // Any RwApp.LogoutReason constant without a case throws, so the logout that
                // triggered tracking fails at this point. A new logout reason needs both a
                // constant above and a case here. A null argument throws NullPointerException from
                // the switch.
                default: throw new RuntimeException("unhandled enum case");
            }
        }
    }

    /**
     * Reasons of request error
     */
    public enum RequestErrorReason implements EventData.SimplyNamedParamValue {
        // Failure to authenticate a request
        AUTHENTICATION_FAILURE,
        // Network failure (such as timeout or server unreachable)
        NETWORK_ERROR,
        // Invalid data contained in response
        RESPONSE_ERROR,
        // General HTTP error
        HTTP_ERROR,
        // Failure of any other type or unknown reason
        OTHER_ERROR;

        /**
         * The source enum shares this enum's simple name, so it is referred to by its full package
         * name; shortening it would make the parameter this enum's own type. This is the only
         * conversion in the file that maps many to one.
         */
        public static RequestErrorReason from(com.talmeza.android.network.RequestErrorReason reason) {
            switch (reason) {
                // Malformed and missing bodies both fall through to RESPONSE_ERROR, so the tracked
                // value cannot tell these two apart.
                case RESPONSE_MALFORMED_BODY_ERROR:
                case RESPONSE_MISSING_BODY_ERROR:
                    return RESPONSE_ERROR;
                // AUTH_ERROR is renamed to AUTHENTICATION_FAILURE. The other three cases keep
                // their names.
                case AUTH_ERROR: return AUTHENTICATION_FAILURE;
                case HTTP_ERROR: return HTTP_ERROR;
                case NETWORK_ERROR: return NETWORK_ERROR;
                case OTHER_ERROR: return OTHER_ERROR;
                // Any network RequestErrorReason constant without a case throws RuntimeException,
                // as does a null argument through the switch.
                default: throw new RuntimeException("switch failed to convert all cases");
            }
        }
    }

    public enum InAppReviewErrorReason implements EventData.SimplyNamedParamValue {
        // Could not get user review request flow
        REQUEST_REVIEW_FLOW_FAILED,
        // Unconditional User Review Flow Failed
        REQUEST_REVIEW_TASK_FAILED,

        LAUNCH_REVIEW_FLOW_FAILED
    }

    /**
     * Reasons for play billing errors
     */
    public enum PlayBillingErrorReason implements EventData.SimplyNamedParamValue {
        //BillingClientResponse Codes
        SERVICE_TIMEOUT,
        FEATURE_NOT_SUPPORTED,
        SERVICE_DISCONNECTED,
        USER_CANCELED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED,
        // BillingClient Connection Errors
        NETWORK_ERROR,
        /**
         * Catch-all for any BillingClient response code without a constant of its own above.
         */
        OTHER        //for all general BillingClientResponse Codes
    }


    /**
     * Reasons for subscription upgrade failure
     */
    public enum UpgradeFailureReason implements EventData.SimplyNamedParamValue {
        // User backgrounded app or canceled purchase
        USER_CANCELED,
        // In-app purchased failed, error provided by RevenueCat
        REV_CAT_ERROR,
        // In-app purchased succeeded, but Play Billing returned an error code
        REV_CAT_SUCCESS_PLAY_BILLING_ERROR,
        // In-app purchased succeeded, the only error was Play not returning error code when required, but the error detail is caught
        REV_CAT_SUCCESS_OTHER_ERROR,
        // In-app purchased succeeded, but subscription was not applied to this user by RevenueCat
        // (example: it was found to already be purchased with another acct)
        SUCCESS_NOT_APPLIED,
        // Unexpected restore of a purchase
        UNEXPECTED_RESTORE,
        // Play Billing outcomes of the purchase page
        BILLING_CLIENT_NOT_READY,
        BAD_APPLICATION_STATE,
        PLAY_BILLING_MALFORMED_PURCHASES,
        PLAY_BILLING_NO_PURCHASES,
        PLAY_BILLING_EMPTY_PURCHASES,
        PLAY_BILLING_ERROR,
        ALREADY_PRO
    }

    /**
     * Account limits types
     */
    public enum AccountLimitType implements EventData.SimplyNamedParamValue {
        /**
         * Each constant names one limit that was hit.
         */
        ROUTE_MAX_STOPS_REACHED,
        OPTIMIZATION_QUOTA_REACHED,
        SEARCH_LIMIT_REACHED,
        LOGGED_IN_DEVICES_LIMIT_REACHED
    }

    /**
     * Subscription types
     */
    public enum SubscriptionType implements EventData.SimplyNamedParamValue {
        /**
         * Only the two plan lengths exist. YEARLY_FREE_TRIAL_AVAILABLE and
         * MONTHLY_FREE_TRIAL_AVAILABLE in RwEventParam match these two.
         */
        MONTHLY,
        YEARLY
    }

    public enum UpgradeAlertType implements EventData.SimplyNamedParamValue {
        STORE_UNAVAILABLE,
        LINKED_TO_EXPIRED_FLEX,
        ALTERNATE_ACCOUNT_HAS_PRO,
        ALREADY_PRO
    }

    public enum UpgradePageSource implements EventData.SimplyNamedParamValue {
        // Used when upgrade source cannot be determined
        UNKNOWN,
        // User tapped the upgrade button in the side menu
        MENU_UPGRADE_BUTTON,
        // User tapped upgrade button in the profile screen
        PROFILE_UPGRADE_BUTTON,
        // Alerting user that an account usage limit has been reached
        ACCOUNT_LIMIT_DIALOG,
        // User reached upgrade page from onboarding
        ONBOARDING,
        // Periodic re-check for active subscription
        PERIODIC
    }

    public enum EmailErrorReason implements EventData.SimplyNamedParamValue {
        // If the email field is left blank
        BLANK,
        // If the user attempts to submit without a correctly formatted email
        MALFORMED,
        // If the user attempts to submit an unrecognized email
        UNRECOGNIZED,
        // If there is an error looking up for whether the email is recognized
        LOOKUP_ERROR
    }
}
