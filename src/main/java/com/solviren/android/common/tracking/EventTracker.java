/*
 * Contract that each analytics backend implements: lifecycle hooks forwarded by
 * EventTrackingService, plus tracks, which decides whether track is called for a given event.
 */
package com.solviren.android.common.tracking;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

/**
 * Handler for tracked events.
 */
public interface EventTracker {

    void onApplicationCreated(@NonNull Application app);

    void onPause(@NonNull Activity activity);

    void onResume(@NonNull Activity activity);

    void onStart(@NonNull Activity activity);

    void onStop(@NonNull Activity activity);

    void track(@NonNull TrackingEvent event);

    boolean tracks(@NonNull TrackingEvent event);
}
