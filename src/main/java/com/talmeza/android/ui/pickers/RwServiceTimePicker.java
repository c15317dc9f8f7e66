package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwInputFilter;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

/**
 * Service time dialog with an override switch. With the switch on, _svcTime is the typed value.
 * With it off, _svcTime is -1. On OK, _svcTime is replaced by getFinalSvcTime() before the
 * callback runs.
 */
@Instrumented
public class RwServiceTimePicker extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener, TraceFieldInterface {
    static final String TAG = "RwServiceTimePicker";
    private static final String STATE_JOIN = "join";
    private static final String STATE_SVC_TIME = "svcTime";
    OnComplete _callback;
    public Trace _nr_trace;

    //--- storage fields
    SwitchCompat optOverride;
    EditText txtSvcTime;
    Handler _handler = new Handler();
    boolean isRefreshing=false;

    public boolean _isOverride=false;
    public boolean hideOverride=false;
    public int _svcTime=0;
    public int _defSvcTime=0;
    public LinearLayout rowDefault;

    //*******************************
    // Factory for class
    //*******************************
    public static RwServiceTimePicker show(Activity activity, boolean isOverride, int svcTime, int defSvcTime, OnComplete callback) {
        // This overload always shows the override row.
        return show(activity, isOverride, false, svcTime, defSvcTime, callback);
    }

    public static RwServiceTimePicker show(Activity activity, boolean isOverride, boolean hideResetChk, int svcTime, int defSvcTime, OnComplete callback) {
        //--- force isOverride if can tell it's an override
        if (RwConstants.isSvcTimeOverride(svcTime) == true) {
            isOverride = true;  //no matter what
        }

        //--- init the return value
        RwServiceTimePicker picker=null;

        try {
            //--- get the fragment mgr & remove any existing picker fragments
            FragmentManager fragmentManager = activity.getFragmentManager();
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            //--- instantiate the picker & save params
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // show(transaction, TAG) adds and commits this transaction with a plain commit. The
            // back stack entry must be added before that call.
            transaction.addToBackStack(null);

            picker = new RwServiceTimePicker();
            // These are set on the instance, so after re-creation _callback, _defSvcTime and
            // hideOverride are back at their defaults and the picker closes. Only _isOverride and
            // _svcTime are saved.
            picker._callback=callback;
            picker._isOverride = isOverride;
            picker._svcTime = svcTime;
            picker._defSvcTime = defSvcTime;
            picker.hideOverride = hideResetChk;
            picker.show(transaction, TAG);
        }
        catch (Exception e)  {
            RwLog.log(TAG, "show", e, 0);
        }
        //--- return the value
        return picker;
    }

    //*******************************
    // Tracing
    //*******************************
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    //*******************************
    // Lifecycle Events
    //*******************************
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

        }
        catch (Exception e) {
            // Exceptions from the base call are logged and not rethrown.
            RwLog.log(TAG,"onActivityCreated", e, 1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Fills the switch and text box from the fields once onCreateDialog has found the views.
        super.onResume();

        //--- set the UI
        refreshUI();
    }


    //*******************************
    // Handle Events
    //*******************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (savedInstanceState != null && _callback == null)
            return RwAppUtils.closeRebuiltPicker(this);
        Activity context = getActivity();
        Dialog dialog;

        //== INITIALIZE VARIABLES ==
        //=== check to see if it's been initialized ===
        if (savedInstanceState != null) {
            //--- restore the dropdown params
            _isOverride = savedInstanceState.getBoolean(STATE_JOIN,false);
            // A missing value reads as -1, the same value the switch-off path stores.
            _svcTime = savedInstanceState.getInt(STATE_SVC_TIME,-1);
        }


        //== DEFINE THE BUILDER & ITS PARAMS ==
        // define the builder
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);

        // set the title
        builder.setTitle(R.string.routeServiceTime);

        //--- set the layout
        LayoutInflater vInflater = LayoutInflater.from(getActivity());
        View vwLayout = vInflater.inflate(R.layout.picker_service_time, null);
        builder.setView(vwLayout);

        //--- find the controls to be initialized
        rowDefault = vwLayout.findViewById(R.id.rowDefault);
        optOverride = vwLayout.findViewById(R.id.optDefault);
        // The listener is attached before setChecked. So when _isOverride is true, the initial
        // check runs onCheckedChanged. On a fresh instance txtSvcTime is assigned only below, so
        // the refreshUI it calls skips its body.
        optOverride.setOnCheckedChangeListener(this);
        optOverride.setChecked(_isOverride);
        txtSvcTime = vwLayout.findViewById(R.id.txtSvcTime);
        // Typing into the box can turn the override on through this watcher.
        txtSvcTime.addTextChangedListener(watcherDuration);

        //--- let's see if we should hide the row
        if (this.hideOverride==true) {
            rowDefault.setVisibility(View.GONE);
        }
        else {
            rowDefault.setVisibility(View.VISIBLE);
        }

        //--- set the textbox input filter
        RwInputFilter timeFilter = new RwInputFilter(0, 999);
        RwInputFilter[] inpFilters = new RwInputFilter[] { timeFilter };
        txtSvcTime.setFilters(inpFilters);

        //=== BUTTON HANDLERS ===
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // The final value is read only when a callback is set. Without one, _svcTime keeps the
            // last value seen by the watcher.
            public void onClick(DialogInterface dialog, int which) {
                //--- post to the callback
                if (_callback != null) {
                    //--- always hide the keyboard
                    RwApp.current.hideKeyboard(txtSvcTime);

                    //--- get the final svc time
                    _svcTime = getFinalSvcTime();
                    _callback.onComplete(RwServiceTimePicker.this, true);
                }
            }
        });

        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //--- post to the callback
                if (_callback != null) {
                    //--- always hide the keyboard
                    RwApp.current.hideKeyboard(txtSvcTime);

                    //--- post the callback
                    _callback.onComplete(RwServiceTimePicker.this,false);
                }
            }
        });

        //--- force the keyboard to show after a short delay
        Runnable showKeyboard = new Runnable() {
            public void run() {
                RwApp.current.showKeyboard(txtSvcTime);
            }
        };
        // Posted on _handler to run 500 ms later. The post is not removed when the dialog is
        // dismissed.
        _handler.postDelayed(showKeyboard, 500);


        // === CREATE THE DIALOG FROM BUILDER ===
        dialog = builder.create();

        //== RETURN VALUES ==
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // STATE_JOIN holds the override flag.
        outState.putBoolean(STATE_JOIN, this._isOverride);
        outState.putInt(STATE_SVC_TIME, this._svcTime);
        super.onSaveInstanceState(outState);
    }


    //*******************************
    // Handle Check Changes
    //*******************************
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //--- there's only one check, so it has to be the optOverride value
        if (buttonView == optOverride) {
            //--- init the service time value
            this._isOverride = isChecked;
            // Switching on replaces an inherited value with the default, so the box shows a
            // number. Switching off stores -1, which is also what getFinalSvcTime returns without
            // an override.
            if (isChecked) {
                if (RwConstants.isSvcTimeInherited(_svcTime)) _svcTime = _defSvcTime;
            }
            else {
                _svcTime = -1;
            }
            refreshUI();
        }
    }

    //*******************************
    // Handle Service Duration
    //*******************************
    //--- define a listener that switches to override when a new duration is typed
    private TextWatcher watcherDuration = new TextWatcher() {
        public void afterTextChanged(Editable e) {
            // refreshUI sets the text itself. This guard keeps that setText from being treated as
            // user input.
            if (isRefreshing == true) return;

            //--- get the text from the control
            String value = e.toString();

            //--- store the new value & turn on the override
            if (RwTextUtils.isNumeric(value)) {
                // Example: the box shows the default "10" with _svcTime -1, and the user appends
                // 5. "105" differs from -1, so _svcTime becomes 105 and the override turns on.
                // Empty text is not numeric and is ignored.
                int newValue = Integer.valueOf(value);
                if (newValue != _svcTime) {
                    _svcTime = newValue;
                    _isOverride = true;
                    refreshUI();    //set the state of the option
                }
            }
        }
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) { /* stub */ }
        public void onTextChanged(CharSequence cs, int start, int before, int count) { /* stub */ }
    };


    //*******************************
    // Support Methods
    //*******************************
    void refreshUI() {
        //--- wrap in refreshing block
        isRefreshing = true;

        // Null until onCreateDialog finds the views. Changing the switch below re-enters
        // onCheckedChanged, which calls refreshUI again before this call returns.
        if (txtSvcTime != null) {
            String sTxt = txtSvcTime.getText().toString();
            RwTextUtils.isNumeric(sTxt);

            //--- set the service time based on override flag
            if (_isOverride == true) {
                //--- always select override
                if (optOverride.isChecked() == false) optOverride.setChecked(true);
                int intSvcTime=0;
                // An inherited value is shown as the default number. For example, a default of 10
                // shows "10".
                if ( RwConstants.isSvcTimeInherited(_svcTime)) {
                    intSvcTime = _defSvcTime;
                }
                else {
                    intSvcTime = _svcTime;
                }
                String strSvcTime = String.valueOf(intSvcTime);
                txtSvcTime.setText(strSvcTime);
            }
            else {
                if (optOverride.isChecked()) optOverride.setChecked(false);
                String strSvcTime = String.valueOf(_defSvcTime);
                txtSvcTime.setText(strSvcTime);
            }
            //--- position cursor at the end of the text
            if (txtSvcTime != null) {
                int txtLength = txtSvcTime.getText().length();
                if (txtLength >= 0) {
                    txtSvcTime.setSelection(txtLength);
                } else {
                    RwLog.log(TAG, "txtLength is negative " + txtLength, 1);
                }
            }
        }

        //--- wrap in refreshing block
        isRefreshing = false;
    }

    //*******************************
    // Properties
    //*******************************
    int getFinalSvcTime() {
        //--- init the return value
        int retVal=-1;

        //--- return override value as the value (-1) or parse the value
        if (_isOverride==true) {
            // Returns -1 when the override is off or the text is not numeric, for example empty.
            // Otherwise it returns the typed number.
            String sTxt = txtSvcTime.getText().toString();
            if (RwTextUtils.isNumeric(sTxt) == true) retVal = Integer.valueOf(sTxt);
        }

        //--- return the result
        return retVal;
    }

    //*******************************
    // Support Classes
    //*******************************
    public interface OnComplete {
        /**
         * join is true for OK and false for Cancel. On OK, read picker._svcTime and
         * picker._isOverride.
         */
        void onComplete(RwServiceTimePicker picker, boolean join );
    }
}
