/*
 * Reports to the core service, fire and forget, that the user has seen a given note, and on a 200
 * reply clears the note link on the current app user. Nothing runs when no session token is
 * stored. Errors are only logged, and no result goes back to the caller.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.solviren.android.commoncore.log.L;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Random;

public class RwTaskLogNote extends AsyncTask<Void, Integer, Void>
{
	static final String TAG = "RwTaskLogNote";

	//input
	int _noteId;

	//output
	boolean _isSuccess;
	int _httpCode;

	public RwTaskLogNote(int nid)
	{
		_noteId = nid;
	}

	public static void logNote(int noteId)
	{
		RwTaskLogNote ati = new RwTaskLogNote(noteId);
		ati.executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		String surl = "";
		String logUrl = "";
		HttpURLConnection conn = null;

		try
		{
			String token = RwPrefUtils.getToken();
			if(token != null)
			{
				RwUserInfo uinfo = new RwUserInfo();
				String postData = uinfo.toJson();

				Random rn = new Random();
				// A fresh random salt makes each request URL differ; the session token travels in
				// the query string, and postJson gets null in its place.
				long salt = rn.nextLong();
				surl = RwConstants.coreUri() + String.format(Locale.getDefault(), "/users/userNote?txtSeshId=%1$s&nid=%2$s&salt=%3$s", token, _noteId, salt);
				//the session token is kept out of the logs
				logUrl = token.isEmpty() ? surl : surl.replace(token, "***");
				L.d("surl " + logUrl);

				conn = RwNetUtils.GetConn60(surl);
				RwNetUtils.toCurlRequest(conn, postData.getBytes());

				RwNetUtils.postJson(conn, postData, null);
				_httpCode = RwNetUtils.getHttpStatus(conn);
				if(_httpCode == 200)
				{
					// Only the in-memory user object changes; nothing is written to preferences
					// here.
					RwUser user = RwApp.current.user;
					if(user != null)
					{
						user.noteUrl = null;
					}
				}
			}
		}
		catch(IOException ex)
		{
			RwLog.log(TAG, logUrl, ex, 1);
		}
		catch(Exception ex)
		{
			RwLog.log(TAG, logUrl, ex, 0);
		}
		finally
		{
			if(conn != null)
			{
				conn.disconnect();
			}
		}

		return null;
	}
}
