/*
 * Sends an email as the uname query parameter to the server's account checkName endpoint on a
 * background thread, then reports the outcome to a callback on the UI thread. getUserNameExists
 * builds the task and runs it on the thread pool. doInBackground sends a GET and records
 * _isSuccess and _httpCode, and onPostExecute passes both to OnComplete.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Objects;

public class RwTaskUserCheck extends AsyncTask<Void, Void, Void> {
final static String TAG = "RwTaskUserCheck";
String _email;
/**
 * Stays false unless the response is 200 or 201; any other status and any exception leave it
 * false.
 */
boolean _isSuccess;
int _httpCode;

OnComplete _callback;

public RwTaskUserCheck(String email, OnComplete callback) {
    this._email = null;
    this._httpCode = 0;
    this._callback = callback;
    this._email = email;
}

public static void getUserNameExists(String email, OnComplete callback)
{
    RwTaskUserCheck task = new RwTaskUserCheck(email, callback);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}

public interface OnComplete {
    void onComplete(boolean isSuccess, int httpCode);
}

@Override
protected Void doInBackground(Void... voids) {
    HttpURLConnection conn = null;
    String uri = "";
    try {

        String emailEncode = URLEncoder.encode(_email, "utf-8");
        uri = RwConstants.coreUri() + "/account/checkName?uname=" + emailEncode;
        conn = RwNetUtils.GetConn60(uri);
        RwNetUtils.setGetHeaders(conn, null);
        RwNetUtils.toCurlRequest(conn, null);
        _httpCode = RwNetUtils.getHttpStatus(conn);
        boolean isfail =
                _httpCode != HttpURLConnection.HTTP_OK &&
                        _httpCode != HttpURLConnection.HTTP_CREATED;

        if (!isfail) {
            _isSuccess = true;
        }
        else {
            // Only 403 and 400 pass 1 as the last log argument; other failing statuses pass 0.
            boolean isSendBreadCrumbs =
                    _httpCode == HttpURLConnection.HTTP_FORBIDDEN ||
                            _httpCode == HttpURLConnection.HTTP_BAD_REQUEST;
            RwLog.log(TAG, "checkName failed: " + _httpCode + ", " + uri + "\n\n", isSendBreadCrumbs ? 1 : 0);
        }

    } catch (IOException ioe) {
        // Network errors are reported as 502 and any other exception as 400, so the callback still
        // gets a code when no response was read.
        _httpCode = HttpURLConnection.HTTP_BAD_GATEWAY;
        RwLog.log(TAG, " \n " + _httpCode, ioe, 0);
    } catch (Exception e2) {
        _httpCode = HttpURLConnection.HTTP_BAD_REQUEST;
        RwLog.log(TAG ,uri , e2, 0);
    } finally {
        // The connection is released on every path, including after an exception.
        if (!Objects.isNull(conn)) {
            conn.disconnect();
        }
    }


    return null;
}


@Override
protected void onPostExecute(Void aVoid) {
    // Runs on the UI thread after doInBackground; with no callback the result is dropped.
    if (!Objects.isNull(_callback)) {
        _callback.onComplete(_isSuccess, _httpCode);
    }
}


}
