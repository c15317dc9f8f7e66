/*
 * Edits one history record (name, address, note, start date and time, colour) and carries those
 * edits onto its linked stop. setState loads the history, and a stop if one is present, from saved
 * state or from the launching intent. Text watchers and picker callbacks write edits straight into
 * _hist, except the note, which waits in pendingNote until saving. The okay action runs
 * saveHistory and then close: the history is written, the matching stop is updated, and RwTxn.sync
 * stores both. validate shows the okay item only while the history has a non-empty name.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solviren.android.common.tracking.EventData;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwEntity;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.pickers.RwColorPicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.DateTime;

public class RwHistEdit extends AppCompatActivity implements View.OnClickListener
{
	
	static final String TAG = "RwHistEdit";
	
	/**
	 * Intent extra keys read by setState and written by show; EXTRA_STOP is also the key for the
	 * stop that finishWithResult returns.
	 */
	private static final String EXTRA_STOP = "stop";
	private static final String EXTRA_HIST = "history";
	/**
	 * Keys for the instance-state Bundle; they hold the same strings as the extra keys but are
	 * read from a different Bundle.
	 */
	private static final String STATE_STOP = "stop";
	private static final String STATE_HIST = "history";
	private static final String STATE_PENDING_NOTE = "pendingNote";
	
	RwStop _stop;
	RwHistory _hist;
	
	EditText _txtName;
	EditText txtAddress;
	EditText _txtNote;
	Button _btnStartDate;
	Button _btnStartTime;
	/**
	 * Unsaved note text, kept apart from _hist._note until saveHistory compares it; it is saved
	 * and restored through STATE_PENDING_NOTE.
	 */
	String pendingNote;
	
	ImageView imgColor;
	LinearLayout rowColorEdit;
	
	//form validation
	MenuItem _menuOkay;
	
	//
	//state, context...
	//
	
	boolean isCancelled = false;
	
	Toolbar toolbar = null;
	private void configToolbar()
	{
		// The action-bar setup is wrapped so a failure is ignored; the title and icon below are
		// set only if an action bar exists afterwards.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		//support toolbar, if possible
		try { setSupportActionBar(toolbar); } catch (Throwable ignored)
		{ }
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(getString(R.string.txtHistoryEdit));
			
			// The up button shows the delete icon, but pressing it arrives as android.R.id.home,
			// which cancels the form without saving.
			toolbar.setNavigationIcon(R.drawable.delete);
		}
	}
	
	private void saveHistory()
	{
		// Decides whether the note changed. A null stored note and an empty or null pendingNote
		// count as unchanged, so an untouched field never turns null into "". A stored "a" with
		// pendingNote "" counts as changed, and the note is cleared.
		boolean wasNoteUpdated = false;
		if (_hist._note != null)
		{
			wasNoteUpdated = !_hist._note.equals(pendingNote);
		}
		else if (pendingNote == null || pendingNote.isEmpty())
		{
			wasNoteUpdated = false;
		}
		else
		{
			wasNoteUpdated = true;
		}

		if (wasNoteUpdated)
			_hist._note = pendingNote;

		// The history is written before the stop is touched, so the stop update sees the saved
		// start time, colour and id.
		_hist.updateLocal(RwTxn.getTxnNotifyOnly());


		//
		//  Update start date on stop to match history.
		//
		DateTime newStartDate = _hist._startTime;
		
		// A stop already held is updated directly. Otherwise the stop is looked up by the
		// history's stopId and adopted only if its id matches; every other branch just logs and
		// leaves the stops alone.
		if (_stop != null)
		{
			updateStop(wasNoteUpdated, newStartDate);
		}
		else if (_hist != null)
		{
			if (_hist._stopId != null)
			{
				//grab most recent stop and keep it if it matches the history
				RwStop stopById = RwStop.getStopById(_hist._stopId);
				if (stopById != null)
				{
					if (stopById._stopId != null)
					{
						if (stopById._stopId.equals(_hist._stopId))
						{
							_stop = stopById;
							updateStop(wasNoteUpdated, newStartDate);
						}
					}
					else
					{
						RwLog.log(TAG, "Stop not null, but stopId is null", 1);
					}
				}
				else
				{
					RwLog.log(TAG, "Stop is null", 1);
				}
			}
			else
			{
				RwLog.log(TAG, "Hist not null,but stopId is null", 1);
			}
		}
		else
		{
			RwLog.log(TAG, "Hist null", 1);
		}
		
		//store the stop object...
		RwTxn.sync();

	}
	
	/**
	 * Needs a non-null _stop and the views already created. Name and address come from the text
	 * fields rather than from _hist. The history start time becomes the stop's check date, and the
	 * stop is marked not complete.
	 */
	private void updateStop(boolean wasNoteUpdated, DateTime newStartDate)
	{
		//update appointment date...
		if (wasNoteUpdated)
			_stop._note = pendingNote;
		_stop._isComplete = false;
		_stop._checkDate = newStartDate;
		_stop._name = _txtName.getText().toString();
		_stop._address = txtAddress.getText().toString();
		_stop._baseColor = _hist._baseColor;
		if (_hist != null && _hist._activityId != null)
			_stop._histId = _hist._activityId;
		_stop.updateLocal(RwTxn.getTxnNotifyOnly());
	}
	
	//
	//restore ui state here...
	//  this is the primary state manager...
	private void setState(Bundle saved)
	{
		// Restored state comes first, and fields that already hold a value are not replaced.
		// pendingNote comes from the saved state, so unsaved note text survives recreation.
		if (saved != null)
		{
			if (_hist == null)
				_hist = saved.getParcelable(STATE_HIST);
			if (_stop == null)
				_stop = saved.getParcelable(STATE_STOP);
			
			pendingNote = saved.getString(STATE_PENDING_NOTE);
		}
		else
		{
			// On a fresh launch, pendingNote starts as the stored note, so an unedited note field
			// compares equal in saveHistory.
			Intent i = getIntent();
			_stop = i.getParcelableExtra(EXTRA_STOP);
			_hist = i.getParcelableExtra(EXTRA_HIST);
			
			if (_hist != null)
				pendingNote = _hist._note;
		}
	}
	
	
	//static show
	public static void show(Activity context, RwHistory hist)
	{
		
		// Only the history extra is passed, so _stop starts null and saveHistory finds the stop
		// through the history's stopId.
		RwApp.current.targetActivity = TAG;
		
		Intent i = new Intent(context, RwHistEdit.class);
		
		i.putExtra(EXTRA_HIST, hist);
		
		context.startActivity(i);
	}
	
	
	//
	//Close form.
	void close()
	{
		// A cancelled form returns RESULT_CANCELED with the stop extra; otherwise it finishes
		// without setting a result.
		if (isCancelled)
			finishWithResult(Activity.RESULT_CANCELED);
		else
			finish();
	}
	
	//
	//Close form and send back stop object via extra.
	void finishWithResult(int result)
	{
		//set data intent
		Bundle b = new Bundle();
		// _stop may be null here, for example when the form is cancelled before any lookup has
		// happened.
		b.putParcelable(EXTRA_STOP, _stop);
		Intent intent = new Intent();
		intent.putExtras(b);
		this.setResult(result, intent);
		finish();
	}
	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	
	//
	//Save the current object state...
	//
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Objects are stored only when non-null; pendingNote is stored even when null, and
		// setState reads it back as null.
		if (_hist != null)
		{
			outState.putParcelable(STATE_HIST, _hist);
		}
		if (_stop != null)
		{
			outState.putParcelable(STATE_STOP, _stop);
		}
		
		outState.putString(STATE_PENDING_NOTE, pendingNote);
		
		super.onSaveInstanceState(outState);
	}
	
	
	//
	//Date/time pickers
	private DatePickerDialog.OnDateSetListener onStartDateSet = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth)
		{
			// DatePicker months are zero-based and Joda months one-based, so March arrives as 2
			// and is stored as 3; onClick subtracts 1 when opening the picker.
			_hist._startTime = _hist._startTime.withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
			_btnStartDate.setText(RwTextUtils.formatDate(_hist._startTime));
		}
	};
	
	
	private TimePickerDialog.OnTimeSetListener onStartTimeSet = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// Only the hour and minute change; the date and any seconds are kept.
			_hist._startTime = _hist._startTime.withHourOfDay(hourOfDay).withMinuteOfHour(minute);
			_btnStartTime.setText(RwTextUtils.formatTime(_hist._startTime));
		}
	};
	
	
	//
	//refresh ui
	//
	void refreshUI()
	{
		// Setting the text fires the watchers, which write the same values back into _hist and run
		// validate. The note field shows pendingNote, so unsaved text reappears on resume.
		if (_hist != null)
		{
			_txtName.setText(_hist._name);
			_txtNote.setText(pendingNote);
			txtAddress.setText(_hist._address);
			
			if (_hist._startTime != null) _btnStartDate.setText(RwTextUtils.formatDate(_hist._startTime));
			if (_hist._startTime != null) _btnStartTime.setText(RwTextUtils.formatTime(_hist._startTime));
		}
		
	}
	
	
	//
	//validate form
	public boolean validate()
	{
		boolean valid = true;
		
		//check name
		String name = (_hist != null ? _hist._name : null);
		// The check reads _hist._name, which the name watcher keeps in step with the field. An
		// empty name shows an error and hides okay.
		valid = (name != null && name.length() >= 1);
		if (valid)
			_txtName.setError(null);
		else
			_txtName.setError(RwApp.current.getString(R.string.txtRequired));
		
		//update menu items:
		//  okay
		if (_menuOkay != null)
		{
			// The menu may not exist yet when the watchers fire during onCreate;
			// onCreateOptionsMenu calls validate again once it does.
			_menuOkay.setVisible(valid);
		}
		return valid;
	}
	
	//
	//Clicked control...
	@SuppressLint("NewApi") @Override
	public void onClick(View v)
	{
		
		//setup pickers...
		int year;
		int month;
		int day;
		int hour;
		int minute;
		boolean is24HourFormat;
		
		if (v == _btnStartDate && _hist != null)
		{
			year = _hist._startTime.getYear();
			month = _hist._startTime.getMonthOfYear();
			day = _hist._startTime.getDayOfMonth();
			
			// Joda months run 1 to 12, so one is subtracted for the picker, which counts from 0.
			DatePickerDialog dp = new DatePickerDialog(this, R.style.RwDialogPicker, onStartDateSet, year, month - 1, day);
			dp.show();
			RwAppUtils.hackStyleAlertDialog(dp);
		}
		
		if (v == _btnStartTime && _hist != null)
		{
			hour = _hist._startTime.getHourOfDay();
			minute = _hist._startTime.getMinuteOfHour();
			
			is24HourFormat = DateFormat.is24HourFormat(this);
			
			TimePickerDialog tp = new TimePickerDialog(this, R.style.RwDialogPicker, onStartTimeSet, hour, minute, is24HourFormat);
			tp.show();
			RwAppUtils.hackStyleAlertDialog(tp);
			
		}
		
		// The chosen colour is stored as a hex string in _hist._baseColor and the swatch is
		// redrawn; nothing changes unless populateFields is true.
		if (v == rowColorEdit)
		{
			RwColorPicker.show(this, 0, new RwColorPicker.OnColorSelectedListener()
			{
				
				@Override
				public void onColorSelected(boolean populateFields, int color)
				{
					if (populateFields)
					{
						_hist._baseColor = RwImgUtils.getColorHex(color);
						
						Bitmap bmp = _hist.getHistImage();
						imgColor.setImageBitmap(bmp);
					}
				}
			});
		}
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// State is loaded before the views are wired, because the bitmap lookup and refreshUI
		// below read _hist.
		setState(savedInstanceState);
		setContentView(R.layout.hist_edit);
		
		configToolbar();

		//hook up ui...
		_txtName = (EditText) findViewById(R.id.txtName);
		_txtName.addTextChangedListener(new GenericTextWatcher(_txtName));
		
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		txtAddress.addTextChangedListener(new GenericTextWatcher(txtAddress));
		
		_btnStartDate = (Button) findViewById(R.id.btnStartDate);
		_btnStartDate.setOnClickListener(this);
		
		_btnStartTime = (Button) findViewById(R.id.btnStartTime);
		_btnStartTime.setOnClickListener(this);

		_txtNote = (EditText) findViewById(R.id.txtNote);
		_txtNote.addTextChangedListener(new GenericTextWatcher(_txtNote));
		
		rowColorEdit = (LinearLayout) findViewById(R.id.rowColorEdit);
		rowColorEdit.setOnClickListener(this);
		
		imgColor = (ImageView) findViewById(R.id.imgColor);
		// The placeholder pin is replaced at once by the history's own bitmap.
		imgColor.setImageResource(R.drawable.base_pin);
		
		Bitmap bmp = _hist.getHistImage();
		imgColor.setImageBitmap(bmp);
		
		
		refreshUI();
		
	}
	
	
	/**
	 * One watcher class serves the three text fields and routes each change by the id of the view
	 * it was built with.
	 */
	private class GenericTextWatcher implements TextWatcher
	{
		
		private View view;
		
		private GenericTextWatcher(View view)
		{
			this.view = view;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable str)
		{
			//
			//set the property on the underlying object
			//
			
			String value = str.toString();
			
			switch (view.getId())
			{
				case R.id.txtName:
					if (_hist != null && value != null)
					{
						_hist._name = value;
						validate();
					}
					break;
				
				case R.id.txtNote:
					if (_hist != null && value != null)
					{
						// The note goes to pendingNote rather than into _hist, so saveHistory can
						// tell whether it changed.
						pendingNote = value;
					}
					break;
				
				case R.id.txtAddress:
					if (_hist != null && value != null)
						_hist._address = value;
					
					break;
				
				
			}
		}
	}
	
	//
	//Inflate the menu items for use in the action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// validate runs here so the okay item starts visible or hidden to match the current name.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.save, menu);
		
		//State...
		_menuOkay = menu.findItem(R.id.menuOkay);
		
		//refresh ui
		validate();
		
		return true;
	}
	
	// Handle presses on the action bar items
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.menuCancel:
				{
					//Event...
					EventPublicationService.publish(RwEventData.RwEventAction.HISTORY_EDIT_CANCEL_CLICKED);
					
					close();
				}
				
				return true;
			
			// The tracking event is published before saving, so it records the values as edited.
			case R.id.menuOkay:
				{
					//Event...
					EventPublicationService.publish(
							new TrackingEvent.Builder(RwEventData.RwEventAction.HISTORY_EDIT_DONE_CLICKED)
									.data(RwEventData.RwEventParam.HISTORY_DATE, EventData.CustomValue.fromDateTime(_hist._startTime))
									.data(RwEventData.RwEventParam.HISTORY_TYPE, RwEventData.HistoryType.from(_hist._histType))
									.data(RwEventData.RwEventParam.HISTORY_COLOR, _hist._baseColor)
									.build()
					);
					
					
					// Saving comes first; close then finishes without a result, because
					// isCancelled is still false.
					saveHistory();
					close();
				}
				
				return true;
			
			
			case R.id.menuDelete:
				{
					// Deletion is left to deleteWithConfirm, with a confirmation prompt; this
					// handler does not close the form itself.
					RwEntity ent;
					
					//deleting hist.
					ent = _hist;
					if (ent != null)
						ent.deleteWithConfirm(this, RwApp.current.getString(R.string.txtConfirmDelete), RwApp.current.getString(R.string.locActDeleteWarning), true);
				}
				return true;
			
			case android.R.id.home:
				// Marking the form cancelled makes close return RESULT_CANCELED and skip
				// saveHistory.
				isCancelled = true;
				close();
				
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Dismisses soft keyboard when this Activity is no longer visible.
	 */
	@Override
	public void onPause()
	{
		// Hides the soft keyboard for whichever view has focus; any exception is logged rather
		// than thrown.
		try
		{
			super.onPause();
			
			// Close soft keyboard.
			View view = this.getCurrentFocus();
			if (null != view)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (null != imm)
				{
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}
		catch (Exception ex)
		{
			RwLog.log(TAG, "onPause", ex, 0);
		}
	}
	
	
	//
	//
	@Override
	public void onResume()
	{
		super.onResume();
		// Fields are refilled from _hist and pendingNote each time the form returns to the
		// foreground.
		refreshUI();
	}

}//end class
