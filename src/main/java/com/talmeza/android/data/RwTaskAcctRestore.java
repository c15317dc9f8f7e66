/*
 * Restores an account from a purchase on a background thread. restoreAsync starts the task on the
 * shared thread pool. doInBackground posts the user id, proof of purchase and SKU as JSON to the
 * core restoreUser endpoint and parses any returned user. onPostExecute then hands the success
 * flag, the user and the HTTP status to the callback on the UI thread.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.solviren.android.commoncore.log.L;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONObject;

/* async task to restore a TalmeZa account. */

public class RwTaskAcctRestore extends AsyncTask<Void, Integer, RwUser> {

	public interface OnComplete {

		void onComplete(boolean success, RwUser restoredUser, int httpCode);
	}

	final static String TAG = "RwTaskAcctRestore";

	String _ptoken;
	String _sku;
	UUID _userId;

	RwUser _user;

	OnComplete _callback;
	int _httpCode;

	/**
	 * True only when the server answered 200 and sent a body.
	 */
	boolean _isSuccess;

	public RwTaskAcctRestore(String ptoken, String sku, UUID userId, OnComplete callback) {

		_userId = userId;
		_ptoken = ptoken;
		_sku = sku;
		_callback = callback;
	}

	public static void restoreAsync(String ptoken, String sku, UUID userId, OnComplete callback) {

		RwTaskAcctRestore task = new RwTaskAcctRestore(ptoken, sku, userId, callback);

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@Override
	protected RwUser doInBackground(Void... params) {

		String surl = "";
		HttpURLConnection httpConn = null;

		try {

			surl = RwConstants.coreUri() + "/acct/restoreUser";
			L.d("surl %s", surl);

			RwUserInfo ui = new RwUserInfo();
			ui.uid = _userId;
			ui.proofOfPurch = _ptoken;
			ui.sku = _sku;
			String json = ui.toJson();

			httpConn = RwNetUtils.GetConn60(surl);

			RwNetUtils.postJson(httpConn, json, null);
			_httpCode = RwNetUtils.getHttpStatus(httpConn);

			// Both 200 and 406 carry a user body that is parsed, but only 200 counts as success,
			// so a 406 returns a user with success false. Other codes leave the user null and
			// success false.
			if (_httpCode == HttpURLConnection.HTTP_OK || _httpCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {

				String jsonResp = RwNetUtils.getJsonResponse(httpConn);
				if (jsonResp != null) {

					JSONObject jo = new JSONObject(jsonResp);
					_user = new RwUser(jo, null);

					_isSuccess = _httpCode == HttpURLConnection.HTTP_OK;

				} else {

					_isSuccess = false;
				}
			}

		} catch (IOException ioex) {

			// I/O errors map to 502, and any other exception, such as unparsable JSON, maps to
			// 400; in both cases success stays false.
			_httpCode = HttpURLConnection.HTTP_BAD_GATEWAY;

			RwLog.log(TAG, surl, ioex, 1);

		} catch (Exception ex) {

			_httpCode = HttpURLConnection.HTTP_BAD_REQUEST;

			RwLog.log(TAG, surl, ex, 0);

		} finally {

			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return _user;
	}

	@Override
	protected void onPostExecute(RwUser result) {

		if (_callback != null) {

			// result is the user returned by doInBackground and may be null.
			_callback.onComplete(_isSuccess, result, _httpCode);
		}
	}
}
