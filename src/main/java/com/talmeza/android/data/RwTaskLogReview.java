/*
 * Posts a review category for the stored user to the core service's review endpoint in the
 * background, fire and forget. Nothing is sent when no user id is stored. The category travels
 * inside the user info JSON body rather than in the URL. The HTTP status is kept only in
 * _httpCode, and every exception is swallowed without logging.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;

import com.solviren.android.commoncore.log.L;
import com.talmeza.android.RwConstants;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

public class RwTaskLogReview extends AsyncTask<Void, Integer, Void>
{
	static final String TAG = "RwTaskLogReview";

	//input
	int review;

	//output
	boolean _isSuccess;
    int _httpCode;

    public RwTaskLogReview(int review)
    {
    	this.review = review;
    }

    public static void logReview(int review)
	{
		RwTaskLogReview ati = new RwTaskLogReview(review);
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
	            uinfo.revCat = review;
	            String postData = uinfo.toJson();

	            surl = RwConstants.coreUri() + "/acct/review";
	            L.d("surl " + surl);

	            conn = RwNetUtils.GetConn60(surl);
	            RwNetUtils.postJson(conn, postData, null);
	            // No callback follows, so the caller never learns whether the review was accepted.
	            _httpCode = RwNetUtils.getHttpStatus(conn);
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
