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

/**
 * Single-choice dialog over getModes(). _mode is the chosen index and changes on every tap, so
 * after Cancel it still holds the last tapped item.
 */
@Instrumented
public class RwStatusPicker extends DialogFragment implements TraceFieldInterface {
    static final String TAG = "RwStatusPicker";
    private static final String STATE_MODE = "mode";
    OnComplete _callback;
    public Trace _nr_trace;

    public int _mode;
    public int idxSelected;

    //*******************************
    // Factory for class
    //*******************************
    public static RwStatusPicker show(Activity activity, int mode, OnComplete callback) {
        //--- init the return value
        RwStatusPicker picker=null;

        try {
            //--- get the fragment mgr & remove any existing picker fragments
            FragmentManager fragmentManager = activity.getFragmentManager();
            RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            //--- instantiate the picker & save params
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // show(transaction, TAG) adds and commits this transaction with a plain commit. The
            // back stack entry must be added first.
            transaction.addToBackStack(null);

            picker = new RwStatusPicker();
            // The callback is set on the instance, so it is null after the fragment is re-created,
            // and the picker then closes.
            picker._callback=callback;
            picker._mode = mode;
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
    public static String[] getModes() {
        // _mode is used directly as the list index, so 0 and 1 are the only modes this list can
        // show.
        String[] modes = new String[2];

        //--- init the string array
        modes[0] = RwApp.current.getString(R.string.txtNone);
        modes[1] = RwApp.current.getString(R.string.txtActive);

        //--- return the result
        return modes;
    }


    //*******************************
    // Handle Dialog Events
    //*******************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (savedInstanceState != null && _callback == null)
            return RwAppUtils.closeRebuiltPicker(this);
        Dialog dialog;

        //== INITIALIZE VARIABLES ==
        //=== check to see if it's been initialized ===
        if (savedInstanceState != null) {
            //--- restore the dropdown params
            _mode = savedInstanceState.getInt(STATE_MODE, 0);
        }

        //--- init the selected index
        idxSelected = _mode;

        //--- init the modes array
        String[] modes = getModes();


        // == DEFINE THE BUILDER & ITS PARAMS ==
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        builder.setTitle(getString(R.string.txtStatusFilter))
                .setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        idxSelected = i;
                        // The index and the mode are the same number, so the callback reads the
                        // choice from picker._mode.
                        _mode = i;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //--- post to the callback
                        if (_callback != null) _callback.onComplete(RwStatusPicker.this, true);
                    }
                })
                .setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //--- post to the callback
                        if (_callback != null) _callback.onComplete(RwStatusPicker.this, false);
                    }
                });

        // === CREATE THE DIALOG FROM BUILDER ===
        dialog = builder.create();
        // Touching outside does not close the dialog. The back key still cancels it, and then no
        // callback fires.
        dialog.setCanceledOnTouchOutside(false);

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
        // Placeholder entry that nothing here reads back. The real state follows under STATE_MODE.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Only _mode is saved. idxSelected is rebuilt from it in onCreateDialog.
        outState.putInt(STATE_MODE, this._mode);
        super.onSaveInstanceState(outState);
    }


    //*******************************
    // Support Classes
    //*******************************
    public interface OnComplete {
        /**
         * do_refresh is true for OK and false for Cancel.
         */
        void onComplete(RwStatusPicker picker, boolean do_refresh );
    }

}
