/*
 * Shows a two-choice dialog for whether route optimization treats the route as a round trip, and
 * stores the choice as the default. show() clears any earlier dialog under the same tag. It then
 * creates a new instance holding the callback and the starting flag, and adds it through the
 * overridden show(FragmentManager, String). The single-choice listener keeps _isRoundTrip current.
 * OK writes that flag to preferences and then calls the callback with true, while Cancel only
 * calls it with false. Only the flag goes into the saved state, so a re-created instance has a
 * null callback, and OK then just saves the preference.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

@Instrumented
public class RwRouteOptTripTypePicker extends DialogFragment implements TraceFieldInterface {
    /**
     * Used as the fragment tag and as the log label; show() passes it to
     * RwAppUtils.removeDialogFragment before adding the new picker under the same tag.
     */
    static final String TAG = "RwRouteOptTripTypePicker";
    private static final String STATE_ROUND_TRIP = "roundTrip";
    /**
     * Set only by show() and never written to the saved state, so it is null after re-creation and
     * both buttons then skip it.
     */
    OnComplete _callback;
    public Trace _nr_trace;

    /**
     * Index 0 of getModes() means true and index 1 means false; onCreateDialog and the item
     * listener both rely on this mapping.
     */
    public boolean _isRoundTrip = false;
    public int     idxSelected;

    //*******************************
    // Factory for class
    //*******************************
    public static RwRouteOptTripTypePicker show(Activity activity, boolean roundTrip, OnComplete callback) {
        //--- init the return value
        RwRouteOptTripTypePicker picker=null;

        try {
            //--- get the fragment mgr & remove any existing picker fragments
            FragmentManager fragmentManager = activity.getFragmentManager();
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            //--- instantiate the picker & save params
            picker = new RwRouteOptTripTypePicker();
            // The callback and flag are assigned before show(), so onCreateDialog sees them on
            // first creation.
            picker._callback=callback;
            picker._isRoundTrip = roundTrip;
            picker.show(fragmentManager, TAG);
        }
        catch (Exception e)  {
            // On failure the error is logged and the method still returns, giving null if
            // construction failed or the instance if only showing failed.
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //*******************************
    // Getters
    //*******************************
    String[] getModes() {
        // The order must stay round trip first, then not round trip, to match the index-to-flag
        // mapping.
        String[] modes = new String[2];

        //--- init the string array
        modes[0] = RwApp.current.getString(R.string.routeIsRoundTrip);
        modes[1] = RwApp.current.getString(R.string.routeIsNotRoundTrip);

        //--- return the result
        return modes;
    }


    //*******************************
    // Handle Dialog Events
    //*******************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        //== INITIALIZE VARIABLES ==
        //=== check to see if it's been initialized ===
        if (savedInstanceState != null) {
            //--- restore the dropdown params
            _isRoundTrip = savedInstanceState.getBoolean(STATE_ROUND_TRIP, false);
        }


        //--- init the modes array
        String[] modes = getModes();
        //--- init the selected index
        if (_isRoundTrip) {
            // For example, a starting flag of true preselects row 0, and false preselects row 1.
            idxSelected = 0;
        } else {
            idxSelected = 1;
        }

        // == DEFINE THE BUILDER & ITS PARAMS ==
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        builder.setTitle(R.string.settingOptimizationMeasure)
                .setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        idxSelected = i;
                        // Tapping the second row gives i = 1, so the flag becomes false.
                        _isRoundTrip = (idxSelected == 0); //Round Trip
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //--- save the prefs & post to the callback
                        savePrefs();
                        // Preferences are already updated when the callback runs, and the callback
                        // can read the final choice from picker._isRoundTrip.
                        if (_callback != null) _callback.onComplete(RwRouteOptTripTypePicker.this, true);
                    }
                })
                .setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //--- post to the callback
                        if (_callback != null) _callback.onComplete(RwRouteOptTripTypePicker.this, false);
                    }
                });

        // === CREATE THE DIALOG FROM BUILDER ===
        dialog = builder.create();
        // Only outside touches are blocked. The Back key can still cancel the dialog, and that
        // path calls neither button listener.
        dialog.setCanceledOnTouchOutside(false);

        //== RETURN VALUES ==
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Any exception from the base dismissal is caught and dropped, so dismissal never
            // throws from here.
            super.onDismiss(dialog);
        }
        catch (Exception ex) {
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An extra string entry is stored beside the state; nothing in this class reads it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Read back in onCreateDialog, defaulting to false when missing.
        outState.putBoolean(STATE_ROUND_TRIP, this._isRoundTrip);
        super.onSaveInstanceState(outState);
    }


    //*******************************
    // Support Methods
    //*******************************
    void savePrefs() {
        // Called only from the OK handler, so Cancel leaves the stored default unchanged.
        RwPrefUtils.setDefaultIsRoundTrip(_isRoundTrip);
    }

    //--- intercept show to add to the back stack & commit allowing state loss
    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is added here rather than through DialogFragment.show, so the back-stack
        // entry is set up before the commit.
        transaction.add(this, tag);
        transaction.addToBackStack(null);
        // Allowing state loss lets the dialog open even after the activity saved its state; in
        // that case the transaction may be absent after a restore.
        transaction.commitAllowingStateLoss();
    }

    //*******************************
    // Support Classes
    //*******************************
    public interface OnComplete {
        /**
         * The second argument is true for OK and false for Cancel.
         */
        void onComplete(RwRouteOptTripTypePicker picker, boolean join );
    }

}
