/*
 * Edits a schedule that arrives as a Parcelable intent extra: its name, its start and end times,
 * and the days of the week it runs on. onCreate binds the views and prefers a schedule from a
 * saved bundle, and onResume copies the schedule into the widgets. Each day-toggle click rebuilds
 * the whole day set from the seven toggles and stores it. Time labels open time pickers whose
 * results go to two listener fields. The okay item saves through saveSchedule, which sets the
 * record state for new schedules before writing to the app database.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.talmeza.android.ActivityEditMode;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.data.RecordState;
import com.talmeza.android.model.DayOfWeek;
import com.talmeza.android.model.RwSchedule;

import java.util.EnumSet;

public class RwScheduleScreen extends Activity implements View.OnClickListener {

	RwScheduleScreen activity;
	RwSchedule schedule;
	ActivityEditMode editMode;

	EditText nameEdit;
	TextView requiredNameLabel;

	TextView timeFromLabel;
	TextView timeToLabel;
	
	ToggleButton mondayToggle;
	ToggleButton tuesdayToggle;
	ToggleButton wednesdayToggle;
	ToggleButton thursdayToggle;
	ToggleButton fridayToggle;
	ToggleButton saturdayToggle;
	ToggleButton sundayToggle;

	/**
	 * Both listeners are built with this and handed to the time pickers opened by
	 * lblSchedTimeFromClick and lblSchedTimeToClick.
	 */
	public TimePickerDialog.OnTimeSetListener timeFromListener = new TimeFromSetListener(this);
	public TimePickerDialog.OnTimeSetListener timeToListener = new TimeToSetListener(this);

	private TextWatcher nameWatcher = new ScheduleNameWatcher(this);
	
	/**
	 * The edit mode is sent as its ordinal, and onCreate turns it back by indexing
	 * ActivityEditMode.values().
	 */
	public static void launch(Activity from, RwSchedule schedule, ActivityEditMode editMode) {
		RwApp.instance.currentScreen = "RwScheduleScreen";
		Intent intent = new Intent(from, RwScheduleScreen.class);
		intent.putExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", editMode.ordinal());
		intent.putExtra("RwSchedule", schedule);
		from.startActivity(intent);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// receive data from intent
		Intent intent = getIntent();
		// A missing extra gives 0, the first ActivityEditMode constant. An ordinal outside the
		// enum's range throws.
		editMode = ActivityEditMode.values()[intent.getIntExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", 0)];
		schedule = intent.getParcelableExtra("RwSchedule");
		
		// start screen
		setContentView(R.layout.schedule_screen);
		
		nameEdit = (EditText)findViewById(R.id.txtName);
		nameEdit.addTextChangedListener(nameWatcher);
		requiredNameLabel = (TextView) findViewById(R.id.lblRequiredName);
		// The required-name label starts hidden.
		requiredNameLabel.setVisibility(View.GONE);

		timeFromLabel = (TextView)findViewById(R.id.lblSchedTimeFrom);
		timeToLabel = (TextView)findViewById(R.id.lblSchedTimeTo);
		
		mondayToggle = (ToggleButton)findViewById(R.id.btnSchedMon);
		tuesdayToggle = (ToggleButton)findViewById(R.id.btnSchedTue);
		wednesdayToggle = (ToggleButton)findViewById(R.id.btnSchedWed);
		thursdayToggle = (ToggleButton)findViewById(R.id.btnSchedThu);
		fridayToggle = (ToggleButton)findViewById(R.id.btnSchedFri);
		saturdayToggle = (ToggleButton)findViewById(R.id.btnSchedSat);
		sundayToggle = (ToggleButton)findViewById(R.id.btnSchedSun);
		
		// All seven toggles share onClick, which recomputes the day set from every toggle.
		mondayToggle.setOnClickListener(this);
		tuesdayToggle.setOnClickListener(this);
		wednesdayToggle.setOnClickListener(this);
		thursdayToggle.setOnClickListener(this);
		fridayToggle.setOnClickListener(this);
		saturdayToggle.setOnClickListener(this);
		sundayToggle.setOnClickListener(this);
				
		// A schedule in the saved bundle replaces the one from the intent. This runs before
		// onResume fills the views.
		if (savedInstanceState != null) {
			RwSchedule saved = savedInstanceState.getParcelable("RwSchedule");
			if (saved != null) {
				schedule = saved;
			}
		}
	}
	
	// save to bundle to preserve across rotations
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (schedule != null) {
			// Stored under the same "RwSchedule" key that onCreate reads back.
			outState.putParcelable("RwSchedule", schedule);
        } 
	}
	
	@Override
	public void onPause() {
		// Exceptions from super.onPause are logged and not rethrown.
		try {
			super.onPause();
		} catch (Exception e) {
			ErrorLogger.log("RwScheduleScreen", "onPause", e, 0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		RwApp.instance.setActiveScreen("RwScheduleScreen", activity);
		populateViews();
	}
	
	@Override
	public void onBackPressed() {
		// In add mode Back shows the save/discard prompt, otherwise it leaves normally.
		if (editMode == ActivityEditMode.AddMode) {
			confirmExit(false);
		} else {
			super.onBackPressed();
		}
	}
	
	void populateViews() {
		if (schedule != null) {
			// The day set is read once and tested per day. Each contained day's toggle is set
			// checked.
			EnumSet<DayOfWeek> days = schedule.getDays();
			
			nameEdit.setText(schedule.name);
			// A null start or end time leaves that label's text unchanged.
			if (schedule.startTime != null) {
				String s = CoordinateFormat.formatTime(schedule.startTime);
				timeFromLabel.setText(s);
			}
			if (schedule.endTime != null) {
				String s = CoordinateFormat.formatTime(schedule.endTime);
				timeToLabel.setText(s);
			}
			if (days.contains(DayOfWeek.Monday)) {
				mondayToggle.setChecked(true);
			}
			if (days.contains(DayOfWeek.Tuesday)) {
				tuesdayToggle.setChecked(true);
			}
			if (days.contains(DayOfWeek.Wednesday)) {
				wednesdayToggle.setChecked(true);
			}
			if (days.contains(DayOfWeek.Thursday)) {
				thursdayToggle.setChecked(true);
			}
			if (days.contains(DayOfWeek.Friday)) {
				fridayToggle.setChecked(true);
			}
			if (days.contains(DayOfWeek.Saturday)) {
				saturdayToggle.setChecked(true);
			}
			if (days.contains(DayOfWeek.Sunday)) {
				sundayToggle.setChecked(true);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// we always have delete
		MenuInflater inf = getMenuInflater();
		// The delete item is present in add mode as well as edit mode.
		inf.inflate(R.menu.okay_cancel_delete, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			confirmExit(true);
			break;
		case R.id.menuOkay:
			// The schedule is saved before finish closes the screen.
			saveSchedule();
			finish();
			break;
		case R.id.menuCancel:
			confirmExit(false);
			break;
		case R.id.menuDelete:
			schedule.confirmDelete(activity, 
					getString(R.string.txtConfirmDelete), getString(R.string.locSchedDeleteWarning), true);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	final void saveSchedule() {
		// For a new schedule, a draft is saved as Uncommitted and a non-draft as POST. For
		// example, an AddMode schedule with draft=false is written with RecordState.POST. In edit
		// mode the record state is left as it is.
		boolean isNew = (editMode == ActivityEditMode.AddMode);
		if (isNew) {
			if (schedule.draft) {
				schedule.recordState = RecordState.Uncommitted;
				schedule.save(RwApp.instance.db);
			} else {
				schedule.recordState = RecordState.POST;
				schedule.save(RwApp.instance.db);
			}
		} else {
			schedule.save(RwApp.instance.db);
		}
	}
	
	private void confirmExit(boolean home) {
		// In add mode the prompt offers cancel, discard, and save; save is offered regardless of
		// the name. In edit mode the screen closes without asking.
		if (editMode == ActivityEditMode.AddMode) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder.setTitle(getString(R.string.txtConfirmDelete));
			alertBuilder.setTitle(getString(R.string.txtSavePrompt));
			alertBuilder.setIcon(R.drawable.icg_content_discard);
			alertBuilder.setMessage(getString(R.string.txtSaveConfirm));
			alertBuilder.setNegativeButton(android.R.string.cancel, null);
			alertBuilder.setNeutralButton(getString(R.string.txtDelete), new DiscardClickListener(this, home));
			alertBuilder.setPositiveButton(getString(R.string.txtSave), new SaveScheduleClickListener(this, home));
			alertBuilder.create();
			alertBuilder.show();
		} else {
			closeScreen(home);
		}
	}
	
	void closeScreen(boolean home) {
		// A true home returns to RwHome, while false only finishes this screen.
		if (home) {
			RwHome.goHome(activity);
		} else {
			activity.finish();
		}
	}
	
	public void lblSchedTimeFromClick(View button) {
		// The picker opens on the current start hour and minute and follows the device's 24-hour
		// setting. Nothing opens while the start time is null, and the chosen time goes to
		// timeFromListener.
		if (schedule != null && schedule.startTime != null) {
			TimePickerDialog dialog;
			dialog = new TimePickerDialog(activity, timeFromListener, schedule.startTime.getHour(), schedule.startTime.getMinute(), DateFormat.is24HourFormat(activity));
			dialog.setTitle(getString(R.string.stopSet_time));
			dialog.show();
		}
	}
	
	public void lblSchedTimeToClick(View button) {
		// Same as the start picker, but seeded from the end time and reporting to timeToListener.
		if (schedule != null && schedule.endTime != null) {
			TimePickerDialog dialog;
			dialog = new TimePickerDialog(activity, timeToListener, schedule.endTime.getHour(), schedule.endTime.getMinute(), DateFormat.is24HourFormat(activity));
			dialog.setTitle(getString(R.string.stopSet_time));
			dialog.show();
		}
	}

	@Override
	public void onClick(View button) {
		// The set is rebuilt from scratch on each click, so unchecking a day removes it. For
		// example, Monday and Friday checked gives {Monday, Friday}, which replaces whatever the
		// schedule held.
		EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
		if (mondayToggle.isChecked()) days.add(DayOfWeek.Monday);
		if (tuesdayToggle.isChecked()) days.add(DayOfWeek.Tuesday);
		if (wednesdayToggle.isChecked()) days.add(DayOfWeek.Wednesday);
		if (thursdayToggle.isChecked()) days.add(DayOfWeek.Thursday);
		if (fridayToggle.isChecked()) days.add(DayOfWeek.Friday);
		if (saturdayToggle.isChecked()) days.add(DayOfWeek.Saturday);
		if (sundayToggle.isChecked()) days.add(DayOfWeek.Sunday);
		
		schedule.setDays(days);
	}
	
	@Override
	public void onStart() {
	        super.onStart();
	        // The analytics tracker starts here and stops in onStop, matching the activity's
	        // visible lifetime.
	        EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		  super.onStop();
		  EasyTracker.getInstance(this).activityStop(this);
	}
}
