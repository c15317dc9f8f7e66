/*
 * Sends the phone user's current location to the core service's /users/driverping endpoint as
 * query parameters, but only when the position has changed since the last successful ping.
 * pingLocation starts a task on the thread pool. doInBackground reads the shared location from
 * RwLocationService, rounds it, compares it with the static last-sent fix and, if it differs and
 * an auth token exists, issues the request. The static fields are shared by all tasks, so repeated
 * calls with an unchanged position send nothing.
 */
package com.talmeza.android.data;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSecureUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 *  Posts the PHONE users location to the web.
 */
public class RwTaskUserPing extends AsyncTask<Void, Void, Void> {

    static final String TAG = "RwTaskUserPing";

    //  last fix that was sent successfully
    static double lastLatFix = 0;
    /**
     * These are updated only after a 200 reply, so a failed ping is retried on the next call with
     * the same position.
     */
    static double lastLngFix = 0;

    public static void pingLocation()
    {
        RwTaskUserPing task = new RwTaskUserPing();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        HttpURLConnection conn = null;                  //  the connection object
        String surl = "";

        try {

            Location loc = RwLocationService.userLocation;
            double latFix = 0;
            double lngFix = 0;
            // A null location, or a zero latitude or longitude, leaves both fixes at 0. The check
            // below treats that as no fix and sends nothing.
            if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {

                //  round the numbers so they will match for filtering
                latFix = RwTextUtils.round(loc.getLatitude(), 4);
                lngFix = RwTextUtils.round(loc.getLongitude(), 4);
            }

            //  new fix?
            boolean isNewFix = latFix != 0 && lngFix != 0 && (latFix != lastLatFix || lngFix != lastLngFix);
            if (isNewFix) {

                surl = "";
                String token = RwSecureUtils.getToken().token;

                // Without a token no request is made and the last fix is kept, so the ping is
                // retried on the next call with the same position.
                if (token != null) {

                    //   ping the server
                    //  Locale.US keeps '.' as the decimal separator
                    String fmt = "?suid=%1$s&slat=%2$,.4f&slng=%3$,.4f";
                    // Coordinates never reach 1000, so the grouping flag adds no separators: a
                    // latFix of 47.6062 formats as 47.6062.
                    String args = String.format(Locale.US, fmt, RwPrefUtils.getUserId(), latFix, lngFix);
                    surl = RwConstants.coreUri() + "/users/driverping" + args;

                    Log.d(TAG, "surl " + surl);

                    //  Send the location to the server.
                    conn = RwNetUtils.GetConn60(surl);
                    RwNetUtils.setGetHeaders(conn, token);
                    RwNetUtils.toCurlRequest(conn, null);
                    int status = RwNetUtils.getHttpStatus(conn);
                    if (status == HttpURLConnection.HTTP_OK)  //200 = OK.
                    {
                        lastLatFix = latFix;
                        lastLngFix = lngFix;
                    } else {
                        Log.e(TAG, "Ping failed. Code:" + status + ", surl:" + surl);
                    }
                }
            }

        } catch (Exception e) {
            RwLog.log(TAG, surl, e, 0);
        } finally {

            if (conn != null) conn.disconnect();
        }
        return null;
    }

}
