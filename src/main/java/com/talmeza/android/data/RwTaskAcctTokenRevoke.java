/*
 * Revokes the stored session token on the server off the UI thread and reports the outcome to a
 * callback. The static invalidateSessions creates a task, stores the callback and starts it on the
 * shared thread pool. doInBackground runs the instance invalidateSessions, which posts to the
 * deactivateSession endpoint and records success in _isSuccess. onPostExecute then passes the
 * success flag, the result object and its status to the callback on the main thread.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

//==============================================================================

/**
 * Asynchronous task class for deactivating the current session token.
 */
public class RwTaskAcctTokenRevoke extends AsyncTask<Void, Integer, Void>
{
    //--------------------------------------------------------------------------
    // members
    static final String TAG = "RwTaskAcctTokenRevoke";
    /**
     * Set only when the deactivation request returns 200; a missing token, another status or an
     * exception leaves it false.
     */
    boolean _isSuccess;
    int _httpCode;
    RwTokenResult _tokenResult;

    OnComplete  _callback;
    String      _seshId;


    //==============================================================================
    // callback interface

    public interface OnComplete
    {
        void onComplete(boolean isSuccess, RwTokenResult tokenResult, int statusCode);
    }


    //==============================================================================
    // public methods

    //------------------------------------------------------------------------------
    public static void invalidateSessions(String seshId, OnComplete callback)
    {
        RwTaskAcctTokenRevoke task = new RwTaskAcctTokenRevoke();
        task._seshId = seshId;
        task._callback = callback;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        _tokenResult = invalidateSessions();
        // The status comes from the returned result, so if no token is stored or the request
        // throws before a status is read, the callback gets whatever status a new RwTokenResult
        // starts with.
        _httpCode = _tokenResult.status;
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Inform callback of result
        _callback.onComplete(_isSuccess, _tokenResult, _httpCode);
    }


    //------------------------------------------------------------------------------
    public RwTokenResult invalidateSessions()
    {
        RwTokenResult result = new RwTokenResult();
        String surl = "";
        HttpURLConnection conn = null;
        try
        {
            // The session id sent to the server is read from the stored token at run time; a null
            // token ends the method early and no request is made.
            String seshId = RwPrefUtils.getToken();
            if(seshId == null)
            {
                return result;
            }

            surl = RwConstants.coreUri() + "/account/deactivateSession?seshId=" + seshId;

            conn = RwNetUtils.GetConn60(surl);
            RwNetUtils.postJson(conn, "", null);

            // get the status
            result.status = RwNetUtils.getHttpStatus(conn);
            if(result.status == HttpURLConnection.HTTP_OK)
            {
                _isSuccess = true;
            }
            else
            {
                RwLog.log(TAG, surl + ": GetToken failed: " + result.status, 1);
            }
        }
        catch (IOException ioe)
        {
            // Exceptions are logged and swallowed, so the result is still returned and the
            // connection is still closed in the finally block; I/O failures log at level 1,
            // anything else at level 0.
            RwLog.log(TAG, surl, ioe, 1);
        }
        catch(Exception ex)
        {
            RwLog.log(TAG, surl, ex, 0);
        }
        finally
        {
            if(conn != null){
                conn.disconnect();
            }
        }
        return result;
    }
}
