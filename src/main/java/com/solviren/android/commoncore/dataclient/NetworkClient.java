/*
 * Contract for a client that both builds and enqueues typed requests on its RequestQueue. The
 * overloads without request data or an error listener let callers leave those out, and the last
 * overload enqueues a request built elsewhere.
 */
package com.solviren.android.commoncore.dataclient;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.net.URL;

/**
 * Issues requests that send RequestDataType and deliver ResponseDataType.
 */
public interface NetworkClient<RequestDataType, ResponseDataType> {

    RequestQueue getRequestQueue();

    Request<?> issueRequest(URL url, Response.Listener<ResponseDataType> responseListener);

    Request<?> issueRequest(URL url, Response.Listener<ResponseDataType> responseListener,
            Response.ErrorListener errorListener);

    Request<?> issueRequest(URL url, RequestDataType requestData, Response.Listener<ResponseDataType> responseListener);

    Request<?> issueRequest(URL url, RequestDataType requestData, Response.Listener<ResponseDataType> responseListener,
            Response.ErrorListener errorListener);

    /**
     * Every overload returns the request it issued, so a caller can keep it and cancel it later.
     */
    Request<?> issueRequest(Request<?> request);
}
