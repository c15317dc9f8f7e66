/*
 * Records why and where a network request failed: the URL, a failure category, the original
 * exception, and an optional request body and HTTP status code. Callers either use the nested
 * Builder directly or call forVolleyError, which fills every field from a Volley request and error
 * through VolleyErrorClassifier. The Builder takes the three required values in its constructor
 * and the optional ones through chained setters. build() then copies them into an instance that
 * exposes only getters.
 */
package com.solviren.android.common.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.solviren.android.common.network.volley.VolleyErrorClassifier;
import com.solviren.android.commoncore.util.ParamUtil;
import com.solviren.android.commoncore.util.VolleyUtil;

/**
 * Holds context/information for an request error.
 */
public class RequestErrorInfo {

    @NonNull
    private String mRequestUrl;

    @NonNull
    private VolleyErrorClassifier.RequestFailureReason mRequestFailureReason;

    @Nullable
    private String mRequestBody;

    @Nullable
    private Integer mHttpResponseCode;

    @NonNull
    private Exception mOriginalException;

    /**
     * The category and the status code come from two separate classifier calls on the same error.
     * For example, an error carrying a 503 response yields SERVER_ERROR and code 503. A
     * NoConnectionError yields a null code, even though its category depends on its message.
     */
    public static RequestErrorInfo forVolleyError(@NonNull Request request, @NonNull VolleyError volleyError) {
        return new Builder(request.getUrl(), VolleyErrorClassifier.classifyVolleyError(volleyError), volleyError)
                    .httpResponseCode(VolleyErrorClassifier.getVolleyErrorHttpCode(volleyError))
                    .requestBody(VolleyUtil.extractBody(request))
                    .build();
    }

    /**
     * @return true, if an offline error
     */
    public boolean isOfflineError() {
        // This is true only for the OFFLINE category, which the classifier assigns to a
        // NoConnectionError whose message does not contain "SSLHandshakeException". An SSL
        // handshake failure therefore does not count as offline.
        return getRequestFailureReason().equals(VolleyErrorClassifier.RequestFailureReason.OFFLINE);
    }

    /**
     * The instance takes the builder's current values at build time, so later setter calls on the
     * same builder do not change an instance that was already built.
     */
    private RequestErrorInfo(@NonNull Builder builder) {
        mRequestUrl = builder.mRequestUrl;
        mRequestFailureReason = builder.mRequestFailureReason;
        mRequestBody = builder.mRequestBody;
        mHttpResponseCode = builder.mHttpResponseCode;
        mOriginalException = builder.mOriginalException;
    }

    /**
     * @return the HTTP response code, if any
     */
    @Nullable
    public Integer getHttpResponseCode() {
        // This is null when no response was received, such as on a connection or parse error, or
        // when it was never set on the builder.
        return mHttpResponseCode;
    }

    /**
     * @return exception that was thrown at the time of the request failure
     */
    @NonNull
    public Exception getOriginalException() {
        return mOriginalException;
    }

    /**
     * @return request's body, if any
     */
    @Nullable
    public String getRequestBody() {
        return mRequestBody;
    }

    @NonNull
    public VolleyErrorClassifier.RequestFailureReason getRequestFailureReason() {
        return mRequestFailureReason;
    }

    /**
     * @return the request's URL
     */
    @NonNull
    public String getRequestUrl() {
        return mRequestUrl;
    }


    public static class Builder {
        @NonNull
        private String mRequestUrl;

        @NonNull
        private VolleyErrorClassifier.RequestFailureReason mRequestFailureReason;

        @Nullable
        private String mRequestBody;

        @Nullable
        private Integer mHttpResponseCode;

        @NonNull
        private Exception mOriginalException;

        /**
         * The three required values go through ParamUtil's null check before they are stored. The
         * body and status code stay null until their setters are called.
         */
        public Builder(@NonNull String url, @NonNull VolleyErrorClassifier.RequestFailureReason reason,
                @NonNull Exception e) {
            ParamUtil.validateParamsNotNull(url, reason, e);

            mRequestUrl = url;
            mRequestFailureReason = reason;
            mOriginalException = e;
        }

        /**
         * Each call creates a new instance, so one builder can produce several instances with
         * different optional values.
         */
        public RequestErrorInfo build() {
            return new RequestErrorInfo(this);
        }

        /**
         * Passing null is allowed and means no status code is known.
         */
        public Builder httpResponseCode(Integer httpResponseCode) {
            this.mHttpResponseCode = httpResponseCode;
            return this;
        }

        public Builder requestBody(String requestBody) {
            this.mRequestBody = requestBody;
            return this;
        }
    }
}
