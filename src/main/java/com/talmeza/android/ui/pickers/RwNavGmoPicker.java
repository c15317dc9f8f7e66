/*
 * Shows a single-choice dialog for one of the keys "search", "preview" and "navigate", and stores
 * the chosen key in preferences when OK is pressed. The static show method seeds _navGmo from
 * RwPrefUtils.getNavGMOs and shows the fragment on a back-stack transaction. onCreateDialog then
 * turns the key into a row with getIndex, and each row click turns the row back into a key with
 * getKey. _navGmo is shared by the click listener, savePrefs and onSaveInstanceState, so a
 * rotation keeps a pick that has not yet been confirmed.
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
public class RwNavGmoPicker extends DialogFragment {
    /**
     * Bundle key that onSaveInstanceState writes _navGmo under and onCreateDialog reads it back
     * from.
     */
    private static final String STATE_NAV_GMO = "navGmo";

    /**
     * Fragment tag passed both to RwAppUtils.removeDialogFragment and to show, which ties a new
     * picker to the one it replaces.
     */
    static final String TAG = "RwNavGmoPicker";

    //----- picker callback interface
    public interface OnComplete {
        /**
         * The OK button calls this with isOk true after preferences are saved, and Cancel calls it
         * with false; receiving the picker lets the receiver read _navGmo or idxSelected.
         */
        void onComplete(RwNavGmoPicker picker, boolean isOk);
    }

    //-----
    OnComplete _callback;
    /**
     * Current key: set from preferences by show, replaced from saved state in onCreateDialog, and
     * updated on every row click.
     */
    public String _navGmo;      // "preview"
    public Trace _nr_trace;
    public int idxSelected;

    /**
     * Maps a key to its row in getModes order, and unknown keys go to row 0; for example
     * "navigate" gives 2 and "walk" gives 0. A null key throws, because a String switch calls
     * hashCode.
     */
    public static int getIndex(String navGmo) {
        int idx;

        switch (navGmo) {
            case "search":          idx = 0; break;
            case "preview":         idx = 1; break;
            case "navigate":        idx = 2; break;
            default:                idx = 0; break;
        }
        return idx;
    }

    /**
     * "preview" and "navigate" share one drawable, and every other key gets the "search" drawable.
     */
    public static int getResId (String label) {
        int resid;

        switch (label) {
            case "search":          resid = R.drawable.attrib_driving; break;
            case "preview":         resid = R.drawable.attrib_biking; break;
            case "navigate":        resid = R.drawable.attrib_biking; break;
            default:                resid = R.drawable.attrib_driving; break;
        }
        return resid;
    }

    public static String getText(String label) {
        return RwApp.current.getText(getTextId(label)).toString();
    }

    /**
     * Starts from the "search" string, so an unmatched key falls through the empty default and
     * still returns a valid id.
     */
    public static int getTextId(String label) {
        int textId = R.string.array_navGoogleSearch;

        switch (label) {
            case "search":     textId =  R.string.array_navGoogleSearch; break;
            case "preview":    textId =  R.string.array_navGooglePreview; break;
            case "navigate":   textId =  R.string.array_navGoogleNavigate; break;
            default:                   break;
        }
        return textId;
    }

    //----- factory method
    public static RwNavGmoPicker show(Activity parent, OnComplete callback) {
        // Stays null if anything in the try block throws; the exception then only reaches RwLog.
        RwNavGmoPicker picker = null;

        try {
            FragmentManager fm;
            FragmentTransaction ft;

            fm = parent.getFragmentManager();
            RwAppUtils.removeDialogFragment(fm, TAG);

            // create the fragment and show it as a dialog.
            ft = fm.beginTransaction();
            ft.addToBackStack(null);

            picker = new RwNavGmoPicker();
            picker._callback = callback;
            // Seeds the initial key from stored preferences; after a recreation onCreateDialog
            // replaces it from the bundle.
            picker._navGmo = RwPrefUtils.getNavGMOs();
            picker.show(ft, TAG);
        } catch (Exception ex) {
            RwLog.log(TAG, "show", ex, 0);
        }
        return picker;
    }

    /**
     * Row order must match getIndex and getKey, or a click would store the wrong key.
     */
    String[] getModes() {
        String[] modes = new String[3];
        modes[0] = RwApp.current.getString(R.string.array_navGoogleSearch);
        modes[1] = RwApp.current.getString(R.string.array_navGooglePreview);
        modes[2] = RwApp.current.getString(R.string.array_navGoogleNavigate);
        return modes;
    }

    //----- dialog overrides
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the bundle overrides the field, and a missing entry falls back to
        // "search", which is row 0.
        if (savedInstanceState != null) {
            _navGmo = savedInstanceState.getString(STATE_NAV_GMO, "search");
        }

        // compute starting point
        idxSelected = getIndex(_navGmo);
        // build stuff.
        String[] modes = getModes();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);
        builder.setTitle(R.string.txtNavGMapsOptions);
        builder.setSingleChoiceItems(modes, idxSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedModeIdx) {
                RwNavGmoPicker.this.idxSelected = selectedModeIdx;

                // Maps the row back to its key (row 1 gives "preview"), so savePrefs and
                // onSaveInstanceState see the new pick; nothing is persisted yet.
                RwNavGmoPicker.this._navGmo = RwNavGmoPicker.getKey(selectedModeIdx);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Preferences are written before the callback runs, so a callback that reads
                // RwPrefUtils already sees the new key.
                RwNavGmoPicker.this.savePrefs();

                if (RwNavGmoPicker.this._callback != null) {
                    RwNavGmoPicker.this._callback.onComplete(RwNavGmoPicker.this, true);
                }
            }
        });
        // Cancel skips savePrefs, so the stored value stays as it was even if rows were clicked.
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (RwNavGmoPicker.this._callback != null) {
                    RwNavGmoPicker.this._callback.onComplete(RwNavGmoPicker.this, false);
                }
            }
        });

        Dialog dlg = builder.create();
        // Touches outside the dialog are ignored; a Back-press cancel runs neither button
        // listener, so the callback is not called in that case.
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    //----- dialog overrides
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any exception from the superclass dismissal is caught and dropped.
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

        // The saved key may differ from preferences if a row was clicked before OK.
        savedInstanceState.putString(STATE_NAV_GMO, _navGmo);

        super.onSaveInstanceState(savedInstanceState);
    }

    //----- instance methods
    void savePrefs() {
        RwPrefUtils.setNavGMOs(_navGmo);
    }

    /**
     * Inverse of getIndex for rows 0 to 2, and any other index yields "search";
     * getKey(getIndex("navigate")) returns "navigate".
     */
    public static String getKey(int id) {
        switch (id) {
            case 0:  return "search";
            case 1:  return "preview";
            case 2:  return "navigate";
            default: return "search";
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
