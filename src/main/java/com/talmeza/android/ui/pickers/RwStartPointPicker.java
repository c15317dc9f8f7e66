/*
 * Shows a dialog for choosing whether a route starts at the current location or at a fixed place,
 * and stores the choice as the default. It has two radio buttons and a detail panel that is
 * visible only for the fixed choice. show() clears any earlier dialog with the same tag and adds a
 * new instance holding the callback and the starting flag. setRadioPoint is the one place that
 * changes _isDynPoint and the views together. Radio clicks and refreshUI, which runs from
 * onResume, both go through it. OK saves the flag to preferences and calls back with true, Cancel
 * calls back with false, and only the flag survives re-creation.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

@Instrumented
public class RwStartPointPicker extends DialogFragment implements View.OnClickListener, TraceFieldInterface {
    /**
     * Used as the fragment tag and as the log label; any fragment already under this tag is
     * removed before a new one is added.
     */
    static final String TAG = "RwStartPointPicker";
    private static final String STATE_DYN_POINT = "dynPoint";
    /**
     * Not written to the saved state, so it is null after re-creation and the buttons then skip
     * it.
     */
    OnComplete _callback;
    public Trace _nr_trace;

    //--- storage fields
    RadioButton _rdoPointCurrent;
    RadioButton _rdoPointFixed;
    /**
     * These views are assigned in onCreateDialog; setRadioPoint dereferences them, so it must only
     * run after the dialog is built.
     */
    LinearLayout _pnlDetail;

    /**
     * True means the current location, and false means a fixed place with the detail panel shown.
     */
    public boolean _isDynPoint=false;



    //*******************************
    // Factory for class
    //*******************************
    public static RwStartPointPicker show(Activity activity, boolean isDynPoint, OnComplete callback) {
        //--- init the return value
        RwStartPointPicker picker=null;

        try {
            //--- get the fragment mgr & remove any existing picker fragments
            FragmentManager fragmentManager = activity.getFragmentManager();
            // Clears a previous picker under TAG before this one is added.
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            //--- instantiate the picker & save params
            picker = new RwStartPointPicker();
            picker._callback=callback;
            picker._isDynPoint = isDynPoint;
            // Goes through the overridden show below, which adds to the back stack and commits
            // allowing state loss.
            picker.show(fragmentManager, TAG);
        }
        catch (Exception e)  {
            // Failures are logged, and the caller gets null or an instance that may not be
            // displayed.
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
            // Errors from the base class here are logged at level 1 instead of propagating.
            super.onActivityCreated(savedInstanceState);

        }
        catch (Exception e) {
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
        // Runs after onCreateDialog, so the views exist; this applies the starting or restored
        // flag to the radios and the panel.
        super.onResume();

        //--- set the ui
        refreshUI();
    }


    //*******************************
    // Handle Events
    //*******************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        //== INITIALIZE VARIABLES ==
        //=== check to see if it's been initialized ===
        if (savedInstanceState != null) {
            //--- restore the dropdown params
            _isDynPoint = savedInstanceState.getBoolean(STATE_DYN_POINT,false);
        }


        //== DEFINE THE BUILDER & ITS PARAMS ==
        // define the builder
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        // set the title
        builder.setTitle(R.string.txtStartPlaceTitle);

        //--- set the layout
        LayoutInflater vInflater = LayoutInflater.from(getActivity());
        // The layout must contain _pnlDetail, rdoPointCurrent and rdoPointFixed, or the lookups
        // below return null and setRadioPoint fails.
        View vwLayout = vInflater.inflate(R.layout.picker_route_startpoint, null);
        builder.setView(vwLayout);

        //--- find the controls to be initialized
        _pnlDetail = vwLayout.findViewById(R.id._pnlDetail);
        _rdoPointCurrent = vwLayout.findViewById(R.id.rdoPointCurrent);
        // Clicks rather than check changes are listened to, and setRadioPoint sets both buttons
        // explicitly so only one stays checked.
        _rdoPointCurrent.setOnClickListener(this);
        _rdoPointFixed = vwLayout.findViewById(R.id.rdoPointFixed);
        _rdoPointFixed.setOnClickListener(this);

        //=== BUTTON HANDLERS ===
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // Preferences are saved before the callback, even when the callback is null.
            public void onClick(DialogInterface dialog, int which) {
                //--- okay handled, save the prefs
                savePrefs();

                //--- post to the callback
                if (_callback != null) _callback.onComplete(RwStartPointPicker.this, true);
            }
        });

        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            // Cancel leaves the stored default untouched; _isDynPoint may still hold an unsaved
            // radio choice.
            public void onClick(DialogInterface dialog, int which) {
                //--- post to the callback
                if (_callback != null) _callback.onComplete(RwStartPointPicker.this, false);
            }
        });

        // === CREATE THE DIALOG FROM BUILDER ===
        dialog = builder.create();

        //== RETURN VALUES ==
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Exceptions from the base dismissal are swallowed.
            super.onDismiss(dialog);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // An extra string entry is stored beside the state; nothing in this class reads it.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        outState.putBoolean(STATE_DYN_POINT, this._isDynPoint);
        super.onSaveInstanceState(outState);
    }


    //*******************************
    // Handle Click Events
    //*******************************
    @Override
    public void onClick(View view) {
        // A view can match at most one of the two buttons, so at most one call runs.
        if (view == _rdoPointCurrent) setRadioPoint(true);
        if (view == _rdoPointFixed) setRadioPoint(false);
    }

    //*******************************
    // Support Methods
    //*******************************
    void refreshUI() {
        setRadioPoint(_isDynPoint);
    }

    void savePrefs() {
        // Called only from the OK handler.
        RwPrefUtils.setDefaultIsDynPlace(_isDynPoint);
    }

    void setRadioPoint(boolean isDynPoint) {
        //--- set the static value, then setting UI
        this._isDynPoint = isDynPoint;
        // For example, true checks Current, unchecks Fixed and makes the panel INVISIBLE, which
        // hides it but keeps its layout space; false checks Fixed and shows the panel.
        if (isDynPoint == true) {
            _rdoPointCurrent.setChecked(true);
            _rdoPointFixed.setChecked(false);
            _pnlDetail.setVisibility(View.INVISIBLE);
        }
        else {
            _rdoPointCurrent.setChecked(false);
            _rdoPointFixed.setChecked(true);
            _pnlDetail.setVisibility(View.VISIBLE);
        }
    }

    //--- intercept show to add to the back stack & commit allowing state loss
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.addToBackStack(null);
        // Allowing state loss lets the dialog open after the activity saved its state, at the cost
        // of the transaction possibly being absent after a restore.
        transaction.commitAllowingStateLoss();
    }



    //*******************************
    // Support Classes
    //*******************************
    public interface OnComplete {
        /**
         * The second argument is true for OK and false for Cancel.
         */
        void onComplete(RwStartPointPicker picker, boolean join );
    }
}
