/*
 * Runs the onboarding step where the user types a user name or email, checks it locally, asks the
 * server whether it exists, and then opens login, confirms registration, or shows an error.
 * onCreateView wires the views; onClick on the check button clears old errors and calls
 * onCheckEmail, whose asynchronous callback picks the next screen through RwOnboard.current. The
 * accepted name is stored in RwOnboard.current.userName, and refreshView reads it back on each
 * resume. onResume calls onDisplay while displayCalled is false; the delayed task it schedules
 * focuses the field and shows, then clears, the activity's previousLogoutReason.
 */
package com.talmeza.android.ui.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskUserCheck;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.Locale;

/**
 * Both buttons share this listener, and onClick tells them apart by comparing the clicked view
 * with the stored button references.
 */
public class RwOnboard2Email extends Fragment implements View.OnClickListener {
    static final String TAG = "RwOnboard2Email";
    View root;

    TextInputEditText txtUserName;
    TextInputLayout txtUserNameWrap;
    LinearLayout btnClear;
    LinearLayout btnCheckEmail;

    TextView message_bottom;

    /**
     * Set by onDisplay only once the field view exists, so onResume does not schedule the delayed
     * focus and message task again after that.
     */
    Boolean displayCalled = false;


    void onCheckEmail(){
        String userName = txtUserName.getText().toString().trim();
        // Input made only of spaces trims to an empty string and is reported as BLANK.
        if (userName == null || userName.length() <= 0) {
            String errStr = RwApp.current.getString(R.string.txtRequired);

            txtUserNameWrap.setError(errStr);
            EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EMAIL_ERROR_SHOWN)
                    .data(RwEventData.RwEventParam.EMAIL_ERROR_REASON, RwEventData.EmailErrorReason.BLANK)
            );
            return;
        }
        else if (!RwTextUtils.isEmailOrDomain(userName)) {
            String errStr = RwApp.current.getString(R.string.login_fail_invalid_email);
            txtUserNameWrap.setError(errStr);
            EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EMAIL_ERROR_SHOWN)
                    .data(RwEventData.RwEventParam.EMAIL_ERROR_REASON, RwEventData.EmailErrorReason.MALFORMED)
                    .data(RwEventData.RwEventParam.ERROR_EMAIL, userName)
            );
            return;
        }

        // The progress indicator goes up before the request, and the callback dismisses it before
        // it looks at the result.
        RwOnboard.current.showProgress(getString(R.string.txtWorkingOnIt));
        // The callback gets whether the lookup succeeded and the HTTP status. On success the name
        // is saved on the activity in every branch, so refreshView can fill it back in if the user
        // returns.
        RwTaskUserCheck.getUserNameExists(userName, (resultExists, http_code) -> {
            RwOnboard.current.dismissProgressSafely();
            if(resultExists){
                RwOnboard.current.userName = userName;

                // A 201 goes straight to login. For other success codes, a value that passes
                // isEmail gets a confirmation dialog. One that passes only isEmailOrDomain is
                // shown as unrecognized, and anything else is shown as malformed.
                if(http_code == 201){
                    // 201
                    RwOnboard.current.showLoginFrag();
                }
                else if(RwTextUtils.isEmail(userName)){
                    // like email.
                    // prompt to confirm.
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(RwOnboard.current, R.style.RwAlertDialogTheme);
                    String strTitle = RwApp.current.getString(R.string.login_emailConfirm);
                    String strMsg =  RwApp.current.getString(R.string.txtConfirmThisEmail);
                    // The confirmation string takes the user name as its format argument, and
                    // Locale.US keeps the formatting the same on every device locale.
                    strMsg = String.format(Locale.US, strMsg, userName);

                    dlgBuilder.setTitle(strTitle);
                    dlgBuilder.setMessage(strMsg);
                    dlgBuilder.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {
                        EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.CONFIRM_EMAIL_YES_CLICKED)
                                .data(RwEventData.RwEventParam.LOGGED_IN_PREVIOUSLY, RwPrefUtils.wasLoggedInPreviously())
                        );
                        RwOnboard.current.showRegisterFrag();
                    });
                    // "No" only records the choice; the dialog closes and the user stays on this
                    // screen to edit the name.
                    dlgBuilder.setNegativeButton(R.string.txtAnswerNo, (dialog, which) -> {
                        EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.CONFIRM_EMAIL_NO_CLICKED)
                                .data(RwEventData.RwEventParam.LOGGED_IN_PREVIOUSLY, RwPrefUtils.wasLoggedInPreviously())
                        );
                    });

                    dlgBuilder.create();
                    dlgBuilder.show();

                }
                else if(RwTextUtils.isEmailOrDomain(userName)){
                    String errStr = RwApp.current.getString(R.string.txtUsernameUnrecognized);
                    txtUserNameWrap.setError(errStr);
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EMAIL_ERROR_SHOWN)
                            .data(RwEventData.RwEventParam.EMAIL_ERROR_REASON, RwEventData.EmailErrorReason.UNRECOGNIZED)
                            .data(RwEventData.RwEventParam.ERROR_EMAIL, userName)
                    );
                }
                else{
                    String errStr = RwApp.current.getString(R.string.login_fail_invalid_email);
                    txtUserNameWrap.setError(errStr);
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EMAIL_ERROR_SHOWN)
                            .data(RwEventData.RwEventParam.EMAIL_ERROR_REASON, RwEventData.EmailErrorReason.MALFORMED)
                            .data(RwEventData.RwEventParam.ERROR_EMAIL, userName)
                    );
                }
            }
            else{
                // Every failed lookup is recorded with its HTTP status before the status decides
                // what the user sees.
                EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EMAIL_ERROR_SHOWN)
                        .data(RwEventData.RwEventParam.EMAIL_ERROR_REASON, RwEventData.EmailErrorReason.LOOKUP_ERROR)
                        .data(RwEventData.RwEventParam.HTTP_CODE, http_code)
                );
                // For a status of 400 or above, a title goes into message_bottom and a longer
                // message into a snackbar. Lower statuses get a toast with the generic lookup
                // error. For example, 500 takes its title from getHttpCodeTitle(500), falling back
                // to the connection-problem text.
                if(http_code >= 400){
                    String strTitle = RwTextUtils.getHttpCodeTitle(http_code);
                    if(strTitle == ""){
                        strTitle = RwApp.current.getString(R.string.errTitle_conn_problem);
                    }

                    message_bottom.setText(strTitle);
                    message_bottom.setVisibility(View.VISIBLE);

                    String strMsg = RwTextUtils.getHttpCodeMessage(http_code);
                    // With no message known for the code, the generic processing error is used
                    // with the code appended, for example "... Error Code: 500".
                    if(strMsg == null){
                        strMsg = RwApp.current.getString(R.string.err_SC_PROCESSING_ERROR);
                        strMsg += " Error Code: " + http_code;
                    }
                    // A 403 also shows a short toast in addition to the title and the snackbar.
                    if(http_code == 403){//forbidden
                        Toast.makeText(RwApp.current.getApplicationContext(),"Forbidden",Toast.LENGTH_SHORT).show();
                    }

                    // The snackbar is attempted only when RwOnboard.active is true; otherwise only
                    // the bottom title is shown.
                    if (RwOnboard.active != true) {
                    }
                    else{
                        // Errors while building or showing the snackbar are logged and not
                        // rethrown, so the callback still finishes normally.
                        try {
                            final Activity activity = getActivity();
                            if (activity != null) {
                                // The snackbar is anchored to the activity's content view, so the
                                // fragment must still be attached.
                                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), strMsg, Snackbar.LENGTH_LONG);
                                if (snackbar != null) {
                                    snackbar.addCallback(new Snackbar.Callback() {
                                                    @Override
                                                    public void onShown(Snackbar sb) {

                                                    }

                                                    @Override
                                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                                    }
                                                }
                                    );
                                    snackbar.show();
                                }
                            else {
                            RwLog.log(TAG, "snackbar == null", 1);
                            }
                        }
                        else {
                        RwLog.log(TAG, "snackView == null", 1);
                        }
                    }
                    catch(Exception ex){
                        RwLog.log("RwOnboard2.Email.onCheckEmail", "Snackbar err: ", ex, 0);
                    }
                    }

                }
                else{
                    String txtLoginError = RwApp.current.getString(R.string.txtLoginLookupError);
                    Toast.makeText(RwOnboard.current, txtLoginError, Toast.LENGTH_LONG).show();
                }
            }

        });

    }

    @Override
    public void onClick(View v) {
        // The two checks are independent ifs; a click matches at most one button.
        if(v == btnCheckEmail){
            RwApp.current.hideKeyboard(txtUserName);

            // Old results are cleared before a new check so a previous error does not stay next to
            // the new outcome; the bottom text is left visible but empty.
            message_bottom.setText("");
            message_bottom.setVisibility(View.VISIBLE);
            txtUserNameWrap.setError("");

            EventPublicationService.publish(RwEventData.RwEventAction.EMAIL_SUBMIT_CLICKED);

            onCheckEmail();
        }
        if(v == btnClear){
            txtUserName.setText("");
            txtUserNameWrap.setError("");
            EventPublicationService.publish(RwEventData.RwEventAction.EMAIL_CLEAR_CLICKED);
        }
    }

    /**
     * Only three logout reasons have a message here; every other reason maps to -1, which the
     * caller treats as nothing to show.
     */
    @StringRes
    private int getErrorTextForPreviousLogoutError(@NonNull RwApp.LogoutReason logoutReason){
        switch(logoutReason){
            case CREDENTIALS_INVALID:
                return R.string.login_fail_forbidden;
            case LOGGED_IN_DEVICE_COUNT_EXCEEDED:
                return R.string.err_SC_OverDeviceLimit;
            case LOGIN_UPGRADE_FAILED:
                return R.string.login_after_upgrade;
            default:
                return -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view
        // itself. The fields set here are used by onClick, onDisplay and refreshView, so those
        // need this to have run first.
        root = inflater.inflate(R.layout.ob2_email, container, false);

        txtUserNameWrap = root.findViewById(R.id.txtUserNameWrap);
        txtUserName = root.findViewById(R.id.txtUserName);
        txtUserName.setFocusable(true);

        btnClear = root.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnCheckEmail = root.findViewById(R.id.btnCheckEmail);
        btnCheckEmail.setOnClickListener(this);

        message_bottom = root.findViewById(R.id.message_bottom);
        return root;
    }

    /**
     * Does nothing until the view exists. It then waits 500 ms before touching focus and messages,
     * and the task gives up if the fragment has lost its activity by then.
     */
    public void onDisplay() {
        if (txtUserName != null) {
            displayCalled = true;
            txtUserName.postDelayed(() -> {
                if (getActivity() == null) {
                    return;
                }
                // The cast requires the host activity to be RwOnboard.
                final RwOnboard activity = (RwOnboard)getActivity();

                // Focus and the soft keyboard are requested only while the activity reports page
                // index 1.
                if(activity.getIdxPage() == 1) {
                    txtUserName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtUserName, InputMethodManager.SHOW_IMPLICIT);
                }



                RwApp.LogoutReason logoutReason = activity.previousLogoutReason;
                if(logoutReason != null){
                    int resId = getErrorTextForPreviousLogoutError(logoutReason);
                    if(resId != -1){
                        message_bottom.setText(resId);
                        message_bottom.setVisibility(View.VISIBLE);
                    }
                    // The reason is cleared after it is read, even when it had no message, so it
                    // is shown at most once.
                    activity.previousLogoutReason = null;
                }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored name is filled in before onDisplay, so the field already holds it when the
        // delayed focus task runs.
        refreshView();

        if(displayCalled == false){
            onDisplay();
        }
    }

    /**
     * Fill the user name field with the user name kept by the onboarding activity.
     */
    public void refreshView(){
        // see if there is a userName from previous or another fragment.
        String strUserName = RwOnboard.current.userName;
        // Only a non-empty stored name overwrites the field; a null or empty one leaves whatever
        // is already typed.
        if(TextUtils.isEmpty(strUserName) == false){
            txtUserName.setText(strUserName);
        }
    }
}
