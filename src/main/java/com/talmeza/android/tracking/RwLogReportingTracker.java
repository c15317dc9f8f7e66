/*
 * Writes each event that carries a request failure reason to RwLog. The log line holds the reason,
 * HTTP code and detailed reason, tagged with the action name. Network errors are logged at level 2
 * and all other reasons at level 1. The lifecycle callbacks do nothing.
 */
package com.talmeza.android.tracking;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import com.solviren.android.common.tracking.EventTracker;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.data.RwLog;

public class RwLogReportingTracker implements EventTracker {
    @Override
    public void onStart(@NonNull Activity activity) {
        // Unused
    }

    @Override
    public void onStop(@NonNull Activity activity) {
        // Unused
    }

    @Override
    public void onResume(@NonNull Activity activity) {
        // Unused
    }

    @Override
    public void onPause(@NonNull Activity activity) {
        // Unused
    }

    @Override
    public boolean tracks(@NonNull TrackingEvent event) {
        // Selection depends only on whether the failure-reason key is present, whatever the
        // action.
        return event.data().containsKey(RwEventData.RwEventParam.REQUEST_FAILURE_REASON);
    }

    @Override
    public void track(@NonNull TrackingEvent event) {
        RwEventData.RequestErrorReason reason = (RwEventData.RequestErrorReason) event.data(RwEventData.RwEventParam.REQUEST_FAILURE_REASON);
        // Level 1 is the default, and only NETWORK_ERROR raises it to 2.
        int logLevel = 1;
        if (reason == RwEventData.RequestErrorReason.NETWORK_ERROR) {
            logLevel = 2;
        }
        // The tag is the action's toString(). The reason, HTTP code and detailed reason are joined
        // into one message string.
        RwLog.log(event.action().toString(),
            "reason: " + reason +
                " code:  "
                + event.data(RwEventData.RwEventParam.HTTP_CODE) +
                " details: " +
                event.data(RwEventData.RwEventParam.ERROR_DETAILED_REASON), logLevel);
    }

    @Override
    public void onApplicationCreated(@NonNull Application app) {
        // Unused
    }
}
