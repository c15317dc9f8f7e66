/*
 * Cancels a subscription on the server in the background and reports the outcome to a
 * caller-supplied callback on the main thread. cancelSub creates a task and starts it;
 * doInBackground calls requestCancel, which posts the user info JSON to the cancel endpoint with
 * the sku, order id and purchase token as query parameters. The HTTP status, the server's cancel
 * code and any parsed purchase are kept in fields, and onPostExecute passes them to the callback
 * after the background step ends.
 */
package com.talmeza.android.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.json.JSONObject;

import timber.log.Timber;

public class RwTaskAcctSubCancel extends AsyncTask<Void, Void, Void> {

    final static String TAG = "RwTaskAcctSubCancel";

    public interface OnComplete {
        void onComplete(boolean status, int httpCode, int cancelCode, RwPurchase purchase);
    }

    String      _sku;
    String      _orderId;
    String      _token;
    int         _httpCode;
    int         _cancelCode;
    OnComplete  _callback;
    /**
     * Stays null unless the server answers 200 with a non-null body.
     */
    RwPurchase  _purch = null;

//////////////////////////////////////////////////////////////

    public RwTaskAcctSubCancel(String sku, String orderId, String token, OnComplete cb) {
        _sku = sku;
        _orderId = orderId;
        _token = token;
        _callback = cb;
    }

//////////////////////////////////////////////////////////////

    static public void cancelSub(String sku, String orderId, String token, OnComplete cb) {
        // The thread-pool executor lets this run alongside other tasks instead of queuing behind
        // them on the serial default.
        new RwTaskAcctSubCancel(sku, orderId, token, cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

//////////////////////////////////////////////////////////////


//////////////////////////////////////////////////////////////

    int requestCancel() {
        HttpURLConnection conn = null;
        // 0 means no request was made
        int status = 0;
        String surl = "";

        try {
            // A null argument means no request and a status of 0, while an empty order id or token
            // is still sent, just without its query parameter.
            if (_sku == null || _orderId == null || _token == null) {
                return status;
            }

            // Without a stored auth token the call is skipped and 0 is returned.
            String token = RwPrefUtils.getToken();
            if (token == null) {
                return status;
            }

            surl = RwConstants.coreUri();
            surl += "/acct/cancelSub?sku=" + URLEncoder.encode(_sku, "utf-8");
            Timber.d("surl %s", surl);
            if (!TextUtils.isEmpty(_orderId))
                surl += ("&ord=" + URLEncoder.encode(_orderId, "utf-8"));

            if (!TextUtils.isEmpty(_token))
                surl += ("&tkn=" + URLEncoder.encode(_token, "utf-8"));

            RwUserInfo userInfo = new RwUserInfo();
            String json = userInfo.toJson();

            conn = RwNetUtils.GetConn60(surl);
            RwNetUtils.toCurlRequest(conn, json.getBytes());
            RwNetUtils.postJson(conn, json, token);

            status = RwNetUtils.getHttpStatus(conn);
            if (status == HttpURLConnection.HTTP_OK) {
                String strResponse = RwNetUtils.getJsonResponse(conn);

                if (strResponse != null) {
                    JSONObject jobj = new JSONObject(strResponse);
                    _purch = new RwPurchase();
                    // Absent keys fall back to false, null or 0, so a body of {} yields an empty
                    // purchase and cancel code 0.
                    _purch.AutoRenew = jobj.has("ar") ? jobj.getBoolean("ar") : false;
                    // The number is read as epoch milliseconds, for example 0 gives the start of
                    // 1970 UTC.
                    _purch.ExpiresDate = jobj.has("exp") ? new DateTime(jobj.getLong("exp")) : null;
                    _purch.OrderId = jobj.has("oid") ? jobj.getString("oid") : null;
                    _purch.SKU = jobj.has("sku") ? jobj.getString("sku") : null;
                    _cancelCode = jobj.has("code") ? jobj.getInt("code") : 0;
                }
            }

        } catch (IOException e) {
            // Network failures become 502, while any other exception, such as a JSON parse error
            // after a 200, becomes 400.
            status = HttpURLConnection.HTTP_BAD_GATEWAY;
            RwLog.log(TAG, surl, e, 1);

        } catch (Exception e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            RwLog.log(TAG, surl, e, 0);
        }

        finally {
            // Runs on every path, including early returns, but only once a connection exists.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return status;
    }

//////////////////////////////////////////////////////////////

    @Override
    protected Void doInBackground(Void... params) {

        try {
            _httpCode = requestCancel();
            if (_httpCode != 0) {
                RwLog.log(TAG, "doInBackground: " + String.valueOf(_httpCode), 1);
            }

        } catch (Exception e) {
            RwLog.log(TAG, "doInBackground", e, 0);
        }

        return null;
    }

//////////////////////////////////////////////////////////////

    @Override
    protected void onPostExecute(Void result) {
        // Success means exactly HTTP 200; 0 from a skipped request counts as failure.
        boolean status = _httpCode == HttpURLConnection.HTTP_OK ? true : false;
        if (_callback != null)
            _callback.onComplete(status, _httpCode, _cancelCode, _purch);
    }
}
