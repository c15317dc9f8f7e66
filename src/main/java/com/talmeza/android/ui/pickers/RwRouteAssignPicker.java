/*
 * Shows a three-row single-choice dialog where the row index itself is the result: no keys are
 * involved and nothing is written to preferences. show takes the starting row as mode, stores it
 * with the callback, and shows the fragment on a back-stack transaction. onCreateDialog checks
 * that row, and each row click writes the new index into _mode and idxSelected. On OK or Cancel
 * the caller is handed the picker and reads _mode from it to act on the choice.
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

@Instrumented
public class RwRouteAssignPicker extends DialogFragment {
    /**
     * Bundle key for the pending _mode row.
     */
    private static final String STATE_MODE = "mode";

    static final String TAG = "RwRouteAssignPicker";

    //----- picker callback interface
    public interface OnComplete {
        /**
         * The picker passed in carries the chosen row in _mode; isOk is false for Cancel, and the
         * caller decides what to do in either case.
         */
        void onComplete(RwRouteAssignPicker picker, boolean isOk);
    }

    //-----
    OnComplete _callback;
    /**
     * Row index into getModes: 0 for accepted, 1 for active, 2 for pending. Callers pass a value
     * in that range so that a row is preselected.
     */
    public int _mode;
    public Trace _nr_trace;
    public int idxSelected;

    /**
     * Public and static so that callers can show the same labels for a _mode value outside the
     * dialog; for example _mode 2 reads as the pending text.
     */
    public static String[] getModes() {
        String[] modes = new String[3];
        modes[0] = RwApp.current.getString(R.string.txtAssignmentAccepted);
        modes[1] = RwApp.current.getString(R.string.txtRouteStatusActive);
        modes[2] = RwApp.current.getString(R.string.txtAssignmentPending);
        return modes;
    }

    //----- factory method
    public static RwRouteAssignPicker show(Activity parent, int mode, OnComplete callback) {
        // Returned as null if showing throws, and the exception is only logged.
        RwRouteAssignPicker picker = null;

        try {
            FragmentManager fm;
            FragmentTransaction ft;

            fm = parent.getFragmentManager();
            RwAppUtils.removeDialogFragment(fm, TAG);

            // create the fragment and show it as a dialog.
            ft = fm.beginTransaction();
            ft.addToBackStack(null);

            picker = new RwRouteAssignPicker();
            picker._callback = callback;
            // The caller's row is kept as given, without any range check.
            picker._mode = mode;

            picker.show(ft, TAG);
        } catch (Exception ex) {
            RwLog.log(TAG, "show", ex, 0);
        }
        return picker;
    }

    //----- dialog overrides
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt after a rotation without its caller's callback: it closes.
        if (savedInstanceState != null && _callback == null)
            return RwAppUtils.closeRebuiltPicker(this);
        // With a saved state the row comes from the bundle, or 0 when absent.
        if (savedInstanceState != null) {
            // This assignment is reached only when a callback is still set, because the check
            // above closes rebuilt pickers that lack one.
            _mode = savedInstanceState.getInt(STATE_MODE, 0);
        }

        // compute starting point
        idxSelected = _mode;
        // build stuff.
        String[] modes = getModes();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        builder.setTitle(getString(R.string.txtAssignment));
        builder.setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedModeIdx) {
                RwRouteAssignPicker.this.idxSelected = selectedModeIdx;
                // Both fields hold the same index; OK passes it to the caller without any
                // conversion.
                RwRouteAssignPicker.this._mode = selectedModeIdx;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback is not saved; a recreated picker closes before this is built.
                if (RwRouteAssignPicker.this._callback != null) {
                    RwRouteAssignPicker.this._callback.onComplete(RwRouteAssignPicker.this, true);
                }
            }
        });
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (RwRouteAssignPicker.this._callback != null) {
                    // Cancel also leaves the clicked row in _mode, so a receiver has to check isOk
                    // before using it.
                    RwRouteAssignPicker.this._callback.onComplete(RwRouteAssignPicker.this, false);
                }
            }
        });

        Dialog dlg = builder.create();
        // Outside touches are ignored; a Back-press cancel runs neither listener, so the callback
        // is not called.
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    //----- dialog overrides
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Exceptions from the superclass dismissal are caught and discarded.
            super.onDismiss(dialog);
        } catch (Exception ex) {
        }
    }

    //----- lifecycle method overrides
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // workaround for bug 19917
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Saves the pending row, a click made before OK.
        savedInstanceState.putInt(STATE_MODE, _mode);

        super.onSaveInstanceState(savedInstanceState);
    }

    //---- activity lifecycle overrides
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
