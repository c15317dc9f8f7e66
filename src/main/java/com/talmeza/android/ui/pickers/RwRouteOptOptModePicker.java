/*
 * Shows a single-choice dialog between two optimization modes, quickest and shortest, and keeps
 * the choice as an integer mode key. The list index and the key differ: getOptModeKey turns a
 * tapped row into a key, and getOptModeIndex turns the stored key back into the row to preselect.
 * The static show sets the starting key and callback and shows the picker through a transaction
 * with a back stack entry. OK writes the key to preferences as the RwOptModes constant at that
 * ordinal and then calls back with true; Cancel calls back with false.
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

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

@Instrumented
public class RwRouteOptOptModePicker extends DialogFragment {

  private static final String STATE_MODE = "mode";

  // TAG can be used if you want to see the dialog
  static final String TAG = "RwRouteOptOptModePicker";

  public interface OnComplete {
    void onComplete(RwRouteOptOptModePicker picker, boolean confirmed);
  }

  OnComplete                  _callback;

  /**
   * Holds the mode key, not the list index; the dialog converts between the two.
   */
  public int _optMode;

  /**
   * Row of the checked item, set from _optMode when the dialog is built and updated on each tap.
   */
  public int idxSelected;

  // routing optimization modes, ie: fastest, shortest
  String[] getModes() {
    // Row 0 is quickest and row 1 is shortest, which is the order the index and key mappings below
    // rely on.
    return new String[] {
        RwApp.current.getString(R.string.array_optModeQuickest),
        RwApp.current.getString(R.string.array_optModeShortest)
    };
  }

  /*
  ** Static helpers
   */
  public static RwRouteOptOptModePicker show(Activity activity, int value, OnComplete callback) {
    RwRouteOptOptModePicker picker = null;
    try {
      FragmentManager fm = activity.getFragmentManager();
      RwAppUtils.removeDialogFragment(fm, TAG);
      FragmentTransaction ft = fm.beginTransaction();
      ft.addToBackStack(null);

      picker = new RwRouteOptOptModePicker();
      picker._callback = callback;
      picker._optMode = value;
      // DialogFragment.show with a transaction adds the picker to it and commits it.
      picker.show(ft, TAG);
    }
    catch (Exception ex) {
      RwLog.log(TAG, "show", ex, 0);
    }

    return picker;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    if (savedInstanceState != null) {
      // A missing key reads as 2, which maps to row 0.
      _optMode = savedInstanceState.getInt(STATE_MODE, 2);
    }

    // For example, key 1 preselects row 1, while key 2 or key 0 preselects row 0.
    idxSelected = getOptModeIndex(_optMode);

    final String[] cs = getModes();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);
    builder
        .setTitle(R.string.settingOptimizationMeasure)
        .setSingleChoiceItems(cs, idxSelected, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int idx) {
            idxSelected = idx;

            // use key instead of idx
            _optMode = getOptModeKey(idx);
          }
        })

        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Preferences are saved before the callback fires.
                savePrefs();
                if ( _callback != null ) {
                  _callback.onComplete(RwRouteOptOptModePicker.this, true);
                }
              }
            }
        )
        .setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if ( _callback != null ) {
              _callback.onComplete(RwRouteOptOptModePicker.this, false);
            }
          }
        })
    ;

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    try {
      super.onDismiss(dialog);
    }
    catch (Exception ex) {}
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    // Saves the key rather than the row; onCreateDialog maps it back to a row.
    outState.putInt(STATE_MODE, _optMode);

    super.onSaveInstanceState(outState);
  }

  void savePrefs() {
    // The key is used as an enum ordinal, so key 2 picks the constant at ordinal 2 and key 1 the
    // one at ordinal 1.
    RwConstants.RwOptModes mode = RwConstants.RwOptModes.values()[_optMode];
    RwPrefUtils.setOptMode(mode);
  }

  /*
  ** Helpers
   */
  // maps a mode key to its list index: key 1 -> index 1, anything else -> index 0
  int getOptModeIndex(int mode) {
    switch (mode) {
      case 1: return 1;
      case 0:
      default:
        return 0;
    }
  }

  // maps a list index to its mode key: index 0 -> key 2, anything else -> key 1
  int getOptModeKey(int idx) {
    switch (idx) {
      case 0:
        // Keys 2 and 0 both show as row 0, but choosing row 0 always yields 2, so key 0 is never
        // written back by a tap.
        return 2;
      default:
        return 1;
    }
  }

  /*
  ** Events
   */
  @Override
  public void onStart() {
    super.onStart();

  } // onStart()

  @Override
  public void onStop() {
    super.onStop();

  } // onStop()

}
