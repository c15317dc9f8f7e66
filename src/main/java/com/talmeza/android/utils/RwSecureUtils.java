/*
 * Caches the API auth token in preferences and fetches a new one through RwTaskAcctTokenGet only
 * when the cache is empty. getToken runs synchronously and, on a 400, 401, 403 or 406 fetch
 * status, logs the user out through the live home screen. getNewToken clears the cache first to
 * force a fetch, and getTokenAsync runs the same cache-first lookup with a callback.
 */
package com.talmeza.android.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskAcctTokenGet;
import com.talmeza.android.data.RwTokenResult;
import com.talmeza.android.ui.RwHome;

public class RwSecureUtils {
    static final String TAG = "RwSecureUtils";

    public interface OnComplete {
        void onComplete(boolean isSuccess, RwTokenResult tokenResult, int status);
    }


    static public RwTokenResult getNewToken()
    {
        invalidateToken();
        return getToken();
    }

    static public RwTokenResult getToken()
    {
        RwTokenResult result = new RwTokenResult();
        String t = RwPrefUtils.getToken();
        // A null or empty cached token triggers the fetch; otherwise a new result wraps the cached
        // token with its default status.
        if(TextUtils.isEmpty(t)) {
            result = RwTaskAcctTokenGet.getToken();
            if (result.token != null)
            {
                t = result.token;
                RwPrefUtils.setToken(t);
            }
            else
            {
                if(result.status == 401 || result.status == 403 || result.status== 406 || result.status== 400)
                {
                    Activity context =   RwHome._current;
                    // Logout runs only when a home activity is current and not finishing; without
                    // one, the failure is only logged.
                    if(context != null && !context.isFinishing()) {
                        RwApp.current.logoutFinal(context,result.status);
                    }

                }
                RwLog.log(TAG, "FAILED TO GET NEW TOKEN " + result.status, 1);
            }
        }
        else
        {
            result.token = t;
        }
        return result;
    }

    /**
     * A cached token is reported synchronously as success with status 0. A fetched token is stored
     * before the handler runs, so a later call finds it cached.
     */
    static public void getTokenAsync(final OnComplete handler)
    {
        String t = RwPrefUtils.getToken();
        if(!TextUtils.isEmpty(t)) {
            RwTokenResult result = new RwTokenResult();
            result.token = t;
            handler.onComplete(true, result, 0);
        }
        else
        {
            RwTaskAcctTokenGet.getTokenAsync((isSuccess, tokenResult, status) -> {
                if(tokenResult.token != null)
                    RwPrefUtils.setToken(tokenResult.token);
                handler.onComplete(isSuccess, tokenResult, status);
            });
        }
    }

    static public void invalidateToken()
    {
        RwPrefUtils.setToken(null);
    }
}
