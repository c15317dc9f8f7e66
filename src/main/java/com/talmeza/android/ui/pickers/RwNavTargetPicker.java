/*
 * Shows a two-row single-choice dialog that switches the stored target between the keys "address"
 * and "coord", and saves the choice through RwPrefUtils.setNavTarget on OK. show reads the current
 * key with RwPrefUtils.getNavTarget and shows the fragment on a back-stack transaction.
 * onCreateDialog maps the key to a checked row with getIndex, and row clicks map back through
 * getKey into _navTarget. That field is what savePrefs persists and what onSaveInstanceState
 * carries across recreation. Cancel reports false and leaves preferences unchanged.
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
public class RwNavTargetPicker extends DialogFragment {
    /**
     * Bundle key for _navTarget; its text is "navLabel", the same text RwNavLabelPicker uses for
     * its own bundle.
     */
    private static final String STATE_NAV_LABEL = "navLabel";

    static final String TAG = "RwNavTargetPicker";

    //----- picker callback interface
    public interface OnComplete {
        /**
         * OK calls this with true after savePrefs, and Cancel with false; the picker passed in
         * exposes _navTarget.
         */
        void onComplete(RwNavTargetPicker picker, boolean isOk);
    }

    //-----
    OnComplete _callback;
    public String _navTarget;        // "address" or "coord"
    public Trace _nr_trace;
    public int idxSelected;

    /**
     * "coord" is row 1, and every other key, "address" included, is row 0. A null key throws,
     * because a String switch calls hashCode.
     */
    public static int getIndex(String location) {
        int idx;

        switch (location) {
            case "coord":      idx = 1; break;
            case "address":    idx = 0; break;
            default:           idx = 0; break;
        }
        return idx;
    }

    /**
     * "coord" gets one drawable, and every other key gets the "address" drawable.
     */
    public static int getResId (String location) {
        int resid;

        switch (location) {
            case "coord":      resid = R.drawable.attrib_biking; break;
            case "address":    resid = R.drawable.attrib_driving; break;
            default:           resid = R.drawable.attrib_driving; break;
        }
        return resid;
    }

    public static String getText(String navTarget) {
        return RwApp.current.getText(getTextId(navTarget)).toString();
    }

    /**
     * Starts from the "coord" string, so an unmatched key such as "gmaps" returns the coord text
     * even though getIndex places it on row 0.
     */
    public static int getTextId(String navTarget) {
        int textId = R.string.array_navTargetCoord;

        switch (navTarget) {
            case "coord":    textId =  R.string.array_navTargetCoord; break;
            case "address":  textId =  R.string.array_navTargetAddress; break;
            default:                   break;
        }
        return textId;
    }

    //----- factory method
    public static RwNavTargetPicker show(Activity parent, OnComplete callback) {
        // Becomes null for the caller if any step throws; the exception goes only to RwLog.
        RwNavTargetPicker picker = null;

        try {
            FragmentManager fm;
            FragmentTransaction ft;

            fm = parent.getFragmentManager();
            // Removes an earlier picker with this tag before the new transaction adds one.
            RwAppUtils.removeDialogFragment(fm, TAG);

            // create the fragment and show it as a dialog.
            ft = fm.beginTransaction();
            ft.addToBackStack(null);

            picker = new RwNavTargetPicker();
            picker._callback = callback;
            // Seeds the pending key from preferences; a recreated fragment replaces it from the
            // bundle.
            picker._navTarget = RwPrefUtils.getNavTarget();
            picker.show(ft, TAG);
        } catch (Exception ex) {
            RwLog.log(TAG, "show", ex, 0);
        }
        return picker;
    }

    /**
     * Only two rows, "address" first then "coord", which matches getIndex and getKey.
     */
    String[] getModes() {
        String[] modes = new String[2];
        modes[0] = RwApp.current.getString(R.string.array_navTargetAddress);
        modes[1] = RwApp.current.getString(R.string.array_navTargetCoord);
        return modes;
    }

    //----- dialog overrides
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Trace: a bundle without the key yields "gmaps", which getIndex sends to row 0, so
        // "address" is checked.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            _navTarget = savedInstanceState.getString(STATE_NAV_LABEL, "gmaps");
        }

        // compute starting point
        idxSelected = getIndex(_navTarget);

        // build stuff.
        String[] modes = getModes();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);

        builder.setTitle(R.string.setting_title_nav_target);
        builder.setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedModeIdx) {
                RwNavTargetPicker.this.idxSelected = selectedModeIdx;
                // Row 0 stores "address" and row 1 stores "coord"; the value waits in the field
                // until OK.
                RwNavTargetPicker.this._navTarget = RwNavTargetPicker.getKey(selectedModeIdx);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Persisting first lets the callback read the new value back from RwPrefUtils.
                RwNavTargetPicker.this.savePrefs();

                if (RwNavTargetPicker.this._callback != null) {
                    RwNavTargetPicker.this._callback.onComplete(RwNavTargetPicker.this, true);
                }
            }
        });
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel does not call savePrefs, so rows clicked before it have no effect on
                // stored preferences.
                if (RwNavTargetPicker.this._callback != null) {
                    RwNavTargetPicker.this._callback.onComplete(RwNavTargetPicker.this, false);
                }
            }
        });

        Dialog dlg = builder.create();
        // Outside touches are ignored; a Back-press cancel runs neither listener, so no callback
        // fires then.
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    //----- dialog overrides
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Any exception from the superclass dismissal is caught and ignored.
            super.onDismiss(dialog);
        } catch (Exception ex) {
        }
    }

    //----- lifecycle method overrides
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // workaround for bug 19917
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Saves the pending key under the "navLabel" text, so a rotation restores a choice made
        // before OK.
        savedInstanceState.putString(STATE_NAV_LABEL, _navTarget);

        super.onSaveInstanceState(savedInstanceState);
    }

    //----- instance methods
    void savePrefs() {
        RwPrefUtils.setNavTarget(_navTarget);
    }

    /**
     * Only 0 maps to "address"; every other index, including negative ones, maps to "coord".
     */
    public static String getKey(int id) {
        switch (id) {
            case 0:  return "address";
            default: return "coord";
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
