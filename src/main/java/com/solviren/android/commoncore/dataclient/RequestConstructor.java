/*
 * One factory method; the returned request still has to be added to a queue before anything is
 * sent.
 */
package com.solviren.android.commoncore.dataclient;

import com.android.volley.Request;
import com.android.volley.Response;

import java.net.URL;

/**
 * Builds, without enqueueing, a request that sends RequestDataType and delivers ResponseDataType.
 */
public interface RequestConstructor<RequestDataType, ResponseDataType> {

    Request<?> newRequest(URL url, RequestDataType requestData, Response.Listener<ResponseDataType> responseListener,
            Response.ErrorListener errorListener);
}
