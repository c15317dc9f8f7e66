/*
 * Shows a single-choice dialog for one of the keys "none", "name" and "address", and stores the
 * chosen key in preferences through RwPrefUtils.setNavLabel when OK is pressed. show seeds
 * _navLabel from RwPrefUtils.getNavLabel, and onCreateDialog maps that key to the checked row with
 * getIndex. Row clicks map back through getKey into _navLabel, which savePrefs and
 * onSaveInstanceState both read. Cancel only reports isOk false, and preferences stay unchanged.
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
public class RwNavLabelPicker extends DialogFragment {
    /**
     * Bundle key used to carry _navLabel across a recreation.
     */
    private static final String STATE_NAV_LABEL = "navLabel";

    static final String TAG = "RwNavLabelPicker";

    //----- picker callback interface
    public interface OnComplete {
        /**
         * Called with true after savePrefs on OK, or with false on Cancel; the receiver can read
         * _navLabel from the picker it is passed.
         */
        void onComplete(RwNavLabelPicker picker, boolean isOk);
    }

    //-----
    OnComplete _callback;
    /**
     * Pending key; it changes on every row click, but is persisted only by savePrefs.
     */
    public String _navLabel;        // "none"
    public Trace _nr_trace;
    public int idxSelected;

    /**
     * Unknown keys map to row 0, so getIndex("city") preselects "none". A null label throws,
     * because a String switch calls hashCode.
     */
    public static int getIndex(String label) {
        int idx;

        switch (label) {
            case "none":        idx = 0; break;
            case "name":        idx = 1; break;
            case "address":     idx = 2; break;
            default:            idx = 0; break;
        }
        return idx;
    }

    public static String getText(String label) {
        return RwApp.current.getText(getTextId(label)).toString();
    }

    /**
     * Starts from the "name" string, so an unmatched key returns the "name" text while getIndex
     * puts it on row 0.
     */
    public static int getTextId(String label) {
        int textId = R.string.array_navCoordLabelName;

        switch (label) {
            // "none" reuses the general txtNone string and not an array entry.
            case "none":    textId =  R.string.txtNone; break;
            case "name":    textId =  R.string.array_navCoordLabelName; break;
            case "address": textId =  R.string.array_navCoordLabelAddress; break;
            default:                    break;
        }
        return textId;
    }

    //----- factory method
    public static RwNavLabelPicker show(Activity parent, OnComplete callback) {
        // Returned as null if showing the dialog throws; the exception is only logged.
        RwNavLabelPicker picker = null;

        try {
            FragmentManager fm;
            FragmentTransaction ft;

            fm = parent.getFragmentManager();
            // Clears an earlier picker with the same tag before a new transaction adds this one.
            RwAppUtils.removeDialogFragment(fm, TAG);

            // create the fragment and show it as a dialog.
            ft = fm.beginTransaction();
            ft.addToBackStack(null);

            picker = new RwNavLabelPicker();
            picker._callback = callback;
            // The initial key comes from preferences and is replaced from the bundle when the
            // fragment is recreated.
            picker._navLabel = RwPrefUtils.getNavLabel();
            picker.show(ft, TAG);
        } catch (Exception ex) {
            RwLog.log(TAG, "show", ex, 0);
        }
        return picker;
    }

    /**
     * Labels must stay in the order used by getIndex and getKey: "none", "name", "address".
     */
    String[] getModes() {
        String[] modes = new String[3];
        modes[0] = RwApp.current.getString(R.string.txtNone);
        modes[1] = RwApp.current.getString(R.string.array_navCoordLabelName);
        modes[2] = RwApp.current.getString(R.string.array_navCoordLabelAddress);
        return modes;
    }

    //----- dialog overrides
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing saved value defaults to "name", which is row 1 here, unlike getIndex's own
            // default of row 0.
            _navLabel = savedInstanceState.getString(STATE_NAV_LABEL, "name");
        }

        // compute starting point
        idxSelected = getIndex(_navLabel);
        // build stuff.
        String[] modes = getModes();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        builder.setTitle(R.string.lblNavLabelTitle);
        builder.setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedModeIdx) {
                RwNavLabelPicker.this.idxSelected = selectedModeIdx;
                // For example row 2 stores "address"; nothing is persisted until OK.
                RwNavLabelPicker.this._navLabel = RwNavLabelPicker.getKey(selectedModeIdx);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving comes first, so the callback can rely on RwPrefUtils.getNavLabel
                // returning the new key.
                RwNavLabelPicker.this.savePrefs();

                if (RwNavLabelPicker.this._callback != null) {
                    RwNavLabelPicker.this._callback.onComplete(RwNavLabelPicker.this, true);
                }
            }
        });
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel skips savePrefs, so clicks made before it are discarded.
                if (RwNavLabelPicker.this._callback != null) {
                    RwNavLabelPicker.this._callback.onComplete(RwNavLabelPicker.this, false);
                }
            }
        });

        Dialog dlg = builder.create();
        // Touches outside the dialog are ignored; a Back-press cancel runs neither listener, so
        // the callback is not called then.
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    //----- dialog overrides
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Exceptions raised by the superclass dismissal are swallowed.
        try {
            super.onDismiss(dialog);
        } catch (Exception ex) {
        }
    }

    //----- lifecycle method overrides
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // workaround for bug 19917
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Keeps a pick that was made before OK, so a rotation shows the same checked row.
        savedInstanceState.putString(STATE_NAV_LABEL, _navLabel);

        super.onSaveInstanceState(savedInstanceState);
    }

    //----- instance methods
    void savePrefs() {
        RwPrefUtils.setNavLabel(_navLabel);
    }

    /**
     * Rows 0 to 2 map to "none", "name" and "address", and any other index gives "name";
     * getKey(getIndex("address")) is "address".
     */
    public static String getKey(int id) {
        switch (id) {
            case 0:   return "none";
            case 1:   return "name";
            case 2:   return "address";
            default:  return "name";
        }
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
