/*
 * Runs one route optimization in the background. The constructor captures the active route and its
 * active stops, then starts a thread running preOptimize. preOptimize checks the build date,
 * resets the route's schedule and builds a JSON request from a copy of the route plus an optional
 * travel matrix. It hands that request to the login status manager, which calls performOptimize
 * with an auth token; performOptimize sends it over a one-shot web socket via optSocket and
 * RwOptSocketListener. The outcome is stored in _isSuccess and _httpCode, which onPostExecute
 * passes to the promise and sends as a local broadcast.
 */
package com.talmeza.android.data;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solviren.android.commoncore.log.L;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.model.RwModel;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTravelMatrix;
import com.talmeza.android.network.Error;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.RequestErrorReason;
import com.talmeza.android.network.Resource;
import com.talmeza.android.network.Success;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.CurlInterceptor;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class RwTaskOptimize {

    static final String TAG = "RwTaskOptimize";

    boolean isComplete = false; // determines if it is complete
    /**
     * Stays 0 on success and for unmapped errors; otherwise holds the mapped error code or a fixed
     * value set before posting, and is read by onPostExecute.
     */
    int _httpCode;
    boolean _isSuccess;
    /**
     * Only generated when there are active stops, then copied into the request model as jobId.
     */
    UUID _jobId;
    /**
     * The live active route object, not a copy; preOptimize resets its violations and work
     * schedule directly.
     */
    RwRoute _route;
    List<RwStop> _activeStops;

    RwPromise onComplete;

    double pollDelay = 5000;
    double pollSleep = 2000;
    /**
     * Set at the start of the request phase in preOptimize; the retry window in performOptimize is
     * measured from it, so it must be set before any socket call.
     */
    DateTime _startTime;

    /**
     * If there is no active route, or its lat or lng is exactly 0, _activeStops stays null, no
     * thread starts and the promise is never called.
     */
    public RwTaskOptimize(RwPromise promise) {
        this.onComplete = promise;

        // copy the stops to be optimized
        _route = RwApp.model.activeRoute;
        if (null != _route) {
            if (_route.lat != 0 && _route.lng != 0)
                _activeStops = _route.getActiveStops();

            if (null != _activeStops) {
                // create a jobid to set on stops that have been optimized.
                _jobId = UUID.randomUUID();
                // preOptimize runs on a new thread, so the onPostExecute calls it makes directly
                // happen off the main thread.
                new Thread(this::preOptimize).start();
            }
        }
    }

    /**
     * Builds matching origin and destination lists with the route start first, followed by up to 8
     * stop nav coordinates. With 12 stops, the matrix covers 9 points: the start and the 8 stops
     * nearest it. Returns null if the travel matrix is null, its JSON encoding fails or anything
     * throws.
     */
    private JSONObject getClientMatrix(RwRoute route, List<RwStop> stops) throws JSONException {
        JSONObject routeMatrix = null;
        try {
            Location startLocation = route.getCoordinates();
            List<Location> starts = new ArrayList<>();
            List<Location> dests = new ArrayList<>();
            starts.add(startLocation);
            dests.add(startLocation);
            // With more stops than this, only the nearest ones are used
            int num_calcs_per_request = 8;
            if (stops.size() <= num_calcs_per_request) {
                for (RwStop stop: stops) {
                    starts.add(stop.getCoordNav());
                    dests.add(stop.getCoordNav());
                }
            } else {
                // Sorts the passed list in place by proximity to the start, so the caller's order
                // changes; in preOptimize this happens after the request JSON has already been
                // built.
                Collections.sort(stops, RwStop.getProxComparator(startLocation));
                for (int i = 0; i < num_calcs_per_request; i++) {
                    RwStop stop = stops.get(i);
                    starts.add(stop.getCoordNav());
                    dests.add(stop.getCoordNav());
                }
            }

            // The matrix call returns its result directly, so this thread waits for it before
            // continuing.
            RwTravelMatrix returnMatrix = RwTaskGeocode.getTravelMatrix(starts, dests);
            if (returnMatrix != null) {
                try {
                    routeMatrix = returnMatrix.toJSON();
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "getClientMatrix", ex, 0);
        }
        return routeMatrix;
    }

    /**
     * Counts whole days from d1 to d2; convert truncates, so 36 hours gives 1 and a d2 earlier
     * than d1 gives a negative count.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return diffDays;
    }

    /**
     * The bounds are strict, so a latitude of exactly ±90 or a longitude of exactly ±180 counts as
     * invalid, while 0,0 passes.
     */
    private boolean isValidCoord(Location ll) {
        L.d("isValid " + ll.getLatitude() + ll.getLongitude());
            return ll.getLatitude() > -90 && ll.getLatitude() < 90 && ll.getLongitude() > -180 && ll.getLongitude() < 180;
    }

    /**
     * Sends the request JSON as soon as the socket opens and treats the first text message as the
     * whole reply. Once closeSocket has run, onClosing and onFailure no longer call the callback.
     */
    private class RwOptSocketListener extends WebSocketListener {
        private final String mJson;
        private boolean mCloseCalled = false;
        private final RwSocketCallback mPromise;
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        private static final int ERROR_CLOSURE_STATUS = 4999;

        public RwOptSocketListener(String json, RwSocketCallback callback) {
            this.mJson = json;
            this.mPromise = callback;
        }

        /**
         * The flag is set before close is tried and any exception is swallowed, so a throwing
         * close still counts as closed.
         */
        private void closeSocket(WebSocket webSocket, int status, String reason) {
            if (!mCloseCalled) {
                mCloseCalled = true;
                try {
                    webSocket.close(status, reason);
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
            // A server-initiated close before any reply is reported as a failure that carries the
            // close code and reason.
            if (!mCloseCalled && null != mPromise)
                mPromise.onFailure(new Exception("socket closed before a reply: " + code + " " + reason));
            closeSocket(webSocket, NORMAL_CLOSURE_STATUS, "reason");
        }

        @Override
        public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
            if (null != mPromise)
                mPromise.onResponse(text);
            closeSocket(webSocket, NORMAL_CLOSURE_STATUS, "reason");
        }

        @Override
        public void onOpen(WebSocket webSocket, @NotNull Response response) {
            webSocket.send(mJson);
        }

        /**
         * A binary message closes the socket without calling the callback, so the caller then gets
         * neither a reply nor a failure from this listener.
         */
        @Override
        public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
            closeSocket(webSocket, NORMAL_CLOSURE_STATUS, "reason");
        }

        @Override
        public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, Response response) {
            // A transport failure is passed on, logged and closed with ERROR_CLOSURE_STATUS only
            // if no close has happened yet.
            if (!mCloseCalled) {
                if (null != mPromise)
                    mPromise.onFailure(t);
                RwLog.log(TAG, "onFailure: " + t.getMessage(), 1);
                closeSocket(webSocket, ERROR_CLOSURE_STATUS, "reason");
            }
        }
    }

    public interface RwSocketCallback {
        void onFailure(@NonNull Throwable t);

        void onResponse(@NonNull String data);
    }

    /**
     * Builds a new OkHttpClient for each call, with a 15-second connect timeout and a 175-second
     * read timeout, and adds the AuthToken header to the upgrade request through an interceptor.
     * It returns at once; the reply arrives later through the listener on OkHttp's threads.
     */
    private void optSocket(
            String authToken,
            String url,
            String json,
            RwSocketCallback promise
    ) {
        try {
            // Create socket factory
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(175, TimeUnit.SECONDS)
                    .addInterceptor(new CurlInterceptor(new HttpLoggingInterceptor.Logger() {
                        @Override
                        public void log(@NotNull String message) {
                            L.d( "Curl call " + message);
                        }
                    }))
                    .addInterceptor(chain -> {
                        Request newRequest;
                        Request originalRequest = chain.request();
                        newRequest = originalRequest.newBuilder().addHeader("AuthToken", authToken).build();
                        okhttp3.Response response = chain.proceed(newRequest);
                        return response;
                    })
                    .build();

            // Connect to web socket
            Request request = new Request.Builder().url(url).build();
            RwTaskOptimize.RwOptSocketListener socketListener = new RwTaskOptimize.RwOptSocketListener(json, promise);
            client.newWebSocket(request, socketListener);

            // Shutting down the executor stops it from taking new tasks, so this client is not
            // reused after the socket it has already started.
            client.dispatcher().executorService().shutdown();
        } catch (Exception ex) {
            RwLog.log("RwTaskOpt.optSocket", "Unhandled: " + url, ex, 0);
            // A setup exception goes to the same onFailure path, which in performOptimize can
            // trigger the retry.
            promise.onFailure(ex);
        }
    }

    /**
     * Construction starts all the work; the instance is not kept by the caller.
     */
    public static void optimize(RwPromise promise) {
        new RwTaskOptimize(promise);
    }

    @FunctionalInterface
    private interface OptimizeCallback {
        void onResponse(Resource<JSONObject> response);
    }

    /**
     * Checks the reply in order. An empty reply gives a missing-body error, and text that is not
     * JSON or lacks an integer "code" gives a malformed-body error. A code other than 200 gives an
     * HTTP error with that code. An AAROUTE object whose parsed _violations equals 4 gives a
     * malformed-body error. Anything else succeeds with the whole object.
     */
    private void performOptimize(
            @NonNull String authToken,
            @NonNull JSONObject json,
            boolean alreadyRetriedRequestIfNecessary,
            @NonNull OptimizeCallback callback
    ) {
        // json is declared non-null, so the instanceof test passes and the instrumented toString
        // is used.
        String requestJson = json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString();
        String url = RwConstants.coreUriSock() + "/opt/optimize";
        optSocket(
                authToken,
                url,
                requestJson,
                new RwSocketCallback() {
                    @Override
                    public void onResponse(@NonNull String response) {
                        if (TextUtils.isEmpty(response)) {
                            callback.onResponse(new Error<>(
                                    new RequestErrorInfo(RequestErrorReason.RESPONSE_MISSING_BODY_ERROR)
                            ));
                            return;
                        }

                        JSONObject object;
                        try {
                            object = new JSONObject(response);
                        } catch (JSONException e) {
                            callback.onResponse(new Error<>(
                                    new RequestErrorInfo(RequestErrorReason.RESPONSE_MALFORMED_BODY_ERROR, e.getMessage())
                            ));
                            return;
                        }

                        int httpStatusCode;
                        try {
                            httpStatusCode = object.getInt("code");
                        } catch (JSONException e) {
                            callback.onResponse(new Error<>(
                                    new RequestErrorInfo(RequestErrorReason.RESPONSE_MALFORMED_BODY_ERROR, "missing http code field 'code' in response")
                            ));
                            return;
                        }

                        if (httpStatusCode != 200) {
                            callback.onResponse(new Error<>(
                                    new RequestErrorInfo(httpStatusCode)
                            ));
                            return;
                        }

                        // Check for route violations
                        JSONObject routeObject = object.optJSONObject("AAROUTE");
                        if (null != routeObject) {

                            try {
                                RwRoute route = new RwRoute(routeObject);
                                if (route._violations == 4) {
                                    callback.onResponse(new Error<>(
                                            new RequestErrorInfo(RequestErrorReason.RESPONSE_MALFORMED_BODY_ERROR, "route violations")
                                    ));
                                    return;
                                }
                            } catch (JSONException | ParseException e) {
                                // not treated as a failure, only logged
                                RwLog.log(
                                        TAG,
                                        "optimize success but unable to parse route: " + e.getMessage(),
                                        2
                                );
                            }
                        }

                        callback.onResponse(new Success<>(object));
                    }

                    @Override
                    public void onFailure(@NonNull Throwable error) {

                        // Retries only once, because the retry passes true, and only within 75
                        // seconds of _startTime. A failure at 30 seconds retries; a failure at 80
                        // seconds, or a second failure, is wrapped as an error.
                        // UnknownHostException becomes NETWORK_ERROR, which preOptimize maps to
                        // 502.
                        if (
                                DateTime.now().getMillis() - _startTime.getMillis() < (75 * 1000) &&
                                        !alreadyRetriedRequestIfNecessary
                        ) {
                            performOptimize(
                                    authToken,
                                    json,
                                    true,
                                    callback
                            );
                        } else {
                            // Wrap the error
                            if (error instanceof UnknownHostException) {
                                callback.onResponse(new Error<>(
                                        new RequestErrorInfo(RequestErrorReason.NETWORK_ERROR, error.getMessage())
                                ));
                            } else {
                                callback.onResponse(new Error<>(
                                        new RequestErrorInfo(
                                                RequestErrorReason.OTHER_ERROR,
                                                "socket failure: " + error.getMessage()
                                        )
                                ));
                            }
                        }
                    }
                });
    }

    /**
     * Clears the app's in-progress flags, then tells the promise. Each success raises the stored
     * review counter by one and each failure resets it to 0. The success branch reads
     * route._routeId without a null check, so route must be non-null when _isSuccess is true.
     */
    protected void onPostExecute(RwRoute route) {

        RwApp app = RwApp.current;
        app._inProgressOpt = false;
        app._manualSyncInProcess = false;

        if (null != onComplete)
            onComplete.onComplete(_isSuccess, _httpCode);

        if (_isSuccess) {
            RwPrefUtils.setIsSpotOptComplete(true);

            int nAppReviewOptCount = RwPrefUtils.getAppReviewOptCount() + 1;

            RwPrefUtils.setAppReviewOptCount(nAppReviewOptCount);

            Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_OptimizeCompleted");
            intent.putExtra("routeId", route._routeId); // Optional parameters
            LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
        } else {

            RwPrefUtils.setAppReviewOptCount(0);

            UUID routeId = null;
            if (route != null) {
                routeId = route._routeId;
            }
            Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_OptimizeFailed");
            intent.putExtra("routeId", routeId); // Optional parameters
            intent.putExtra("code", _httpCode); // Optional parameters
            LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
        }
    }


    protected void preOptimize() {
        String releaseDate = "2025.06.100".substring(0, 10);
        // the version name starts with a yyyy.MM.dd date
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        try {
            Date dateValue = formatter.parse(releaseDate);
            Date today = Calendar.getInstance().getTime();
            if (dateValue == null) {
                RwLog.log(TAG, "Version date null", 0);
                return;
            }
            // A build date more than 365 days old sends a failure broadcast with code 10022 and
            // returns without onPostExecute. In that case the promise is not called and the
            // in-progress flags are not cleared here.
            long days = getDifferenceDays(dateValue, today);
            if (days > 365) {
                RwLog.log(TAG, "Version date: " + dateValue.toString() + "\nCurrent date: " + today.toString(), 1);
                Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_OptimizeFailed");
                intent.putExtra("code", 10022); // Optional parameters
                LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
                return;
            }
        } catch (Exception ex) {
            // After a date error, the failure broadcast with code 402 is sent, but execution then
            // continues into the optimization below.
            RwLog.log(TAG, "Pre optimize error", ex, 0);
            Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_OptimizeFailed");
            intent.putExtra("code", 402); // Optional parameters
            LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
        }

        _startTime = DateTime.now();
        try {
            // Resets the live route's violations and replaces its work schedule with a single
            // interval from _schedStart to _schedFinish before the copy is made, so the request
            // carries these values.
            _route._violations = 0;

            _route._workSchedule.clear();
            _route._workSchedule.add(new Interval(_route._schedStart, _route._schedFinish));

            if (_activeStops.size() > 0) {

                _route.updateStartPoint();

                RwRoute routeClone = (RwRoute) _route.copy();

                // don't send everything
                routeClone._stops = _activeStops;

                // create fake model to convert to JSON
                RwModel model = RwModel.getLocalDeltas();


                JSONObject routeClientMatrix = null;

                model.activeRoute = routeClone;
                model.lastSync = RwPrefUtils.getLastSync();
                model.jobId = _jobId;

                // check for location before optimize
                Location cl = RwLocationService.userLocation;
                // With no known user location, the request goes without user coordinates. An
                // out-of-range location instead stops here with code 998 and posts failure.
                if (cl != null) {
                    if (!isValidCoord(cl)) {
                        _httpCode = 998;
                        _isSuccess = false;
                        onPostExecute(_route);
                        return;
                    }
                    model.userLat = cl.getLatitude();
                    model.userLng = cl.getLongitude();
                }

                JSONObject js = model.toJsonOpt();

                routeClientMatrix = getClientMatrix(_route, _activeStops);
                if (routeClientMatrix != null) {
                    js.put("tmatrix", routeClientMatrix);
                }

                // The login status manager supplies the auth token to performOptimize and routes
                // its Resource back here. On success, the app model is updated from the reply via
                // fromJsonOpt before onPostExecute runs.
                RwApp.current.loginStatusManager.<JSONObject>performAuthorizedRequest(
                        (authToken, apiHelper, registerCallback) -> performOptimize(authToken, js, false, registerCallback::onResponse),
                        response -> {
                            if (response instanceof Success) {
                                this._isSuccess = true;
                                this._httpCode = 0;
                                JSONObject data = ((Success<JSONObject>)response).getData();
                                RwApp.model.fromJsonOpt(data);
                            } else {
                                this._isSuccess = false;

                                RequestErrorInfo errorInfo = ((Error<JSONObject>)response).getInfo();

                                // Turns the error reason into the numeric code that onPostExecute
                                // broadcasts: network gives 502, auth gives 403, HTTP gives the
                                // server's code and anything else gives 0.
                                switch (errorInfo.getReason()) {
                                    case NETWORK_ERROR:
                                        // 502 bad gateway
                                        this._httpCode = 502;
                                        break;
                                    case AUTH_ERROR:
                                        this._httpCode = 403;
                                        break;
                                    case HTTP_ERROR:
                                        this._httpCode = errorInfo.requireHttpCode();
                                        break;
                                    default:
                                        // Map other error types to 0
                                        this._httpCode = 0;
                                }

                                EventUtils.Companion.reportServiceError(
                                        RwEventData.RwEventAction.OPTIMIZE_REQUEST_FAILED,
                                        errorInfo
                                );
                            }

                            onPostExecute(_route);
                        }
                );
                // Returns here so that onPostExecute is called only by the response callback, not
                // a second time below.
                return;
            }
            // An empty active stop list reaches onPostExecute with _isSuccess false and _httpCode
            // 0, so the failure broadcast carries code 0.
            RwLog.log(TAG, "Optimizing Failed: No Valid Stops", 1);
        } catch (Exception ex) {
            RwLog.log(TAG, "doInBackground", ex, 0);
        }

        onPostExecute(_route);
    }
}
