/*
 * Fetches the membership record for a username and password from the service endpoint in the
 * background and installs it as the app's current membership. getMembers creates a task and starts
 * it on the shared thread pool. doInBackground posts the credentials with the device payload,
 * parses the reply into an RwMembership held in _membership and sets _isSuccess and _httpCode.
 * onPostExecute, on the main thread, stores the membership in RwApp.current only on success, then
 * notifies the optional callback.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwMembership;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

//==============================================================================

/**
 * Asynchronous task class for retrieving the membership structure for the provided cridentials.
 */
public class RwTaskMemberGet extends AsyncTask<Void, Integer, RwMembership>
{
    //--------------------------------------------------------------------------
    // members
    static final String TAG = "RwTaskMemberGet";
    /**
     * _isSuccess becomes true only after a 200 whose body parses into a membership; _httpCode
     * holds the server status or a synthetic code set by an exception handler.
     */
    boolean _isSuccess;
    int _httpCode;

    String _userName;
    String _password;
    RwMembership _membership;

    OnComplete  _callback;


    //==============================================================================
    // callback iterface

    public interface OnComplete
    {
        void onComplete(boolean isSuccess, int statusCode);
    }


    //==============================================================================
    // constructor

    public RwTaskMemberGet(String userName, String password, OnComplete callback)
    {
        _callback = callback;
        _userName = userName;
        _password = password;
    }

    //==============================================================================
    // public methods

    //------------------------------------------------------------------------------
    public static void getMembers(String userName, String password, OnComplete callback)
    {
        RwTaskMemberGet retrieve = new RwTaskMemberGet(userName, password, callback);
        retrieve.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected RwMembership doInBackground(Void... params)
    {
        String surl = "";
        String json = "";
        String strtmp = "";

        HttpURLConnection conn = null;
        try
        {
            surl = RwConstants.svcUri() + "/getMembership";

            Log.d(TAG, "surl " + surl);

            // Convert user info to json and send
            RwUserInfo userInfo   = new RwUserInfo();
            userInfo.username   = _userName;
            userInfo.password   = _password;
            userInfo.devPayload = RwPrefUtils.getDevPayload();
            String postData = json = userInfo.toJson();

            conn = RwNetUtils.GetConn60(surl);
            RwLog.log(TAG, "Calling getMembership, which should no longer be used", 0);
            RwNetUtils.postJson(conn, postData, null);

            // get the status, then get result from body
            _httpCode = RwNetUtils.getHttpStatus(conn);
            // A non-200 status is neither logged nor treated as an exception: the task returns
            // null with _isSuccess false and the server code in _httpCode.
            if(_httpCode == HttpURLConnection.HTTP_OK)
            {
                strtmp = RwNetUtils.getJsonResponse(conn);

                JSONObject jsStats = new JSONObject(strtmp);
                // The user object is optional: a reply without a "user" key still yields a
                // membership, built with a null user.
                _membership = new RwMembership(jsStats, jsStats.has("user") ? new RwUser(jsStats.getJSONObject("user"), null) : null);

                _isSuccess = true;
            }
        }
        catch (IOException ioe)
        {
            // I/O failures are reported as 502, and unexpected exceptions below as 400; in every
            // failure case _membership stays null, so null is what onPostExecute receives.
            _httpCode = 502;
            RwLog.log(TAG, surl + " \n " + _httpCode, ioe, 1);
        }
        catch (JSONException ioe)
        {
            // A body that is not valid JSON is reported as -102, and the body is appended on its
            // own line to the log message; an empty body adds nothing.
            if(!TextUtils.isEmpty(strtmp))
                strtmp = "\n" + strtmp;
            _httpCode = -102;
            RwLog.log(TAG, surl + ": " + strtmp, ioe, 0);
        }
        catch(Exception ex)
        {
            _httpCode = 400;
            RwLog.log(TAG, surl, ex, 0);
        }
        finally
        {
            if(conn != null){
                conn.disconnect();
            }
        }

        return _membership;
    }

    @Override
    protected void onPostExecute(RwMembership result)
    {
        if(_isSuccess)
        {
            RwApp.current.membership = result;
        }

        // The callback is optional; passing null still runs the request and still updates
        // RwApp.current.membership on success.
        if(_callback != null)
        {
            _callback.onComplete(_isSuccess, _httpCode);
        }
    }
}

//==============================================================================
