/*
 * Callback pair: one call when a request is made, and one with its statistics when the response
 * arrives.
 */
package com.solviren.android.commoncore.network.volley;

import androidx.annotation.NonNull;

import com.android.volley.Request;

/**
 * Receives notice of each request made by the default request queue of {@link NetworkHelper} and
 * of each response it receives.
 */
public interface NetworkLogger {

    void onRequestMade(@NonNull Request<?> request);

    void onResponseReceived(@NonNull ResponseStatistics responseStatistics);
}
