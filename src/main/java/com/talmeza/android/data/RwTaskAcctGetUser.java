/*
 * Fetches the current user's record by posting to getUser with the stored auth token. If the
 * server answers 401, it gets a new token and retries once. On success the main-thread step stores
 * the user in RwApp.current, saves the pro flag and user type to preferences, and starts a
 * purchase sync. The callback always runs, with the success flag and the status code.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.billing.IabHelper;
import com.talmeza.android.billing.RwBilling;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSecureUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async retrieve user data
 * Will attempt to renew the auth token if it is expired
 */
public class RwTaskAcctGetUser extends AsyncTask<Void, Integer, RwUser> {
    static final String TAG = "RwTaskAcctGetUser";
    int _httpCode;
    IabHelper.OnGetUserFinished _callback;
    boolean _isSuccess;
    RwUser _user;
    UUID _userId;

    public RwTaskAcctGetUser(UUID userId, IabHelper.OnGetUserFinished callBack) {
        _userId = userId;
        _callback = callBack;
    }

    /**
     * Starts the task on the thread pool executor
     */
    public static void getUserAsync(UUID userId, IabHelper.OnGetUserFinished callBack) {
        RwTaskAcctGetUser task = new RwTaskAcctGetUser(userId, callBack);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected RwUser doInBackground(Void... params) {
        String surl = "";

        HttpURLConnection conn = null;
        String jsonResp = "";

        try
        {
            // If no token is available, the token result's status becomes the reported code and no
            // request is sent; _user is still null at that point.
            RwTokenResult tokenResult = RwSecureUtils.getToken();
            String token = tokenResult.token;
            if (token == null) {
                _httpCode = tokenResult.status;
                RwLog.log("RwTaskAcctGetUser.doInBackground", "code:" + _httpCode + ", token == null, \n", 1);
                return _user;
            }

            surl = RwConstants.coreUri() + "/acct/getUser";
            Log.d(TAG, "surl " + surl);
            RwUserInfo uInfo = new RwUserInfo();
            // The body carries only the developer payload; the bearer token is passed separately
            // to postJson.
            uInfo.devPayload = RwPrefUtils.getDevPayload();
            String jsonPayload = uInfo.toJson();

            jsonResp = "";
            conn =  RwNetUtils.GetConn60(surl);
            RwNetUtils.postJson(conn, jsonPayload, token);
            int status = RwNetUtils.getHttpStatus(conn);
            _httpCode = status;

            if (status == HttpURLConnection.HTTP_OK) {
                jsonResp = RwNetUtils.getJsonResponse(conn);

                JSONObject json = new JSONObject(jsonResp);
                _user = new RwUser(json);
                _isSuccess = true;
            }
            else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                //Renew auth token
                conn.disconnect();
                // Two failure forms: a null result keeps 401 as the reported code, while a result
                // with a null token reports that result's status.
                RwTokenResult newToken = RwSecureUtils.getNewToken();
                if (newToken == null) {
                    RwLog.log(TAG, "FAILED TO GET NEW TOKEN", 1);
                }
                else if (newToken.token == null) {
                    _httpCode = newToken.status;
                    RwLog.log(TAG, "FAILED TO GET NEW TOKEN", 1);
                }
                else {
                    token = newToken.token;

                    conn =  RwNetUtils.GetConn60(surl);
                    // Caching is turned off only on the retry connection, not on the first
                    // attempt.
                    conn.setUseCaches(false);
                    RwNetUtils.postJson(conn, jsonPayload, token);
                    status = RwNetUtils.getHttpStatus(conn);
                    _httpCode = status;

                    // A non-200 answer to the retry leaves _isSuccess false and reports that
                    // status.
                    if (status == HttpURLConnection.HTTP_OK) {
                        jsonResp = RwNetUtils.getJsonResponse(conn);

                        JSONObject json = new JSONObject(jsonResp);
                        _user = new RwUser(json);
                        _isSuccess = true;
                    }
                }

            }

            // Logs the final code for every outcome that finishes without an exception, successes
            // included.
            Log.e(TAG, "Background " + _httpCode);
        }
        catch (IOException ex) {
            if (conn != null) {
                conn.disconnect();
            }
            _httpCode = 502;
            RwLog.log(TAG, String.format(Locale.US, "GetUser err: %1$s", surl), ex, 1);
        }
        catch (JSONException ex) {
            // A newline is added in front so a non-empty response body starts on its own line in
            // the log.
            if (!TextUtils.isEmpty(jsonResp)) { jsonResp = "\n" + jsonResp; }
            // A negative code marks a body that could not be parsed and cannot collide with a real
            // HTTP status.
            _httpCode = -102;
            RwLog.log(TAG, surl + ": " + jsonResp, ex, 0);
        }
        catch (Exception e2) {
            _httpCode = 400;
            RwLog.log(TAG, surl, e2, 0);
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return _user;
    }


    @Override
    protected void onPostExecute(RwUser result) {
        // Any exception while applying the user is swallowed, so the callback below still runs.
        try {

            if (_isSuccess) {
                RwApp.current.user = _user;
                RwPrefUtils.setIsPro(_user._isPro);
                RwPrefUtils.setUserType(_user._userType);
                RwBilling.syncPurchases(null);
            }

        }
        catch (Exception ex) {
            //just ignore
        }

        // Called on every path, success or failure; _callback is used without a null check, so it
        // must be supplied.
        _callback.onGetUserFinished(_isSuccess, _httpCode);

    }
}
