/*
 * Gives trackers no-op lifecycle hooks and makes them final, so subclasses implement only tracks
 * and track and cannot react to activity or application lifecycle events.
 */
package com.solviren.android.common.tracking;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

/**
 * Base class for {@link EventTracker} implementations that don't require any lifecycle callback hooks.
 */
public abstract class LifecycleAgnosticEventTracker implements EventTracker {

    @Override
    public final void onApplicationCreated(@NonNull Application app) {
    }

    @Override
    public final void onPause(@NonNull Activity activity) {
    }

    @Override
    public final void onResume(@NonNull Activity activity) {
    }

    @Override
    public final void onStart(@NonNull Activity activity) {
    }

    @Override
    public final void onStop(@NonNull Activity activity) {
    }
}
