/*
 * Logs a member in on a background thread by posting a JSON body of credentials and device
 * identifiers to the core service's /acct/login endpoint and parsing the reply into an RwUser.
 * doInBackground fills the out fields (_isSuccess, _httpCode, _user, _userId). onPostExecute then
 * reads them on the UI thread. On success it installs the user as the app's current user, writes
 * account details and onboarding flags to shared preferences, stores the user id and pro flag, and
 * starts a purchase sync. The OnComplete callback always runs last, whether or not login
 * succeeded.
 */
package com.talmeza.android.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.billing.RwBilling;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RwTaskMemberLogin extends AsyncTask<Void, Integer, RwUser> {

    static final String TAG = "RwTaskMemberLogin";

    OnComplete _callback;

    String _userName;
    String _password;
    UUID _memId;
    boolean _confirmed;

    //  out vars
    boolean _isSuccess;
    /**
     * Holds either the server's HTTP status or a value set by a catch block: -102 when the reply
     * can't be parsed as JSON, 502 on an I/O failure and 400 on any other exception.
     */
    int _httpCode;
    RwUser _user;
    UUID _userId;

    public interface OnComplete {
        /**
         * isSuccess is true only when a 200 reply parsed into a user, and userId is null whenever
         * it is false.
         */
        void onComplete(boolean isSuccess, UUID userId, int httpCode);
    }

    public RwTaskMemberLogin(String userName, String password, UUID memId, Boolean confirmed, OnComplete callback) {
        _callback = callback;
        _userName = userName;
        _password = password;
        _memId = memId;
        // The Boolean argument is unboxed into a primitive here, so a null confirmed throws
        // NullPointerException during construction.
        _confirmed = confirmed;
    }

    /**
     * The thread pool executor lets this task run alongside other tasks instead of waiting behind
     * them on AsyncTask's serial default executor.
     */
    public static void login(String userName, String password, UUID memId, Boolean confirmed, OnComplete callback) {
        RwTaskMemberLogin task = new RwTaskMemberLogin(userName, password, memId, confirmed, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected RwUser doInBackground(Void... voids) {

        HttpURLConnection conn = null;
        String surl = "";
        String szResp = "";
        String szJson = "";
        try {

            surl = RwConstants.coreUri() + "/acct/login";

            Log.d(TAG, "surl " + surl);

            RwUserInfo ui = new RwUserInfo();
            ui.username = _userName;
            ui.password = _password;
            ui.devPayload =  RwPrefUtils.getDevPayload();
            ui.confirmed = _confirmed;
            ui.mid = _memId;
            ui.uid = RwPrefUtils.getUserId();
            szJson = ui.toJson();

            //  Post the login request to the server.
            conn = RwNetUtils.GetConn60(surl);
            RwNetUtils.postJson(conn, szJson, null);
            _httpCode = RwNetUtils.getHttpStatus(conn);
            if (_httpCode == HttpURLConnection.HTTP_OK)  //200 = OK.
            {
                szResp = RwNetUtils.getJsonResponse(conn);
            } else {
                // A non-200 reply returns early with _isSuccess still false and _httpCode holding
                // the server status. The finally block still disconnects.
                return null;
            }

            JSONObject jsonObj = new JSONObject(szResp);
            _user = new RwUser(jsonObj);
            _userId = _user._userId;

            _isSuccess = true;
        } catch (JSONException e) {

            //  include the response text, if any, in the log
            String szDetail = !TextUtils.isEmpty(szResp) ? "\n" + szResp : "";
            _httpCode = -102;
            RwLog.log(TAG, surl + ": " + szDetail, e, 0);
        } catch (IOException e) {

            _httpCode = HttpURLConnection.HTTP_BAD_GATEWAY; //502
            RwLog.log(TAG, surl + " \n " + _httpCode, e, 1);
        } catch (Exception e) {

            _httpCode = HttpURLConnection.HTTP_BAD_REQUEST; //400
            RwLog.log(TAG, surl, e, 0);
        }
        finally {
            if (conn != null) conn.disconnect();
        }
        return _user;
    }


    @Override
    protected void onPostExecute(RwUser result) {

        // App state and preferences change only after a successful login, and on failure they keep
        // their previous values.
        if(_isSuccess && _user != null) {

            RwApp.current.user = _user;

            SharedPreferences.Editor editor = RwApp.current.prefs.edit();

            if (_user._accountId != null) {
                String foo = _user._accountId.toString();
                editor.putString("com.talmeza.android.data.RwConstants.USER_AcctAcctId", foo);
            }

            if (_user._memberId != null){
                String foo = _user._memberId.toString();
                editor.putString("com.talmeza.android.data.RwConstants.USER_AcctMemberId", foo);
            }

            editor.putString("com.talmeza.android.data.RwConstants.USER_AcctName", _userName);

            //  default this to the current user name
            editor.putString("com.talmeza.android.data.RwConstants.USER_LastGoodLogin", _userName);

            editor.putString("com.talmeza.android.data.RwConstants.USER_AcctPass", _password);
            editor.putBoolean("com.talmeza.android.data.RwConstants.USER_IsNewUser", false);
            editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedSearch", true);
            editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedOpt", true);
            editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedNav", true);
            editor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedCheck", true);
            editor.putBoolean("com.talmeza.android.data.RwConstants.USER_BasicSkillsComplete", true);
            // commit writes synchronously, so every value is stored before the user id, the pro
            // flag and the callback below are handled.
            editor.commit();

            // When the reply has no user id, the previously stored id is left in place.
            if (_user._userId != null) {
                RwPrefUtils.setUserId(_user._userId);
            }

            RwPrefUtils.setIsPro(_user._isPro);

            //  sync the purchase state with the store
            RwBilling.syncPurchases(null);
        }

        // The callback runs on failure too, so callers learn the outcome from its arguments rather
        // than from whether it was called.
        if (_callback != null) {
            _callback.onComplete(_isSuccess, _userId, _httpCode);
        }
    }
}
