package com.solviren.android.common.network.volley;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.solviren.android.commoncore.util.ParamUtil;

/**
 * Utility for Volley {@link VolleyError} instances.
 */
public class VolleyErrorClassifier {

    private static final String BAD_SERVICE_SSL_CERT_ERROR_MESSAGE = "SSLHandshakeException";

    private static final int SERVER_ERROR_CLASS = 5; // HTTP status code group for server errors

    /**
     * Defines classes of errors.
     */
    public enum RequestFailureReason {
        OFFLINE, AUTHENTICATION_FAILURE, SERVER_ERROR, BAD_REQUEST, UNMARSHALLING_ERROR, OTHER_ERROR
    }

    /**
     * Classify the given {@link VolleyError} - to what class of error it falls into.
     *
     * @param volleyError an error
     * @return error classification
     */
    public static RequestFailureReason classifyVolleyError(@NonNull VolleyError volleyError) {
        ParamUtil.validateParamNotNull(volleyError);

        // An SSL handshake failure also arrives as NoConnectionError. It is excluded here so it
        // falls through to the status checks and usually ends as OTHER_ERROR.
        if (volleyError instanceof NoConnectionError && !volleyError.getMessage().contains(BAD_SERVICE_SSL_CERT_ERROR_MESSAGE)) {
            return RequestFailureReason.OFFLINE;
        } else if (volleyError instanceof ParseError) {
            return RequestFailureReason.UNMARSHALLING_ERROR;            
        }
        
        // The connection and parse checks must stay before the status checks. Those errors never
        // reach the status codes.
        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null) {    
            int httpStatusCode = networkResponse.statusCode;
            // 407 is proxy authentication, so it is grouped with 401 and 403.
            if (httpStatusCode == 401 || httpStatusCode == 403 || httpStatusCode == 407) {
                return RequestFailureReason.AUTHENTICATION_FAILURE;
            } else if (httpStatusCode == 400) {
                return RequestFailureReason.BAD_REQUEST;
            } else if (statusCodeClass(httpStatusCode) == SERVER_ERROR_CLASS) {
                return RequestFailureReason.SERVER_ERROR;
            }
        }

        return RequestFailureReason.OTHER_ERROR;
    }

    /**
     * Obtains any HTTP response code from a Volley error response.
     * @return the HTTP response code
     */
    @Nullable
    public static Integer getVolleyErrorHttpCode(@NonNull VolleyError volleyError) {
        ParamUtil.validateParamNotNull(volleyError);

        // Matches classifyVolleyError: these error types report no HTTP code, even if a response
        // is attached.
        if (volleyError instanceof NoConnectionError || volleyError instanceof ParseError) {
            return null;
        }

        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null) {
            return networkResponse.statusCode;
        }
        return null;
    }

    private static int statusCodeClass(int httpStatusCode) {
        // Integer division drops the remainder: 503 gives 5 and 499 gives 4.
        return httpStatusCode / 100;
    }

}
