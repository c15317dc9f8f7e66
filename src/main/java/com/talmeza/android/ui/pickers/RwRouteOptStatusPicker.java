/*
 * Shows a single-choice dialog of three route statuses, ready, active and complete, and the chosen
 * row index is itself the mode value. The static show sets the starting mode and callback and
 * shows the picker through a transaction with a back stack entry. No preferences are written here:
 * OK only calls back with true so the caller can read _mode, and Cancel calls back with false. A
 * picker rebuilt from saved state without a callback is closed before any dialog content is built.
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
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;

@Instrumented
public class RwRouteOptStatusPicker extends DialogFragment {

  private static final String STATE_MODE = "mode";

  // TAG can be used if you want to see the dialog
  static final String TAG = "RwRouteOptStatusPicker";

  public interface OnComplete {
    void onComplete(RwRouteOptStatusPicker picker, boolean confirmed);
  }

  /**
   * Not kept across recreation, so it is null after a rebuild.
   */
  OnComplete                  _callback;

  /**
   * Equal to the row index: 0 is ready, 1 is active and 2 is complete.
   */
  public int _mode;

  public int idxSelected;

  public static String[] getModes()
  {
    // Row order defines the mode values that end up in _mode.
    return new String[] {
        RwApp.current.getString(R.string.txtRouteStatusReady),
        RwApp.current.getString(R.string.txtRouteStatusActive),
        RwApp.current.getString(R.string.txtRouteStatusComplete)
    };
  }

  /*
  ** Static helpers
   */
  public static RwRouteOptStatusPicker show(Activity activity, int mode, OnComplete callback) {
    // Null if creation fails; exceptions are logged, not thrown.
    RwRouteOptStatusPicker picker = null;
    try {
      FragmentManager fm = activity.getFragmentManager();


      RwAppUtils.removeDialogFragment(fm, TAG);
      FragmentTransaction ft = fm.beginTransaction();
      ft.addToBackStack(null);

      picker = new RwRouteOptStatusPicker();
      picker._callback = callback;
      picker._mode = mode;
      picker.show(ft, TAG);
    }
    catch (Exception ex) {
      RwLog.log(TAG, "show", ex, 0);
    }

    return picker;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Rebuilt after a rotation without its caller's callback: it closes.
    if (savedInstanceState != null && _callback == null)
      return RwAppUtils.closeRebuiltPicker(this);

    if (savedInstanceState != null) {
      // Reached only while a callback is still set; a missing key gives 0, the first row.
      _mode = savedInstanceState.getInt(STATE_MODE, 0);
    }

    // The mode passed to show becomes the preselected row directly, so it is expected to be 0, 1
    // or 2.
    idxSelected = _mode;

    final String[] c = getModes();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);
    builder
        .setTitle(getString(R.string.txtStatusFilter))
       .setSingleChoiceItems(c, idxSelected, (dialog, idx) -> {
         idxSelected = idx;
         // Index and mode stay equal after each tap.
         _mode = idx;
       })

        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          // Not saved in the bundle; a recreated picker closes before its buttons are built.
          if ( _callback != null ) {
            _callback.onComplete(this, true);
          }
          }
        )
        .setNegativeButton(R.string.txtCancel, (dialog, which) -> {
          if ( _callback != null ) {
            _callback.onComplete(this, false);
          }
        })
    ;

    Dialog dialog = builder.create();
    // Outside taps do not close the dialog; a back press cancels it without any callback.
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    try {
      // Any exception from the base dismissal is caught and dropped.
      super.onDismiss(dialog);
    }
    catch(Exception ex) { }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    // Stored so a rebuild can restore the row, although a rebuild without a callback closes first.
    outState.putInt(STATE_MODE, _mode);

    super.onSaveInstanceState(outState);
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
