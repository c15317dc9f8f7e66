/*
 * Registers the stored user id with a username and password by posting them to the core
 * registerUser endpoint in the background, then passes the outcome to the callback on the UI
 * thread. registerAsync is the entry point. doInBackground sets _isSuccess and _httpCode, and
 * onPostExecute forwards them.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;
import android.util.Log;

import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

public class RwTaskAcctRegister extends AsyncTask<Void, Void, Void> {

	public interface OnComplete {
		void onComplete(boolean success, int httpCode );
	}

	OnComplete _callback;
	int _httpCode;
	boolean _isSuccess;
	
	String				_uname;
	String				_upass;
	
	static final String TAG = "RwTaskAcctRegister";
	
	public RwTaskAcctRegister(String uname, String upass, OnComplete callback) {
		_callback = callback;
		_uname = uname;
		_upass = upass;
	}
	
	public static void registerAsync(String uname, String upass, OnComplete callback) {
		final RwTaskAcctRegister task = new RwTaskAcctRegister(uname, upass, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Reset first, so a run that never sends a request reports false with code 0.
		_httpCode = 0;
		_isSuccess = false;

		String surl = "";
		HttpURLConnection conn = null;
		try {
			UUID userId = RwPrefUtils.getUserId(); 
			
			// Without a stored user id no request is made, and the callback gets false and 0.
			if (userId != null) {
				surl = RwConstants.coreUri() + "/acct/registerUser";
				Log.d(TAG, "surl " + surl);

				RwUserInfo ri = new RwUserInfo();
				ri.uid = userId;
				ri.username = _uname;
				// The same value is sent as both the current and the new password.
				ri.password = ri.passNew = _upass;
				
				String reqText = ri.toJson();

				conn = RwNetUtils.GetConn60(surl);

				RwNetUtils.postJson(conn, reqText, null);

				int status = RwNetUtils.getHttpStatus(conn);
				
				_httpCode = status;
				if (_httpCode == 200) {
					_isSuccess = true;
				}
				else {
					RwLog.log(TAG, "registerUser: " + surl +" \n" + String.valueOf(_httpCode), 1);
				}
				
			}
			
		}
		catch (IOException e) {
			// Failures are mapped to status-like codes: 502 for I/O and 400 for any other
			// exception.
			_httpCode = 502;
			RwLog.log(TAG, surl, e, 1);
		} catch (Exception e) { _httpCode = 400; 
								RwLog.log(TAG, surl, e, 0); }
		finally {
			if (conn != null)
				conn.disconnect();
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		RwLog.log(TAG, "onPostExecute: success: " + _isSuccess, 2);
		
		// Called without a null check, so registerAsync must be given a non-null callback.
		_callback.onComplete(_isSuccess, _httpCode);
	}

}
