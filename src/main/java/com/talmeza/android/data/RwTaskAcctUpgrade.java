/*
 * Reports a completed subscription purchase to the account server in the background and, on
 * success, marks the user as subscribed on the device. updgradeAsync builds a task from the
 * purchase details and starts it on the shared thread pool. doInBackground fetches an auth token
 * and the stored credentials, posts them to upgradeUser with the SKU and any order and
 * purchase-token values in the query, and records _isSuccess and _httpCode. onPostExecute then
 * runs on the main thread, applies the subscription and pro flag only when the request succeeded,
 * and resolves the promise with the success flag and status code.
 */
package com.talmeza.android.data;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.billing.RwBilling;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSecureUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

//==============================================================================

/**
 * Asychronous task for upgrading the users subscription to the specified level.
 */
public class RwTaskAcctUpgrade extends AsyncTask<Void, Void, Void>
{
    //--------------------------------------------------------------------------
    // members
    Context _context;
    /**
     * Purchase details passed in by the caller; _sku always goes into the URL, while _orderId and
     * _ptoken are appended only when non-empty.
     */
    String _sku;
    String _orderId;
    String _ptoken;

    static final String TAG = "RwTaskAcctUpgrade";
    boolean _isSuccess;
    int _httpCode;

    RwPromise _promise;


    //==========================================================================
    // constructors

    //--------------------------------------------------------------------------
    /**
     * Constructor.
     * @param context Application Context.
     * @param sku SKU of the subscription.
     * @param orderId OrderID return from the subscription process.
     * @param ptoken ptoken return from the subscription process.
     */
    public RwTaskAcctUpgrade(Context context, String sku, String orderId, String ptoken, RwPromise promise)
    {
        _context = context;
        _sku = sku;
        _orderId = orderId;
        _ptoken = ptoken;
        _promise = promise;
    }

    //--------------------------------------------------------------------------
    static public void updgradeAsync(Context context, String sku, String orderId, String ptoken, RwPromise promise)
    {
        RwTaskAcctUpgrade task = new RwTaskAcctUpgrade(context, sku, orderId, ptoken, promise);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    //==========================================================================
    // overrides

    //--------------------------------------------------------------------------
    protected Void doInBackground(Void... nothing)
    {
        try
        {
            String surl = "";
            HttpURLConnection conn = null;
            try
            {
                RwTokenResult token = RwSecureUtils.getToken();
                // Without an auth token nothing is sent, and the token lookup's own status becomes
                // the reported code, so the promise sees why the token could not be obtained.
                if (token.token==null) {
                    _httpCode = token.status;
                    RwLog.log(TAG + ".doInBackground", "code:" + _httpCode + ", token == null, \n", 1);
                    return null;
                }


                // Get credentials
                String pass = RwPrefUtils.getPass();
                UUID uid = RwPrefUtils.getUserId();

                // A missing user id is reported as 401 without contacting the server.
                if (null == uid) {
                    _httpCode = 401;
                    RwLog.log(TAG + ".doInBackground", "code:" + _httpCode + ", uid == null, \n", 1);
                    return null;
                }

                // Convert to json and send
                RwUserInfo userInfo = new RwUserInfo();
                userInfo.uid = uid;
                userInfo.password = pass;
                String json = userInfo.toJson();

                // Each query value is URL-encoded as UTF-8, so for example sku "pro monthly" with
                // order "A1" and no purchase token yields ...?sku=pro+monthly&ord=A1.
                surl = RwConstants.coreUri() + "/acct/upgradeUser?sku=" + URLEncoder.encode(_sku, "utf-8");

                Log.d(TAG, "surl " + surl);

                if(!TextUtils.isEmpty(_orderId))
                {
                    surl += "&ord=" + URLEncoder.encode(_orderId, "utf-8");
                }

                if(!TextUtils.isEmpty(_ptoken))
                {
                    surl += "&tkn=" + URLEncoder.encode(_ptoken, "utf-8");
                }

                conn = RwNetUtils.GetConn60(surl);

                RwNetResponse response = RwNetUtils.postJsonV2(conn, json, token.token, Boolean.FALSE);

                _httpCode =  response.status;
                if(_httpCode == HttpURLConnection.HTTP_OK) {
                    _isSuccess = true;

                    // A 200 may carry an empty body; only when a JSON body has a "max" field is
                    // the stored maximum stop count updated.
                    if (!TextUtils.isEmpty(response.jsonText)) {
                        JSONObject subRet = new JSONObject(response.jsonText);

                        if (subRet.has("max")) {
                            RwPrefUtils.setMaxStops(subRet.getInt("max"));
                        }
                    }
                } else {
                    // 403 and 410 are logged at level 1, all other failure codes at level 0.
                    int logLevel = (_httpCode == HttpURLConnection.HTTP_FORBIDDEN || _httpCode == 410) ? 1 : 0;

                    RwLog.log(TAG, "upgradeUser: " + surl + " -> " + _httpCode, logLevel);
                }
            }
            catch (IOException ioe)
            {
                // Exceptions are mapped to synthetic codes for the promise: 502 for I/O failures
                // and 400 for anything else, such as a malformed JSON body.
                _httpCode = 502;
                RwLog.log(TAG, surl, ioe, 1);
            }
            catch(Exception ex)
            {
                _httpCode = 400;
                RwLog.log(TAG, surl, ex, 0);
            }
            finally
            {
                if(conn != null){
                    conn.disconnect();
                }
            }
        }
        catch (Exception e)
        {
            // The outer handler only logs, leaving _httpCode and _isSuccess as they were already
            // set.
            RwLog.log(TAG, "doInBackground", e, 0);
        }
        return null;
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Void result)
    {
        // Inform callback of result
        RwLog.log(TAG,"onPostExecute: success: " + _isSuccess, 2);

        // Local subscription state changes only after the server accepted the upgrade, and this
        // happens before the promise is resolved.
        if (_isSuccess) {
            RwBilling.setSubscription(_sku);
            RwPrefUtils.setIsPro(true);
        }

        _promise.onComplete(_isSuccess, _httpCode);
    }

}

//==============================================================================
