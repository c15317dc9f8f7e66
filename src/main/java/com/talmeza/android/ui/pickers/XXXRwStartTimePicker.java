/*
 * Dialog fragment for editing a start and stop time and the two hard flags. show() seeds the
 * pending fields, onCreateDialog builds the view and wires the checkboxes and buttons, and
 * onResume copies pending values into the controls through refreshUI. Each button opens a date or
 * time picker whose listener edits a pending DateTime and refreshes the UI; moving the start keeps
 * the gap to the stop, while a new stop is accepted only if it is after the start. OK saves
 * defaults through RwPrefUtils and reports true to the callback, Cancel reports false, and pending
 * values survive recreation through the saved instance state.
 */
package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Acts as its own click and checked-change listener, telling controls apart by reference
 * comparison.
 */
public class XXXRwStartTimePicker extends DialogFragment implements android.view.View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    /**
     * Serves as both the log tag and the fragment tag that show() uses to find and remove an
     * earlier instance.
     */
    final static String TAG = "XXXRwStartTimePicker";

    //region Callbacks
    public interface OnComplete { void onComplete(XXXRwStartTimePicker dialog, boolean isOK); }
    /**
     * May be null; both dialog buttons check before calling it.
     */
    XXXRwStartTimePicker.OnComplete _callback;
    //endregion

    //region Controls
    CheckBox chkIsHardStart;
    /**
     * These control references are set only in onCreateDialog; refreshUI and setHardDateVisibility
     * dereference them, so they must not run before the dialog is created.
     */
    CheckBox chkIsHardStop;
    LinearLayout rowHardStartTime;
    LinearLayout rowHardStopTime;
    Button _btnEndDate;
    Button _btnEndTime;
    Button _btnStartDate;
    Button _btnStartTime;
    //endregion

    //region show
    public static XXXRwStartTimePicker show(
            Activity activity,
            boolean isHardStart,
            boolean isHardStop,
            DateTime startTime,
            DateTime stopTime,
            XXXRwStartTimePicker.OnComplete onComplete){
        // Stays null if an exception is thrown before construction; otherwise the instance is
        // returned even when show() itself failed and was logged.
        XXXRwStartTimePicker dlg = null;
        try {
            FragmentManager fm = activity.getFragmentManager();
            RwAppUtils.removeDialogFragment(fm, TAG);
            dlg = new XXXRwStartTimePicker();
            dlg._callback = onComplete;
            // The pickers and time listeners dereference both times without checks, so callers
            // must pass non-null start and stop values.
            dlg._startTimePending = startTime;
            dlg._stopTimePending = stopTime;

            dlg._isHardStartPending = isHardStart;
            dlg._isHardStopPending = isHardStop;

            dlg.show(fm, TAG);
        }
        catch (Exception errShow){
            RwLog.log(TAG, "show", errShow, 0);
        }
        return dlg;
    }
    //endregion

    //region Pending Data

    //editable data
    public boolean _isHardStartPending = false;
    /**
     * Working copy edited by the checkboxes and pickers; only savePrefs, run from OK, writes the
     * outcome to preferences.
     */
    public boolean _isHardStopPending = false;
    public DateTime _startTimePending = null;
    public DateTime _stopTimePending = null;
    //endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Exceptions from the base call are logged and not rethrown.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception err) {
            RwLog.log(TAG, "onActivityCreated", err, 1);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Either box updates its pending flag, then the rows shown or hidden are recomputed from
        // both flags.
        if (buttonView == chkIsHardStart){
            this._isHardStartPending = chkIsHardStart.isChecked();
        }
        if (buttonView == chkIsHardStop){
            this._isHardStopPending = chkIsHardStop.isChecked();
        }
        setHardDateVisibility();
    }

    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        // Joda months run 1 to 12 and the date picker's 0 to 11, so March (3) opens as 2.
        if (v == _btnStartDate){
            DatePickerDialog dp = new DatePickerDialog(activity,
                    R.style.RwDialogPicker,
                    onDateStartSet, _startTimePending.getYear(),
                    _startTimePending.getMonthOfYear() -1,
                    _startTimePending.getDayOfMonth());
            dp.show();
            RwAppUtils.hackStyleAlertDialog(dp);
        }
        if (v == _btnEndDate){
            DatePickerDialog dp = new DatePickerDialog(
                    activity,  R.style.RwDialogPicker,
                    onDateEndSet, _stopTimePending.getYear(),
                    _stopTimePending.getMonthOfYear() - 1,
                    _stopTimePending.getDayOfMonth());
            dp.show();
            RwAppUtils.hackStyleAlertDialog(dp);
        }

        if (v == _btnStartTime){
            TimePickerDialog tp = new TimePickerDialog(activity,  R.style.RwDialogPicker,
                    onTimeStartSet,
                    _startTimePending.getHourOfDay(),
                    _startTimePending.getMinuteOfHour(),
                    DateFormat.is24HourFormat(activity));
            tp.show();
            RwAppUtils.hackStyleAlertDialog(tp);
        }
        if (v == _btnEndTime){
            TimePickerDialog tp = new TimePickerDialog(activity,  R.style.RwDialogPicker,
                    onTimeEndSet,
                    _stopTimePending.getHourOfDay(),
                    _stopTimePending.getMinuteOfHour(),
                    DateFormat.is24HourFormat(activity));
            tp.show();
            RwAppUtils.hackStyleAlertDialog(tp);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Activity ant = getActivity();
        // On recreation the saved values replace those set by show(); a time that was null was
        // never stored, so getLong yields 0 and the time becomes the epoch instead of null.
        if (savedInstanceState != null)
        {
            _isHardStartPending = savedInstanceState.getBoolean("_isHardStartPending", false);
            _isHardStopPending = savedInstanceState.getBoolean("_isHardStopPending", false);
            _startTimePending =  new DateTime(savedInstanceState.getLong("_startTimePending"));
            _stopTimePending = new DateTime(savedInstanceState.getLong("_stopTimePending"));
        }

        //dialog properties
        AlertDialog.Builder builder = new AlertDialog.Builder(ant, R.style.RwAlertDialogTheme);
        builder.setTitle(R.string.txtStartTimeTitle);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.picker_route_starttime, null);
        builder.setView(view);

        //controls
        chkIsHardStart = (CheckBox)view.findViewById(R.id.chkIsHardStart);
        // Listeners are attached before refreshUI first sets the boxes in onResume, so that call
        // also runs onCheckedChanged when the state changes.
        chkIsHardStart.setOnCheckedChangeListener(this);
        chkIsHardStop = (CheckBox)view.findViewById(R.id.chkIsHardStop);
        chkIsHardStop.setOnCheckedChangeListener(this);

        rowHardStartTime = (LinearLayout)view.findViewById(R.id.rowHardStartTime);
        rowHardStopTime = (LinearLayout)view.findViewById(R.id.rowHardStopTime);

        //button
        _btnStartDate = (Button)view.findViewById(R.id.btnStartDate);
        _btnStartDate.setOnClickListener(this);
        _btnStartTime = (Button)view.findViewById(R.id.btnStartTime);
        _btnStartTime.setOnClickListener(this);

        _btnEndDate = (Button)view.findViewById(R.id.btnEndDate);
        _btnEndDate.setOnClickListener(this);
        _btnEndTime = (Button)view.findViewById(R.id.btnEndTime);
        _btnEndTime.setOnClickListener(this);

        // savePrefs runs before the callback, so the callback sees the preferences already
        // written.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                savePrefs();
                if (_callback != null) {
                    _callback.onComplete(XXXRwStartTimePicker.this, true);
                }
            }
        });

        // Cancel saves nothing and reports false.
        builder.setNegativeButton(R.string.txtCancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_callback != null){
                    _callback.onComplete(XXXRwStartTimePicker.this, false);
                }
            }
        });

        AlertDialog dialog =  builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Exceptions from the base dismissal are ignored.
        try{
            super.onDismiss(dialog);
        }
        catch (Exception err){

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume so the controls show the pending values, including those
        // restored from the saved state.
        refreshUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts a fixed entry so the saved bundle always holds at least one key.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        outState.putBoolean("_isHardStartPending", _isHardStartPending);
        outState.putBoolean("_isHardStopPending", _isHardStopPending);
        // A null time is skipped here, which is why onCreateDialog restores it as 0 milliseconds.
        if (_startTimePending != null){
            outState.putLong("_startTimePending", _startTimePending.getMillis());
        }

        if (_stopTimePending != null){
            outState.putLong("_stopTimePending", _stopTimePending.getMillis());
        }
        super.onSaveInstanceState(outState);
    }

    //region UI ops
    void refreshUI()
    {
        // A null time leaves its buttons with their previous text.
        if (_startTimePending != null) {
            _btnStartDate.setText(RwTextUtils.formatDate(_startTimePending));
        }
        if (_startTimePending != null) {
            _btnStartTime.setText(RwTextUtils.formatTime(_startTimePending));
        }
        if (_stopTimePending != null) {
            _btnEndDate.setText(RwTextUtils.formatDate(_stopTimePending));
        }
        if (_stopTimePending != null) {
            _btnEndTime.setText(RwTextUtils.formatTime(_stopTimePending));
        }
        // setChecked fires onCheckedChanged only when the state changes, and that handler rereads
        // the same flags.
        chkIsHardStart.setChecked(_isHardStartPending);
        chkIsHardStop.setChecked(_isHardStopPending);
        setHardDateVisibility();
    }

    void setHardDateVisibility(){
        // GONE removes a row from the layout rather than just hiding it.
        this.rowHardStartTime.setVisibility(this._isHardStartPending ? View.VISIBLE : View.GONE);
        this.rowHardStopTime.setVisibility(this._isHardStopPending ? View.VISIBLE : View.GONE);
    }

    public TimePickerDialog.OnTimeSetListener onTimeStartSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Moving the start keeps the gap to the stop: with 08:00 to 16:00 (28,800,000 ms),
            // picking 09:30 gives 09:30 to 17:30. The int cast holds gaps up to about 24.8 days.
            long duration = _stopTimePending.getMillis() - _startTimePending.getMillis();
            _startTimePending = _startTimePending.withHourOfDay(hourOfDay).withMinuteOfHour(minute);
            _stopTimePending = _startTimePending.plusMillis((int)duration);
            refreshUI();
        }
    };

    public TimePickerDialog.OnTimeSetListener onTimeEndSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            DateTime temp = _stopTimePending.withHourOfDay(hourOfDay).withMinuteOfHour(minute);
            // The stop must be strictly after the start; an equal or earlier time shows a toast
            // and keeps the old stop, e.g. start 08:00 rejects 07:00 on the same date.
            boolean isValid = _startTimePending.getMillis() < temp.getMillis();

            if (isValid){
                _stopTimePending = temp;
            }
            else{
                Toast.makeText(getActivity(),getString(R.string.routeEndPrecedDate), Toast.LENGTH_LONG).show();
            }
            refreshUI();
        }
    };

    public DatePickerDialog.OnDateSetListener onDateStartSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Shifts the whole window to the new date while keeping the gap, converting the
            // picker's 0-based month.
            long duration = _stopTimePending.getMillis() - _startTimePending.getMillis();
            // Joda clamps the day when year or month changes (Jan 31 moved to February gives Feb
            // 28 or 29) before withDayOfMonth sets the picked day.
            _startTimePending = _startTimePending.withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
            _stopTimePending = _startTimePending.plusMillis((int)duration);
            refreshUI();
        }
    };

    public DatePickerDialog.OnDateSetListener onDateEndSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Builds the new stop from the picked date and the current stop's hour and minute in
            // the default time zone, with seconds and millis set to 0.
            DateTime temp = new DateTime(year, monthOfYear + 1, dayOfMonth,  _stopTimePending.getHourOfDay(), _stopTimePending.getMinuteOfHour(), 0);

            // Same rule as the time listener: the stop must fall strictly after the start.
            boolean isValid = _startTimePending.getMillis() < temp.getMillis();

            if (isValid){
                _stopTimePending = temp;
            }
            else{
                Toast.makeText(getActivity(),getString(R.string.routeEndPrecedDate), Toast.LENGTH_LONG).show();
            }
            refreshUI();
        }
    };
    //endregion

    void savePrefs(){

        // Flags come from the checkboxes, which onCheckedChanged keeps equal to the pending flags.
        boolean isHardStart = this.chkIsHardStart.isChecked();
        boolean isHardStop = this.chkIsHardStop.isChecked();
        DateTime startTime = this._startTimePending;
        DateTime stopTime = this._stopTimePending;

        //set preferences
        RwPrefUtils.setDefaultIsHardStart(isHardStart);
        RwPrefUtils.setDefaultIsHardStop(isHardStop);

        // shift length falls back to 480 minutes when the stop time is not after the start
        if (isHardStart && isHardStop){
            // Interval throws if its start is after its end, so the isBefore check guards it;
            // 08:00 to 16:30 gives 510 minutes.
            int minutes = startTime.isBefore(stopTime) ? (int) new Interval(startTime, stopTime).toDuration().getStandardMinutes() : 480;
            RwPrefUtils.setShiftMinutes(minutes);
        }
        if(isHardStart){
            // Only the time of day is kept, e.g. 08:30 is stored as 30,600,000 ms.
            RwPrefUtils.setDefaultRouteStartTime(startTime.getMillisOfDay());
        }

        if (isHardStart && isHardStop){
            int minutes = startTime.isBefore(stopTime) ? (int) new Interval(startTime, stopTime).toDuration().getStandardMinutes() : 480;
            RwPrefUtils.setShiftMinutes(minutes);
        }
    }
}
