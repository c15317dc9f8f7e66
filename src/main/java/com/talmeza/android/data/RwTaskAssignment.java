/*
 * Sends a route assignment change to the core service with an authenticated PUT and reports
 * success and the HTTP status to a callback on the main thread. The one-argument updateAssignment
 * reads the stored token and falls back to an immediate failure callback. The two-argument form
 * builds the task, and doInBackground sends the JSON built by getPayload.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwAssignment;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONStringer;

public class RwTaskAssignment extends AsyncTask<Void, Integer, Boolean>
{
	static final String TAG = "RwTaskAssignment";

	//interface
	public interface OnAssignmentUpdateComplete
	{
		void onComplete(boolean isSuccess, int status);
	}

	//input
	String _uinfoJson;
	String _token;
	RwAssignment _assignment;
	OnAssignmentUpdateComplete _callback;

	//output
	boolean _isSuccess;
	int _httpCode;

	public static void updateAssignment(RwAssignment fast, OnAssignmentUpdateComplete callback)
	{
		String token = RwPrefUtils.getToken();
		if(token != null && !token.isEmpty())
		{
			updateAssignment(fast, token, callback);
		}
		else
		{
			// With no stored token, the callback runs at once on the calling thread with status 0.
			callback.onComplete(false, 0);
		}
	}

	public static void updateAssignment(RwAssignment fast, String token, OnAssignmentUpdateComplete callback)
	{
		// A null token starts nothing, and the callback is never invoked.
		if(token != null)
		{
			RwTaskAssignment task = new RwTaskAssignment();
			RwUserInfo uinfo = new RwUserInfo();
			uinfo.token = token;
			task._uinfoJson = uinfo.toJson();
			task._token = token;
			task._assignment = fast;
			task._callback = callback;
			task.executeOnExecutor(THREAD_POOL_EXECUTOR);
		}
	}

	String getPayload()
	{
		String postData;

		try
		{
			// Builds one JSON object of route id, user ids and the numeric assignment code; any
			// exception yields a null payload.
			JSONStringer jlist = new JSONStringer().object();

			jlist.key("rid").value(_assignment.getRouteId());
			jlist.key("did").value(_assignment.getUserId());
			jlist.key("tid").value(_assignment.getUserId());
			jlist.key("assign").value(_assignment.getAssignCode().getCode());

			jlist.endObject();

			postData = jlist.toString();
		}
		catch (Exception ex)
		{
			postData = null;
			RwLog.log(TAG, "getPayload", ex, 0);
		}

		return postData;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		String surl = "";
		HttpURLConnection conn = null;

		try
		{
			surl = RwConstants.coreUri() + "/routes/assign";

			String postData = getPayload();

			conn = RwNetUtils.GetConn60(surl);
			RwNetUtils.putJson(conn, postData, _token);
			_httpCode = RwNetUtils.getHttpStatus(conn);
			// Only 200 counts as success; other statuses leave _isSuccess false but are still
			// passed to the callback.
			if(_httpCode == 200)
			{
				_isSuccess = true;
			}
		}
		catch(IOException ex)
		{
			// Network errors report 502, and any other exception reports 400.
			_httpCode = 502;
			RwLog.log(TAG, Integer.toString(_httpCode), ex, 1);
		}
		catch(Exception ex)
		{
			_httpCode = 400;
			RwLog.log(TAG, surl, ex, 0);
		}
		finally
		{
			if(conn != null)
			{
				conn.disconnect();
			}
		}

		return _isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess)
	{
		if(_callback != null)
		{
			_callback.onComplete(_isSuccess, _httpCode);
		}
	}
}
