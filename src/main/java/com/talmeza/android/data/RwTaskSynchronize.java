/*
 * Sends the app's local model changes to the server and merges the server's reply back into the
 * shared model. synchronize first passes several gates: an age limit relative to a built-in
 * version date, a pro-user check, and the presence of local deltas. It then attaches location and
 * last-sync time and issues an authorized sync request. On success the reply is merged on a
 * background thread, then the in-progress flags are cleared on the main thread and completion is
 * signalled. On failure removeLastPinAdded deletes the most recently added stop first. Callers
 * hear the outcome through the RwPromise callback and through local broadcasts.
 */
package com.talmeza.android.data;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.model.RwModel;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.RequestErrorReason;
import com.talmeza.android.network.Success;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("JavaDoc")
public class RwTaskSynchronize {

    final static String TAG = "RwTaskSynchronize";

    /**
     * Whole days from d1 to d2, truncated toward zero, and negative if d2 is earlier; 36 hours
     * gives 1.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Deletes the stop whose id is stored as the last stop from the active route. It returns true
     * only when that stop existed and a route was active. The stored id is overwritten with a
     * fixed UUID on every call, whether or not anything was removed.
     */
    private static boolean removeLastPinAdded() {
        boolean wasLastStopRemoved = false;

        UUID lastStopId = RwPrefUtils.getLastStop();
        if (lastStopId != null) {
            RwStop stop = RwStop.getStopById(lastStopId);
            if (stop != null) {
                RwRoute route = RwApp.model.activeRoute;
                if (route != null) {
                    // deleteStops takes a list, so the single stop is wrapped in one.
                    List<RwStop> stops = new ArrayList<>();
                    stops.add(stop);
                    route.deleteStops(stops);
                    wasLastStopRemoved = true;
                }
            }
        }

        lastStopId = RwTextUtils.asUUID("00000000-0000-0000-0000-000000000000");

        RwPrefUtils.setLastStop(lastStopId);

        return wasLastStopRemoved;
    }

    /**
     * Synchronizes the local model changes with the server; only available to pro users.
     */
    public static void synchronize(@NonNull RwPromise cb) {
        // Sync expiration test:  expires 1 year after the release of the current version
        final String VERSION_DATE = "2025.06.100".substring(0, "yyyy.MM.dd".length());

        // The first ten characters of the version string, the length of the "yyyy.MM.dd" pattern,
        // are parsed as a date. Syncing is refused once more than 365 whole days separate it from
        // now.
        Date versionDate;
        try {
            versionDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).parse(VERSION_DATE);

            Date currentDate = Calendar.getInstance().getTime();

            // A null parse result completes with 10022 but sends no broadcast.
            if (versionDate == null) {
                RwLog.log(TAG, "Version date null", 0);
                cb.onComplete(false, 10022);
                return;
            }

            // 365 days still syncs and 366 does not. The refusal reaches both the callback and a
            // SyncFailed broadcast with code 10022.
            if (getDifferenceDays(versionDate, currentDate) > 365) {
                RwLog.log(TAG, "Version date: " + versionDate + "\nCurrent date: " + currentDate, 1);
                cb.onComplete(false, 10022);

                // Broadcast that sync failed
                final Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_SyncFailed");
                intent.putExtra("code", 10022);
                LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
                return;
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "Synchronize", ex, 0);
            cb.onComplete(false, 0);

            // Broadcast that sync failed
            final Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_SyncFailed");
            intent.putExtra("code", 402);
            LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
        }

        // Non-pro users get code 402 through both the callback and the broadcast.
        if (!RwPrefUtils.getIsPro()) {
            cb.onComplete(false, 402);

            // Broadcast that sync failed
            final Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_SyncFailed");
            intent.putExtra("code", 402);
            LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
            return;
        }

        // Grab the local model deltas for synchronizing changes.
        final RwModel localDeltas = RwModel.getLocalDeltas();
        // Without deltas there is nothing to send; the callback gets code 0 and no broadcast is
        // sent.
        if (localDeltas == null) {
            RwLog.log(TAG, "localDeltas == null", 0);
            cb.onComplete(false, 0);
            return;
        } else {
            // Grab the user's current location for submission in the model
            final Location userLocation = RwLocationService.userLocation;
            if (userLocation != null) {
                final double userLat = userLocation.getLatitude();
                final double userLng = userLocation.getLongitude();
                // The user location is attached only when both coordinates are non-zero, while the
                // last-sync time is always attached.
                if ((userLat != 0) && (userLng != 0)) {
                    localDeltas.userLat = userLat;
                    localDeltas.userLng = userLng;
                }
            }
            localDeltas.lastSync = RwPrefUtils.getLastSync();
        }

        final RwModel localDeltasFinal = localDeltas;
        // The deltas object is the request body; the result lambda branches on whether the outcome
        // is Success.
        RwApp.current.loginStatusManager.<JsonObject>performAuthorizedRequest((requestToken, helper, callbackWrapper) -> {
            helper.syncAsync(requestToken, localDeltasFinal, callbackWrapper::onResponse);
        }, resource -> {
            if (resource instanceof Success) {
                // success
                RwPrefUtils.setLastStop(RwTextUtils.asUUID("00000000-0000-0000-0000-000000000000"));

                JsonObject data = (JsonObject) ((Success) resource).getData();
                final JSONObject jsonObject;
                try {
                    // The reply is reserialised from Gson into org.json for RwModel.fromJson, and
                    // a conversion failure throws.
                    jsonObject = new JSONObject(data.toString());
                } catch (JSONException e) {
                    throw new RuntimeException("unable to convert from gson.JsonObject to JSONObject", e);
                }

                // The model merge runs off the main thread. The flags, callback and broadcast
                // follow on the main thread only after the merge has finished.
                AsyncTask.execute(() -> {
                    RwApp.model.fromJson(jsonObject, true);

                    // Jump to the UI thread for notifying listeners
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Both flags are cleared before the callback, so listeners already see no
                        // sync in progress.
                        RwApp.current._inProgressSync = false;
                        RwApp.current._manualSyncInProcess = false;

                        cb.onComplete(true, 200);

                        // Broadcast that sync completed
                        final Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_SyncComplete");
                        LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
                    });
                });
            } else {
                // failure
                AsyncTask.execute(() -> {
                    // Remove last pin/site added to stay in line with server
                    boolean wasLastStopRemoved = removeLastPinAdded();

                    new Handler(Looper.getMainLooper()).post(() -> {
                        RwApp.current._inProgressSync = false;
                        RwApp.current._manualSyncInProcess = false;

                        RequestErrorInfo errorInfo = ((com.talmeza.android.network.Error) resource).getInfo();
                        int statusCode;
                        // A failure without an HTTP code, such as a network error, is passed on as
                        // -1 to both the callback and the broadcast.
                        if (errorInfo.getHttpCode() != null) {
                            statusCode = errorInfo.getHttpCode();
                        } else {
                            statusCode = -1;
                        }

                        // The toast appears only when a stop was actually removed, and network
                        // errors get their own message.
                        if (wasLastStopRemoved) {
                            int strId;
                            if (errorInfo.getReason() == RequestErrorReason.NETWORK_ERROR) {
                                strId = R.string.syncFailedStopRemovedNetwork;
                            } else {
                                strId = R.string.syncFailedStopRemovedOther;
                            }
                            String userMsg = RwApp.current.getString(strId);
                            Toast.makeText(RwApp.current, userMsg, Toast.LENGTH_LONG).show();
                        }

                        cb.onComplete(false, statusCode);

                        // Broadcast that sync failed
                        final Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_SyncFailed");
                        intent.putExtra("code", statusCode);
                        LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);

                        // Tracking is reported last, after the callback and the broadcast.
                        EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.SYNC_REQUEST_FAILED, errorInfo);
                    });
                });
            }
        });
    }

}
