/*
 * Drives the password step of onboarding: it shows the user name already held by
 * RwOnboard.current, takes a password, and submits both through RwApp.current.loginStatusManager,
 * observing the result while this fragment is alive. A successful login goes to proceedToLogin,
 * which either finishes via onLoginSuccess or, when the membership lists members, asks the user to
 * pick one and logs in again with that member id, looping back until membership is complete.
 * Failures pass through onLoginInitialFailure, which can offer one multi-device confirmation
 * retry, and end in onLoginFinalFailure, which shows the mapped error and pushes toward a password
 * reset after repeated bad passwords. State is shared with the host RwOnboard.current (user name,
 * password, progress dialog, page index) and RwApp.current, so both must be set before any handler
 * runs.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskAcctReset;
import com.talmeza.android.data.RwUserInfo;
import com.talmeza.android.model.acctLogin.Member;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.pickers.RwListItem;
import com.talmeza.android.ui.pickers.RwListPicker;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Registered as the click listener for every button in onCreateView, so all taps go through
 * onClick.
 */
public class RwOnboard3Login extends Fragment implements View.OnClickListener {

    // ============================================================
    // region CONST
    // ============================================================

    static final String TAG = "RwOnboard3Login";

    // endregion

    // ============================================================
    // region DATA ATTRIBUTES
    // ============================================================


    Context mContext;
    /**
     * View references filled in onCreateView; they stay null until the view is inflated, and
     * refreshView and the click handlers assume that has happened.
     */
    TextView lblMessage;
    TextView lblUserName;
    TextInputLayout txtPassWrap;
    ImageView imgPass;

    ImageButton btnUserName;
    TextInputEditText txtPass;
    LinearLayout btnClear;
    LinearLayout btnTogglePass;
    Button btnForgotPass;
    LinearLayout btnLogin;
    Button btnContactSupport;

    /**
     * Counts AUTH_FAILURE results only; it goes back to zero only when a password reset succeeds
     * and its dialog is confirmed.
     */
    int passFailCount = 0;
    /**
     * Whether the password is currently shown as clear text; flipped on each toggle tap.
     */
    boolean isShowingPass = false;
    /**
     * Guards the multi-device prompt: set when the prompt opens and on success, cleared in
     * onLoginFinalFailure.
     */
    boolean isRetryLogin = false;
    /**
     * Debounce flag for the login button; cleared 1000 ms after a submit.
     */
    boolean isClicked = false;

    // endregion

    // ============================================================
    // region HELPERS
    // ============================================================

    @StringRes
    private int getLoginErrorMessage(@NonNull LoginStatusManager.LoginFailureReason reason) {
        // Maps a failure reason to the text shown in lblMessage; any reason not listed falls back
        // to the generic service error.
        switch (reason) {
            case MULTIPLE_LOGINS: return R.string.err_SC_OverDeviceLimit;
            case OFFLINE: return R.string.err_SC_BAD_GATEWAY;
            case AUTH_FAILURE: return R.string.login_fail_text_both;
            default: return R.string.err_other_service_error;
        }
    }

    // endregion

    // ============================================================
    // region PRIVATE-LOGIN
    // ============================================================

    private void onLoginInitialFailure(String username, String password,
            LoginStatusManager.LoginFailureReason reason) {
        // The prompt appears only while isRetryLogin is false; otherwise the failure is final at
        // once.
        if (reason == LoginStatusManager.LoginFailureReason.MULTIPLE_LOGINS
                && !isRetryLogin) {
            isRetryLogin = true;

            String title = RwApp.current.getString(R.string.txtMultiDevices);
            String msg = RwApp.current.getString(R.string.txtDeactivatePrompt);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.RwAlertDialogTheme);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {

                // Retries with confirmed set to true, passing the current user's member id when a
                // user exists; a failure of this retry goes straight to onLoginFinalFailure and
                // cannot prompt again.
                RwUserInfo userInfo = makeUserInfo(username, password, true,
                        RwApp.current.user != null ? RwApp.current.user._memberId : null);
                showLoginProgressDialog();
                RwApp.current.loginStatusManager.loginUser(userInfo)
                        .observe(this, loginResult -> {
                            RwOnboard.current.dismissProgressSafely();
                            if (loginResult.isSuccess()) {
                                proceedToLogin(username, password);
                            } else {
                                //noinspection ConstantConditions
                                onLoginFinalFailure(loginResult.getFailureReason());
                            }
                        });
            });
            // Declining ends the attempt with the original reason, which also clears isRetryLogin.
            builder.setNegativeButton(android.R.string.no, (dialog, which)
                    -> onLoginFinalFailure(reason));

            builder.create();
            builder.show();
        } else {
            onLoginFinalFailure(reason);
        }
    }

    /**
     * Builds the login request data.
     *
     * @param username          - user-name
     * @param password          - user-password
     * @param confirmMultiLogin - a flag indicating
     *                          if user has been informed
     *                          that multiple devices
     *                          is not allowed
     * @param mid               - account member id
     * @return - UserInfo object
     */
    private RwUserInfo makeUserInfo(@NonNull String username, @NonNull String password,
            boolean confirmMultiLogin, @Nullable UUID mid) {
        RwUserInfo userInfo = new RwUserInfo();
        userInfo.username = username;
        userInfo.password = password;
        userInfo.confirmed = confirmMultiLogin;
        // When mid is null the field keeps RwUserInfo's own default; devPayload is read from
        // preferences on every call.
        if (mid != null) userInfo.mid = mid;
        userInfo.devPayload = RwPrefUtils.getDevPayload();
        return userInfo;
    }

    private void onReset() {
        // Reset uses the name shown in lblUserName (set from RwOnboard.current.userName by
        // refreshView), trimmed, and requires it to be an e-mail address; otherwise only an inline
        // message is shown and no request is sent.
        String username = lblUserName.getText().toString().trim();

        if (RwTextUtils.isEmail(username)) {
            String progressMessage = RwApp.current.getString(R.string.accountRequestingReset);

            // Indeterminate, cancelable dialog kept on RwOnboard.current.progress; the reset
            // callback asks that same host to dismiss its progress before branching on success.
            RwOnboard.current.progress = ProgressDialog.show(getActivity(), null,
                    progressMessage, true, true);
            RwTaskAcctReset.resetRequest(username, (success, statusCode) -> {
                RwOnboard.current.dismissProgressSafely();
                if (success) onResetSucceeded();
                else onResetFailed(statusCode);
            });

        } else {
            lblMessage.setText(RwApp.current.getString(R.string.login_fail_invalid_email));
        }
    }

    private void proceedToLogin(String username, String password) {
        // Runs after every successful loginUser; a null membership is only logged, leaving the
        // user on this screen with the progress already dismissed.
        if (RwApp.current.membership != null) {

            // membership is ready to be used, proceed to the main screen
            if (RwApp.current.membership.isComplete) {
                onLoginSuccess();
            } else {
                List<Member> members = RwApp.current.membership.members;
                // A non-empty member list means an account must be chosen; an empty or null list
                // is only logged.
                if (members != null && members.size() > 0) {

                    // multiple ACCOUNT; user must select an account before proceeding
                    showMemberPicker(members, (success, selectedMember) -> {
                        // A cancelled or empty pick arrives with success true and a null member,
                        // so nothing happens and the user stays on this screen.
                        if (success) {
                            if (selectedMember != null) {
                                // The member id must parse as a UUID or UUID.fromString throws. A
                                // successful re-login loops back into proceedToLogin; a failure
                                // re-enters onLoginInitialFailure, so the multi-device prompt can
                                // still appear.
                                RwUserInfo userInfo = makeUserInfo(username, password,
                                        false, UUID.fromString(selectedMember.getMemberId()));
                                showLoginProgressDialog();
                                RwApp.current.loginStatusManager.loginUser(userInfo)
                                        .observe(this, loginResult -> {
                                            RwOnboard.current.dismissProgressSafely();
                                            if (loginResult.isSuccess()) {
                                                proceedToLogin(username, password);
                                            } else {
                                                onLoginInitialFailure(username, password,
                                                        loginResult.getFailureReason());
                                            }
                                        });
                            }
                        } else {
                            Toast.makeText(RwOnboard.current, RwHome._current.getString(
                                    R.string.txtLoginLookupError),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    RwLog.log(TAG, "membership unexpectedly == 0",
                            0);
                }
            }
        } else {
            RwLog.log(TAG, "RwApp.current.membership is null",
                    1);
        }
    }

    private void showLoginProgressDialog() {
        // The dialog is shown only when RwHome._current exists, since its text comes from there;
        // callers call dismissProgressSafely either way.
        if (RwHome._current != null) {
            RwOnboard.current.showProgress(RwHome._current.getString(R.string.txtLoggingIn));
        }
    }

    // endregion

    // ============================================================
    // region OVERRIDES-LIFE-CYCLE
    // ============================================================

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept so later callbacks can tell whether the fragment is still attached; onDetach clears
        // it.
        mContext = context;
    }

    void onBackToUsername() {
        RwOnboard.current.showEmailFrag();
    }

    @Override
    public void onClick(View v) {

        // These are separate ifs rather than else-ifs, but a single view can match only one of
        // them.
        if (v == btnUserName) {
            EventPublicationService.publish(RwEventData.RwEventAction.LOGIN_BACK_CLICKED);
            onBackToUsername();
        }

        if (v == btnClear) {
            EventPublicationService.publish(RwEventData.RwEventAction.PASSWORD_CLEAR_CLICKED);
            // Clearing also wipes the field error and the message so no stale failure text
            // remains.
            txtPass.setText("");
            txtPassWrap.setError("");
            lblMessage.setText("");
        }

        if (v == btnTogglePass) {
            EventPublicationService.publish(isShowingPass
                    ? RwEventData.RwEventAction.PASSWORD_HIDE_CLICKED
                    : RwEventData.RwEventAction.PASSWORD_SHOW_CLICKED);
            isShowingPass = !isShowingPass;
            imgPass.setImageResource(isShowingPass ? R.drawable.avd_show_password
                    : R.drawable.avd_hide_password);
            // Adding TYPE_TEXT_VARIATION_VISIBLE_PASSWORD shows the text; dropping it masks it
            // again.
            txtPass.setInputType(isShowingPass ? InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text, or 0 when the text is null.
            int textLength = txtPass.getText() != null ? txtPass.getText().toString().
                    length() : 0;
            txtPass.setSelection(textLength);
        }

        if (v == btnLogin) {
            EventPublicationService.publish(RwEventData.RwEventAction.LOGIN_SUBMIT_CLICKED);
            onLoginClick();
        }

        if (v == btnForgotPass) {
            EventPublicationService.publish(RwEventData.RwEventAction.FORGOT_PASSWORD_CLICKED);
            onReset();
        }

        if (v == btnContactSupport) {
            onHelpClick();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any view that onClick compares against must be assigned and given this listener here, or
        // its branch never matches.
        View rootView = inflater.inflate(R.layout.ob3_login, container, false);
        lblMessage = rootView.findViewById(R.id.lblMessage);
        btnUserName = rootView.findViewById(R.id.btnUserName);
        btnUserName.setOnClickListener(this);
        lblUserName = rootView.findViewById(R.id.lblUserName);
        txtPassWrap = rootView.findViewById(R.id.txtPassWrap);
        txtPass = rootView.findViewById(R.id.txtPass);
        btnClear = rootView.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        imgPass = rootView.findViewById(R.id.imgPass);
        btnTogglePass = rootView.findViewById(R.id.btnTogglePass);
        btnTogglePass.setOnClickListener(this);
        btnLogin = rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        btnForgotPass = rootView.findViewById(R.id.btnForgotPass);
        btnForgotPass.setOnClickListener(this);
        btnContactSupport = rootView.findViewById(R.id.btnContactSupport);
        btnContactSupport.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    public void onDisplay() {
        // onDisplay may run before onCreateView, so it does nothing until the password field
        // exists.
        if (txtPass != null) {
            txtPass.setText("");
            refreshView();
            // After 500 ms the keyboard is raised only if the fragment is still attached and the
            // host is still on page index 2, so leaving the page during the delay suppresses it;
            // the cast requires the attaching context to be an RwOnboard.
            txtPass.postDelayed(() -> {
                if (mContext != null)
                    if (((RwOnboard) mContext).getIdxPage() == 2) {
                        txtPass.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                        //noinspection ConstantConditions
                        imm.showSoftInput(txtPass, InputMethodManager.SHOW_IMPLICIT);
                    }
            }, 500);
        }
    }

    void onHelpClick() {
        if (getActivity() != null)
            RwCommands.showBlogAccountHelp(getActivity());
    }

    void onLoginClick() {

        // Taps within 1000 ms of an accepted submit are ignored, which keeps a double tap from
        // sending two logins.
        if (isClicked) return;
        isClicked = true;
        btnLogin.postDelayed(() -> isClicked = false, 1000);

        txtPassWrap.setError(null);
        lblMessage.setText(null);
        RwApp.current.hideKeyboard(txtPass);

        // The user name comes from the host, set on an earlier step, not from a field here; the
        // password is stored on the host before the request is sent.
        final String userName = RwOnboard.current.userName;
        final String pass = txtPass.getText() != null ? txtPass.getText().toString()
                : "";
        // TextUtils.isEmpty treats null as empty too, so an empty name or password sets the
        // required error and sends nothing.
        Boolean nameValid = userName != null && !TextUtils.isEmpty(userName);
        Boolean passValid = !TextUtils.isEmpty(pass);

        if (nameValid && passValid) {
            showLoginProgressDialog();
            RwOnboard.current.userPass = pass;
            String finalPass = pass;
            RwApp.current.loginStatusManager.loginUser(makeUserInfo(userName, pass, false, null))
                    .observe(this, loginResult -> {
                        RwOnboard.current.dismissProgressSafely();
                        if (loginResult.isSuccess()) {
                            proceedToLogin(userName, finalPass);
                        } else {
                            //noinspection ConstantConditions
                            onLoginInitialFailure(userName, finalPass,
                                    loginResult.getFailureReason());
                        }
                    });
        } else {
            // The fixed fallback text is used only when RwApp.current is null.
            Application app = RwApp.current;
            String message = app != null ? app.getString(R.string.txtRequired)
                    : "Something went wrong!";
            txtPassWrap.setError(message);
        }
    }

    /**
     * this failure callback is in charge of
     * login-failure post-processing
     *
     * @param reason - indicates a specific reason of failure
     */
    public void onLoginFinalFailure(@NonNull LoginStatusManager.LoginFailureReason reason) {

        // Clearing isRetryLogin lets the next attempt show the multi-device prompt again.
        isRetryLogin = false;

        // Wrong passwords are not logged; every other reason is.
        if (reason != LoginStatusManager.LoginFailureReason.AUTH_FAILURE) {
            RwLog.log(TAG, "onLoginResult: " + reason,
                    1);
        }
        if (reason == LoginStatusManager.LoginFailureReason.AUTH_FAILURE) {
            // Example: the first AUTH_FAILURE shows Forgot password; the third hides the password
            // field and login button, leaving reset as the way forward until refreshView or a
            // confirmed reset shows them again.
            passFailCount++;
            if (passFailCount >= 1) {
                btnForgotPass.setVisibility(View.VISIBLE);

            }
            if (passFailCount >= 3) {
                // hide password so user resets and focus to forgot pass
                txtPass.setVisibility(View.GONE);
                btnLogin.setVisibility(View.GONE);
                btnForgotPass.setVisibility(View.VISIBLE);
            }
        }

        //noinspection ConstantConditions
        lblMessage.setText(getString(getLoginErrorMessage(reason)));
    }

    public void onLoginSuccess() {
        // Marks the host as having a completed login pending and hands over to the primers;
        // isRetryLogin stays true until a final failure clears it.
        isRetryLogin = true;
        RwOnboard.current.isPendingLoginComplete = true;
        RwOnboard.current.showPrimers();
    }

    void onResetFailed(int statusCode) {
        // Support is offered for every reset failure, including an unregistered e-mail.
        btnContactSupport.setVisibility(View.VISIBLE);

        // 417: the e-mail is not registered
        if (statusCode == 417) {
            lblMessage.setText(RwApp.current.getString(R.string.login_fail_unregistered));
        } else {
            // Without an attached context no dialog can be built, so the failure is only logged.
            if (mContext != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mContext,
                        R.style.RwAlertDialogTheme);
                builder.setTitle(R.string.login_passResetTitle);
                builder.setMessage(R.string.accountReqPassResetFailed);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.create();
                builder.show();
            } else
                RwLog.log(TAG, "onResetFailed getActivity == null",
                        0);
        }
    }

    void onResetSucceeded() {
        if (mContext != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    mContext,
                    R.style.RwAlertDialogTheme);
            builder.setTitle(R.string.login_passResetTitle);
            builder.setMessage(R.string.accountReqPassResetSucceeded);
            // Confirming restores and focuses an empty password field and resets passFailCount, so
            // the three-failure count starts over.
            builder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
                txtPass.setVisibility(View.VISIBLE);
                txtPass.setText("");
                txtPass.setFocusable(true);
                txtPass.requestFocus();
                passFailCount = 0;
                refreshView();
            });
            builder.create();
            builder.show();
        } else {
            // When detached, a short toast on RwHome._current is shown if it exists; passFailCount
            // is not reset on this path.
            if (RwHome._current != null) {
                String message = RwHome._current.getString(R.string.accountReqPassResetSucceeded);
                Toast.makeText(RwHome._current, message, Toast.LENGTH_SHORT).show();
                refreshView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which re-shows the password field and login button even after
        // three failed attempts.
        refreshView();
    }

    // endregion

    // ============================================================
    // region PUBLIC-HELPERS
    // ============================================================

    public void refreshView() {
        // Returns the screen to its entry state: clears the message, shows the host's current user
        // name, shows password and login, hides support; passFailCount and the Forgot password
        // button are left as they are.
        lblMessage.setText("");
        String name = RwOnboard.current.userName;
        lblUserName.setText(name);
        txtPass.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.VISIBLE);
        btnContactSupport.setVisibility(View.GONE);
    }

    void showMemberPicker(List<Member> members, OnMemberPickerComplete callback) {
        // Each member becomes an item whose id is its account id, which must parse as a UUID, and
        // whose text is the account name; items keep the members' order, so idxSelected indexes
        // straight back into members.
        List<RwListItem> list = new ArrayList<>();
        for (Member m : members) {
            RwListItem i = new RwListItem();
            i.id = UUID.fromString(m.getAcctId());
            i.text = m.getAcctName();
            list.add(i);
        }

        RwListPicker.show(
                getActivity(),
                RwApp.current.getString(R.string.txtPickAnAccount),
                list,
                (p, success) -> {
                    Member selected = null;
                    if (success && p.itemSelected != null) {
                        selected = members.get(p.idxSelected);
                    }
                    // The callback always receives true; a cancelled picker or no selected item is
                    // reported only as a null member.
                    if (callback != null) {
                        callback.onComplete(true, selected);
                    }
                });
    }

    // endregion

    // ============================================================
    // region INNER-TYPES
    // ============================================================

    interface OnMemberPickerComplete {
        /**
         * proceedToLogin shows a lookup-error toast when isSuccess is false and logs in again only
         * for a non-null selected member.
         */
        void onComplete(boolean isSuccess, Member selected);
    }

    // endregion
}
