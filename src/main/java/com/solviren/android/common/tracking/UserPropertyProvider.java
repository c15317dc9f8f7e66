package com.solviren.android.common.tracking;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Map;

/**
 * Supplies user properties to set and names of user properties to unset.
 */
public interface UserPropertyProvider {
    /**
     * Never null; empty when there is nothing to set.
     */
    @NonNull
    Map<String, String> getPropertiesToSet();

    @NonNull
    Collection<String> getPropertiesToUnset();
}
