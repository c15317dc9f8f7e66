/*
 * Wraps a BaseNetworkClient so that only the latest batch of requests reports back. Each batch
 * takes a generation number from an atomic counter, and every request in it is tagged with a
 * per-instance random UUID prefix plus that number. Starting a new batch, or calling
 * cancelAnyInProgressRequest, cancels everything carrying the current tag and advances the
 * counter. When a response arrives, its listener compares the generation it captured with the
 * counter and drops the response if they differ. The single-request makeRequest overloads adapt
 * plain Volley or ResponseListener callbacks onto makeRequests.
 */
package com.solviren.android.commoncore.dataclient;

import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ParamUtil;
import com.solviren.android.commoncore.util.ResourceUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A network layer that prevents requests from "stomping" on each other.  As each new request is
 * made, we ensure that all prior requests are canceled.  When responses are returned, we ensure
 * that they were not canceled before relaying them to their respective response listener callback.
 */
public class CancelSafeClientWrapper<T, U, V extends BaseNetworkClient<T,U>> {

    public static interface MultiRequestResponseListener<W> {

        /**
         * This method will be called when an error occurs while making
         * the request.
         */
         void onError(int requestPosition, @NonNull Request request, @NonNull VolleyError errorData);

        /**
         * This method will be called when the request completes
         * successfully.
         */
         void onSuccess(int requestPosition, @NonNull Request request, W responseData);


    }

    public static interface ResponseListener<W> {

        /**
         * This method will be called when an error occurs while making
         * the request.
         */
        void onError(@NonNull Request request, @NonNull VolleyError errorData);

        /**
         * This method will be called when the request completes
         * successfully.
         */
        void onSuccess(@NonNull Request request, W responseData);
    }

    private V mBaseNetworkClient;
    /**
     * Random per wrapper, so two wrappers sharing one queue do not cancel each other's requests by
     * tag.
     */
    private String mUniqueTagPrefix;
    /**
     * Generation of the batch currently allowed to deliver results; each cancel increments it, so
     * listeners from earlier batches see a mismatch.
     */
    private AtomicInteger mCurrentRequestId = new AtomicInteger(0);

    public CancelSafeClientWrapper(V baseNetworkClient) {
        ParamUtil.validateParamNotNull(baseNetworkClient);
        mBaseNetworkClient = baseNetworkClient;
        mUniqueTagPrefix = UUID.randomUUID().toString();
    }

    /**
     * For example, prefix "abc" with request number 3 gives the tag "abc3".
     */
    private String makeTag(int requestNumber) {
        return mUniqueTagPrefix + requestNumber;
    }

    public void cancelAnyInProgressRequest() {
        // getAndIncrement cancels the tag of the generation that was current and moves on; with
        // the counter at 4, tag prefix+4 is canceled and the next batch uses 5. The increment by
        // itself already makes generation 4 listeners discard any late response.
        String tag = makeTag(mCurrentRequestId.getAndIncrement());
        mBaseNetworkClient.getRequestQueue().cancelAll(tag);
    }

    /**
     * Adapts plain Volley listeners. Either listener may be null, and the Request argument is
     * dropped. Because this runs through makeRequests, it still cancels any batch already in
     * progress.
     */
    public Request<?> makeRequest(Uri url, T requestData, @Nullable final Response.Listener<U> responseListener,
            @Nullable final Response.ErrorListener errorListener) {
        return makeRequest(url, requestData, new CancelSafeClientWrapper.ResponseListener<U>() {
            @Override
            public void onError(@NonNull Request request, @NonNull VolleyError errorData) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(errorData);
                }
            }

            @Override
            public void onSuccess(@NonNull Request request, U responseData) {
                if (responseListener != null) {
                    responseListener.onResponse(responseData);
                }
            }
        });
    }

    /**
     * Make one or more network requests, providing callbacks for when each one finishes
     * successfully or unsuccessfully.
     */
    @SuppressWarnings("unchecked")
    public List<Request<?>> makeRequests(@NonNull List<Pair<Uri, T>> urlRequestDataPairs,
                                                @Nullable MultiRequestResponseListener<U> responseListener) {
        ParamUtil.validateParamsNotNull(urlRequestDataPairs);
        // An empty list still cancels earlier requests and returns an empty list.
        cancelAnyInProgressRequest();
        final List<Request<?>> requests = new ArrayList<Request<?>>(urlRequestDataPairs.size());
        // Read after the cancel, so this batch owns the new generation.
        final int requestId = mCurrentRequestId.get();

        for (int i = 0; i < urlRequestDataPairs.size(); i++) {
            
            Uri uri = urlRequestDataPairs.get(i).first;
            T requestData = urlRequestDataPairs.get(i).second;

            final int requestPosition = i;
            final MultiRequestResponseListener<U> finalResponseListener = responseListener;
            Response.Listener<U> successResponse = new Response.Listener<U>() {

                @Override
                public void onResponse(U responseData) {
                    // The request at this position is found in the list because it is added there
                    // before it is issued. A null listener falls into the else branch and only
                    // logs.
                    if (requestId == mCurrentRequestId.get() && finalResponseListener != null) {
                        finalResponseListener.onSuccess(requestPosition, requests.get(requestPosition), responseData);
                    }
                    else {
                        L.v("Ignoring successful response from canceled request");
                    }
                }
            };
            Response.ErrorListener errorResponse = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError errorData) {
                    if (requestId == mCurrentRequestId.get() && finalResponseListener != null) {
                        finalResponseListener.onError(requestPosition, requests.get(requestPosition), errorData);
                    }
                    else {
                        L.v("Ignoring error response from canceled request");
                    }
                }
            };
            // ResourceUtil.getUrl turns the Uri string into the URL form that newRequest takes.
            Request<?> req = mBaseNetworkClient.newRequest(ResourceUtil.getUrl(uri.toString()), requestData, successResponse , errorResponse);
            // Every request in the batch shares one tag, so a single cancelAll removes them all
            // together.
            String tag = makeTag(requestId);
            req.setTag(tag);
            // Added before issueRequest so the listener for this position can always look up its
            // request.
            requests.add(req);
            mBaseNetworkClient.issueRequest(req);
        }
        return requests;
    }

    /**
     * Wraps one pair in a singleton list and returns the only request created. The
     * responseListener is called without a null check, so it must be non-null.
     */
    public Request<?> makeRequest(Uri uri, final T requestData, @NonNull final ResponseListener<U> responseListener) {
        return makeRequests(Collections.singletonList(Pair.create(uri, requestData)), new MultiRequestResponseListener<U>() {
            @Override
            public void onError(int requestPosition, @NonNull Request request, @NonNull VolleyError errorData) {
                responseListener.onError(request, errorData);
            }
            @Override
            public void onSuccess(int requestPosition, @NonNull Request request, U responseData) {
                responseListener.onSuccess(request, responseData);
            }
        }).get(0);
    }
}
