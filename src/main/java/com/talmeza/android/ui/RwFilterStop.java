/*
 * Lets the user edit the stop filter, whose settings are stored through RwPrefUtils rather than in
 * the activity. Each row opens a picker. The picker's callback writes the chosen value to
 * preferences and then calls refreshUI, which rereads every setting and redraws the switch, labels
 * and colour icon. Because each choice is saved as soon as it is made, leaving the screen by any
 * route keeps the changes.
 */
package com.talmeza.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.ui.pickers.RwDistancePicker;
import com.talmeza.android.ui.pickers.RwHashTagPicker;
import com.talmeza.android.ui.pickers.RwStatusPicker;
import com.talmeza.android.ui.pickers.RwTextPicker;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

public class RwFilterStop extends AppCompatActivity implements View.OnClickListener {

	Toolbar toolbar=null;

	final static String TAG = "RwFilterStop";

	LinearLayout rowHideAll, rowFilterText, rowStatus, rowDistance, rowHashTags, rowColorFilter;
	Switch optHideAll;
	TextView lblFilterText, lblStatusVal, lblDistVal, lblHashVal;
	ImageView imgColor;
	Button btnClearFilter;

	/**
	 * Any Throwable from setSupportActionBar is swallowed, so the title and up button are set only
	 * when getSupportActionBar still returns an action bar.
	 */
	private void configToolbar(){
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			setSupportActionBar(toolbar);
		} catch (Throwable t) {}
		ActionBar ab = getSupportActionBar();
		if (ab!=null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(getString(R.string.txtStopFilter));
		}
	}

	private void processExit(boolean goHome){
		closeOrGoHome(goHome);
	}

	/**
	 * Records TAG in RwApp.current.targetActivity before starting the screen from the caller's
	 * activity.
	 */
	public static void show(Activity a) {
		final Activity act = a;

		RwApp.current.targetActivity = TAG;
		Intent activityStarter = new Intent(act, RwFilterStop.class);
		act.startActivity(activityStarter);
	}

	/**
	 * The reset values are written first and then read back by refreshUI, so the screen shows what
	 * is actually stored.
	 */
	void clearFilters() {
		RwPrefUtils.clearStopFilters();

		//force feedback
		refreshUI();
	}

	/**
	 * True hands off to RwHome.goHome, while false only finishes this activity; processExit, the
	 * only caller here, always passes false.
	 */
	void closeOrGoHome(boolean close) { 
		if(close) {
			RwHome.goHome(RwFilterStop.this);
		} else {
			finish();
		}
	}

	int getDist() { return RwPrefUtils.getFilterStopDist(); }

	String getFilterText() { return RwPrefUtils.getFilterStopText(); }

	boolean getHashJoin() { return RwPrefUtils.getFilterStopHashJoin(); }
	String getHashText() { return RwPrefUtils.getFilterStopHashTags(); }

	int getStatus() { return RwPrefUtils.getFilterStopStatus(); }
	
	/**
	 * Saves the flag before redrawing, because refreshUI takes the switch state from preferences,
	 * not from its argument.
	 */
	void hideAll(boolean hide) {
		RwPrefUtils.setFilterStopHideAll(hide);
		
		//force feedback
		refreshUI();
	}

	
	@Override
	public void onClick(View v) { 

		// The rows are distinct views, so at most one of these branches runs per click.
		if (v == rowHideAll) toggleHideAll();
		if (v == rowFilterText) pickFilterText();
		if (v == rowStatus) pickStatus();
		if (v == rowDistance) pickDistance();
		if (v == rowHashTags) pickHashTags();
		
		if (v == rowColorFilter) pickColorFilter();

		if (v == btnClearFilter) { 
			// refreshUI then resets this label from the stored text, which clearFilters has just
			// reset.
			lblFilterText.setText("");
			clearFilters();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_stop);
		configToolbar();

		optHideAll = (Switch)findViewById(R.id.optHideAll);
		// This listener is attached before the first refreshUI. If the stored flag differs from
		// the switch's state in the layout, that first setChecked fires it, which saves the same
		// value and redraws once more.
		optHideAll.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hideAll(isChecked);
			}
		});

		rowHideAll = (LinearLayout)findViewById(R.id.rowHideAll);
		rowHideAll.setOnClickListener(this);

		rowFilterText = (LinearLayout)findViewById(R.id.rowFilterText);
		rowFilterText.setOnClickListener(this);

		rowStatus = (LinearLayout)findViewById(R.id.rowStatus);
		rowStatus.setOnClickListener(this);

		rowDistance = (LinearLayout)findViewById(R.id.rowDistance);
		rowDistance.setOnClickListener(this);

		rowHashTags = (LinearLayout)findViewById(R.id.rowHashTags);
		rowHashTags.setOnClickListener(this);

		rowColorFilter = (LinearLayout)findViewById(R.id.rowColorFilter);
		rowColorFilter.setOnClickListener(this);
		imgColor = (ImageView)findViewById(R.id.imgColor);

		btnClearFilter = (Button)findViewById(R.id.btnClearFilter);
		btnClearFilter.setOnClickListener(this);

		//text
		lblFilterText = (TextView)findViewById(R.id.lblFilterText);

		//values
		lblStatusVal = (TextView)findViewById(R.id.lblStatusVal);
		lblDistVal = (TextView)findViewById(R.id.lblDistVal);
		lblHashVal = (TextView)findViewById(R.id.lblHashVal);

		// Must come after every view is bound, since refreshUI uses all of them.
		refreshUI();
	}

	// option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	// option handling
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and Cancel both just finish, like Okay, so Cancel does not undo picks that were
		// already saved.
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			processExit(false);
			break;
		case R.id.menuCancel:
			processExit(false);
			break;
		case R.id.menuOkay:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
	
	@Override
	public void onPause() { 
		try { 
			super.onPause();
			
			// hide keyboard
			View v = this.getCurrentFocus();
			// getCurrentFocus returns null when no view has focus, so the keyboard is hidden only
			// when a view holds it; any failure is logged instead of thrown.
			if(v != null) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		} catch(Exception e) { 
			RwLog.log(TAG, "onPause", e, 0);
		} 		
	}
	
	@Override 
    public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
    }
	
	void pickColorFilter() {
		final Activity a = this;

		// The picker starts from 0 rather than the stored colour, and only a confirmed choice is
		// saved.
		RwColorPicker.show(a, 0, new RwColorPicker.OnColorSelectedListener() {
			@Override
			public void onColorSelected(boolean ok, int color) {
				if (ok) {
					RwPrefUtils.setFilterStopColor(color); 
					refreshUI();
				}
			}
		});
	}
	
	void pickDistance() {
		final Activity a = this;

		RwDistancePicker.show(a, getDist(), new RwDistancePicker.OnComplete(){
			public void onComplete(RwDistancePicker picker, boolean ok, int distance){

				if (ok) {
					RwPrefUtils.setFilterStopDist(distance);
					refreshUI();
				}
			}
		});
	}
	
	void pickFilterText() {
		final Activity a = this;

		String filter = getFilterText();
		RwTextPicker.show(a, filter, new RwTextPicker.OnComplete() {
			@Override
			public void onComplete(RwTextPicker picker, boolean ok) {				
				// The text is saved whether or not ok is true.
				RwPrefUtils.setFilterStopText(picker._filterString);
				refreshUI();
			}
		});
	}
	
	void pickHashTags() {
		final Activity a = this;

		RwHashTagPicker.show(a, getHashJoin(), getHashText(), new RwHashTagPicker.OnComplete(){		  
			@Override
			public void onComplete(RwHashTagPicker picker, boolean ok) {				

				// Tags and join mode are saved together and without checking ok.
				String hashTags = picker._tagString;
				boolean join = picker._isJoin;
				RwPrefUtils.setFilterStopHashTags(hashTags);
				RwPrefUtils.setFilterStopHashJoin(join);
				refreshUI();
			};
		});
	}
	
	void pickStatus() { 
		final Activity a = this;

		RwStatusPicker.show(a, getStatus(), new RwStatusPicker.OnComplete() {
			@Override
			public void onComplete(RwStatusPicker p, boolean ok) {				
				// Only a confirmed choice is saved; p._mode holds the status value that the picker
				// chose.
				if (ok) {
					RwPrefUtils.setFilterStopStatus(p._mode);
					refreshUI();
				}
			}
		});
	}
	
	void refreshUI() { 		 
		String filter = RwPrefUtils.getFilterStopText();
		boolean hideAll = RwPrefUtils.getFilterStopHideAll();
		int status = RwPrefUtils.getFilterStopStatus();
		int dist = RwPrefUtils.getFilterStopDist();
		String hashTags= RwPrefUtils.getFilterStopHashTags();
		// The return value is not used.
		RwPrefUtils.getFilterStopHashJoin();
		int color = RwPrefUtils.getFilterStopColor();
		
		// A stored colour of 0 hides the icon. Any other value tints it with MULTIPLY.
		if (color != 0) { 
			imgColor.setVisibility(View.VISIBLE);
			imgColor.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		} else {
			imgColor.setVisibility(View.GONE);
		} 
		
		String sStatus="";
		String sDist="";
		String sHash="";
		
		// Hide-all blanks the status, distance and tag labels, but the filter text below is still
		// shown.
		if (!hideAll) { 
			// Only values below 100 are labelled: for example, 5 is passed to
			// getDistanceExpression, while 100 leaves the label blank.
			if (dist < 100) { sDist = RwTextUtils.getDistanceExpression(dist); }
			// Any non-zero status shows the same txtActive string, not the specific mode.
			if (status != 0) { sStatus = RwApp.current.getString(R.string.txtActive); }
			if (!hashTags.isEmpty()) { sHash = hashTags; }
		}
		
		optHideAll.setChecked(hideAll);
		lblStatusVal.setText(sStatus);
		lblDistVal.setText(sDist);
		lblHashVal.setText(sHash);
		lblFilterText.setText(filter);		
	}
	
	/**
	 * For example, with a stored false this saves true and redraws. setChecked(true) then fires
	 * the switch listener, which saves true again. The second setChecked(true) makes no change, so
	 * no further callback runs.
	 */
	void toggleHideAll() {
		boolean hide = RwPrefUtils.getFilterStopHideAll();
		hideAll(!hide);
	}
}
