/*
 * Creates a server account in the background by posting the user name, password and display name
 * as JSON to the createuser endpoint. On HTTP 200 it builds the user from the response, sets it as
 * the app's current user, and overwrites the stored account and onboarding preferences with values
 * for the new account. RwApp.current.isProvisioning stays true for the whole request. The promise
 * gets the success flag and an HTTP-style code on the main thread. Both factory methods run the
 * task on the thread pool, so several tasks can run at once.
 */
package com.talmeza.android.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;

import org.json.JSONObject;

public class RwTaskAcctCreate extends AsyncTask<Void, Void, Void>  {
    static final String TAG = "RwTaskAcctCreate";
    RwPromise promise;
    String userName;
    String userPass;
    String name;
    /**
     * Set to true only after a 200 response has been parsed into a user; failures while saving
     * preferences later do not reset it.
     */
    boolean _succeeded = false;
    /**
     * Holds the server status, or 502 when an IOException occurs and 400 for any other exception,
     * so the promise always gets a code even without a response.
     */
    int _httpCode = 0;

    public RwTaskAcctCreate(String userName, String userPass, String name, RwPromise promise) {
        this.promise = promise;
        this.userName = userName;
        this.userPass = userPass;
        this.name = name;
    }

    /**
     * Create an anonymous "Guest" account with a random password
     */
    public static void createAnonymousAccount(RwPromise promise) {
        String randomName = "Guest";
        // nextLong can be negative, so the password may begin with a minus sign; it is saved to
        // preferences after creation so it can be read back later.
        String randomPass = String.valueOf((new SecureRandom()).nextLong());

        RwTaskAcctCreate task = new RwTaskAcctCreate(randomName, randomPass, "", promise);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Create a registered user account
     */
    public static void createRegisteredAccount(String userName, String userPass, String name, RwPromise promise) {
        RwTaskAcctCreate task = new RwTaskAcctCreate(userName, userPass, name, promise);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... params) {

        String surl = "";
        HttpURLConnection conn = null;

        try
        {
            // Shared app-wide flag; the finally block clears it on every path, including
            // exceptions.
            RwApp.current.isProvisioning = true;

            surl = RwConstants.coreUri() + "/acct/createuser";

            Log.d(TAG, "RwTaskAcctCreate " + surl);

            RwUserInfo uInfo = new RwUserInfo();
            uInfo.username = userName;
            uInfo.password = userPass;
            uInfo.name = name;

            String jsonPayload = uInfo.toJson();
            conn =  RwNetUtils.GetConn60(surl);
            // Passes null where RwTaskAcctGetUser passes an auth token.
            RwNetUtils.postJson(conn, jsonPayload, null);
            int status = RwNetUtils.getHttpStatus(conn);
            _httpCode = status;

            if (status == HttpURLConnection.HTTP_OK) {
                String jsonResp = RwNetUtils.getJsonResponse(conn);
                JSONObject json = new JSONObject(jsonResp);
                RwUser user = new RwUser(json, null);
                RwApp.current.user = user;
                _succeeded = true;

                // Runs in its own try, so a failure here is only logged: the server account
                // already exists and RwApp.current.user is already set.
                try {
                    RwPrefUtils.incrementDbmsName();

                    SharedPreferences settings = RwApp.current.prefs;
                    SharedPreferences.Editor strEditor = settings.edit();
                    strEditor.putString("com.talmeza.android.data.RwConstants.USER_AcctName", userName);
                    strEditor.putString("com.talmeza.android.data.RwConstants.USER_AcctPass", userPass);
                    // If _accountId or _memberId is null, toString throws, the inner catch runs,
                    // and commit is never reached, so none of these edits are saved.
                    strEditor.putString("com.talmeza.android.data.RwConstants.USER_AcctAcctId", user._accountId.toString());
                    strEditor.putString("com.talmeza.android.data.RwConstants.USER_AcctMemberId", user._memberId.toString());
                    strEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_IsPro", false);
                    // These puts overwrite any values left from an earlier account, so the new
                    // account starts with a zeroed sync time, the new-user flag set, and every
                    // hint flag cleared.
                    strEditor.putLong("com.talmeza.android.data.RwConstants.USER_AcctLastProCheck", (long) 0);


                    strEditor.putLong("com.talmeza.android.data.RwConstants.USER_LastSync", 0); //sync
                    strEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_IsNewUser", true);
                    strEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedSearch", false);
                    strEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedOpt", false);
                    strEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedNav", false);
                    strEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_HilightedCheck", false);
                    strEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_BasicSkillsComplete", false);


                    // The display name is stored only when not null; the anonymous path passes an
                    // empty string, which is stored.
                    if (name != null) {
                        strEditor.putString("com.talmeza.android.data.RwConstants.USER_Name", name);
                    }
                    // commit writes synchronously, which is acceptable here because doInBackground
                    // runs off the main thread.
                    strEditor.commit();
                    if (user._userId != null) {
                        RwPrefUtils.setUserId(user._userId);
                    }
                }
                catch (Exception exc) {
                    RwLog.log(TAG, "doInBackground settings", exc, 0);
                }
            }
            else {
                // 401 and 409 are expected answers and are not logged
                if (_httpCode != 401 && _httpCode != 409) {
                    RwLog.log(TAG, surl + ": " + String.valueOf(_httpCode), 1);
                }
            }
        }
        catch (IOException ex) {
            _httpCode = 502;
            RwLog.log(TAG, surl, ex, 1);
        }
        catch (Exception e2) {
            _httpCode = 400;
            RwLog.log(TAG, "doInBackground unhandled: " + surl, e2, 0);

        }
        finally {
            RwApp.current.isProvisioning = false;

            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground; a null promise is allowed and simply
        // skipped.
        if (promise != null) { promise.onComplete(_succeeded, _httpCode); }
    }

}
