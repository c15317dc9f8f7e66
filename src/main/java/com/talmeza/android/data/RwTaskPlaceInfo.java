/*
 * Looks up place details from the core search service in the background and passes the parsed
 * result to a callback on the main thread. getResult picks one of three request modes, each with
 * its own constructor, from what the given result holds: a name id, an href with query text, or
 * port info sent as a JSON body. doInBackground issues a POST for the JSON mode and a GET
 * otherwise. onPostExecute reports success whenever a result was produced.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

public class RwTaskPlaceInfo extends AsyncTask<Void, Integer, RwGeoResult>
{
	static final String TAG = "RwTaskPlaceInfo";

	//interface
	public interface OnComplete
	{
		void onComplete(boolean isSuccess, int statusCode, RwGeoResult result);
	}

	//input
	RwGeoResult m_params;
	String m_query;
	String m_href;
	long m_nameId;

	//out
	OnComplete _callback;
	int _httpCode;

	public RwTaskPlaceInfo(String href, String query, OnComplete callback)
	{
		m_query = query;
		m_href = href;
		_callback = callback;
	}

	public RwTaskPlaceInfo(long nameId, OnComplete callback)
	{
		m_nameId = nameId;
		_callback = callback;
	}

	public RwTaskPlaceInfo(RwGeoResult props, OnComplete callback)
	{
		m_params = props;
		_callback = callback;
	}

	@NonNull
	private String getParmText(String sloc, String within, String base, String langCode, String cntryCode, String token, String address, int radius)
	{
		return "addText:" + m_query
			+ ", href:" + m_href
			+ ", base:" + base + ", address:" + address + ", sloc:" + sloc
			+ ", radius:" + radius + ", within:" + within
			+ ", langCode:" + langCode + ", cntryCode:" + cntryCode
			+ ", token:" + token;
	}

	public static void getResult(RwGeoResult result, OnComplete callback)
	{
		// The order of precedence is name id, then href, then port info; if none apply, no task
		// starts and the callback is never called.
		if(result.nameId != 0)
		{
			RwTaskPlaceInfo pinfo = new RwTaskPlaceInfo(result.nameId, callback);
			pinfo.executeOnExecutor(THREAD_POOL_EXECUTOR);
		}
		else if(result.gotHREF())
		{
			RwTaskPlaceInfo pinfo = new RwTaskPlaceInfo(result.href, result.address, callback);
			pinfo.executeOnExecutor(THREAD_POOL_EXECUTOR);
		}
		else if(result.gotPortInfo())
		{
			RwTaskPlaceInfo pinfo = new RwTaskPlaceInfo(result, callback);
			pinfo.executeOnExecutor(THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected RwGeoResult doInBackground(Void... params)
	{
		String surl = "";
		RwGeoResult geo = null;

		HttpURLConnection conn = null;
		String token = null;

		try
		{
			token = RwPrefUtils.getToken();
			// m_params is set only by the RwGeoResult constructor and selects the POST body path,
			// with caching turned off.
			if(m_params != null)
			{
				surl = RwProvider.CORE_URI + "/search/place";
				String postData = m_params.toJson().toString();

				conn = RwNetUtils.GetConn60(surl);
				conn.setUseCaches(false);
				RwNetUtils.toCurlRequest(conn, postData.getBytes());
				RwNetUtils.postJson(conn, postData, token);

				_httpCode = RwNetUtils.getHttpStatus(conn);
				if(_httpCode == 200)
				{
					String json = RwNetUtils.getJsonResponse(conn);
					geo = RwGeoResult.fromJsonText(json);
				}
			}
			else
			{
				if(m_nameId != 0)
				{
					// With nameId 42 and a null token, the URL ends in "?nameId=42&token=null",
					// since String.format prints null as that text.
					surl = RwProvider.CORE_URI + "/search/place?nameId=%1$d&token=%2$s";
					//arg token could be null
					surl = String.format(Locale.getDefault(), surl, m_nameId, token);
				}
				else if(!TextUtils.isEmpty(m_href))
				{
					// A null query throws here and lands in the catch, so the callback reports
					// failure.
					String query = URLEncoder.encode(m_query, "utf-8");
					String href = m_href == null || TextUtils.isEmpty(m_href) ? "" : URLEncoder.encode(m_href, "utf-8");
					surl = RwProvider.CORE_URI + "/search/place?query=%1$s&href=%2$s&token=%3$s";
					surl = String.format(Locale.getDefault(), surl, query, href, token);
				}

				conn = RwNetUtils.GetConn60(surl);
				// For GET requests the token goes both in the query string and to setGetHeaders.
				RwNetUtils.setGetHeaders(conn, token);
				RwNetUtils.toCurlRequest(conn, null);

				_httpCode = RwNetUtils.getHttpStatus(conn);
				if(_httpCode == 200)
				{
					String json = RwNetUtils.getJsonResponse(conn);
					geo = RwGeoResult.fromJsonText(json); 
				}
			}
		}
		catch(Exception ex)
		{
			//the token value is kept out of the logs
			String msg = surl == null || !TextUtils.isEmpty(surl) ? "token:" + (token != null ? "***" : null) + ", query:" + m_query + ", href" + m_href : surl;
			msg = msg + "\n" + ex.toString();

			RwLog.log(TAG, "unhandled: " + msg, 0);
		}
		finally
		{
			if(conn != null)
			{
				conn.disconnect();
			}
		}

		return geo;
	}

	@Override
	protected void onPostExecute(RwGeoResult geo)
	{
		// Success is judged by a non-null result, not by status, and the status is passed through
		// unchanged even when no result came back.
		if(_callback != null && geo != null)
		{
			_callback.onComplete(true, _httpCode, geo);
		}
		else if(_callback != null)
		{
			_callback.onComplete(false, _httpCode, null);
		}
	}
}
