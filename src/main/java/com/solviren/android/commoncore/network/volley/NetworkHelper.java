package com.solviren.android.commoncore.network.volley;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.solviren.android.commoncore.log.L;

import java.io.IOException;
import java.util.Map;

/**
 * Holds one process-wide RequestQueue. The supplier starts in an initial state that throws on
 * access and builds the queue on init. After init it switches to a state that returns the queue
 * and ignores further init calls.
 */
public class NetworkHelper {

    /**
     * Get the current request queue.
     * Prefer {@link NetworkHelper#requestQueue()}, which fails if the queue has not been initialized.
     *
     * @return the current RequestQueue
     */
    static RequestQueue currentRequestQueue() {
        // Returns null before initialization, whereas requestQueue() throws.
        return REQUEST_QUEUE;
    }

    private static RequestQueue REQUEST_QUEUE;

    /**
     * Until an init method runs, requestQueue() throws IllegalStateException.
     */
    private static RequestQueueSupplier REQUEST_QUEUE_SUPPLIER = new InitialRequestQueueSupplier();

    static void setRequestQueue(RequestQueue queue) {
        REQUEST_QUEUE = queue;
    }

    static void setRequestQueueSupplier(RequestQueueSupplier supplier) {
        REQUEST_QUEUE_SUPPLIER = supplier;
    }

    /**
     * Use this, with great trepidation, when there is no possible way of getting an application {@link android.content.Context}
     * and it is imperative that you provide your own {@link RequestQueue}.
     * Please realize that after calling this method, the Request Queue will be locked in until this method is called again.
     * If you choose to provide your own Request Queue, please realize you will have to configure your request queue to have a NetworkLogger of your own if you desire to do so.
     *
     * @param ctx   {@link Context} within which any caching mechanisms needed by the default {@link RequestQueue} would operate
     * @param queue A {@link RequestQueue} which will be locked in and passed back
     */
    public static void forceInit(@NonNull Context ctx, @NonNull RequestQueue queue) {
        // Resetting to the initial supplier lets the given queue replace one set by an earlier
        // init. The logger is null, so this queue gets no network logging.
        REQUEST_QUEUE_SUPPLIER = new InitialRequestQueueSupplier();
        // The application context is used so the static queue does not hold a shorter-lived
        // context.
        REQUEST_QUEUE_SUPPLIER.initRequestQueue(ctx.getApplicationContext(), null, queue);
    }

    /**
     * Use this method to initialize the {@link RequestQueue} without a logger. With this method the Request Queue
     * will use an underlying implementation of {@link com.android.volley.toolbox.HurlStack}.
     *
     * @param ctx {@link Context} within which any caching mechanisms needed by the default {@link RequestQueue} would operate
     */
    public static void init(@NonNull Context ctx) {
        init(ctx, null);
    }

    /**
     * Use this method to fetch the current RequestQueue you initialized via {@link NetworkHelper#init}
     *
     * @return the Current Request Queue
     */
    public static RequestQueue requestQueue() {
        return REQUEST_QUEUE_SUPPLIER.getRequestQueue();
    }

    /**
     * Use this method to initialize the {@link RequestQueue} with a Logger.
     * The default behavior should be similar to the
     * method without a 'Logger' parameter except that it will log.
     *
     * @param ctx    {@link Context} Context within which any caching mechanisms needed by the default {@link RequestQueue} would operate
     * @param logger {@link NetworkLogger} A logger that will be called during network calls
     */
    public static void init(@NonNull Context ctx, @Nullable NetworkLogger logger) {
        REQUEST_QUEUE_SUPPLIER.initRequestQueue(ctx.getApplicationContext(), logger, null);
    }

    private interface RequestQueueSupplier {

        RequestQueue getRequestQueue();

        void initRequestQueue(@NonNull Context ctx, @Nullable NetworkLogger logger, @Nullable RequestQueue queue);
    }

    private static class InitialRequestQueueSupplier implements RequestQueueSupplier {

        @Override
        public RequestQueue getRequestQueue() {
            throw new IllegalStateException("Request Queue cannot be used before it is initialized");
        }

        @Override
        public void initRequestQueue(@NonNull Context ctx, @Nullable final NetworkLogger logger, @Nullable RequestQueue queue) {
            // The queue is set before the supplier switches, so the switched supplier never hands
            // out an unset queue.
            setRequestQueue(queue != null
                                    ? queue
                                    : createDefaultQueue(ctx, logger));
            NetworkHelper.setRequestQueueSupplier(new SubsequentRequestQueueSupplier());
        }

        private RequestQueue createDefaultQueue(@NonNull Context ctx, @Nullable final NetworkLogger networkLogger) {
            // Wraps HurlStack so the logger hears of each request and its response. If
            // executeRequest throws, no response notification is made.
            BaseHttpStack hurlStack = new BaseHttpStack() {

                private BaseHttpStack mPassThrough;

                {
                    mPassThrough = new HurlStack();
                }

                @Override
                public HttpResponse executeRequest(Request<?> request, Map<String, String> map) throws IOException, AuthFailureError {
                    notifyRequestMade(InitialRequestQueueSupplier.this, networkLogger, request);
                    // Timing starts after the request notification, so the logger's own work is
                    // not counted in the latency.
                    long requestStartTime = System.nanoTime();
                    final HttpResponse response = mPassThrough.executeRequest(request, map);
                    notifyResponseReceived(InitialRequestQueueSupplier.this, networkLogger, request, response, requestStartTime);
                    return response;
                }
            };
            return Volley.newRequestQueue(ctx, hurlStack);
        }

        static void notifyRequestMade(final InitialRequestQueueSupplier supplier, final NetworkLogger logger, Request<?> request) {
            supplier.notifyNetworkLogger(logger, request);
        }

        static void notifyResponseReceived(final InitialRequestQueueSupplier supplier, final NetworkLogger logger, final Request<?> request, final HttpResponse response, final long requestStartTime) {
            supplier.notifyNetworkLogger(logger, request, response, requestStartTime);
        }

        /**
         * Logger exceptions are caught and logged so a failing logger cannot fail the network
         * call.
         */
        private void notifyNetworkLogger(@Nullable NetworkLogger logger, @NonNull Request<?> request) {
            if (logger != null) {
                try {
                    logger.onRequestMade(request);
                } catch (Exception e) {
                    L.e("encountered exception while logging network request", e);
                }
            }
        }

        private void notifyNetworkLogger(@Nullable NetworkLogger logger, @NonNull Request<?> request, @NonNull HttpResponse response, long requestStartTime) {
            if (logger != null) {
                try {

                    // Latency is passed in nanoseconds. The Builder converts it to seconds.
                    logger.onResponseReceived(new ResponseStatistics.Builder(response.getStatusCode(), System.nanoTime() - requestStartTime, Uri.parse(request.getUrl())).build());
                } catch (Exception e) {
                    L.e("encountered exception while logging network request", e);
                }
            }
        }

    }

    private static class SubsequentRequestQueueSupplier implements RequestQueueSupplier {

        @Override
        public RequestQueue getRequestQueue() {
            return NetworkHelper.currentRequestQueue();
        }

        @Override
        public void initRequestQueue(Context ctx, NetworkLogger logger, RequestQueue queue) {
            // Later init calls only warn. Replacing the queue requires forceInit.
            L.w("Request Queue has already been initialized, not reinitializing");
        }
    }
}
