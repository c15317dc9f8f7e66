/*
 * Requests a password reset for a username on a background thread and reports the outcome on the
 * UI thread. resetRequest starts the task on the shared thread pool, and doInBackground posts the
 * username as JSON to the core ResetPassRequest endpoint through reqResetPass. onPostExecute then
 * passes the HTTP status to the callback, counting only 200 and 202 as success.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/* async task to request a password reset. */

public class RwTaskAcctReset extends AsyncTask<Void, Void, Void> {

	final static String TAG = "RwTaskRequestReset";
	int _httpCode;

	String _email;

	OnComplete _callback;

	/**
	 * Returns the HTTP status: 502 for an I/O error, 400 for any other exception, and 0 when
	 * username is null, in which case no request is sent. The username goes both URL-encoded in
	 * the query and inside the JSON body; a created connection is disconnected in finally.
	 */
	static int reqResetPass(String username) {

		int resp = 0;
		HttpURLConnection httpConn = null;

		String surl = "";
		if (username != null) {

		try {

			RwUserInfo ui = new RwUserInfo();
			ui.username = username;
			String json = ui.toJson();

			surl = RwConstants.coreUri() + "/profile/ResetPassRequest?username=" + URLEncoder.encode(ui.username, "UTF-8");

			httpConn = RwNetUtils.GetConn60(surl);

			RwNetUtils.postJson(httpConn, json, null);
			resp = RwNetUtils.getHttpStatus(httpConn);

		} catch (IOException ioex) {

			resp = HttpURLConnection.HTTP_BAD_GATEWAY;

			RwLog.log(TAG, surl, ioex, 1);

		} catch (Exception ex) {

			resp = HttpURLConnection.HTTP_BAD_REQUEST;

			RwLog.log(TAG, surl, ex, 0);

		} finally {

			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		}

		return resp;
	}


	public RwTaskAcctReset(String email, OnComplete callback) {

		_callback = callback;
		_email = email;
	}

	public interface OnComplete {
		void onComplete(boolean success, int httpCode);
	}

	public static void resetRequest(String eml, OnComplete callback) {
		RwTaskAcctReset task = new RwTaskAcctReset(eml, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			_httpCode = reqResetPass(_email);
			// Any non-zero code, including success, is logged.
			if (_httpCode != 0) {
				RwLog.log(TAG, "doInBackground: " + String.valueOf(_httpCode), 1);
			}

		} catch (Exception ex) {
			RwLog.log(TAG, "doInBackground", ex, 0);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		if (_callback != null) {
			// A null username leaves the code at 0, which reports failure.
			if (_httpCode == HttpURLConnection.HTTP_OK || _httpCode == HttpURLConnection.HTTP_ACCEPTED) {

				_callback.onComplete(true, _httpCode);

			} else {

				_callback.onComplete(false, _httpCode);
			}
		}
	}
}
