/*
 * Posts the user's progress value to the core service in the background, keyed by the stored user
 * id, and saves it to preferences only after a 200 reply. Without a stored user id nothing is
 * sent. All exceptions are swallowed, so a failure leaves the saved progress unchanged and reports
 * nothing.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.solviren.android.commoncore.log.L;
import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.UUID;

public class RwTaskLogProgress extends AsyncTask<Void, Integer, Void>
{
	static final String TAG = "RwTaskLogProgress";

	//input
	long _prog;

	//output
	boolean _isSuccess;
    int _httpCode;

    public RwTaskLogProgress(long prog)
    {
    	_prog = prog;
    }

    public static void logProgress(long prog)
	{
		RwTaskLogProgress ati = new RwTaskLogProgress(prog);
		ati.executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
        String surl = "";
        HttpURLConnection conn = null;

        try
        {
        	UUID uid = RwPrefUtils.getUserId();
        	if(uid != null)
            {
	            RwUserInfo uinfo = new RwUserInfo();
	            uinfo.uid = uid;
	            String postData = uinfo.toJson();

	            // The progress number goes in the query string, so 120 gives
	            // "/reports/progress?progress=120", while the body carries the user info JSON.
	            surl = RwConstants.coreUri() + String.format(Locale.getDefault(), "/reports/progress?progress=%1$s", _prog);
	            L.d("surl " + surl);

	            conn = RwNetUtils.GetConn60(surl);
	            RwNetUtils.toCurlRequest(conn, postData.getBytes());

	            RwNetUtils.postJson(conn, postData, null);
	            _httpCode = RwNetUtils.getHttpStatus(conn);
	            if(_httpCode == 200)
		        {
	            	// Saving only on success keeps the local value equal to the last value the
	            	// server accepted.
	            	RwPrefUtils.setUserProgress(_prog);
		        }
            }
        }
        catch(IOException ex)
        {
        }
        catch(Exception ex)
        {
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
