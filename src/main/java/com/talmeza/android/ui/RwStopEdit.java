/*
 * Lets the user edit one stop, passed in through show() as a parcelable extra. setState loads the
 * stop and pending values from a saved bundle or the launch intent, and onCreate binds the views
 * and text watchers before refreshUI fills them. The watchers write name, address, phone and email
 * straight into the stop object. Note, service time and base color stay in pending fields until
 * saveStop copies them over. The Okay menu saves only after validate and validateAddress both
 * pass, then finishes; the home button finishes without calling saveStop.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.ui.pickers.RwServiceTimePicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.Locale;

public class RwStopEdit extends AppCompatActivity implements View.OnClickListener {
    /**
     * Also stored in RwApp.current.targetActivity by show(), and used as the log tag in onPause.
     */
    static final String TAG = "RwStopScreen";

    /**
     * Bundle keys shared by onSaveInstanceState and setState; a key must be the same in both or
     * the restored value comes back as 0 or null.
     */
    private static final String STATE_STOP = "stop";
    private static final String STATE_PENDING_BASE_COLOR = "pendingBaseColor";
    private static final String STATE_PENDING_NOTE = "pendingNote";
    private static final String STATE_PENDING_SVC_TIME = "pendingSvcTime";

    /**
     * Written by show() and read by setState only on a fresh start, with no saved bundle.
     */
    private static final String EXTRA_STOP = "stop";

    Toolbar toolbar = null;

    MenuItem menuOkay;

    LinearLayout rowColorEdit;
    LinearLayout btnSvcTime;

    ImageView imgSvcLevel;

    EditText txtName;
    EditText txtAddress;
    EditText txtPhone;
    EditText txtEmail;
    ImageView imgColor;
    TextView  txtSvcTime;
    EditText txtNote;

    TextView lblName;

    /**
     * Null when no stop came with the intent; refreshUI, validate and validateAddress then do
     * nothing.
     */
    RwStop stop;

    /**
     * The pending values change only through the pickers and the note watcher. They reach the stop
     * only in saveStop, so leaving by home drops them.
     */
    int pendingSvcTime;
    int pendingBaseColor;
    String pendingNote;

    private void configToolbar() {
        toolbar = findViewById(R.id.toolbar);

        // A failure here is swallowed; getSupportActionBar may then return null, and the title and
        // Up setup below are skipped.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The Up button shows the delete icon; onOptionsItemSelected treats it as exit without
            // saving.
            toolbar.setNavigationIcon(R.drawable.delete);

            actionBar.setTitle(getString(R.string.txtStopEdit));
        }
    }

    /**
     * temp is passed on as triggerGoHome, so false just finishes and true goes to RwHome.
     */
    private void processExit(boolean temp) {
        closeOrGoHome(temp);
    }

    /**
     * Copies the pending overrides into the stop, persists it and announces the change; called
     * only from the Okay handler after both validations pass.
     */
    private void saveStop() {
        //Save changes to note overrides
        if (stop._note != pendingNote) {
            stop._note = pendingNote;
        }

        //Save changes to svc time overrides
        stop._svcTime = pendingSvcTime;

        int stopBaseColor = stop.getBaseColor();

        // Compared as ints, and written as a hex string only on a change. If the picker was never
        // used, pendingBaseColor still equals getBaseColor() and _baseColor keeps its stored form.
        if (pendingBaseColor != stopBaseColor) {
            stop._baseColor = RwImgUtils.getColorHex(pendingBaseColor);
        }

        // Persists the edited stop through updateLocal with the transaction from
        // RwTxn.getTxnNotifyAndSync.
        stop.updateLocal(RwTxn.getTxnNotifyAndSync());

        // Sent through LocalBroadcastManager, so only receivers in this app process that
        // registered this action string get it.
        LocalBroadcastManager.getInstance(RwApp.current)
                .sendBroadcast(new Intent("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged"));
    }

    private void setState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved bundle wins over the intent, so pending edits survive a configuration change
            // instead of being reset from the stop.
            stop = savedInstanceState.getParcelable(STATE_STOP);

            pendingSvcTime = savedInstanceState.getInt(STATE_PENDING_SVC_TIME);
            pendingBaseColor = savedInstanceState.getInt(STATE_PENDING_BASE_COLOR);
            pendingNote = savedInstanceState.getString(STATE_PENDING_NOTE);
        } else {
            stop = getIntent().getParcelableExtra(EXTRA_STOP);

            // Without a stop the pending fields stay at their defaults (0, 0, null).
            if (stop != null) {
                pendingSvcTime = stop._svcTime;
                pendingBaseColor = stop.getBaseColor();
                pendingNote = stop._note;
            }
        }
    }

    public static void show(final Activity parentActivity, final RwStop stop) {
        RwApp.current.targetActivity = TAG;

        Intent i = new Intent(parentActivity, RwStopEdit.class);
        i.putExtra(EXTRA_STOP, stop);

        // Started for a result with request code 5.
        parentActivity.startActivityForResult(i, 5);
    }

    /**
     * Marks the address field required. For example, null or "" sets the error and returns false,
     * while "12 Oak Rd" clears it and returns true; a null stop returns false with no UI change.
     */
    private boolean validateAddress() {
        boolean isValid = false;

        if (stop != null) {
            if ((stop._address == null) || (stop._address.length() < 1)) {
                txtAddress.setError(RwApp.current.getString(R.string.txtRequired));
            }
            else {
                txtAddress.setError(null);
                isValid = true;
            }

            if (menuOkay != null) {
                menuOkay.setVisible(isValid);
            }
        }

        return isValid;
    }

    void closeOrGoHome(boolean triggerGoHome) {
        if (triggerGoHome) {
            RwHome.goHome(this);
        }
        else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnSvcTime) {
            // hasVal is false only for -1. The app-wide default from preferences is passed
            // alongside, and only a completed change updates pendingSvcTime and redraws.
            boolean hasVal = pendingSvcTime != -1;
            RwServiceTimePicker.show(RwStopEdit.this, hasVal, pendingSvcTime, RwPrefUtils.getAppSvcTime(), (p, completeChange) -> {
                if (completeChange) {
                    pendingSvcTime = p._svcTime;
                    refreshUI();
                }
            });
        }

        if (v == rowColorEdit) {
            // As with service time, a cancelled or partial pick leaves pendingBaseColor unchanged.
            RwColorPicker.show(RwStopEdit.this, 0, (completeChange, pickedColor) -> {
                if (completeChange) {
                    pendingBaseColor = pickedColor;
                    refreshUI();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State must be loaded before refreshUI runs at the end of onCreate. Watchers are attached
        // before refreshUI, so its setText calls fire them, writing the same text back into the
        // stop and running validation.
        setState(savedInstanceState);
        setContentView(R.layout.stop_edit);

        configToolbar();

        imgSvcLevel = (ImageView) findViewById(R.id.imgSvcLevel);
        btnSvcTime = (LinearLayout) findViewById(R.id.btnSvcTime);
        btnSvcTime.setOnClickListener(this);

        lblName = (TextView) findViewById(R.id.lblName);

        txtName = (EditText) findViewById(R.id.txtName);
        txtName.addTextChangedListener(new GenericTextWatcher(txtName));

        txtAddress = (EditText) findViewById(R.id.txtAddress);
        txtAddress.addTextChangedListener(new GenericTextWatcher(txtAddress));

        txtPhone = (EditText) findViewById(R.id.txtPhone);
        txtPhone.addTextChangedListener(new GenericTextWatcher(txtPhone));

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtEmail.addTextChangedListener(new GenericTextWatcher(txtEmail));

        txtSvcTime = (TextView) findViewById(R.id.txtSvcTime);

        rowColorEdit = (LinearLayout) findViewById(R.id.rowColorEdit);
        rowColorEdit.setOnClickListener(this);

        imgColor = (ImageView) findViewById(R.id.imgColor);
        // The pin image is tinted later in refreshUI with pendingBaseColor.
        imgColor.setImageResource(R.drawable.base_pin);

        txtNote = (EditText) findViewById(R.id.txtNote);
        txtNote.addTextChangedListener(new GenericTextWatcher(txtNote));

        refreshUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an active route the save menu is not inflated, so there is no Okay item and no
        // way to save.
        if (RwApp.model.activeRoute != null) {
            getMenuInflater().inflate(R.menu.save, menu);
        }

        // Running both checks here shows the required-field errors as soon as the menu is built.
        validate();
        validateAddress();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        boolean handled = true;

        if (itemId == android.R.id.home) { //Natl ActionBar Navigate Up
            processExit(false);
        }
        else if (itemId == R.id.menuOkay) {
            // && short-circuits, so with an empty name validateAddress is not run here and its
            // error state is left as is.
            if (validate() && validateAddress()) {
                saveStop();
                finish();
            }
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            // Hides the soft keyboard of the focused view; any exception is logged rather than
            // rethrown.
            View v = this.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        catch (Exception e) {
            RwLog.log(TAG, "onPause", e, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null stop is left out, so setState reads null back after a restore.
        if (stop != null) {
            outState.putParcelable(STATE_STOP, stop);
        }

        outState.putInt(STATE_PENDING_SVC_TIME, pendingSvcTime);
        outState.putInt(STATE_PENDING_BASE_COLOR, pendingBaseColor);
        outState.putString(STATE_PENDING_NOTE, pendingNote);

        super.onSaveInstanceState(outState);
    }

    void refreshUI() {
        if (stop != null) {
            txtName.setText(stop._name);

            txtAddress.setText(stop._address);

            txtPhone.setText(stop._phone);

            txtEmail.setText(stop._email);

            //Set svcTime IV icon
            RwConstants.RwDataScopes scope = stop.getEffSvcScope(pendingSvcTime);
            int imgId = RwAppUtils.getScopeImgId(scope);

            if (imgId == 0) {
                imgSvcLevel.setVisibility(View.GONE);
            }
            else {
                imgSvcLevel.setVisibility(View.VISIBLE);
                imgSvcLevel.setImageResource(imgId);
            }

            //Determine svcName (effective svc time for inherited values)
            int svcName = pendingSvcTime;
            // An inherited value is replaced by the effective time for its scope, so the label
            // shows resolved minutes rather than the raw pending value.
            if (RwConstants.isSvcTimeInherited(svcName)) {
                svcName = stop.getEffSvcTime(scope);
            }

            //Set svcName display
            String msg = RwApp.current.getString(R.string.stop_service_time_d_mins);
            // The resource text is formatted with the device locale.
            String val = String.format(Locale.getDefault(), msg, svcName);
            txtSvcTime.setText(val);

            txtNote.setText(pendingNote);

            // MULTIPLY blends the pending color into the pin image, so an unsaved color shows
            // before saving.
            imgColor.setColorFilter(pendingBaseColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Checks only that the name is non-empty, yet the phone and email watchers also call it; it
     * returns false when stop is null.
     */
    public boolean validate() {
        boolean isValid = false;

        if (stop != null) {
            if ((stop._name == null) || (stop._name.length() < 1)) {
                txtName.setError(RwApp.current.getString(R.string.txtRequired));
            }
            else {
                txtName.setError(null);
                isValid = true;
            }

            if (menuOkay != null) {
                menuOkay.setVisible(isValid);
            }
        }

        return isValid;
    }

    /**
     * Routes each field's text into the model by the watched view's id; each field gets its own
     * instance from onCreate.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;
        private GenericTextWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable editable) {
            String txt = editable.toString();
            switch(view.getId()) {
                // Name, address, phone and email go into the stop at once. The note goes only to
                // pendingNote, which saveStop applies.
                case R.id.txtName:
                    stop._name = txt;
                    validate();
                    break;
                case R.id.txtAddress:
                    stop._address = txt;
                    validateAddress();
                    break;
                case R.id.txtPhone:
                    stop._phone = txt;
                    validate();
                    break;
                case R.id.txtEmail:
                    stop._email = txt;
                    validate();
                    break;
                case R.id.txtNote:
                    pendingNote = txt;
                    break;
            }
        }
    }
}
