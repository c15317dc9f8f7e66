/*
 * Shows a dialog with one text field for editing a filter string and reports whether the user
 * accepted it. The static show method removes any earlier picker with the same tag, stores the
 * callback and starting text in plain fields, and shows the dialog on a back-stacked transaction.
 * onCreateDialog builds the alert and fills the field from _filterString. OK copies the field into
 * _filterString before calling the callback with true, and Cancel calls it with false. The
 * accepted string is saved across recreation, but the callback is not, so a rebuilt picker closes
 * itself through RwAppUtils.closeRebuiltPicker.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;

@Instrumented
public class RwTextPicker extends DialogFragment {
	static final String TAG = "RwTextPicker";
	private static final String STATE_FILTER = "filter";

	EditText txtFilter;
	OnComplete _callback;
	public Trace _nr_trace;
	boolean isRefreshing = false;
	public String _filterString = "";

	/**
	 * Replaces any picker already registered under TAG, then shows a new one. Returns null if an
	 * exception is logged before the picker is created; otherwise it returns the picker, even when
	 * show itself failed.
	 */
	public static RwTextPicker show(Activity activity, String filterString, OnComplete callback) {
		RwTextPicker dlg = null;
		try {
			FragmentManager fm = activity.getFragmentManager();
			RwAppUtils.removeDialogFragment(fm, TAG);

			FragmentTransaction ft = fm.beginTransaction();
			// Back-stacking the transaction lets the back button pop it, which removes the dialog.
			ft.addToBackStack(null);

			dlg = new RwTextPicker();
			// These are plain fields, not arguments. After recreation the picker has no callback,
			// so it closes (see onCreateDialog).
			dlg._callback = callback;
			dlg._filterString = filterString;

			// DialogFragment.show commits the given transaction, so no separate commit is needed.
			dlg.show(ft, TAG);
		} catch (Exception e) {
			RwLog.log(TAG, "show", e, 0);
		}
		return dlg;
	}
	/**
	 * Called once per button press: accepted is true for OK and false for Cancel. On OK the new
	 * text is already in picker._filterString.
	 */
	public interface OnComplete {
		void onComplete(RwTextPicker picker, boolean accepted);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception e) {
			RwLog.log(TAG, "onActivityCreated", e, 1);
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Rebuilt after a rotation without its caller's callback: it closes.
		if (savedInstanceState != null && _callback == null)
			return RwAppUtils.closeRebuiltPicker(this);
		final Activity activity = getActivity();
		// Restores the last accepted filter written by onSaveInstanceState, or an empty string if
		// the key is missing.
		if (savedInstanceState != null) {
			_filterString = savedInstanceState.getString(STATE_FILTER, "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
		builder.setTitle(getString(R.string.txtFilterTextLabel));

		// populate the view
		final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.picker_text, null);
		builder.setView(dialogView);

		txtFilter = dialogView.findViewById(R.id.txtFilter);
		txtFilter.setText(_filterString);

		// set buttons and message
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The null guard makes a button press do nothing when no caller is
						// attached.
						if (_callback != null) {
							// The text is copied before the callback runs so the callback can read
							// the new value from the picker. Cancel leaves _filterString
							// unchanged.
							_filterString = txtFilter.getText().toString();
							_callback.onComplete(RwTextPicker.this, true);
						}
					}
				}
		);
		builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (_callback != null) {
							_callback.onComplete(RwTextPicker.this, false);
						}
					}
				}
		);

		return builder.create();
	}
	/**
	 * Exceptions from the base dismissal are discarded.
	 */
	@Override public void onDismiss(DialogInterface dialog) {
		try {
			super.onDismiss(dialog);
		} catch(Exception e) {  }
	}
	@Override public void onResume() {
		super.onResume();
		// refreshUI rewrites the field from _filterString, so text not yet accepted with OK is
		// replaced by the last accepted text each time the fragment resumes.
		refreshUI();
	}
	@Override public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// Only the accepted filter is saved, not the field's current text.
		outState.putString(STATE_FILTER, _filterString);
		super.onSaveInstanceState(outState);
	}
	/**
	 * isRefreshing is true only while the field is being rewritten here. txtFilter stays null
	 * until onCreateDialog has inflated the view, hence the check.
	 */
	void refreshUI() {
		isRefreshing = true;
		if (txtFilter != null) {
			txtFilter.setText(_filterString);
		}
		isRefreshing = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
