/*
 * Shows a dialog where the user picks a whole number from 0 to 100 with a seek bar and a text
 * field kept in step, and hands the result to a caller-supplied callback; _isPriority only
 * switches the title between priority and color. show puts the starting value and mode on a new
 * instance and displays it; onCreateDialog builds the views and onResume fills them through
 * refreshUI. The seek bar and the text field each write the shared _percentile and then refresh
 * the other widget. isRefreshing stops those programmatic updates from firing the listeners back.
 * OK reports status true and Cancel reports false, both with the current value.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwInputFilter;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwTextUtils;

@Instrumented
public class RwColorPriorityPicker extends DialogFragment implements View.OnClickListener {

    static final String TAG = "RwColorPriorityPicker";
    private static final String STATE_DIST_PERCENT = "distPercent";
    private static final String STATE_PRIORITY = "priority";

    public Trace _nr_trace;

    /**
     * Returns null, after logging, if anything here throws. The fields are set directly on the
     * instance, so a dialog the system recreates gets back only the value and mode from
     * onSaveInstanceState, and its _callback is null.
     */
    public static RwColorPriorityPicker show(Activity context, int data, boolean isPriority, final OnComplete callback ) {
    	RwColorPriorityPicker dialog = null;

    	try {    	
    		
    		FragmentManager fragmentManager = context.getFragmentManager();
    	    RwAppUtils.removeDialogFragment(fragmentManager, TAG);

            FragmentTransaction ft = fragmentManager.beginTransaction();        
            // With the transaction on the back stack, Back pops it and so removes the dialog.
            ft.addToBackStack(null);

            dialog = new RwColorPriorityPicker();
            dialog._callback = callback;
            dialog._percentile = data;
            dialog._isPriority = isPriority;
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
        public void onComplete(RwColorPriorityPicker sender, boolean status, int percent);
    }

    /**
     * True while the refresh methods set widgets from code, so the seek bar and text listeners
     * return early instead of treating those changes as user input.
     */
    boolean isRefreshing = false;
    OnComplete _callback;

    SeekBar sbPriority;
    ImageView imgColor;
    EditText txtColor;
    
    /**
     * Holds the chosen value that both widgets mirror; the text field's filter keeps typed values
     * within 0 to 100.
     */
    int _percentile;
    boolean _isPriority; // indicates that this is a priorty picker, which is different than a color picker.


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog;

        Activity act = getActivity();
        // Restores value and mode after recreation, falling back to 0 and false when a key is
        // absent.
        if(savedInstanceState != null) {
        	_percentile = savedInstanceState.getInt(STATE_DIST_PERCENT, 0);
        	_isPriority = savedInstanceState.getBoolean(STATE_PRIORITY, false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.RwAlertDialogTheme );
        
        // set title text
        builder.setTitle(RwApp.current.getString( _isPriority ? R.string.txtPriority : R.string.locHeadingColor));


        // inflate view layout
 		View v = LayoutInflater.from(getActivity()).inflate( R.layout.picker_color, null);
 		builder.setView(v);

 		// declare vars
        sbPriority = (SeekBar)v.findViewById(R.id.sbPriority);
        sbPriority.setOnSeekBarChangeListener(onSeekChangeListener);

        imgColor = (ImageView)v.findViewById(R.id.imgColor);

        txtColor = (EditText)v.findViewById(R.id.txtSvcTime);
        txtColor.addTextChangedListener(watcherDuration);

        imgColor.setImageResource(R.drawable.time_span);

        // The 0 to 100 bounds match the percent scale that refreshUI divides by 100 before asking
        // for a color.
        RwInputFilter filter = new RwInputFilter(0,100);
        txtColor.setFilters(new RwInputFilter[] {filter });

        // set button text and handler
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int what) {

    		savePrefs();

    		if(_callback != null) {
    			// Reports whatever _percentile holds at this moment, whether it came from the bar
    			// or from the text.
    			_callback.onComplete(RwColorPriorityPicker.this, true, _percentile);
    		}

    	} } );

        // set cancel button text
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int what) {

    		if(_callback != null) {
    			// Cancel still passes the value; the false status is what tells the caller to
    			// ignore it.
    			_callback.onComplete(RwColorPriorityPicker.this, false, _percentile);
    		}

    	} } );

        dialog = builder.create();
        return dialog;
    }


    // Persists the dialog's state
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Workaround for Bug 19917
    	outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // Only value and mode are saved; the callback and view references are not.
        outState.putInt(STATE_DIST_PERCENT, _percentile);
        outState.putBoolean(STATE_PRIORITY, _isPriority);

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
        // Widgets are filled here, not in onCreateDialog, so each resume shows the current or
        // restored _percentile.
        refreshUI();
    }

	@Override
	public void onClick(View v) {

	}

	/**
	 * Sets bar, tint and text together, with the flag raised so setProgress and setText do not
	 * re-enter the listeners and rewrite _percentile.
	 */
	void refreshUI() {
		isRefreshing = true;
		sbPriority.setProgress(_percentile);		

		// The value becomes a fraction before the color lookup, for example 40 gives 0.4; MULTIPLY
		// tints the time_span image with it.
		int color = RwImgUtils.getColor(_percentile / 100d);
		imgColor.setColorFilter(color, PorterDuff.Mode.MULTIPLY );

		txtColor.setText(String.valueOf(_percentile));	
		isRefreshing = false;
	}

	/**
	 * Used after typed input: it moves the bar and tint but leaves the text alone, so the field
	 * being edited is not replaced.
	 */
	void refreshBar() {
		isRefreshing = true;
		sbPriority.setProgress(_percentile);		

		int color = RwImgUtils.getColor(_percentile / 100d);
		imgColor.setColorFilter(color, PorterDuff.Mode.MULTIPLY );
		isRefreshing = false;
	}

	/**
	 * Used after the bar moves, so only the text needs updating; the listener has already set the
	 * tint.
	 */
	void refreshText() {
		isRefreshing = true;
		// notify of changes to text element
		txtColor.setText(String.valueOf(_percentile));		
		isRefreshing = false;
	}

	void savePrefs( ) {

	}

	private SeekBar.OnSeekBarChangeListener onSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {

	@Override
		public void onProgressChanged(SeekBar seekBar, int progress,		boolean fromUser) {
			// Progress set by a refresh method is ignored here, so it does not feed back into the
			// text field.
			if(isRefreshing) return;

			// A progress of 75, for example, tints with the color for 0.75.
			int color = RwImgUtils.getColor( ((double)progress) / 100d );
			imgColor.setColorFilter(color, PorterDuff.Mode.MULTIPLY );
			_percentile = progress;
			refreshText();			
		}

	@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

	}
	};

	private TextWatcher watcherDuration = new TextWatcher() {
	@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {

	}

	@Override
		public void afterTextChanged(Editable s) {

		// Text set by refreshUI or refreshText is ignored, so it does not bounce back to the bar.
		if(isRefreshing) return;

		String text = s.toString();
		// Non-numeric or empty text leaves _percentile unchanged, so clearing the field does not
		// move the bar.
		if(RwTextUtils.isNumeric(text)) {		
			int val = Integer.valueOf(text);
			// An equal value skips the refresh, for example typing "05" when the value is already
			// 5.
			if(val != _percentile) {		
				_percentile = val;
				refreshBar();
			}
		}

	}
	};

}
