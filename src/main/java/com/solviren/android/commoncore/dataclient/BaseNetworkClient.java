/*
 * Gives network clients a default path from a URL to a queued Volley request. Every issueRequest
 * overload fills in a missing request body or error listener with null and funnels into the
 * four-argument form. That form asks the subclass's newRequest to build the request and hands it
 * to enqueueRequest, which adds it to whatever getRequestQueue returns, by default the shared
 * NetworkHelper queue.
 */
package com.solviren.android.commoncore.dataclient;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.solviren.android.commoncore.network.volley.NetworkHelper;

import java.net.URL;

public abstract class BaseNetworkClient<RequestDataType, ResponseDataType> implements
        NetworkClient<RequestDataType, ResponseDataType>, RequestConstructor<RequestDataType, ResponseDataType> {

    /**
     * Returns what RequestQueue.add returns, which is the request that was passed in.
     */
    protected Request<?> enqueueRequest(Request<?> request) {
        return getRequestQueue().add(request);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Subclasses may override this to use another queue; enqueueRequest and the cancel logic
        // in CancelSafeClientWrapper both read it.
        return NetworkHelper.requestQueue();
    }

    @Override
    public Request<?> issueRequest(URL url, Response.Listener<ResponseDataType> responseListener) {
        return issueRequest(url, responseListener, null);
    }

    @Override
    public Request<?> issueRequest(URL url, Response.Listener<ResponseDataType> responseListener,
            Response.ErrorListener errorListener) {
        return issueRequest(url, null, responseListener, errorListener);
    }

    @Override
    public Request<?> issueRequest(URL url, RequestDataType requestData, Response.Listener<ResponseDataType> responseListener) {
        return issueRequest(url, requestData, responseListener, null);
    }

    @Override
    public Request<?> issueRequest(URL url, RequestDataType requestData, Response.Listener<ResponseDataType> responseListener,
            Response.ErrorListener errorListener) {
        return issueRequest(newRequest(url, requestData, responseListener, errorListener));
    }

    @Override
    public Request<?> issueRequest(Request<?> request) {
        return enqueueRequest(request);
    }
}
