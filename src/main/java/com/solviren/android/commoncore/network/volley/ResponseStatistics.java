/*
 * Holds the outcome of one HTTP exchange as final fields: status code, latency in seconds, request
 * URI and an optional body. The nested Builder takes the required values in its constructor and
 * converts the latency from nanoseconds to seconds. The body can be added afterwards, and build()
 * passes everything to the private constructor.
 */
package com.solviren.android.commoncore.network.volley;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ResponseStatistics {

    private final int mStatusCode;
    private final float mLatencySeconds;
    @NonNull
    private final Uri mUri;
    @Nullable
    private final String mBody;

    private ResponseStatistics(int statusCode, float latencySeconds, @NonNull Uri uri, @Nullable String body) {
        mStatusCode = statusCode;
        mLatencySeconds = latencySeconds;
        mUri = uri;
        mBody = body;
    }

    @Nullable
    public String getBody() {
        return mBody;
    }

    public float getLatency() {
        return mLatencySeconds;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Uri getUri() {
        return mUri;
    }

    public static class Builder {

        private static final int SECONDS_IN_NS = 1000000000;

        private final int mStatusCode;
        private final float mLatencySeconds;
        private final Uri mUri;
        private String mBody;

        public Builder(int statusCode, long latencyNs, @NonNull Uri uri) {
            mStatusCode = statusCode;
            // Float division keeps the fraction, so 250000000 ns becomes 0.25 seconds instead of
            // being truncated to 0.
            mLatencySeconds = (float) latencyNs / (float) SECONDS_IN_NS;
            mUri = uri;
        }

        public ResponseStatistics build() {
            return new ResponseStatistics(mStatusCode, mLatencySeconds, mUri, mBody);
        }

        public Builder addBody(String body) {
            mBody = body;
            return this;
        }
    }
}
