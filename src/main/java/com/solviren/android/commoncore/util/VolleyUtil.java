/*
 * Static helpers around Volley requests and responses: reading a request's body as text, decoding
 * a response body, and wrapping an exception as an error response.
 */
package com.solviren.android.commoncore.util;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solviren.android.commoncore.log.L;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public final class VolleyUtil {

    private VolleyUtil() {
    }

    /**
     * @return the request body as UTF-8 text, or null if the request has no body or it cannot be
     * read
     */
    @Nullable
    public static String extractBody(Request<?> request) {
        try {
            byte[] body = request.getBody();
            // Always decoded as UTF-8, whatever charset the request declares.
            return body != null ? new String(body, StandardCharsets.UTF_8) : null;
        } catch (AuthFailureError e) {
            // getBody may throw AuthFailureError; it is logged as a warning and treated as no
            // body.
            L.w("unable to read request body", e);
            return null;
        }
    }

    /**
     * Decodes the response data with the charset from its headers, falling back to the platform
     * default when that charset is not supported.
     */
    public static String parseString(NetworkResponse response) {
        try {
            // Volley's parseCharset gives ISO-8859-1 when the headers name no charset.
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    /**
     * Wraps any exception in a VolleyError, so a parseNetworkResponse can return it as a failed
     * response of any type.
     */
    public static <T> Response<T> responseError(Exception e) {
        return Response.error(new VolleyError(e));
    }
}
