package com.solviren.android.common.network.volley.protobuf;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;

/**
 * A simple Volley Protobuffer Request which handles parsing of Protobuffer responses from the server.
 * Subclasses can simply implement the parseProtocolBufferData() method and return the appropriate T element.
 *
 * @param <T> The return type for the request
 */

public abstract class ProtobufRequest<T> extends Request<T> {

    /**
     * Set once at construction. It receives the parsed result on success.
     */
    private Response.Listener<T> mSuccessListener;

    public ProtobufRequest(int method, String url, Response.Listener<T> successListener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mSuccessListener = successListener;
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this only after parseNetworkResponse returned a success.
        mSuccessListener.onResponse(response);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Every protobuf request sends the same shared headers from ProtobufUtil.
        return ProtobufUtil.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        T parsed;
        try {
            // Only InvalidProtocolBufferException becomes a ParseError, which
            // VolleyErrorClassifier maps to UNMARSHALLING_ERROR with no HTTP code. Other
            // exceptions thrown here are not caught.
            parsed = parseProtocolBufferData(response.data);
        } catch (InvalidProtocolBufferException e) {
            return Response.error(new ParseError(e));
        }
        // The cache entry is derived from the response's HTTP headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Return the content type as a protocol buffer
     */
    @Override
    public String getBodyContentType() {
        return "application/protobuf";
    }

    /**
     * Parses protocol buffer data into the intended return type.
     *
     * @param data to parse
     * @return results parsed from data.
     * @throws InvalidProtocolBufferException if there is an error parsing.
     */
    protected abstract T parseProtocolBufferData(byte[] data) throws InvalidProtocolBufferException;
}
