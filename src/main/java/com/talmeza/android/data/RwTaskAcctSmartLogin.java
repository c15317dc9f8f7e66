/*
 * Logs a user in on a background thread by posting credentials and a device payload as JSON, then
 * applies the outcome on the main thread. doInBackground fills the fields _membership, _userId,
 * _httpCode and _isSuccess, and onPostExecute reads those fields. A returned membership is placed
 * on the app object. Only a 200 response also saves account details and flags to preferences, sets
 * the user id and pro state, and syncs purchases.
 */
package com.talmeza.android.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.billing.RwBilling;
import com.talmeza.android.model.RwMembership;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RwTaskAcctSmartLogin extends AsyncTask<Void, Integer, RwMembership> {

	static final String TAG = "RwTaskAcctSmartLogin";

	String _userName;
	String _password;

	public RwTaskAcctSmartLogin(String userName, String password, OnComplete callback) {
		_callback = callback;
		_userName = userName;
		_password = password;
	}

	public interface OnComplete {
		void onComplete(boolean success, UUID userId, int httpStatus);
	}
	
	OnComplete _callback;

	public static void smartLogin(String userName, String password, OnComplete callback) {
		RwTaskAcctSmartLogin task = new RwTaskAcctSmartLogin(userName, password, callback);
		// Uses the thread pool executor so this login can run alongside other AsyncTasks rather
		// than queue behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	RwMembership	_membership;
	UUID	_userId;
	/**
	 * Holds the HTTP status, or a local code when the request throws: 502 for I/O errors, -102 for
	 * unparseable JSON, and 400 for any other exception.
	 */
	int		_httpCode;
	boolean _isSuccess;

	@Override
	protected RwMembership doInBackground(Void... params) {

		HttpURLConnection conn = null;
		String sresult = "";

		String surl = "";
		String reqText = "";
		int status = 0;

		try
		{
			surl = RwConstants.coreUri() + "/acct/appLogin";
			
			try {
				Log.d(TAG, "surl " + surl);

				RwUserInfo ri = new RwUserInfo();
				ri.username = _userName;
				ri.password = _password;
				ri.devPayload = RwPrefUtils.getDevPayload();

				reqText = ri.toJson();

				// The connection is assigned before posting, so the finally block can disconnect
				// it on every path, including when an exception is thrown.
				conn = RwNetUtils.GetConn60(surl);

				RwNetUtils.postJson(conn, reqText, null);

				status = RwNetUtils.getHttpStatus(conn);
				_httpCode = status;
				
				// 406 also carries a membership body; success is set once a 200's body is read
				if ((_httpCode != 200) && (_httpCode != 406))
					;
				else {

					sresult = RwNetUtils.getJsonResponse(conn);
					JSONObject jsonObject = new JSONObject(sresult);
					
					_membership = new RwMembership(jsonObject);
					_userId = _membership.userId;
					// A 406 response still fills _membership and _userId, so the app receives the
					// membership, but _isSuccess stays false and the preferences are not written.
					_isSuccess = (_httpCode == 200);

				}

			} catch (IOException e) {
				_httpCode = 502;
				RwLog.log(TAG, surl + " \n " + _httpCode, e, 1);
			} catch (JSONException e) {
				_httpCode = -102;
				RwLog.log(TAG, surl + ": " + (!TextUtils.isEmpty(sresult)?"\n" + sresult:""), e, 0);
			} catch (Exception e) { 
				_httpCode = 400; 
				RwLog.log(TAG, surl, e, 0);
			}

		}
		finally {
			if (conn != null)
				conn.disconnect();
		}

		
		return _membership;
	}

	@Override
	protected void onPostExecute(RwMembership result) {
		RwUser user = null;

		if (_membership != null) {
			RwApp app = RwApp.current;
			app.membership = _membership;
			user = _membership.user;
			if (user != null)
				app.user = user;
		}
		
		// Saving needs both a 200 and a user in the membership. A 200 whose body has no user still
		// reports success to the callback but saves nothing.
		if (_isSuccess && (user != null)) {
			SharedPreferences sp = RwApp.current.prefs;
			SharedPreferences.Editor editor = sp.edit();
			
				if (user._accountId != null)
					editor.putString("com.talmeza.android.data.RwConstants.USER_AcctAcctId", user._accountId.toString());
				
				if (user._memberId != null)
					editor.putString("com.talmeza.android.data.RwConstants.USER_AcctMemberId", user._memberId.toString());
			
			editor.putString("com.talmeza.android.data.RwConstants.USER_AcctName", _userName);
			editor.putString("com.talmeza.android.data.RwConstants.USER_LastGoodLogin", _userName);
			editor.putString("com.talmeza.android.data.RwConstants.USER_AcctPass", _password);
			if (user._name != null)
				editor.putString("com.talmeza.android.data.RwConstants.USER_Name", user._name);
			
			editor.putBoolean("com.talmeza.android.data.RwConstants.USER_IsNewUser", false);
			editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedSearch", true); 
			editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedOpt", true);
			editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedNav", true); 
			editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedCheck", true); 

				editor.putBoolean("com.talmeza.android.data.RwConstants.USER_BasicSkillsComplete", true); 

			editor.commit();

			if (user._userId != null)
				RwPrefUtils.setUserId(user._userId);
			RwPrefUtils.setIsPro(user._isPro);
			
			RwBilling.syncPurchases(null);
			
		}

		// The callback runs on every outcome. On failure _userId may be null and _httpCode may
		// hold one of the local error codes.
		if (_callback != null)
			_callback.onComplete(_isSuccess, _userId, _httpCode);
	} 
	
}
