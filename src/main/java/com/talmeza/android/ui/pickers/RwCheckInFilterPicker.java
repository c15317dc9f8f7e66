/*
 * Lets the user choose how check-ins are filtered: a spinner picks the filter kind, and depending
 * on it either a start date and time or a day count is edited. The static show call seeds the
 * pending start time from preferences and commits the fragment with state loss allowed.
 * onCreateDialog builds the view, selects the stored filter kind and fills the count field. The
 * date and time buttons open platform pickers whose listeners update _startTimePending and refresh
 * the labels. OK copies the count text into _countPending, writes the kind and its matching value
 * to preferences, and reports true; Cancel reports false without saving.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.DateTime;

@Instrumented
public class RwCheckInFilterPicker extends DialogFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    static final String TAG = "RwCheckInFilterPicker";
    private static final String STATE_START_TIME_PENDING = "startTimePending";
    private static final String STATE_COUNT_PENDING = "countPending";
    LinearLayout rowTime;
    LinearLayout rowDayCount;
    Button _btnDate;
    Button _btnTime;
    EditText txtDayCount;
    OnComplete _callback;
    Spinner dropCheckInFilter;

    /**
     * The date and time being edited, set by show() from preferences or restored from the bundle.
     * It must be non-null before either button is tapped, since onClick reads it without a check.
     */
    public org.joda.time.DateTime _startTimePending = null;
    /**
     * The day count being edited; readCount fills it from the text field.
     */
    public int _countPending = 0;

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        if (view.equals(_btnDate)) {
            // Joda months run 1 to 12 and the platform picker uses 0 to 11, so March (3) opens the
            // picker at 2; onDateStartSet adds the 1 back.
            DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                    R.style.RwDialogPicker, onDateStartSet,
                    _startTimePending.getYear(), _startTimePending.getMonthOfYear() - 1, _startTimePending.getDayOfMonth());
            datePickerDialog.show();
            // Called after show(), so the dialog's window and views already exist when RwAppUtils
            // restyles it.
            RwAppUtils.hackStyleAlertDialog(datePickerDialog);
        }
        if (view.equals(_btnTime)) {
            android.app.TimePickerDialog timePickerDialog = new android.app.TimePickerDialog(activity,
                    R.style.RwDialogPicker, onTimeStartSet,
                    _startTimePending.getHourOfDay(), _startTimePending.getMinuteOfHour(), DateFormat.is24HourFormat(activity));
            timePickerDialog.show();
            RwAppUtils.hackStyleAlertDialog(timePickerDialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        // A rebuilt dialog takes the pending values from the bundle written by
        // onSaveInstanceState, because the fresh fragment instance's fields are unset.
        if (null != savedInstanceState) {
            _startTimePending = new DateTime(savedInstanceState.getLong(STATE_START_TIME_PENDING));
            _countPending = savedInstanceState.getInt(STATE_COUNT_PENDING);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);

        builder.setTitle(R.string.txtCheckInFilter);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.picker_filter_checkin, null);
        builder.setView(view);

        rowTime = (LinearLayout) view.findViewById(R.id.rowTime);
        rowDayCount = (LinearLayout) view.findViewById(R.id.rowDayCount);
        dropCheckInFilter = (Spinner) view.findViewById(R.id.dropCheckInFilter);
        dropCheckInFilter.setOnItemSelectedListener(this);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.filterCheckIn, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        dropCheckInFilter.setAdapter(adapter);

        // A negative stored index is only logged, which leaves the spinner on its first entry;
        // that entry hides both value rows.
        int idx = RwPrefUtils.getFilterCheckInType();
        if (idx >= 0) {
            dropCheckInFilter.setSelection(idx);
        } else {
            RwLog.log(TAG, "idx is negative " + idx, 1);
        }

        _btnDate = (Button) view.findViewById(R.id.btnDate);
        _btnDate.setOnClickListener(this);

        _btnTime = (Button) view.findViewById(R.id.btnTime);
        _btnTime.setOnClickListener(this);

        txtDayCount = (EditText) view.findViewById(R.id.txtDayCount);
        // The text field starts from the stored preference.
        final int cnt = RwPrefUtils.getFilterCheckInCount();

        _countPending = cnt;
        txtDayCount.setText(String.valueOf(cnt));

        // readCount must run before savePrefs so that a typed count reaches preferences. _callback
        // is not saved, so after a rebuild OK still saves but reports nothing.
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        readCount();
                        savePrefs();
                        if (null != _callback) _callback.onComplete(RwCheckInFilterPicker.this, true);
                    }
                });
        builder.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel leaves preferences untouched. Only these two buttons call _callback.
                if (null != _callback) _callback.onComplete(RwCheckInFilterPicker.this, false);
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on each selection change, including one made in code, so the visible rows follow the
     * chosen filter kind.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setConditionVisibility();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Reads the field first, so the saved count is whatever is typed now rather than the last
        // confirmed value.
        readCount();
        outState.putLong(STATE_START_TIME_PENDING, _startTimePending.getMillis());
        outState.putLong(STATE_COUNT_PENDING, _countPending);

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

    /**
     * Text that RwTextUtils.tryParseInt rejects, such as "abc", becomes 0; "7" becomes 7.
     */
    void readCount() {
        String s = txtDayCount.getEditableText().toString();
        int i = 0;
        if (RwTextUtils.tryParseInt(s)) {
            i = Integer.parseInt(s);
        }
        _countPending = i;
    }

    /**
     * Both labels need the pending time. When it is null they keep their layout text and only the
     * row visibility is updated.
     */
    void refreshUI() {
        if (null != _startTimePending) {
            _btnDate.setText(RwTextUtils.formatDate(_startTimePending));
        }
        if (null != _startTimePending) {
            _btnTime.setText(RwTextUtils.formatTime(_startTimePending));
        }

        setConditionVisibility();
    }

    /**
     * The filter kind is always stored, along with only the value that kind uses. Index 1 or 2
     * also stores the start time, 3 or 4 stores the count, and 0 stores nothing more.
     */
    void savePrefs() {
        int idx = dropCheckInFilter.getSelectedItemPosition();
        RwPrefUtils.setFilterCheckInType(idx);
        switch (idx) {
            // filters on a date
            case 1:
            case 2:
                RwPrefUtils.setFilterLastCheckIn(_startTimePending);
                break;
            // filters on a count
            case 3:
            case 4:
                RwPrefUtils.setFilterCheckInCount(_countPending);
                break;
        }
    }

    /**
     * Keeps the rows in step with savePrefs: indices 1 and 2 show the date/time row, 3 and 4 show
     * the count row, and 0 shows neither. Any other index leaves both rows as they were.
     */
    void setConditionVisibility() {
        int idx = dropCheckInFilter.getSelectedItemPosition();
        switch (idx) {
            case 0:
                rowTime.setVisibility(View.GONE);
                rowDayCount.setVisibility(View.GONE);
                break;
            case 1:
                rowTime.setVisibility(View.VISIBLE);
                rowDayCount.setVisibility(View.GONE);
                break;
            case 2:
                rowTime.setVisibility(View.VISIBLE);
                rowDayCount.setVisibility(View.GONE);
                break;
            case 3:
            case 4:
                rowTime.setVisibility(View.GONE);
                rowDayCount.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Commits while allowing state loss, so showing after the activity has saved its state does
     * not throw; the add can then be lost if the activity is restored.
     */
    @Override
    public void show(FragmentManager fm, String back_stack) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, back_stack);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

    }

    public TimePickerDialog.OnTimeSetListener onTimeStartSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Keeps the date and replaces the hour and minute; seconds and milliseconds stay as
            // they were.
            _startTimePending = _startTimePending.withHourOfDay(hourOfDay).withMinuteOfHour(minute);
            refreshUI();
        }
    };

    public DatePickerDialog.OnDateSetListener onDateStartSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Year, month and day are set in that order. For example, with a pending Jan 31 and
            // Feb 15 picked, withMonthOfYear clamps to the last day of February, then
            // withDayOfMonth sets 15.
            _startTimePending = _startTimePending
                    .withYear(year)
                    .withMonthOfYear(monthOfYear + 1)
                    .withDayOfMonth(dayOfMonth);
            refreshUI();
        }
    };


    public static interface OnComplete {
        void onComplete(RwCheckInFilterPicker picker, boolean ok);
    }


    /**
     * Returns the fragment, or null if it could not be created; show errors are logged. The start
     * time is set before committing so that onCreateDialog and the buttons can read it.
     */
    public static RwCheckInFilterPicker show(Activity activity, OnComplete lambda) {
        RwCheckInFilterPicker fragment = null;
        try {
            FragmentManager fm = activity.getFragmentManager();
            RwAppUtils.removeDialogFragment(fm, TAG);

            fragment = new RwCheckInFilterPicker();
            fragment._callback = lambda;
            fragment._startTimePending = RwPrefUtils.getFilterLastCheckIn();
            fragment.show(fm, TAG);
        } catch (Exception e) {
            RwLog.log(TAG, "show", e, 0);
        }
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Exceptions from the superclass call are logged rather than thrown.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {
            RwLog.log(TAG, "onActivityCreated", e, 1);
        }
    }

}
