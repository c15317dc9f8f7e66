/*
 * Starts the New Relic agent once per process with most data collection turned off, and lets
 * callers switch crash reporting on or off later. A static flag turns every init call after the
 * first into a no-op, so the key and user id from the first call are the ones kept.
 */
package com.solviren.android.commoncore.newrelic;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;

import java.util.concurrent.atomic.AtomicBoolean;

public class NewRelicInitializer {

    private static AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    public static void initNewRelic(@NonNull Context context, @NonNull String newRelicApplicationKey,
                @Nullable String newRelicUserId) {
        // getAndSet reads and sets the flag in one atomic step, so if two threads call at once
        // only one of them runs this setup.
        if (!mIsInitialized.getAndSet(true)) {
            NewRelic.disableFeature(FeatureFlag.DistributedTracing);
            NewRelic.disableFeature(FeatureFlag.DefaultInteractions);
            NewRelic.disableFeature(FeatureFlag.InteractionTracing);    // user interactions
            NewRelic.disableFeature(FeatureFlag.NetworkRequests);
            NewRelic.disableFeature(FeatureFlag.NetworkErrorRequests);
            NewRelic.disableFeature(FeatureFlag.HttpResponseBodyCapture);
            NewRelic.disableFeature(FeatureFlag.AnalyticsEvents);
            NewRelic.enableFeature(FeatureFlag.OfflineStorage);
            NewRelic
                    .withApplicationToken(newRelicApplicationKey)
                    .withCrashReportingEnabled(true)
                    .withLoggingEnabled(false)
                    .start(context);

            // When the user id is null, setUserId is never called.
            if (newRelicUserId != null) {
                NewRelic.setUserId(newRelicUserId);
            }
        }
    }

    /**
     * Neither toggle checks the init flag, so both can be called before or after initNewRelic.
     */
    public static void disableCrashReporting() {
        NewRelic.disableFeature(FeatureFlag.CrashReporting);
    }

    public static void enableCrashReporting() {
        NewRelic.enableFeature(FeatureFlag.CrashReporting);
    }
}
