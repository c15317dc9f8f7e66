package com.solviren.android.commoncore.network.volley;

import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A Volley {@link Request} which allows receiving the headers in the response along with the deserialized object.
 *
 * @param <T> the kind of object to deserialize the response into.
 */
public abstract class WithHeadersRequest<T> extends Request<Pair<Map<String, String>, T>> {

    private Response.Listener<Pair<Map<String, String>, T>> mSuccessListener;

    public WithHeadersRequest(int method, String url, Response.Listener<Pair<Map<String, String>, T>> successListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mSuccessListener = successListener;
    }

    /**
     * Override this to extract a response object from the bytes.
     * @param data  bytes from an HTTP response
     * @return an object of type <T>, to be returned in a listener callback
     * @throws Exception if something goes wrong reading the bytes into an object of type <T>
     */
    public abstract T extractResponse(byte[] data) throws Exception;

    @Override
    protected Response<Pair<Map<String, String>, T>> parseNetworkResponse(NetworkResponse response) {

        T extractedObject = null;

        // Any exception from extractResponse becomes a ParseError, so Volley reports it to the
        // error listener instead of the success listener.
        try {
            extractedObject = extractResponse(response.data);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }

        // The response headers are paired with the object. The cache entry is derived from those
        // same headers.
        return Response.success(Pair.create(response.headers, extractedObject), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Pair<Map<String, String>, T> response) {
        // Called only for successful parses. The listener is used without a null check.
        mSuccessListener.onResponse(response);
    }
}
