/*
 * Shows a single-choice list of stops for a drop and reports the chosen stop to a callback. show
 * supplies the list, an optional stop and the callback. When no list is supplied, onCreateDialog
 * takes the drop candidates for the stop's id from the active route, or uses an empty list.
 * ResultAdapter draws each row with a radio button and tracks the checked row in
 * _currentCheckedPosition and the chosen stop in _selectedStop, which the OK button reports. Only
 * _stop is saved, and a dialog rebuilt without its callback closes itself.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.utils.RwAppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Instrumented
public class RwDropPicker extends DialogFragment {

	static final String TAG = "RwDropPicker";
	
	private static final String STATE_STOP = "stop";

	public Trace _nr_trace;

	/**
	 * The list, stop and callback are set directly on the instance. The overridden show below
	 * commits the dialog even after state has been saved.
	 */
	public static RwDropPicker show(Activity context, List<RwStop> data, RwStop stop, final OnComplete callback ) {
		RwDropPicker dialog = null;

		try {
			FragmentManager fragmentManager = context.getFragmentManager();
			RwAppUtils.removeDialogFragment(fragmentManager, TAG);

			dialog = new RwDropPicker();
			dialog._resultList = data;
			dialog._callback = callback;
			dialog._stop = stop;

			dialog.show(fragmentManager, TAG);
		}
		catch (Exception ex) {
			RwLog.log(TAG, "showResults", ex, 0 );
		}	

		return dialog;		
	}


	@Override
	public void onActivityCreated(Bundle data) 
	{
		try {
			super.onActivityCreated(data);
		}
		catch(Exception ex) {
			RwLog.log(TAG, "onActivityCreated", ex, 1);
		}
	}


	public interface OnComplete {
		public void onComplete(RwDropPicker sender, boolean status, RwStop stop);
	}

	// local vars
	OnComplete _callback;

	List<RwStop> _resultList;
	/**
	 * When no list is passed, this stop's id selects the candidates; it is also the one value
	 * saved across recreation.
	 */
	RwStop _stop; // optional
	ResultAdapter _adapter;
	/**
	 * Set when the default row is first bound or when a row is tapped; it stays null for an empty
	 * list, and OK then reports false with null.
	 */
	RwStop _selectedStop;
	/**
	 * Index into _resultList of the checked row; starting at 0 preselects the first row.
	 */
	private int _currentCheckedPosition = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Rebuilt after a rotation without its caller's callback: it closes.
		if (savedInstanceState != null && _callback == null)
			return RwAppUtils.closeRebuiltPicker(this);

		AlertDialog dialog;

		Activity act = getActivity();
		// A stop passed to show wins over the saved one. The list itself is not saved, so with a
		// saved state it is rebuilt below.
		if(savedInstanceState != null && _stop == null ) {
			_stop = (RwStop) savedInstanceState.getParcelable(STATE_STOP);
		}

		// use current copy of geoList if none is provided
		if(_resultList == null) {
			if(_stop != null) {
				UUID stopId = _stop._stopId;
				if(stopId != null) {
					RwRoute activeRoute = RwApp.model.activeRoute;
					if(activeRoute != null) {
						_resultList = activeRoute.getDropCandidates(stopId);
					}
				}
			}

			// The adapter always receives a list; an empty one shows no rows.
			if(_resultList == null) {
				_resultList = new ArrayList<RwStop>();
			}
		}

		// build list view
		ListView listView = new ListView(act);
		// Resource id 0 is passed because getView inflates its own row layout and never uses it.
		_adapter = new ResultAdapter(act, 0, _resultList );

		listView.setAdapter(_adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.RwAlertDialogTheme );
		// set title text
		builder.setTitle(RwApp.current.getString(R.string.stopDropTitle));


		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int what) {

			// Status true only once a stop has been selected; otherwise OK reports the same false
			// and null as Cancel.
			if(_selectedStop != null && _callback != null) {
				_callback.onComplete(RwDropPicker.this, true, _selectedStop);			
			} 
			else if(_callback != null) {
				_callback.onComplete(RwDropPicker.this, false, null);			
			}

		} } );

		// set cancel button text
		builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int what) {

			if(_callback != null) {
				_callback.onComplete(RwDropPicker.this, false, null);			
			}

		} } );


		dialog = builder.create();
		// The list view is attached to the created dialog, not to the builder.
		dialog.setView(listView);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}


	// Persists the dialog's state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Workaround for Bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");	
		// The literal key equals STATE_STOP, which onCreateDialog reads back.
		outState.putParcelable("stop", _stop );

		super.onSaveInstanceState(outState);
	}

	// adds the dialog with a state-loss tolerant commit
	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.addToBackStack(null);
		// commitAllowingStateLoss lets the dialog be shown after the activity has saved its state,
		// where a plain commit would throw; the addition can then be lost if the activity is
		// recreated.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			super.onDismiss(dialog);
		}
		catch(Exception ex) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class ResultAdapter extends ArrayAdapter<RwStop> 
	{
		/**
		 * Reassigned on every getView call, so it refers only to the row currently being bound.
		 */
		private ViewHolder _holder;
		/**
		 * Becomes true after the default row is first bound or any row is tapped, so the default
		 * selection is applied once only.
		 */
		private boolean _isSelected =false;
		private List<RwStop> _items;
		/**
		 * The radio button view last shown as checked. Row views are recycled, so it may later
		 * display a different stop.
		 */
		private RadioButton mCurrentlyCheckedRB;


		public ResultAdapter(Context context, int textViewResourceId, List<RwStop> items) {
			super(context, textViewResourceId, items);
			_items = items;
			this.notifyDataSetChanged();
		}

		/**
		 * Moves the check to the tapped row and records its position. indexOf returns the first
		 * equal element, so for duplicate stops the earliest index is kept.
		 */
		private void updateSelectedRadioButton(ViewHolder holder, RwStop item) {
			mCurrentlyCheckedRB.setChecked(false);
			holder.radioBtn.setChecked(true);
			mCurrentlyCheckedRB = holder.radioBtn; 
			mCurrentlyCheckedRB.setChecked(true);
			_currentCheckedPosition = _resultList.indexOf(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			_holder = null;

			Activity act = getActivity();

			final RwStop item = _items.get(position);

			// A row layout is inflated only when there is no recycled view to reuse.
			if (v == null) {

				v = act.getLayoutInflater().inflate(R.layout.sched_row, null);

				ImageView imgAction = (ImageView)v.findViewById(R.id.imgAction);
				imgAction.setImageResource(R.drawable.box);

				_holder = new ViewHolder();
				_holder.layout = (LinearLayout)v.findViewById(R.id.llGeoRow);
				_holder.layout.setTag(_holder);
				_holder.radioBtn = (RadioButton) v.findViewById(R.id.optSelected);
				_holder.lblSubject = (TextView)v.findViewById(R.id.lblSubject);

				v.setTag(_holder);
			}
			else {
				_holder = (ViewHolder)v.getTag();
			}

			// The first binding of the default row makes its stop the selection, so OK without a
			// tap returns the first stop.
			if ( (!_isSelected) && (position == _currentCheckedPosition)) {
				_isSelected = true;
				_selectedStop = item;
				mCurrentlyCheckedRB = _holder.radioBtn;
				mCurrentlyCheckedRB.setChecked(true);
			}

			// Every bound row shows whether its own position is the checked one, so a recycled
			// row never keeps the check of the row it showed before.
			boolean isChecked = (position == _currentCheckedPosition);
			_holder.radioBtn.setChecked(isChecked);
			if (isChecked) {
				mCurrentlyCheckedRB = _holder.radioBtn;
			}

			// A new listener on each bind captures this position's item, so a tap on a recycled
			// row acts on the stop it shows now.
			_holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The holder comes from the tag put on the layout when the row was inflated.
					ViewHolder holder = (ViewHolder) view.getTag();

					_isSelected = true;
					_selectedStop = item;

					// Null when the checked row has never been bound, so there is no old button to
					// uncheck.
					if (mCurrentlyCheckedRB == null) {
						mCurrentlyCheckedRB = holder.radioBtn;
						mCurrentlyCheckedRB.setChecked(true);
					} else if (mCurrentlyCheckedRB != holder.radioBtn) {
						updateSelectedRadioButton(holder, item);
					} else { //the remembered button may now be bound to another row
						//after recycling, so select this row when it is not the checked one
						int diff = _resultList.indexOf(item);
						// For example, if row 3 is checked and its button has been recycled to
						// show row 7, tapping row 7 gives 7, which is not 3, so the check moves.
						if (diff != _currentCheckedPosition) {
							updateSelectedRadioButton(holder, item);
						}
					}
				}
			});

			// The row shows only the stop's name.
			String label = item._name;
			_holder.lblSubject.setText(label);

			return v;
		}

		private class ViewHolder {
			TextView lblSubject;
			LinearLayout layout;
			RadioButton radioBtn;
		}
	}
}
