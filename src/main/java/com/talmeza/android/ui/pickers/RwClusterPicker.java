/*
 * Shows the pins grouped under a cluster pin as a list of radio-button rows in an alert dialog,
 * sorted by sequence, and reports the choice back through a callback. show opens it in
 * single-choice mode with an OnComplete callback, and showList opens it in toggle mode with an
 * OnCompleteList callback. Each entry point removes any fragment under TAG, sets the fields, then
 * commits through the overridden show. The row adapter writes taps into _selected or _rwPinList,
 * and the OK handler reads those fields. The cluster is written to the saved state under
 * STATE_STOP so onCreateDialog can rebuild the list.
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
import com.talmeza.android.model.RwPin;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwAppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Instrumented
public class RwClusterPicker
	extends DialogFragment {

    public Trace _nr_trace;

	/**
	 * Called from OK with iscommit true and the chosen pin, which may be null, and from Cancel
	 * with false and null.
	 */
	public interface OnComplete {
		public void onComplete(RwClusterPicker dialog, boolean iscommit, RwPin selected);
	}	

	/**
	 * Receives the toggled pins with the cluster itself appended last. Cancel never calls it.
	 */
	public interface OnCompleteList {
		public void onComplete(RwClusterPicker dialog, boolean iscommit, List<RwPin> pinlist);
	}

	static final String TAG = "RwClusterPicker";

    ResultAdapter       _adapter;

    // params
    RwPin               _cluster;
    /**
     * True only when opened through showList. It switches both the adapter and the OK handler from
     * single choice to toggling.
     */
    boolean             isCluster = false;

    OnComplete          _callback;
    OnCompleteList      _callbackList;

	/**
	 * Toggle-mode selection. The first row is added when it is first drawn, and each row tap adds
	 * or removes its pin.
	 */
	List<RwPin>         _rwPinList = new ArrayList<>();
    /**
     * Single-mode choice. It becomes the first row once that row is drawn, then the last tapped
     * row.
     */
    RwPin               _selected;

    /**
     * Removing any fragment already under TAG before adding the new one keeps a second picker from
     * being stacked. An exception is only logged, so the caller may get null or an instance that
     * never showed.
     */
    public static RwClusterPicker show(Activity pActivity,
                                      RwPin cluster,
                                      OnComplete callback) {

    	RwClusterPicker rc = null;

		try {
			
	    	FragmentManager manager = pActivity.getFragmentManager();			
            RwAppUtils.removeDialogFragment(manager, TAG);
			
	        rc = new RwClusterPicker();
            rc._cluster = cluster;
	        rc._callback = callback;
            rc.isCluster = false;

	        rc.show(manager, TAG);
	        
		} catch (Exception e) {
			RwLog.log(TAG, "showResults", e, 0);
		}
        
        return rc;
    } // end show

    /**
     * Same steps as show, but sets the list callback and toggle mode instead.
     */
    public static RwClusterPicker showList(Activity pActivity,
                                         RwPin cluster,
                                           OnCompleteList callback) {

        RwClusterPicker rc = null;

        try {

            FragmentManager manager = pActivity.getFragmentManager();
            RwAppUtils.removeDialogFragment(manager, TAG);

            rc = new RwClusterPicker();
            rc._cluster = cluster;
            rc._callbackList = callback;
            rc.isCluster = true;
            rc.show(manager, TAG);

        } catch (Exception e) {
            RwLog.log(TAG, "showResults", e, 0);
        }

        return rc;
    } // end showList

    @Override
	public void onActivityCreated(Bundle args) {
    	try {
    		super.onActivityCreated(args);
		} catch (Exception e) {
			RwLog.log(TAG, "onActivityCreated", e, 1);
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Rebuilt after a rotation without its caller's callback: it closes.
    	if (savedInstanceState != null && _callback == null && _callbackList == null)
    		return RwAppUtils.closeRebuiltPicker(this);
    	// The host activity must be an RwHome, or this cast throws.
    	RwHome activity = (RwHome)getActivity();
    	
    	// With a saved state and no cluster set by show, the cluster is read back from the
    	// bundle saved in onSaveInstanceState.
    	if ((savedInstanceState != null) && (_cluster == null)) {		
			_cluster = savedInstanceState.getParcelable(STATE_STOP);
		}
    	
	    // With no cluster, or a cluster without clustered pins, the fragment gets no dialog.
	    if (_cluster != null && _cluster.clusteredPins != null) {

            // Sorts the cluster's own list in place, so the cluster object keeps the new order
            // after the dialog closes.
            Collections.sort(_cluster.clusteredPins, RwPin.compareSequence);

            ListView lv = new ListView(activity);

            // The adapter wraps that same sorted list. Resource id 0 is passed because getView
            // inflates its own row layout.
            _adapter = new ResultAdapter(activity, 0, this._cluster.clusteredPins);
	        lv.setAdapter(_adapter);
	        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
	        builder.setTitle(RwApp.current.getString(R.string.stopClusterPickTitle));
	        
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // _rwPinList is created with the fragment and never reassigned, so whenever a
                    // list callback exists the first branch runs. For example, rows A, B and C,
                    // where the user keeps the default A and taps C, report [A, C, cluster].
                    if (isCluster) {
                        if (_rwPinList != null && _callbackList != null) {

                            dismissSafe();
                            if (_callbackList != null) {
                                _rwPinList.add(_cluster); // add the cluster
                                _callbackList.onComplete(RwClusterPicker.this, true, _rwPinList);
                            }
                        } else if (_callback != null) {
                            _callback.onComplete(RwClusterPicker.this, true, _selected);
                        } else if (_callbackList != null) {
                            _rwPinList.add(_cluster);
                            _callbackList.onComplete(RwClusterPicker.this, true, _rwPinList);
                        }
                    } else if (_selected != null && _callback != null) {

                        dismissSafe();
                        if (_callback != null)
                            _callback.onComplete(RwClusterPicker.this, true, _selected);
                    } else {
                        if (_callback != null)
                            _callback.onComplete(RwClusterPicker.this, true, _selected);
                    }
                }
            });
    	                
	        // Cancel reports only to the single-pin callback. A list caller gets no call.
	        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {

	            	dismissSafe();

	            	if (_callback != null)
		    			_callback.onComplete(RwClusterPicker.this, false, null);
	            }
	        });
	        
			AlertDialog alertDialog = builder.create();
	        alertDialog.setView(lv);        
	        alertDialog.setCanceledOnTouchOutside(true);
			
	        return alertDialog;
	        
        } else {
	        return null;
        }
    }

	/**
	 * Any exception from dismiss is dropped so the button handlers go on to call their callbacks.
	 */
	private void dismissSafe() {
		try {		
			dismiss();
		} catch (Exception e) {
		}			
	}	
	
	/**
	 * Exceptions from the base onDismiss are likewise dropped.
	 */
	public void onDismiss(DialogInterface dialog) {
		try {
			super.onDismiss(dialog);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {        
		super.onResume();
		final Activity activity = getActivity();
		// Records a screen view under TAG each time the picker resumes.
		RwApp.current.trackScreen(TAG, activity);		
	}
	

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {    	
    	savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// Lets onCreateDialog read the cluster back from a saved state.
		savedInstanceState.putParcelable(STATE_STOP, _cluster);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
        
    	// Uses a transaction of its own instead of the base show. commitAllowingStateLoss does not
    	// throw when called after the activity has saved its state, and the back-stack entry lets
    	// Back pop the picker.
    	FragmentTransaction ft = manager.beginTransaction();  
    	ft.add(this, tag);  
    	ft.addToBackStack(null);  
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

    private class ResultAdapter extends ArrayAdapter<RwPin> {
        private List<RwPin> _items;
        /**
         * Whether a row has been chosen yet, by default or by a tap. It stops the first-row
         * default from running again.
         */
        private boolean _isSelected = false;
        /**
         * Radio button of the current single-mode choice, unchecked when another row is tapped.
         */
        private RadioButton mCurrentlyCheckedRB;

        public ResultAdapter(Context context,
                int textViewResourceId,
                List<RwPin> items) {
            super(context, textViewResourceId, items);
            _items = items;

            notifyDataSetChanged();
        } // end ctor
        
        private ViewHolder _holder;
        private class ViewHolder {
        	TextView lblSubject;      	
        	RadioButton radioBtn;
        	LinearLayout llGeoRow;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A fresh row is inflated for every position and convertView is never reused, so radio
            // states live in the fields, not in recycled views.
            _holder = null;
            Activity activity = getActivity();
            
            RwPin item = _items.get(position);
            View view = activity.getLayoutInflater().inflate(R.layout.sched_row, null);

            _holder = new ViewHolder();            
            ((ImageView) view.findViewById(R.id.imgAction)).setImageBitmap(item.getBmp());

            _holder.llGeoRow = (LinearLayout) view.findViewById(R.id.llGeoRow);
            _holder.llGeoRow.setTag(_holder);
            _holder.radioBtn = (RadioButton) view.findViewById(R.id.optSelected);
            _holder.lblSubject = (TextView) view.findViewById(R.id.lblSubject);
            view.setTag(_holder);

            // pre-select item 0 by default
            if (!_isSelected && position == 0) {
                _isSelected = true;
                if (!isCluster) {
                    _selected = item;
                } else {
                    _rwPinList.add(item);
                }
                mCurrentlyCheckedRB = _holder.radioBtn;
                mCurrentlyCheckedRB.setChecked(true);
            }

            if (isCluster) {
                // Toggle-mode rows take their checked state from list membership each time they
                // are drawn, so rows scrolled back into view show the stored selection.
                _holder.radioBtn.setChecked(_rwPinList.contains(item));
            }

            _holder.llGeoRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The holder was stored as the tag of llGeoRow, which is the clicked view.
                    ViewHolder vh = (ViewHolder)v.getTag();
                    _isSelected = true;

                    // A checked row is removed and an unchecked one added, then its button flips.
                    // Tapping B once adds it and checks it, and tapping again removes it.
                    if (isCluster) {
                        if (vh.radioBtn.isChecked()) {
                            _rwPinList.remove(item);
                        } else {
                            _rwPinList.add(item);
                        }
                        vh.radioBtn.setChecked(!vh.radioBtn.isChecked());
                    } else {
                        _selected = item;

                        // Only one button stays checked in single mode. The previously checked
                        // button is cleared before the tapped row's button is checked and
                        // remembered.
                        if (mCurrentlyCheckedRB == null) {
                            mCurrentlyCheckedRB = vh.radioBtn;
                            mCurrentlyCheckedRB.setChecked(true);
                        } else {
                            if (mCurrentlyCheckedRB != vh.radioBtn){

                                // unselected current selection
                                mCurrentlyCheckedRB.setChecked(false);

                                // select the new
                                vh.radioBtn.setChecked(true);
                                mCurrentlyCheckedRB = vh.radioBtn;
                                mCurrentlyCheckedRB.setChecked(true);
                            }
                        }
                    }
                } // end onClick
            }); // end llGeoRow.onClick

            // The row label is the pin's title, and the row icon is the pin's bitmap.
            String subject = item.title;          
            _holder.lblSubject.setText(subject);

            return view;
        }

    } // end ResultAdapter
    
	/**
	 * Bundle key under which onSaveInstanceState stores the cluster and onCreateDialog reads it
	 * back.
	 */
	private static final String STATE_STOP = "stop";
   
}
