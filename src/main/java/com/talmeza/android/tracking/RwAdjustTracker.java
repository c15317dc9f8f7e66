/*
 * Sends account-creation and subscription-upgrade events to the Adjust SDK as token-identified
 * events, and passes the app lifecycle on to that SDK. tracks() accepts five actions, and track()
 * switches on the same actions. Account actions each send one event, while upgrade outcomes go
 * through helpers that can send two. onApplicationCreated configures and starts Adjust with the
 * app token and environment kept from the constructor. An optional callback receives the Adjust
 * device id: once at construction if the SDK already has one, and again on every attribution
 * change.
 */
package com.talmeza.android.tracking;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.solviren.android.common.tracking.EventTracker;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.data.RwLog;

public class RwAdjustTracker implements EventTracker {
    @SuppressWarnings("WeakerAccess")
    public interface AdjustIdCallback {
        void onIdAvailable(String id);
    }

    /**
     * Tokens passed to AdjustEvent, one per outcome. The three account tokens are sent straight
     * from track() with no log line, while the subscription ones are logged first.
     */
    public final static String ADJUST_EVENT_CREATE_ACCOUNT_CLICKED = "k9l2w6";
    public final static String ADJUST_EVENT_CREATE_ACCOUNT_SUCCEEDED = "k598ic";
    public final static String ADJUST_EVENT_CREATE_ACCOUNT_FAILED = "wicyo1";
    public static final String ADJUST_EVENT_SUBSCRIPTION_COMPLETED_TOKEN = "cfd4zp";
    public static final String ADJUST_EVENT_SUBSCRIPTION_FAILED_TOKEN = "1l91uv";
    public static final String ADJUST_EVENT_SUBSCRIPTION_SUCCEEDED_BUT_NOT_PRO_TOKEN = "j1m6xs";
    public static final String ADJUST_EVENT_SUBSCRIPTION_SUCCEEDED_TOKEN = "4oy1i0";

    private final String mAppToken;
    private final String mEnvironment;
    /**
     * When this is null, no id is reported. Both the constructor and the attribution listener
     * check it before calling.
     */
    @Nullable private final AdjustIdCallback mIdChangeCallback;

    public RwAdjustTracker(@NonNull String appToken, @NonNull String environment, @Nullable AdjustIdCallback idChangeCallback) {
        ParamUtil.validateParamNotNull(appToken, environment);
        mAppToken = appToken;
        mEnvironment = environment;
        mIdChangeCallback = idChangeCallback;
        // Reports an id the SDK already holds right away, so the caller does not have to wait for
        // an attribution change. Nothing is sent while no id exists yet.
        if (idChangeCallback != null && Adjust.getAdid() != null) {
            idChangeCallback.onIdAvailable(Adjust.getAdid());
        }
    }

    /**
     * Both upgrade outcomes that count as a purchase call this first, so each sends the completed
     * event before its own event.
     */
    private void recordCompletion() {
        RwLog.log("ADJUST", "ADJUST_EVENT_SUBSCRIPTION_COMPLETED", 2);
        Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_SUBSCRIPTION_COMPLETED_TOKEN));
    }

    private void trackOtherFailure() {
        RwLog.log("ADJUST", "ADJUST_EVENT_SUBSCRIPTION_FAILED_TWO", 2);
        Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_SUBSCRIPTION_FAILED_TOKEN));
    }

    /**
     * A purchase that went through but did not grant pro is sent as two events: completed first,
     * then succeeded-but-not-pro.
     */
    private void trackSuccessNotAppliedFailure() {
        recordCompletion();
        RwLog.log("ADJUST", "ADJUST_EVENT_SUBSCRIPTION_SUCCEEDED_BUT_NOT_PRO", 2);
        Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_SUBSCRIPTION_SUCCEEDED_BUT_NOT_PRO_TOKEN));
    }

    @Override
    public boolean tracks(@NonNull TrackingEvent event) {
        // The cast assumes every action is an RwEventAction; any other action type throws
        // ClassCastException here and in track().
        switch ((RwEventData.RwEventAction) event.action()) {
            case CREATE_ACCOUNT_SUBMIT_CLICKED:
            case CREATE_ACCOUNT_SUCCEEDED:
            case CREATE_ACCOUNT_FAILED:
            case UPGRADE_SUCCEEDED:
            case UPGRADE_FAILED:
                return true;
            default:
                return false;
        }
    }

    private void trackUpgradeFailure(@NonNull TrackingEvent event) {
        // The failure reason is read as required data. Only SUCCESS_NOT_APPLIED gets its own pair
        // of events, and every other reason falls to the single generic failure token.
        RwEventData.UpgradeFailureReason failureReason = (RwEventData.UpgradeFailureReason) event.requireData(RwEventData.RwEventParam.UPGRADE_FAILURE_REASON);
        switch (failureReason) {
            case SUCCESS_NOT_APPLIED:
                trackSuccessNotAppliedFailure();
                break;
            default:
                trackOtherFailure();
        }
    }

    private void trackUpgradeSuccess(@NonNull TrackingEvent event) {
        recordCompletion();

        RwLog.log("ADJUST", "ADJUST_EVENT_SUBSCRIPTION_SUCCEEDED", 2);
        Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_SUBSCRIPTION_SUCCEEDED_TOKEN));
    }

    @Override
    public void track(@NonNull TrackingEvent event) {
        // Handles exactly the actions tracks() accepts. Any other action matches no case and sends
        // nothing.
        switch ((RwEventData.RwEventAction) event.action()) {
            case UPGRADE_FAILED:
                trackUpgradeFailure(event);
                break;
            case UPGRADE_SUCCEEDED:
                trackUpgradeSuccess(event);
                break;
            case CREATE_ACCOUNT_SUBMIT_CLICKED:
                Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_CREATE_ACCOUNT_CLICKED));
                break;
            case CREATE_ACCOUNT_SUCCEEDED:
                Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_CREATE_ACCOUNT_SUCCEEDED));
                break;
            case CREATE_ACCOUNT_FAILED:
                Adjust.trackEvent(new AdjustEvent(ADJUST_EVENT_CREATE_ACCOUNT_FAILED));
                break;
        }
    }

    @Override
    public void onApplicationCreated(@NonNull Application app) {
        final AdjustConfig config = new AdjustConfig(app, mAppToken, mEnvironment);
        config.setLogLevel(LogLevel.SUPRESS);
        // Every attribution change forwards its adid to the callback, in addition to the one-off
        // report in the constructor.
        config.setOnAttributionChangedListener(attribution -> {
            if (mIdChangeCallback != null) {
                mIdChangeCallback.onIdAvailable(attribution.adid);
            }
        });
        Adjust.onCreate(config);
    }

    /**
     * Pause and resume are forwarded to Adjust; start and stop do nothing.
     */
    @Override public void onPause(@NonNull Activity activity) {
        Adjust.onPause();
    }

    @Override public void onResume(@NonNull Activity activity) {
        Adjust.onResume();
    }
    @Override public void onStart(@NonNull Activity activity){ /* unused */ }
    @Override public void onStop(@NonNull Activity activity){ /* unused */ }
}
