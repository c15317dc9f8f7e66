package com.solviren.android.common.tracking;

import androidx.annotation.Nullable;

/**
 * Retrieve the device identifier used by Amplitude.
 */
public interface AmplitudeDeviceIdProvider {
    /**
     * May return null, so callers must handle a missing device identifier.
     */
    @Nullable
    String getAmplitudeDeviceId();
}
