package com.solviren.android.common.tracking;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds parameters - which are shared between many or all trackers, irrespective of the particular
 * event which was fired - into the given event builder.
 */
public interface CommonParameterInserter {

    /**
     * lastStarted is null when no activity has started or the last one has been collected.
     */
    void addCommonParameters(@NonNull TrackingEvent.Builder eventBuilder,
            @Nullable Activity lastStarted);
}
