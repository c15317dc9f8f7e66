/*
 * Shows a single-choice dialog of travel modes: driving, bicycling and walking rows when
 * RwGeoUtils.hasBikeCoverage() is true, and only driving and walking when it is false. Travel
 * modes are held as string keys. getTravelModeIndex and getTravelModeKey convert between a key and
 * a row for the current coverage, and the static resource helpers map a key to an icon and a
 * label, falling back to driving. The static show seeds the key and callback; OK stores the key in
 * preferences and then calls back with true, while Cancel calls back with false.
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
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

@Instrumented
public class RwRouteOptTravelModePicker extends DialogFragment {

  private static final String STATE_TRAVEL_MODE = "travelMode";

  // TAG can be used if you want to see the dialog
  static final String TAG = "RwRouteOptTravelModePicker";

  public interface OnComplete {
    void onComplete(RwRouteOptTravelModePicker picker, boolean confirmed);
  }

  OnComplete                  _callback;

  /**
   * String key such as "driving"; it must not be null when the dialog is built, because switching
   * on a null String throws.
   */
  public String _travelMode;

  public int idxSelected;

  /**
   * Row positions depend on coverage: walking is row 2 with coverage and row 1 without, and
   * unknown keys give row 0, driving; the result must agree with getModes.
   */
  public static int getTravelModeIndex(String mode)
  {
    if ( RwGeoUtils.hasBikeCoverage() ) {
      switch (mode) {
      case "bicycling": return 1;
      case "walking"  : return 2;
      case "driving"  : return 0;
      default:
        return 0;
      }
    }
    else {
      switch (mode) {
      case "walking": return 1;

      // Bicycling falls back to the driving row when the list has no bicycling entry.
      case "bicycling": // not offered without bike coverage
      case "driving"  :
        return 0;
      }
    }

    // default
    return 0;
  }

  /**
   * Inverse of getTravelModeIndex for the same coverage: row 1 gives "bicycling" with coverage and
   * "walking" without, and any row out of range gives "driving".
   */
  public static String getTravelModeKey(int idx)
  {
    if ( RwGeoUtils.hasBikeCoverage() ) {
      switch (idx) {
      case 1: return "bicycling";
      case 2: return "walking";
      case 0: return "driving";
      default:
        return "driving";
      }
    }
    else {
      switch (idx) {
      case 1: return "walking";

      case 0: // else, switch falling through to default
      default:
        return "driving";
      }
    }
  }

  /**
   * Unknown keys get the driving icon.
   */
  public static int getTravelModeResId(String mode)
  {
    switch (mode) {
    case "bicycling": return R.drawable.attrib_biking;
    case "walking"  : return R.drawable.attrib_walking;
    case "driving"  : return R.drawable.attrib_driving;
    default:
      return R.drawable.attrib_driving;
    }
  }

  public static int getTravelModeTextId(String mode) {
    // Driving text is the starting value, so a key that no case matches keeps it.
    int textId = R.string.array_travModeDriving;
    switch (mode) {
    case "bicycling": textId = R.string.array_travModeBicycling;
      break;

    case "walking": textId = R.string.array_travModeWalking;
      break;

    case "driving": textId = R.string.array_travModeDriving;
      break;
    }

    return textId;
  }

  /*
  ** Static helpers
   */
  public static RwRouteOptTravelModePicker show(Activity activity, String mode, OnComplete callback) {
    RwRouteOptTravelModePicker picker = null;
    try {
      FragmentManager fm = activity.getFragmentManager();

      RwAppUtils.removeDialogFragment(fm, TAG);
      FragmentTransaction ft = fm.beginTransaction();
      ft.addToBackStack(null);

      picker = new RwRouteOptTravelModePicker();
      picker._callback = callback;
      picker._travelMode = mode;
      // DialogFragment.show with a transaction adds the picker to it and commits it.
      picker.show(ft, TAG);
    }
    catch (Exception ex) {
      RwLog.log(TAG, "show", ex, 0);
    }

    return picker;
  }

  String[] getModes() {
    // Row order here must match the two mapping helpers above.
    if ( RwGeoUtils.hasBikeCoverage() ) {
      return new String[] {
          RwApp.current.getString(R.string.array_travModeDriving),
          RwApp.current.getString(R.string.array_travModeBicycling),
          RwApp.current.getString(R.string.array_travModeWalking)
      };
    }
    else {
      return new String[] {
          RwApp.current.getString(R.string.array_travModeDriving),
          RwApp.current.getString(R.string.array_travModeWalking)
      };
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    if (savedInstanceState != null) {
      // A missing key falls back to "driving".
      _travelMode = savedInstanceState.getString(STATE_TRAVEL_MODE, "driving");
    }

    // For example, "walking" preselects row 2 with coverage and row 1 without.
    idxSelected = getTravelModeIndex(_travelMode);

    final String[] cs = getModes();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RwAlertDialogTheme);
    builder
      .setTitle(R.string.setting_title_route_mode)
      .setSingleChoiceItems(cs, idxSelected, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int idx) {
          idxSelected = idx;
          // Stores the key rather than the row, so the saved and stored value is always a mode
          // string.
          _travelMode = getTravelModeKey(idx);
        }
      })

      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The preference is written before the callback.
          savePrefs();

          if ( _callback != null ) {
            _callback.onComplete(RwRouteOptTravelModePicker.this, true);
          }
        }
      })

      .setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if ( _callback != null ) {
            _callback.onComplete(RwRouteOptTravelModePicker.this, false);
          }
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
    catch (Exception ex) {}
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    // Saves the key rather than the row, so on restore it is mapped again against the current
    // coverage.
    outState.putString(STATE_TRAVEL_MODE, _travelMode);

    super.onSaveInstanceState(outState);
  }

  void savePrefs() {
    // Writes the string key unchanged.
    RwPrefUtils.setTravelMode(_travelMode);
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
