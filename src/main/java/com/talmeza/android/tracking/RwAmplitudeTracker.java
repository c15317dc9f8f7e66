/*
 * Adapts the shared Amplitude tracker to this app. It supplies the app's event and parameter name
 * maps, the privacy options and a set of user properties rebuilt on each call. The properties read
 * the global RwApp.current instance, RwPrefUtils preferences and RevCat state. Booleans become the
 * strings "TRUE" or "FALSE", and the login status becomes a fixed label. tracks() can only narrow
 * the base class's decision: an event whose request failure reason is a network error stays
 * tracked only for five request-failure actions.
 */
package com.talmeza.android.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import com.amplitude.android.TrackingOptions;
import com.solviren.android.common.tracking.AmplitudeTracker;
import com.solviren.android.common.tracking.EventMap;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.RwApp;
import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.billing.RevCatHandlerKt;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.HashMap;
import java.util.Map;

public class RwAmplitudeTracker extends AmplitudeTracker {

    /**
     * User property keys. Each value is one of the string constants below or a subscription SKU.
     */
    private static final String USER_PROPERTY_IS_GUEST = "is_guest";
    private static final String USER_PROPERTY_IS_CHECK_IN_PROMPT_ENABLED = "is_check_in_prompt_enabled";
    private static final String USER_PROPERTY_IS_POP_NEXT_STOP_ENABLED = "is_pop_next_stop_enabled";
    private static final String USER_PROPERTY_IS_MOVE_CAMERA_ENABLED = "is_checkin_move_camera_enabled";
    private static final String USER_PROPERTY_IS_POD_ACCOUNT = "account_has_proof_of_delivery";
    private static final String USER_PROPERTY_LOGIN_STATUS = "login_status";
    private static final String USER_PROPERTY_ACTIVE_SUBSCRIPTION_SKU = "active_subscription_sku";
    private static final String USER_PROPERTY_IS_PRO = "is_pro";
    private static final String USER_PROPERTY_IS_DRIVER = "is_driver";
    private static final String USER_PROPERTY_IS_FLEX_ACCOUNT = "is_flex_account";
    private static final String USER_PROPERTY_REV_CAT_OUT_OF_SYNC_USER = "is_rev_cat_out_of_sync_user";
    private static final String USER_PROPERTY_HAS_UPCOMING_PRICE_CHANGE = "has_upcoming_price_change";

    /**
     * Value strings. A boolean becomes TRUE or FALSE, and a user with no active subscription
     * reports NONE.
     */
    private static final String VALUE_TRUE = "TRUE";
    private static final String VALUE_FALSE = "FALSE";
    private static final String VALUE_NONE = "NONE";
    private static final String VALUE_LOGGED_IN = "LOGGED_IN";
    private static final String VALUE_LOGGED_OUT = "LOGGED_OUT";
    private static final String VALUE_PENDING = "PENDING";
    private static final String VALUE_ASSUMED_LOGGED_IN = "ASSUMED_LOGGED_IN";


    public RwAmplitudeTracker(@NonNull Context context, @NonNull String apiKey) {
        super(context, apiKey);
    }

    @Override
    protected EventMap getEventMap() {
        return AmplitudeEventMap.get();
    }

    @Override
    protected ParamNameMap getParamMap() {
        return AmplitudeParamMap.get();
    }

    private String getPropertyDescriptor (boolean property) {
        return property ? VALUE_TRUE : VALUE_FALSE;
    }

    /**
     * Maps each login status to its label; for example, NOT_LOGGED_IN gives LOGGED_OUT. A status
     * with no case here throws at runtime, and a null status throws NullPointerException from the
     * switch.
     */
    private String getLoginStatusDescriptor (LoginStatusManager.LoginStatus status) {
        switch (status) {
            case PENDING: return VALUE_PENDING;
            case ASSUMED_LOGGED_IN: return VALUE_ASSUMED_LOGGED_IN;
            case LOGGED_IN: return VALUE_LOGGED_IN;
            case NOT_LOGGED_IN: return VALUE_LOGGED_OUT;
            default: throw new RuntimeException("failed to account for all login statuses");
        }
    }

    @Override
    protected TrackingOptions amplitudeTrackingSettings() {
        // Turns off collection of the advertising id, city, DMA, IP address and
        // latitude/longitude.
        return new TrackingOptions()
            .disableAdid()
            .disableCity()
            .disableDma()
            .disableIpAddress()
            .disableLatLng();
    }

    @Override
    protected Map<String, String> getCustomUserProperties () {
        // A new map is built on each call. Every key is always set except the RevCat sync flag,
        // which is added only once RevCat reports ready.
        final Map<String, String> customUserProperties = new HashMap<>();

        final LoginStatusManager.LoginStatus loginStatus = RwApp.current.loginStatusManager.getCurrentLoginStatus();
        customUserProperties.put(USER_PROPERTY_LOGIN_STATUS, getLoginStatusDescriptor(loginStatus));
        customUserProperties.put(USER_PROPERTY_IS_PRO, getPropertyDescriptor(RwPrefUtils.getIsPro()));
        customUserProperties.put(USER_PROPERTY_IS_DRIVER, getPropertyDescriptor(RwApp.current.isDriver()));
        // A null user gives FALSE for the flex, proof-of-delivery and price-change properties;
        // those keys are never left out.
        customUserProperties.put(USER_PROPERTY_IS_FLEX_ACCOUNT, getPropertyDescriptor(RwApp.current.user != null && RwApp.current.user.isFlexAccount()));

        // Stays NONE when there is no user or no active subscription. Otherwise it holds that
        // subscription's SKU as stored.
        String subSKU = VALUE_NONE;
        if (RwApp.current.user != null && RwApp.current.user.activeSub != null) {
            subSKU = RwApp.current.user.activeSub.sku;
        }
        customUserProperties.put(USER_PROPERTY_ACTIVE_SUBSCRIPTION_SKU, subSKU);

        // The guest check ignores case: a user name of "Guest_42" gives TRUE, and so does "guest".
        customUserProperties.put(USER_PROPERTY_IS_GUEST, getPropertyDescriptor(RwPrefUtils.getUserName().toLowerCase().startsWith("guest")));
        // Until RevCat is ready this key is left out entirely rather than set to FALSE.
        if(RevCatHandlerKt.isRevCatReady()) {
            customUserProperties.put(USER_PROPERTY_REV_CAT_OUT_OF_SYNC_USER, getPropertyDescriptor(RevCatHandlerKt.isRevCatOutOfSync()));
        }
        customUserProperties.put(USER_PROPERTY_IS_CHECK_IN_PROMPT_ENABLED, getPropertyDescriptor(RwPrefUtils.shouldPromptCheckIn()));
        customUserProperties.put(USER_PROPERTY_IS_POP_NEXT_STOP_ENABLED, getPropertyDescriptor(RwPrefUtils.getPopNextStop()));
        customUserProperties.put(USER_PROPERTY_IS_MOVE_CAMERA_ENABLED, getPropertyDescriptor(RwPrefUtils.getMoveCameraOnCheckin()));
        customUserProperties.put(USER_PROPERTY_IS_POD_ACCOUNT, getPropertyDescriptor(RwApp.current.user != null && RwApp.current.user.isPodEnabled()));
        // TRUE whenever the user returns any upcoming price change object, whatever it contains.
        customUserProperties.put(
            USER_PROPERTY_HAS_UPCOMING_PRICE_CHANGE,
            getPropertyDescriptor(RwApp.current.user != null && RwApp.current.user.upcomingPriceChange() != null)
        );
        return customUserProperties;
    }

    /**
     * Request-failure actions whose network errors are still sent to Amplitude.
     */
    private boolean shouldRecordNetworkFailures(RwEventData.RwEventAction action) {
        switch (action) {
            case CREATE_ACCOUNT_FAILED:
            case LOGIN_FAILED:
            case UPGRADE_FAILED:
            case SEARCH_REQUEST_FAILED:
            case OPTIMIZE_REQUEST_FAILED:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean tracks(@NonNull TrackingEvent event) {
        // Starts from the base class decision, so this override can drop events but never add
        // them.
        boolean tracked = super.tracks(event);

        if (tracked && event.data().containsKey(RwEventData.RwEventParam.REQUEST_FAILURE_REASON)) {
            // A SEARCH_REQUEST_FAILED event with NETWORK_ERROR stays tracked, while NETWORK_ERROR
            // on any action outside the list is dropped. Other reasons, and events without the
            // key, keep the base decision.
            if (
                event.data(RwEventData.RwEventParam.REQUEST_FAILURE_REASON) == RwEventData.RequestErrorReason.NETWORK_ERROR
            ) {
                tracked = shouldRecordNetworkFailures((RwEventData.RwEventAction) event.action());
            }
        }

        return tracked;
    }
}
