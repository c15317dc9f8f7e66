/*
 * Shows a multi-choice dialog for route avoidances (highways, tolls, ferries) and tracks each box
 * in three public booleans. The static show seeds these flags and the callback on a new instance,
 * removes any dialog under the same tag, and adds the picker through the overridden show, which
 * commits allowing state loss. Ticking a box flips its flag at once. OK stores the flags as an
 * avoid set in preferences and then calls back with true, while Cancel calls back with false and
 * stores nothing. The flags survive recreation through the saved bundle, but the callback does
 * not.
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
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.EnumSet;

@Instrumented
public class RwRouteOptAvoidsPicker extends DialogFragment {

  private static final String STATE_AVOID_HIGHWAYS = "avoidHighways";
  private static final String STATE_AVOID_TOLLS = "avoidTolls";
  private static final String STATE_AVOID_FERRIES = "avoidFerries";

  // TAG can be used if you want to see the dialog
  static final String TAG = "RwRouteOptAvoidsPicker";

  /**
   * Called from the button listeners: changed is true after OK has saved the preferences and false
   * after Cancel.
   */
  public interface OnComplete {
    void onComplete(RwRouteOptAvoidsPicker picker, boolean changed);
  }

  OnComplete                  _callback;

  public boolean avoidHighways = false;
  public boolean avoidTolls    = false;
  public boolean avoidFerries  = false;

  /*
  ** Static helpers
   */
  public static RwRouteOptAvoidsPicker show(Activity activity, boolean highways, boolean tolls, boolean ferries, OnComplete callback) {
    // Stays null if anything before the assignment throws; exceptions are logged rather than
    // rethrown, so callers must accept null or an instance that was never shown.
    RwRouteOptAvoidsPicker picker = null;
    try {

      FragmentManager fragmentManager = activity.getFragmentManager();
      RwAppUtils.removeDialogFragment(fragmentManager, TAG);

      picker = new RwRouteOptAvoidsPicker();
      picker._callback = callback;
      picker.avoidHighways = highways;
      picker.avoidTolls    = tolls;
      picker.avoidFerries  = ferries;

      // Resolves to the show override further down, not the base DialogFragment method.
      picker.show(fragmentManager, TAG);
    }
    catch (Exception ex) {
      RwLog.log(TAG, "show", ex, 0);
    }

    return picker;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // On recreation the bundle values replace the ones set by show, and a missing key reads as
    // false.
    if (savedInstanceState != null) {
      avoidHighways = savedInstanceState.getBoolean(STATE_AVOID_HIGHWAYS);
      avoidTolls = savedInstanceState.getBoolean(STATE_AVOID_TOLLS);
      avoidFerries = savedInstanceState.getBoolean(STATE_AVOID_FERRIES);
    }

    // convert our boolean values to a boolean array
    boolean[] selected = new boolean[] {avoidHighways, avoidTolls, avoidFerries};

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);
    builder
      .setTitle(R.string.setting_title_route_avoid)
      .setMultiChoiceItems(R.array.route_avoid_values, selected, new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

          // Only positions 0 to 2 are handled, so any other which leaves every flag unchanged; for
          // example, unticking position 1 sets avoidTolls to false.
          if (isChecked) {
            // if the user checked the item, add it to the selected items
            switch (which) {
            case 0:
              avoidHighways = true;
              break;

            case 1:
              avoidTolls = true;
              break;

            case 2:
              avoidFerries = true;
              break;
            }
          }
          else {
            switch (which) {
            case 0:
              avoidHighways = false;
              break;

            case 1:
              avoidTolls = false;
              break;

            case 2:
              avoidFerries = false;
              break;
            }
          }
        }
      })

      .setPositiveButton(android.R.string.ok, (dialog, which) -> {
        // Prefs are written before the callback, so a listener that reads preferences sees the new
        // set; changed is true even when no box was toggled.
        savePrefs();
        if ( _callback != null ) {
          _callback.onComplete(this, true);
        }
      })
      .setNegativeButton(R.string.txtCancel, (dialog, which) -> {
        if ( _callback != null ) {
          _callback.onComplete(this, false);
        }
      });

    Dialog dialog = builder.create();
    // Taps outside do not close the dialog, but a back press still cancels it, and then neither
    // button listener runs, so no callback happens.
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
    super.onSaveInstanceState(outState);

    // Written so onCreateDialog can restore the ticks after recreation; _callback is not saved.
    outState.putBoolean(STATE_AVOID_HIGHWAYS, avoidHighways);
    outState.putBoolean(STATE_AVOID_TOLLS   , avoidTolls);
    outState.putBoolean(STATE_AVOID_FERRIES , avoidFerries);
  }


  void savePrefs() {
    // The set is built from scratch, so an unticked flag drops that type from the stored set, and
    // all three false stores an empty set.
    EnumSet<RwRoute.AvoidTypes> avoid = EnumSet.noneOf(RwRoute.AvoidTypes.class);
    if ( avoidHighways ) avoid.add(RwRoute.AvoidTypes.highways);
    if ( avoidTolls    ) avoid.add(RwRoute.AvoidTypes.tolls   );
    if ( avoidFerries  ) avoid.add(RwRoute.AvoidTypes.ferries );

    RwPrefUtils.setAvoidSet(avoid);
  }

  // commits allowing state loss
  @Override
  public void show(FragmentManager manager, String tag) {
    // Adds the picker with a back stack entry and commits allowing state loss, so showing it after
    // the activity has saved its state does not throw, though the add may be lost if the activity
    // is later restored.
    FragmentTransaction ft = manager.beginTransaction();
    ft.add(this, tag);
    ft.addToBackStack(null);
    ft.commitAllowingStateLoss();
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
