/*
 * Runs the registration step of onboarding. It takes the username already chosen on an earlier
 * step, read from the shared RwOnboard.current holder, plus a password and an optional display
 * name typed here. The password is checked locally and then sent through
 * LoginStatusManager.createAccountAndLogIn, whose LiveData result is observed. On success it
 * stores the user id and moves on to the primers. On failure it shows a dialog chosen by the
 * failure reason, and after three auth failures it swaps the password and register controls for a
 * support button. onResume and onDisplay both call refreshView, which puts those controls back.
 */
package com.talmeza.android.ui.account;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solviren.android.common.tracking.EventPublicationService;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwUserInfo;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.EmojiFilter;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

public class RwOnboard3Register extends Fragment implements View.OnClickListener {
    static final String TAG = "RwOnboard3Register";

    TextInputLayout txtNameWrap;
    TextInputEditText txtName;
    LinearLayout btnClearName;
    LinearLayout btnRegister;

    /**
     * Counts only AUTH_FAILURE responses, in onRegisterFail. Nothing shown here resets it, so it
     * keeps rising across refreshes.
     */
    int passFailCount = 0;
    /**
     * Starts false to match the masked password input type, and onClick flips it on each toggle
     * tap.
     */
    boolean isShowingPass = false;
    ImageButton btnUserName;
    TextView lblUserName;
    TextInputLayout txtPassWrap;
    TextInputEditText txtPass;
    LinearLayout btnClearPass;
    ImageView imgPass;
    LinearLayout btnTogglePass;
    Button btnContactSupport;
    /**
     * Debounce flag set by onRegisterClick and cleared by a runnable posted one second later.
     */
    boolean isClicked = false;

    @StringRes
    private int getCreateAccountErrorMessage(@NonNull LoginStatusManager.CreateAccountFailureReason reason) {
        // Maps each failure reason to a dialog string. Any reason not listed here falls through to
        // the generic service error, and OFFLINE reuses the bad gateway message.
        switch (reason) {
            case AUTH_FAILURE:
                return R.string.login_fail_text_both;
            case EXISTING_ACCOUNT:
                return R.string.login_fail_duplicate;
            case OFFLINE:
                return R.string.err_SC_BAD_GATEWAY;
            default:
                return R.string.err_other_service_error;
        }
    }

    // ============================================================================================
    // region fragment events

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.ob3_register, container, false);

        btnUserName = v.findViewById(R.id.btnUserName);
        // Every clickable control shares this fragment as its listener, and onClick tells them
        // apart by comparing view identity.
        btnUserName.setOnClickListener(RwOnboard3Register.this);
        lblUserName = v.findViewById(R.id.lblUserName);

        txtPassWrap = v.findViewById(R.id.txtPassWrap);
        txtPass = v.findViewById(R.id.txtPass);
        btnClearPass = v.findViewById(R.id.btnClearPass);
        btnClearPass.setOnClickListener(RwOnboard3Register.this);
        imgPass = v.findViewById(R.id.imgPass);
        btnTogglePass = v.findViewById(R.id.btnTogglePass);
        btnTogglePass.setOnClickListener(RwOnboard3Register.this);

        txtNameWrap = v.findViewById(R.id.txtNameWrap);
        txtName = v.findViewById(R.id.txtName);
        // filter out emojis in the name field
        txtName.setFilters(EmojiFilter.INSTANCE.getFilter());
        btnClearName = v.findViewById(R.id.btnClearName);
        btnClearName.setOnClickListener(RwOnboard3Register.this);

        btnRegister = v.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(RwOnboard3Register.this);

        btnContactSupport = v.findViewById(R.id.btnContactSupport);
        btnContactSupport.setOnClickListener(RwOnboard3Register.this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the label shows the latest RwOnboard.current.userName and any
        // controls hidden after failures show again.
        refreshView();
    }

    // </editor-fold>

    // ============================================================================================
    // region helpers

    @Override
    public void onClick(View v) {
        // These are separate ifs, but each view matches at most one field, so only one branch runs
        // per click.
        if (v == btnUserName) onBackToUsername();
        if (v == btnClearPass) {
            txtPass.setText("");
            txtPassWrap.setError("");
        }
        if (v == btnClearName) {
            txtName.setText("");
            txtNameWrap.setError("");
        }
        if (v == btnRegister) {
            EventPublicationService.publish(RwEventData.RwEventAction.CREATE_ACCOUNT_SUBMIT_CLICKED);
            onRegisterClick();
        }
        if (v == btnContactSupport) onHelpClick();

        if (v == btnTogglePass) {
            // Flips the state first, then picks both the icon and the input type from it. For
            // example, the first tap sets true, so the password becomes visible and the show icon
            // plays.
            isShowingPass = !isShowingPass;
            imgPass.setImageResource(isShowingPass ?
                    R.drawable.avd_show_password :
                    R.drawable.avd_hide_password
            );
            // setInputType replaces the whole type, so the text class is always combined with the
            // chosen variation.
            txtPass.setInputType(isShowingPass ?
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            );
        }
    }

    void onBackToUsername() {
    // Hands control back to the email step on the host; the typed password stays in its field.
    RwOnboard.current.showEmailFrag();
    }

    void onRegisterClick() {
        // ignore repeated taps within one second
        if (isClicked) return;
        isClicked = true;
        // Clears the flag after 1000 ms whether or not the request has finished, so a slow request
        // can be submitted again after that.
        btnRegister.postDelayed(new Runnable() {
            @Override
            public void run() {
                isClicked = false;
            }
        }, 1000);

        // Clears any earlier error before validating so only the current result is shown.
        txtPassWrap.setError(null);

        RwApp.current.hideKeyboard(txtPass);

        // The username comes from the earlier step, not from this screen. The display name may be
        // an empty string.
        final String userName = RwOnboard.current.userName;
        final String userPass = txtPass.getText() != null ? txtPass.getText().toString() : "";
        final String userName2 = txtName.getText() != null ? txtName.getText().toString() : "";

        // Checks run in order: an empty password gives the required message, a weak one gives the
        // weak password message, and only a strong password reaches the network.
        if (!TextUtils.isEmpty(userPass)) {
            if (RwTextUtils.isStrongPass(userPass)) {

                // Stored on the shared onboarding state before the request is made.
                RwOnboard.current.userPass = userPass;

                RwOnboard.current.showProgress(getString(R.string.txtAcctSetup));

                RwUserInfo ui = new RwUserInfo();
                ui.username = userName;
                ui.password = userPass;
                ui.name = userName2;

                LoginStatusManager loginStatusManager = RwApp.current.loginStatusManager;
                LiveData<LoginStatusManager.CreateAccountResponse> createAccountResponse = loginStatusManager.createAccountAndLogIn(ui);
                // Uses the fragment as lifecycle owner, so the callback is only delivered while
                // the fragment is at least started and is removed when it is destroyed.
                createAccountResponse.observe(
                        RwOnboard3Register.this,
                        response -> {
                            //noinspection ConstantConditions
                            RwOnboard.current.dismissProgressSafely();
                            // Tests the result only after the progress dialog is dismissed, so
                            // neither the success nor the failure path leaves it showing.
                            if (response.isSuccess()) {
                                // Reads the user id from stored preferences once creation has
                                // succeeded.
                                RwOnboard.current.userId = RwPrefUtils.getUserId();
                                onRegisterSuccess();
                            } else {
                                onRegisterFail(response.getFailureReason());
                            }
                        }
                );
            } else {
                String msg = RwApp.current.getString(R.string.login_fail_weakPass);
                txtPassWrap.setError(msg);
            }
        } else {
            String msg = RwApp.current.getString(R.string.txtRequired);
            txtPassWrap.setError(msg);
        }
    }

    void onHelpClick() {
        RwCommands.showBlogAccountHelp(getActivity());
    }

    public void onRegisterFail(LoginStatusManager.CreateAccountFailureReason reason) {
        // Other failure reasons still show the dialog but do not add to the count. For example,
        // the third AUTH_FAILURE takes the count to 3 and hides the controls.
        if (reason == LoginStatusManager.CreateAccountFailureReason.AUTH_FAILURE) {
            // change the UI after 3 failed attempts
            passFailCount++;
            if (passFailCount >= 3) {
                txtPass.setVisibility(View.GONE);
                btnRegister.setVisibility(View.GONE);
                btnContactSupport.setVisibility(View.VISIBLE);
            }
        }

        // getActivity returns null when the fragment is not attached; in that case the failure is
        // only logged and no dialog is shown.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
            @StringRes int messageId = getCreateAccountErrorMessage(reason);
            builder.setMessage(getString(messageId));
            // A null listener means the OK button only dismisses the dialog.
            builder.setNeutralButton(R.string.txtOK, null);
            builder.create();
            builder.show();
        } else {
            RwLog.log(TAG, "Activity is null", 1);
        }

    }

    public void onRegisterSuccess() {
        // The host can read this flag, which is set before it is asked to show the primers.
        RwOnboard.current.isPendingRegisterComplete = true;
        RwOnboard.current.showPrimers();
    }

    public void onDisplay() {
        // txtPass is null until onCreateView runs, so this does nothing before the view exists.
        if (txtPass != null) {
            txtPass.setText("");
            refreshView();
        }
    }

    public void refreshView() {
        // restores the password and register controls hidden after repeated failures
        lblUserName.setText(RwOnboard.current.userName);
        // Restores the controls without resetting passFailCount. Once the count has reached 3, the
        // next auth failure hides them again at once.
        txtPass.setVisibility(View.VISIBLE);
        btnRegister.setVisibility(View.VISIBLE);
        btnContactSupport.setVisibility(View.GONE);
    }

    // </editor-fold>
}
