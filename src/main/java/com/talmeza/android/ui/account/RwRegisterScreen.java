/*
 * Runs the account registration screen, which collects an email and password, checks them locally
 * and registers them asynchronously through RwTaskAcctRegister. Other screens start it with
 * register(), and it returns its outcome to them through the activity result. The auth mode comes
 * from an intent extra holding an enum ordinal and selects the progress text, back-press logging,
 * the lockout rule and which preference keys are written. On success it stores the credentials in
 * shared preferences and in the platform credential store, then finishes with RESULT_OK. On
 * failure it shows the error text for the result code in the bottom label.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskAcctRegister;
import com.talmeza.android.utils.RwAuthUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.UUID;

public class RwRegisterScreen extends AppCompatActivity implements View.OnClickListener {
    public static final String PARAM_AUTH_MODE = "auth mode";
    public static final String PARAM_USERNAME = "username";
    public static final String TAG = "RwRegisterScreen";
    /**
     * Parsed in onCreate from the ordinal extra, and falls back to index 2 (ReLogin) when the
     * extra is absent.
     */
    AuthModes _authMode;
    private Button _btnContactSupport;
    private TextView _lblMessage;
    private TextView _lblTitle;
    ProgressDialog _progress;
    /**
     * Counts 401 results for this activity instance; the shown code only increments it, so only a
     * new instance starts again at zero.
     */
    private int _passFailCount = 0;
    private Button _submit;
    private EditText _txtPass;
    TextInputLayout _txtPassWrap;
    private TextView _txtRegisterRecommend;
    private EditText _txtUser;
    TextInputLayout _txtUserWrap;
    private String _unamePreset;
    private UUID _userId;
    /**
     * Captured at submit time, so the result handlers save exactly the values that were sent
     * rather than whatever the fields hold later.
     */
    private String _userName;
    private String _userPass;

    /**
     * Clears the previous field errors and message, then validates; progress and the async call
     * happen only when validate() passes.
     */
    private void onRegisterClick() {
        this._txtUserWrap.setError(null);
        this._txtPassWrap.setError(null);
        this._lblMessage.setText(null);
        RwApp.current.hideKeyboard(this._txtPass);
        if (validate()) {
            showProgress();
            // The user name is trimmed and the password is not, which matches validate(), so the
            // checked values are the sent values.
            String uid = this._txtUser.getText().toString().trim();
            String pass = this._txtPass.getText().toString();
            this._userName = uid;
            this._userPass = pass;
            RwTaskAcctRegister.registerAsync(uid, pass, new RwTaskAcctRegister.OnComplete() {
                public void onComplete(boolean isSuccess, int res) {
                    // Progress is dismissed first on both success and failure, so the dialog is
                    // gone before the screen finishes or the error label changes.
                    RwRegisterScreen.this.dismissProgressSafely();
                    RwRegisterScreen.this.onRegisterResult(isSuccess, res);
                }
            });
        }
    }

    /**
     * Runs from both onCreate and onResume, so each return to the screen makes the inputs and
     * submit visible again, hides the support button and clears the message, which also undoes the
     * lockout set in onRegisterResult.
     */
    private void refreshView() {
        this._txtUser.setVisibility(View.GONE);
        this._txtPass.setVisibility(View.GONE);
        this._btnContactSupport.setVisibility(View.GONE);
        this._lblMessage.setText("");
        this._txtUser.setVisibility(View.VISIBLE);
        this._txtPass.setVisibility(View.VISIBLE);
        this._submit.setVisibility(View.VISIBLE);
        this._txtRegisterRecommend.setVisibility(View.VISIBLE);
        // When a saved account name exists, it pre-fills the email and moves focus to the
        // password; when it is null, the fields keep their current text.
        String acctName = RwPrefUtils.getKeyAccount();
        if (acctName != null) {
            this._txtUser.setText(acctName);
            this._txtPass.requestFocus();
        }
        this._submit.setText(R.string.login_submit_register);
    }

    /**
     * Callers get the outcome in onActivityResult under request code 10004; the mode travels as an
     * ordinal, so reordering AuthModes changes what stored ints mean.
     */
    public static void register(Activity context) {
        RwLog.log(TAG, "register", 2);
        Intent i = new Intent(context, RwRegisterScreen.class);
        i.putExtra(

                PARAM_AUTH_MODE, AuthModes.Register.ordinal());
        context.startActivityForResult(i, 10004);
    }

    /**
     * Checks that both fields are present first, then the email format, and checks password
     * strength only for a valid email. For example, "bob" with "x" gets only the invalid-email
     * error, and blank-after-trim with an empty password gets both required errors.
     */
    private boolean validate() {
        String userName = this._txtUser.getText().toString().trim();
        String pass = this._txtPass.getText().toString();
        boolean isUserNameValid = !TextUtils.isEmpty(userName);
        boolean isPassValid = !TextUtils.isEmpty(pass);
        boolean isValid = true;
        if (isUserNameValid && isPassValid) {
            if (RwTextUtils.isEmail(userName)) {
                if (!RwTextUtils.isStrongPass(pass)) {
                    this._txtPassWrap.setError(RwApp.current.getString(R.string.login_fail_weakPass));
                    isValid = false;
                }
            } else {
                this._txtUserWrap.setError(RwApp.current.getString(R.string.login_fail_invalid_email));
                isValid = false;
            }
        } else {
            if (!isUserNameValid) {
                this._txtUserWrap.setError(RwApp.current.getString(R.string.txtRequired));
                isValid = false;
            }
            if (!isPassValid) {
                this._txtPassWrap.setError(RwApp.current.getString(R.string.txtRequired));
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * On true, it returns RESULT_OK with the account name under two keys; otherwise it returns
     * RESULT_CANCELED. A null argument throws on unboxing inside the try and so also ends as
     * RESULT_CANCELED, and finish() always runs.
     */
    protected void closeScreen(Boolean complete) {
        try {
            if (complete.booleanValue()) {
                Intent result = new Intent();
                result.putExtra("authAccount", this._userName);
                result.putExtra("com.talmeza.android.data.RwConstants.USER_AcctName", this._userName);
                setResult(Activity.RESULT_OK, result);
            } else {
                RwLog.log(TAG, "closeScreen uid == null", 1);
                setResult(Activity.RESULT_CANCELED, null);
            }
        } catch (Exception e) {
            RwLog.log(TAG, "closeScreen", e, 1);
            setResult(Activity.RESULT_CANCELED, null);
        }
        finish();
    }

    /**
     * Any exception thrown by dismiss is swallowed, so a dialog that can no longer be dismissed
     * does not crash the callback.
     */
    protected void dismissProgressSafely() {
        if (this._progress != null) {
            try {
                this._progress.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only logs for Register mode. The default handling then finishes without a result set here,
     * so the caller sees a cancel.
     */
    public void onBackPressed() {
        if (this._authMode == AuthModes.Register) {
            RwLog.log(TAG, "register cancelled", 2);
        }
        super.onBackPressed();
    }

    /**
     * The two checks are independent and each compares the view by identity with the stored
     * button.
     */
    public void onClick(View v) {
        if (v == this._submit) {
            onRegisterClick();
        }
        if (v == this._btnContactSupport) {
            RwCommands.showBlogAccountHelp(this);
        }
    }

    /**
     * Results delivered to this activity are ignored, including the credential-save confirmation
     * that RwAuthUtils.saveCredential launches with request code 10011.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The value read from the "username" extra here is replaced by RwPrefUtils.getUserName()
        // further down; the "userName" extra (different case) goes to _unamePreset.
        this._userName = intent.getStringExtra("username");
        this._unamePreset = intent.getStringExtra("userName");
        // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException here, before the
        // layout is set.
        this._authMode = AuthModes.values()[intent.getIntExtra(PARAM_AUTH_MODE, 2)];
        setContentView(R.layout.account_register);
        this._lblTitle = (TextView) findViewById(R.id.message);
        this._lblTitle.setText(R.string.login_account_register);
        this._lblMessage = (TextView) findViewById(R.id.message_bottom);
        this._txtUserWrap = (TextInputLayout) findViewById(R.id.txtEmailWrap);
        this._txtPassWrap = (TextInputLayout) findViewById(R.id.txtPassWrap);
        this._txtUser = (EditText) findViewById(R.id.txtEmail);
        this._txtPass = (EditText) findViewById(R.id.txtPass);
        this._submit = (Button) findViewById(R.id.ok_button);
        this._submit.setOnClickListener(this);
        this._btnContactSupport = (Button) findViewById(R.id.btnContactSupport);
        this._btnContactSupport.setOnClickListener(this);
        this._txtRegisterRecommend = (TextView) findViewById(R.id.txtRegisterRecommend);
        this._userName = RwPrefUtils.getUserName();
        refreshView();
    }

    /**
     * Builds an indeterminate, cancelable dialog with the authenticating text; showProgress
     * creates its own dialog through ProgressDialog.show instead.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.login_prog_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * On success it reads the user id from preferences, closes the screen with RESULT_OK, writes
     * the preference credentials and then saves them to the platform store, whose promise also
     * routes to closeScreen.
     */
    public void onRegisterResult(boolean isSuccess, int result) {
        if (isSuccess) {
            this._userId = RwPrefUtils.getUserId();
            closeScreen(Boolean.valueOf(isSuccess));
            saveCreds();
            RwAuthUtils.saveCredential(this, this._userName, this._userPass, new RwPromise() {
                public void onComplete(boolean complete, int timestamp) {
                    RwRegisterScreen.this.closeScreen(Boolean.valueOf(isSuccess));
                }
            });
            return;
        }
        String errorAction = ("onRegisterResult: " + result);
        // A 401 or 409 result counts as an expected outcome and is not logged; every other code is
        // logged with the mode name.
        boolean isAuthFail = result == 401;
        boolean isEmailExists = result == 409;
        if (!isAuthFail && !isEmailExists) {
            RwLog.log(TAG, this._authMode.toString() + ": " + errorAction, 1);
        }
        if (isAuthFail) {
            this._passFailCount++;
            // Lockout happens only in Register mode: with 401 results, counts 1 and 2 just show
            // the error, and count 3 hides the inputs and submit and shows the support button.
            if (this._authMode == AuthModes.Register && this._passFailCount >= 3) {
                this._txtUser.setVisibility(View.GONE);
                this._txtPass.setVisibility(View.GONE);
                this._submit.setVisibility(View.GONE);
                this._btnContactSupport.setVisibility(View.VISIBLE);
            }
        }
        // The error text is set for every failure code, including after lockout.
        this._lblMessage.setText(RwTextUtils.getErrorTextForCode(result));
    }

    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Stores the name as both the account and the last good login, along with the password.
     * commit() writes synchronously before the method returns.
     */
    protected void saveCreds() {
        SharedPreferences.Editor prefEditor = RwApp.current.prefs.edit();
        prefEditor.putString("com.talmeza.android.data.RwConstants.USER_AcctName", this._userName);
        prefEditor.putString("com.talmeza.android.data.RwConstants.USER_LastGoodLogin", this._userName);
        prefEditor.putString("com.talmeza.android.data.RwConstants.USER_AcctPass", this._userPass);
        // LogIn, Register and ReLogin write nothing more; only NONE resets the pro flag and sets
        // the last pro-check time to 0.
        switch (this._authMode) {
            case LogIn:
            case Register:
            case ReLogin:
                break;
            default:
                prefEditor.putBoolean("com.talmeza.android.data.RwConstants.USER_IsPro", false);
                prefEditor.putLong("com.talmeza.android.data.RwConstants.USER_AcctLastProCheck", 0);
                break;
        }
        prefEditor.commit();
    }

    /**
     * Register mode shows the registering text and every other mode shows the authenticating text;
     * the dialog is indeterminate and cancelable.
     */
    protected void showProgress() {
        int resId = R.string.login_prog_authenticating;
        switch (this._authMode) {
            case Register:
                resId = R.string.login_prog_registering;
                break;
        }
        this._progress = ProgressDialog.show(this, null, RwApp.current.getString(resId), true, true);
    }

    /**
     * The ordinal order is what travels in PARAM_AUTH_MODE, and index 2 is the default used by
     * onCreate.
     */
    public enum AuthModes {
        NONE,
        LogIn,
        ReLogin,
        Register
    }
}
