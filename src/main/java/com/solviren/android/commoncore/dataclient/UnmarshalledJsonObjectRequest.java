/*
 * Volley request that sends a JSON string body and, on Volley's worker thread, decodes the
 * response text with its declared charset. It parses that text as a JSON object and hands it to
 * the subclass's unmarshaller. A success carries cache headers parsed from the response. Any parse
 * or unmarshal failure becomes a ParseError delivered to the error listener. Subclasses supply
 * only getUnmarshaller.
 */
package com.solviren.android.commoncore.dataclient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.solviren.android.commoncore.marshalling.JsonObjectUnmarshaller;
import com.solviren.android.commoncore.marshalling.UnmarshallingException;
import com.solviren.android.commoncore.util.VolleyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request whose response body, a JSON object, is unmarshalled into T.
 */
public abstract class UnmarshalledJsonObjectRequest<T> extends JsonRequest<T> {

    public UnmarshalledJsonObjectRequest(int method, String url, String requestBody,
                                         @NonNull Response.Listener<T> responseListener,
                                         @Nullable Response.ErrorListener errorListener) {
        // The HTTP method is given explicitly; requestBody may be null for a request without a
        // body.
        super(method, url, requestBody, responseListener, errorListener);
    }

    public UnmarshalledJsonObjectRequest(String url, String requestBody,
                                         @NonNull Response.Listener<T> responseListener,
                                         @Nullable Response.ErrorListener errorListener) {
        // Without a method, Volley's JsonRequest uses POST when requestBody is non-null and GET
        // otherwise.
        super(url, requestBody, responseListener, errorListener);
    }

    /**
     * Returns the unmarshaller that turns the response JSON object into T.
     */
    protected abstract JsonObjectUnmarshaller<T> getUnmarshaller();

    /**
     * A body that is not a JSON object, or that cannot be unmarshalled, gives a ParseError.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            // A body that is a JSON array or plain text fails here with JSONException.
            JSONObject json = new JSONObject(VolleyUtil.parseString(networkResponse));
            // The unmarshaller is fetched for each response, so a subclass may hand back a new one
            // each time.
            return Response.success(getUnmarshaller().unmarshal(json), HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException | UnmarshallingException e) {
            // The original exception becomes the ParseError's cause, so the error listener can see
            // why parsing failed.
            return Response.error(new ParseError(e));
        }
    }
}
