/*
 * Asks the service endpoint, in the background, how many accounts exist for an email address, and
 * passes the number to an optional callback. getMemberCount creates a task and starts it on the
 * shared thread pool. doInBackground posts the email as the username field of a user-info JSON and
 * reads an integer reply into _acctCount. onPostExecute then reports success, status and count on
 * the main thread.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;
import android.util.Log;

import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

//==============================================================================

/**
 * Asynchronous task class for retrieving the number of accounts for the provided email.
 */
public class RwTaskMemberGetCount extends AsyncTask<Void, Void, Void>
{
    //--------------------------------------------------------------------------
    // members
    static final String TAG = "RwTaskMemberGetCount";

    String _email = null;

    boolean _isSuccess;
    int _httpCode;
    /**
     * -1 marks an unknown count: it is the starting value, and a 200 reply whose count is -1 is
     * not treated as success.
     */
    int _acctCount = -1;

    OnComplete  _callback;


    //==============================================================================
    // callback iterface

    public interface OnComplete
    {
        void onComplete(boolean isSuccess, int statusCode, int acctCount);
    }


    //==============================================================================
    // constructor

    //------------------------------------------------------------------------------
    public RwTaskMemberGetCount(String email, OnComplete callback)
    {
        _callback = callback;
        _email = email;
    }

    //==============================================================================
    // public methods

    //------------------------------------------------------------------------------
    public static void getMemberCount(String email, OnComplete callback)
    {
        RwTaskMemberGetCount task = new RwTaskMemberGetCount(email, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //------------------------------------------------------------------------------
    @Override
    protected Void doInBackground(Void... nothing)
    {
        String  surl = "";
        String  postData = "";

        HttpURLConnection conn = null;
        try
        {
            surl = RwConstants.svcUri() + "/getMemberCount";

            Log.d(TAG, "surl " + surl);

            // Convert user info to json and send
            RwUserInfo userInfo = new RwUserInfo();
            userInfo.username = _email;
            postData = userInfo.toJson();

            conn = RwNetUtils.GetConn60(surl);

            RwLog.log(TAG, "Calling getMemberCount, which should no longer be used", 0);
            RwNetUtils.postJson(conn, postData, null);

            // get the status, then get result from body
            _httpCode = RwNetUtils.getHttpStatus(conn);
            if(_httpCode == HttpURLConnection.HTTP_OK)
            {
                // Success needs both a 200 and a count other than -1, so a 200 with count 4
                // reports (true, 200, 4), while a 200 with count -1 reports (false, 200, -1).
                _acctCount = RwNetUtils.getIntResponse(conn);
                if(_acctCount != -1)
                {
                    _isSuccess = true;
                }
            }
            else
            {
                // 403 and 400 are logged at level 1 and other codes at level 0; the log message
                // includes the posted JSON.
                int logLevel = (_httpCode == HttpURLConnection.HTTP_FORBIDDEN || _httpCode == HttpURLConnection.HTTP_BAD_REQUEST) ? 1 : 0;

                RwLog.log(TAG, "getMemberCount failed: " + _httpCode + ", " + surl + "\n\n" + postData, logLevel);
            }
        }
        catch (IOException ioe)
        {
            // I/O failures become 502 and other exceptions 400, leaving _acctCount at -1 and
            // _isSuccess false, so a dropped connection reports (false, 502, -1).
            _httpCode = 502;
            RwLog.log(TAG, postData + " \n " + _httpCode, ioe, 0);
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

        return null;
    }

    //------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Void result)
    {
        if (_callback != null)
        {
            // Because _isSuccess is only set after a 200 with a count other than -1, this branch
            // passes the same status _httpCode already holds; the else branch covers every
            // failure.
            if (_isSuccess && _acctCount != -1)
            {
                _callback.onComplete(_isSuccess, HttpURLConnection.HTTP_OK, _acctCount);
            }
            else
            {
                _callback.onComplete(_isSuccess, _httpCode, _acctCount);
            }
        }
    }
}

//==============================================================================
