/*
 * Shows a dialog where the user sets a distance filter with a seek bar. The setting is held as the
 * whole number _distPercent, and a label displays the text RwTextUtils.getDistanceExpression
 * builds from it. show creates the instance with the starting value and callback. onCreateDialog
 * restores any saved value, builds the views and fills them. Moving the bar updates _distPercent
 * and the label. OK reports status true and Cancel false, each with the current value.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

@Instrumented
public class RwDistancePicker extends DialogFragment implements View.OnClickListener {

    static final String TAG = "RwDistancePicker";
    private static final String STATE_DIST_PERCENT = "distPercent";

    public Trace _nr_trace;

    /**
     * Returns null, after logging, if showing throws. The callback is set only here and is not
     * saved, so a recreated dialog has none and its buttons report nothing.
     */
    public static RwDistancePicker show(Activity context, int data, final OnComplete callback ) {
    	RwDistancePicker dialog = null;
    	try {    	
    		FragmentManager fragmentManager = context.getFragmentManager();
    	    RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            FragmentTransaction ft = fragmentManager.beginTransaction();        
            ft.addToBackStack(null);

            dialog = new RwDistancePicker();
            dialog._callback = callback;
            dialog._distPercent = data;
            
            dialog.show(ft, TAG);
    	}
    	catch (Exception ex) {
    		RwLog.log(TAG, "show", ex, 0 );
    	}
        
    	return dialog;
    }

    @Override
    public void onActivityCreated(Bundle data) {
    	try {
	        super.onActivityCreated(data);
    	}
    	catch(Exception ex) {
    		RwLog.log(TAG, "onActivityCreated", ex, 1);
    	}
    }
    
    
    public interface OnComplete {
        public void onComplete(RwDistancePicker sender, boolean status, int percent);
    }

    boolean isRefreshing = false;
    OnComplete _callback;

    SeekBar sbPriority;
    TextView lblDistance;
    /**
     * Public, so a caller can also read the setting from the returned dialog. It is the only value
     * saved with the instance state.
     */
    public int _distPercent;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog;

        Activity act = getActivity();
        // Restores the value after recreation, falling back to 0 when the key is absent.
        if(savedInstanceState != null) {
        	_distPercent = savedInstanceState.getInt(STATE_DIST_PERCENT, 0);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.RwAlertDialogTheme );
        
        // set title text
        builder.setTitle(getString(R.string.txtDistanceFilter));


        // inflate view layout
 		View v = LayoutInflater.from(getActivity()).inflate( R.layout.picker_distance, null);
 		builder.setView(v);

 		// declare vars
        sbPriority = (SeekBar)v.findViewById(R.id.sbPriority);
        sbPriority.setOnSeekBarChangeListener(onSeekChangeListener);
        lblDistance = (TextView) v.findViewById(R.id.lblDistance);

        // set button text and handler
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int what) {

    		savePrefs();

    		if(_callback != null) {
    			_callback.onComplete(RwDistancePicker.this, true, _distPercent);
    		}

    	} } );

        // set cancel button text
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int what) {

    		if(_callback != null) {
    			_callback.onComplete(RwDistancePicker.this, false, _distPercent);
    		}

    	} } );


        dialog = builder.create();

		// Runs only after both views are found, because refreshUI uses them; the bar and label are
		// then correct on first display, and onResume repeats it.
		refreshUI();

        return dialog;
    }


    // Persists the dialog's state
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Workaround for Bug 19917
    	outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        outState.putInt(STATE_DIST_PERCENT, _distPercent);

    	super.onSaveInstanceState(outState);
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
        refreshUI();
    }

	@Override
	public void onClick(View v) {

	}

	/**
	 * The flag keeps setProgress from re-entering onProgressChanged while the bar is set from
	 * _distPercent.
	 */
	void refreshUI() {
		isRefreshing = true;
		sbPriority.setProgress(_distPercent);		

		String value = RwTextUtils.getDistanceExpression(_distPercent);
		lblDistance.setText(String.valueOf(value));	
		isRefreshing = false;
	}

	/**
	 * Changes only the label, because the bar already supplied the value.
	 */
	void refreshText() {
		isRefreshing = true;
		// notify of changes to text element
		String value = RwTextUtils.getDistanceExpression(_distPercent);
		lblDistance.setText(String.valueOf(value));		
		isRefreshing = false;
	}

	void savePrefs( ) {

	}

	private SeekBar.OnSeekBarChangeListener onSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {

	@Override
		public void onProgressChanged(SeekBar seekBar, int progress,		boolean fromUser) {
			// Progress set by refreshUI is ignored here, so it does not trigger a second label
			// update.
			if(isRefreshing) return;
			// The raw progress is stored unchanged; turning it into a distance happens only when
			// the label text is built.
			_distPercent = progress;
			refreshText();			
		}

	@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

	}
	};

}
