/*
 * Fetches the subscription state of one purchase from the core service on a background thread and
 * hands the outcome to a callback on the main thread. getSubInfo builds the task and runs it on
 * the shared thread pool. doInBackground calls requestInfo, which fills _httpCode, _cancelCode and
 * _purch, and onPostExecute reads those fields to report back. A status of 200 counts as success,
 * 0 means the request was never sent, and 502 or 400 mark failures.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.solviren.android.commoncore.log.L;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class RwTaskAcctSubInfo extends AsyncTask<Void, Void, Void>
{
	static final String TAG = "RwTaskAcctSubInfo";

	//input
	OnComplete _callback;
	String _sku;
	String _orderId;
	String _token;

	//output
	int _httpCode;
	/**
	 * Stays null unless a 200 response had a non-empty body that parsed, so the callback can get
	 * null even on success.
	 */
	RwPurchase _purch = null;
	/**
	 * Taken from the response's "code" member, or 0 when that member is absent.
	 */
	int _cancelCode;

	public interface OnComplete
	{
		void onComplete(boolean isSuccess, int status, int cancelCode, RwPurchase purch);
	}

	public RwTaskAcctSubInfo(String sku, String orderId, String token, OnComplete callback)
	{
		_sku = sku;
		_orderId = orderId;
		_token = token;
		_callback = callback;
	}

	public static void getSubInfo(String sku, String orderId, String token, OnComplete callback)
	{
		RwTaskAcctSubInfo ati = new RwTaskAcctSubInfo(sku, orderId, token, callback);
		ati.executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			_httpCode = requestInfo();
			// A status of 0 is not logged, because it only means inputs or the stored token were
			// missing.
			if (_httpCode != 0 && _httpCode != 200)
			{
				RwLog.log(TAG, "doInBackground: " + _httpCode, 1);
			}

			return null;
		}
		catch (Exception ex)
		{
			RwLog.log(TAG, "doInBackground", ex, 0);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Void unused)
	{
		boolean isSuccess = _httpCode == 200;
		if (_callback != null)
		{
			_callback.onComplete(isSuccess, _httpCode, _cancelCode, _purch);
		}
	}

	int requestInfo()
	{
		String surl = "";
		HttpURLConnection conn = null;
		// Starts at 400, so every early exit and any non-IO exception report a bad request unless
		// a real status is reached.
		int httpCode = HttpURLConnection.HTTP_BAD_REQUEST;

		try
		{
			// Null inputs or a missing stored token return 0, while empty values return 400, so
			// callers can tell "not attempted" from "rejected before sending".
			if(_sku == null || _orderId == null || _token == null)
			{
				return 0;
			}

			String token = RwPrefUtils.getToken();
			if(token == null)
			{
				return 0;
			}

			if(_sku.isEmpty())
			{
				RwLog.log(TAG, "_sku is empty, avoiding call", 1);
				return httpCode;
			}
			// Parameters are appended in the order sku, ord, tkn, and each is URL-encoded; for
			// example, sku "pro monthly" becomes "sku=pro+monthly".
			surl = RwConstants.coreUri() + String.format("/acct/getsub?sku=%1$s", URLEncoder.encode(_sku, "utf-8"));

			if(TextUtils.isEmpty(_orderId))
			{
				RwLog.log(TAG, "_orderId is empty, avoiding call", 1);
				return httpCode;
			}
			surl += String.format(Locale.getDefault(), "&ord=%1$s", URLEncoder.encode(_orderId, "utf-8"));

			if(TextUtils.isEmpty(_token))
			{
				RwLog.log(TAG, "_token is empty, avoiding call", 1);
				return httpCode;
			}
			surl += String.format(Locale.getDefault(), "&tkn=%1$s", URLEncoder.encode(_token, "utf-8"));

			RwUserInfo uinfo = new RwUserInfo();
			String postData = uinfo.toJson();

			L.d("surl " + surl);
			conn = RwNetUtils.GetConn60(surl);
			RwNetUtils.postJson(conn, postData, token);
			int status = RwNetUtils.getHttpStatus(conn);
			if(status == 200)
			{
				String json = RwNetUtils.getJsonResponse(conn);
				if(!TextUtils.isEmpty(json))
				{
					JSONObject jroot = new JSONObject(json);
					// Each purchase field is read only when present; "exp" becomes a DateTime from
					// epoch milliseconds, and "ar" defaults to false.
					_cancelCode = jroot.has("code") ? jroot.getInt("code") : 0;

					_purch = new RwPurchase.Builder()
								.autoRenew(jroot.optBoolean("ar", false))
								.expiresDate(jroot.has("exp") ? new DateTime(jroot.getLong("exp")) : null)
								.orderId(jroot.has("oid") ? jroot.getString("oid") : null)
								.sku(jroot.has("sku") ? jroot.getString("sku") : null)
								.build();
				}
			}

			//the status is only taken once the response was read without error
			httpCode = status;
			return httpCode;
		}
		catch(IOException ex)
		{
			httpCode = 502;
			RwLog.log(TAG, surl, ex, 1);
			return httpCode;
		}
		catch(Exception ex)
		{
			// Other exceptions, such as a JSON error after a 200, return the initial 400 because
			// httpCode was not yet overwritten.
			RwLog.log(TAG, surl, ex, 0);
			return httpCode;
		}
		finally
		{
			if(conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
