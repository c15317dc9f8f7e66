/*
 * Signs a user in on a background thread by posting the username, password and device payload to
 * the core login endpoint, then on the UI thread saves the returned account details and tells the
 * caller how it went. login() is the entry point. doInBackground fills _user, _userId, _httpCode
 * and _isSuccess, and onPostExecute reads them afterwards, so these fields carry the result
 * between the two threads. Failures end up in _httpCode as 502 for I/O errors, -102 for an
 * unparseable body and 400 for anything else.
 */
package com.talmeza.android.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.billing.RwBilling;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RwTaskAcctLogin extends AsyncTask<Void, Integer, RwUser> {

	static final String TAG = "RwTaskAcctLogin";

	String _userName;
	String _password;

	public RwTaskAcctLogin(String userName, String password, OnComplete callback) {
		_callback = callback;
		_userName = userName;
		_password = password;
	}

	public interface OnComplete {
		void onComplete(boolean success, UUID userId, int httpStatus);
	}
	
	OnComplete _callback;

	public static void login(String userName, String password, OnComplete callback) {
		RwTaskAcctLogin task = new RwTaskAcctLogin(userName, password, callback);
		// The shared thread pool lets this login run alongside other AsyncTasks instead of
		// queueing behind them on the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Written only in doInBackground and read only in onPostExecute, which AsyncTask runs
	 * afterwards, so no locking is used.
	 */
	RwUser	_user;
	UUID	_userId;
	int		_httpCode;
	boolean _isSuccess;

	@Override
	protected RwUser doInBackground(Void... params) {

		HttpURLConnection conn = null;
		String sresult = "";

		String surl = "";
		String reqText = "";
		int status = 0;

		try
		{
			surl = RwConstants.coreUri() + "/acct/login";
			
			try {
				Log.d(TAG, "surl " + surl);

				RwUserInfo ri = new RwUserInfo();
				ri.username = _userName;
				ri.password = _password;
				ri.devPayload = RwPrefUtils.getDevPayload();

				reqText = ri.toJson();

				conn = RwNetUtils.GetConn60(surl);

				RwNetUtils.postJson(conn, reqText, null);

				status = RwNetUtils.getHttpStatus(conn);
				_httpCode = status;
				// Only a 200 reply has its body read; any other status leaves _isSuccess false and
				// _user null, and the raw status goes to the callback.
				if (_httpCode != 200)
					;
				else {

					sresult = RwNetUtils.getJsonResponse(conn);
					JSONObject jsonObject = new JSONObject(sresult);

					_user = new RwUser (jsonObject);
					_userId = _user._userId;

					_isSuccess = true;

				}

			} catch (IOException e) {
				_httpCode = 502;
				RwLog.log(TAG, surl + " \n " + _httpCode, e, 1);
			} catch (JSONException e) {
				// A negative code cannot clash with a real HTTP status, so the caller can tell a
				// 200 with a malformed body apart from a server error.
				_httpCode = -102;
				RwLog.log(TAG, surl + ": " + (!TextUtils.isEmpty(sresult)?"\n" + sresult:""), e, 0);
			} catch (Exception e) { 
				_httpCode = 400; 
				RwLog.log(TAG, surl, e, 0);
			}

		}
		finally {
			// Sits in finally so the connection is released on every path, including the caught
			// failures.
			if (conn != null)
				conn.disconnect();
		}

		
		return _user;
	}

	@Override
	protected void onPostExecute(RwUser result) {
		// Nothing is persisted unless the 200 body parsed into a user.
		if (_isSuccess) {
			SharedPreferences sp = RwApp.current.prefs;
			SharedPreferences.Editor editor = sp.edit();
			
			if (_user != null) {
				if (_user._name != null)
					editor.putString("com.talmeza.android.data.RwConstants.USER_Name", _user._name);
				
				if (_user._accountId != null)
					editor.putString("com.talmeza.android.data.RwConstants.USER_AcctAcctId", _user._accountId.toString());
				
				if (_user._memberId != null)
					editor.putString("com.talmeza.android.data.RwConstants.USER_AcctMemberId", _user._memberId.toString());
			}
			
			editor.putString("com.talmeza.android.data.RwConstants.USER_AcctName", _userName);
			editor.putString("com.talmeza.android.data.RwConstants.USER_LastGoodLogin", _userName);
			editor.putString("com.talmeza.android.data.RwConstants.USER_AcctPass", _password);
			// commit writes synchronously, so these values are on disk before the user id and pro
			// flag are updated.
			editor.commit();

			if (_user._userId != null)
				RwPrefUtils.setUserId(_user._userId);
			// Publishes the user on RwApp.current and stores its pro flag in the same step.
			RwPrefUtils.setIsPro((RwApp.current.user = _user)._isPro);
			
			RwBilling.syncPurchases(null);
			
		}

		// The callback is optional and runs on both success and failure.
		if (_callback != null)
			_callback.onComplete(_isSuccess, _userId, _httpCode);
	} 
	
}
