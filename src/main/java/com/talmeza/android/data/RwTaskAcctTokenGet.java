/*
 * Fetches an auth token from the core getToken endpoint using the stored user id and password,
 * either synchronously through getToken() or on a background thread through getTokenAsync().
 * getToken always returns a RwTokenResult. It sets the status only when a request was answered and
 * sets the token only on a 200 reply with a body. The async task copies that result into its
 * fields, and onPostExecute hands them to the callback.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

public class RwTaskAcctTokenGet extends AsyncTask<Void, Integer, Void> {

	static final String TAG = "RwTaskAcctTokenGet";

	public interface OnComplete {
		void onComplete(boolean success, RwTokenResult tokenResult, int httpStatus);
	}
	
	OnComplete _callback;

	// Returns the HTTP status and, on success, the auth token
	public static RwTokenResult getToken() {
		// Network I/O happens on the calling thread, so on Android this must not be called from
		// the main thread.
		HttpURLConnection conn = null;

		RwTokenResult result = new RwTokenResult();

		String surl = "";
		try {
			UUID userId = RwPrefUtils.getUserId();
			String password = RwPrefUtils.getPass();
			// With no stored user id nothing is sent, and the returned result's status and token
			// are left untouched.
			if (userId != null) {
				RwUserInfo ri = new RwUserInfo();
				ri.uid = userId;
				ri.password = password;

				String reqText = ri.toJson();

				surl = RwConstants.coreUri() + "/acct/getToken";

				conn = RwNetUtils.GetConn60(surl);

				RwNetUtils.postJson(conn, reqText, null);

				result.status = RwNetUtils.getHttpStatus(conn);

				if (result.status == 200) { // Success  
					String res = RwNetUtils.getJsonResponse(conn);
					if (res != null) {
						// The body is parsed as a UUID and turned back into a string, so the token
						// always has UUID form.
						UUID u = RwTextUtils.asUUID(res);
						result.token = u.toString();
					}
				} 
				else 
					RwLog.log(TAG, surl + ": GetToken failed: " + result.status, 1); 

			}

		} catch (IOException e) {
			// Exceptions are only logged; the caller sees whatever status was set before the
			// failure.
			RwLog.log(TAG, surl, e, 1);
		} catch (Exception e) { 
			RwLog.log(TAG, surl, e, 0); 
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}

		return result;

	} 

	public static void getTokenAsync(OnComplete callback) {
		RwTaskAcctTokenGet task = new RwTaskAcctTokenGet();
		task._callback = callback;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	RwTokenResult	_tokenResult;
	int		_httpCode;
	boolean _isSuccess;

	@Override
	protected Void doInBackground(Void... params) {
		_tokenResult = getToken();
		// Success means a token was obtained, not merely a 200 status.
		_isSuccess = (_tokenResult != null) && (_tokenResult.token != null);
		_httpCode = _tokenResult.status;
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// No null check, so getTokenAsync must be given a non-null callback.
		_callback.onComplete(_isSuccess, _tokenResult, _httpCode);
	} 
	
}
