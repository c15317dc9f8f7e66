/*
 * Activity that edits a pending schedule's name, open and close times (kept as minutes since
 * midnight) and priority colour, all held in the single Props instance pend. onCreate fills pend
 * from the saved-instance bundle or from the launching intent's extras through setState, then
 * finds the views and draws them with refreshUI. The static createSked and editSked start it for a
 * result. The time pickers and the colour picker write into pend, and validate shows or hides the
 * save item. Save stores the values as preferences and returns them in the result intent; cancel
 * and home only call finish, so the caller gets Android's default cancelled result.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.ui.pickers.RwColorPriorityPicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwDateUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.LocalTime;
import org.joda.time.Period;

public class RwSchedEdit extends AppCompatActivity implements View.OnClickListener {
    static final String TAG = "RwSchedEdit";
    /**
     * These keys name both the extras that launch the activity and the extras of the result
     * intent. A caller reads the edited values back under the same names.
     */
    public static String EXTRA_FOR_RESULT_PENDING_SKED_TYPE = "pendSkedType";
    public static String EXTRA_FOR_RESULT_PENDING_NAME = "pendName";
    public static String EXTRA_FOR_RESULT_PENDING_OPEN_TIME = "pendOpenTime";
    public static String EXTRA_FOR_RESULT_PENDING_CLOSE_TIME = "pendCloseTime";
    public static String EXTRA_FOR_RESULT_PENDING_PRIORITY = "pendPriority";

    /**
     * The keys for the saved-instance bundle hold the same string values as the extra keys above.
     * They are only used between onSaveInstanceState and setState.
     */
    private static final String STATE_PENDING_SKED_TYPE = "pendSkedType";
    private static final String STATE_PENDING_NAME = "pendName";
    private static final String STATE_PENDING_OPEN_TIME = "pendOpenTime";
    private static final String STATE_PENDING_CLOSE_TIME = "pendCloseTime";
    private static final String STATE_PENDING_PRIORITY = "pendPriority";

    Toolbar toolbar=null;
    EditText _txtName;
    MenuItem _menuOkay;
    TextView _lblSchedTimeFrom;
    TextView _lblSchedTimeTo;

    LinearLayout rowColorEdit;
    ImageView imgColor;
    TextInputLayout input_layout_name;

    /**
     * Mutable holder for the values being edited. It is copied into intents and bundles field by
     * field, so a new field must be added to createSked, editSked, onSaveInstanceState, setState
     * and finishWithResult alike.
     */
    public static class Props {
        /**
         * A new schedule starts from the priority and times last stored by save, so each new
         * schedule reuses the previous choice.
         */
        public Props(RwSchedule.SchedTypes skedType) {
            this.skedType = skedType;
            priority = RwPrefUtils.getLastPriority();
            openTime = RwPrefUtils.getOpenTime();
            closeTime = RwPrefUtils.getCloseTime();
        }
        /**
         * Copies name, type and priority straight from the schedule. Only the times are converted.
         */
        public Props(RwSchedule schedule) {
            name = schedule._name;
            skedType = schedule._schedType;
            // Times are kept as minutes since midnight, e.g. 09:30 is 34,200,000 ms / 60000 = 570.
            // A schedule without a time takes the same default as a new one.
            openTime = schedule._timeOpen != null ? schedule._timeOpen.getMillisOfDay() / 60000 : RwPrefUtils.getOpenTime();
            closeTime = schedule._timeClose != null ? schedule._timeClose.getMillisOfDay() / 60000 : RwPrefUtils.getCloseTime();
            priority = schedule._priority;
        }
        public RwSchedule.SchedTypes skedType;
        public String name = "New Schedule";
        /**
         * Minutes since midnight, 0 to 1439 when a time is set. getOpenTime and getCloseTime treat
         * a negative value as no time.
         */
        public int openTime = 0;
        public int closeTime = 0;
        /**
         * Fraction taken from the colour picker's percent, for example 75% gives 0.75.
         */
        public double priority = 0;

        public boolean isOneTime() {
            return this.skedType == RwSchedule.SchedTypes.OneTime;
        }
    }

    private void configToolbar()
    {
        //find toolbar, set as actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A failure here is ignored. getSupportActionBar may then return null, and the
        // configuration below is skipped.
        try {
            setSupportActionBar(toolbar);
        }
        catch (Throwable t)
        {
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.txtScheduleEdit));
            // The up button is drawn with the delete icon. Tapping it arrives as android.R.id.home
            // in onOptionsItemSelected and closes without a result.
            toolbar.setNavigationIcon(R.drawable.delete);
        }
    }

    /**
     * Marks the launch as a creation with RwHome's flag and uses request code 10021. The type
     * travels as its ordinal, so setState must decode it against the same SchedTypes order.
     */
    public static void createSked(Activity sender, Props pend) {
        Intent intent = new Intent(sender, RwSchedEdit.class);
        intent.putExtra(RwHome.EXTRA_FOR_RESULT_CREATE_SKED, true);
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_SKED_TYPE, pend.skedType.ordinal());
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_NAME, pend.name);
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_OPEN_TIME, pend.openTime);
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_CLOSE_TIME, pend.closeTime);
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_PRIORITY, pend.priority);
        sender.startActivityForResult(intent, 10021);
    }

    /**
     * Also stores the schedule and a target name in the shared RwApp instance for code outside
     * this activity. This activity itself reads only the extras, under request code 10020.
     */
    public static void editSked(Activity sender, RwSchedule pendingSked) {
        RwApp current = RwApp.current;
        current.targetActivity = "RwSchedEdit";
        current.pendingSked = pendingSked;

        Intent intent = new Intent(sender, RwSchedEdit.class);

        Props pend = new Props(pendingSked);

        intent.putExtra(EXTRA_FOR_RESULT_PENDING_SKED_TYPE, pend.skedType.ordinal());
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_NAME, pend.name);
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_OPEN_TIME, pend.openTime);
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_CLOSE_TIME, pend.closeTime);
        intent.putExtra(EXTRA_FOR_RESULT_PENDING_PRIORITY, pend.priority);

        sender.startActivityForResult(intent, 10020);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setState only touches pend, so it can run before the layout exists. refreshUI needs
        // every view, so it comes last.
        setState(savedInstanceState);

        setContentView(R.layout.sched_edit);

        configToolbar();

        _txtName = (EditText)findViewById(R.id.txtName);
        // The watcher is attached before refreshUI calls setText. That first setText already goes
        // through afterTextChanged and validate, while _menuOkay is still null.
        _txtName.addTextChangedListener(watcherName);

        input_layout_name = (TextInputLayout) findViewById(R.id.input_layout_name);

        _lblSchedTimeFrom = (TextView)findViewById(R.id.lblSchedTimeFrom);
        _lblSchedTimeTo = (TextView)findViewById(R.id.lblSchedTimeTo);

        rowColorEdit = (LinearLayout)findViewById(R.id.rowColorEdit);
        rowColorEdit.setOnClickListener(this);

        imgColor = (ImageView)findViewById(R.id.imgColor);
        imgColor.setImageResource(R.drawable.time_span);

        refreshUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);

        // The menu exists only after this point, so validate runs again to give the save item its
        // first visibility.
        _menuOkay = menu.findItem(R.id.menuOkay);
        validate();

        return true;
    }

    /**
     * Keeps pend.name equal to the field text on every edit, including the programmatic setText in
     * refreshUI.
     */
    private TextWatcher watcherName = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
            pend.name = s.toString();
            validate();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

        public void onTextChanged(CharSequence s, int start, int before, int count){ }
    };

    /**
     * A one-time schedule is always valid. Any other type needs a name of at least two characters:
     * "A" or null hides the save item and shows the required error, while "Ab" clears both.
     */
    public boolean validate()
    {
        boolean is_valid = true;

        //if one-time not required
        if (!pend.isOneTime()) {
            if (pend.name == null || pend.name.length() < 2) {
                is_valid = false;
            }
            if (is_valid)
                _txtName.setError(null);
            else
                _txtName.setError(RwApp.current.getString(R.string.txtRequired));
        }
        if (_menuOkay != null)
            _menuOkay.setVisible(is_valid);

        return is_valid;
    }

    /**
     * Hides the soft keyboard from whichever view has focus when the activity leaves the
     * foreground. Any exception is logged with level 0 rather than thrown.
     */
    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (Exception ex)
        {
            RwLog.log(TAG, "onPause", ex, 0);
        }
    }

    /**
     * Redraws everything from pend. The labels change only when both times are present, and the
     * colour image is tinted with MULTIPLY using the colour RwImgUtils maps from the priority.
     */
    void refreshUI()
    {
        _txtName.setText(pend.name);

        //if one-time not required
        input_layout_name.setVisibility(pend.isOneTime() ? View.GONE : View.VISIBLE);

        LocalTime tmFrom = getOpenTime();
        LocalTime tmTo = getCloseTime();

        if (tmFrom != null && tmTo != null) {
            _lblSchedTimeFrom.setText(RwTextUtils.formatTime(tmFrom));
            _lblSchedTimeTo.setText(RwTextUtils.formatTime(tmTo));
        }

        int myColor = RwImgUtils.getColor(pend.priority);
        imgColor.setColorFilter(myColor, PorterDuff.Mode.MULTIPLY);
    }

    /// <summary>
    /// returns local time without any date
    /// Returns null if there is no data
    /// </summary>
    LocalTime getCloseTime() {
        // Only a negative value counts as no data, so a close time of 0 (midnight) still opens
        // the picker.
        if (pend.closeTime < 0)
            return null;

        return RwDateUtils.getLocalTimeFromMins(pend.closeTime);
    }

    /**
     * Same rule as getCloseTime: a negative value returns null, and 0 gives midnight.
     */
    LocalTime getOpenTime() {
        if (pend.openTime < 0)
            return null;

        return RwDateUtils.getLocalTimeFromMins(pend.openTime);
    }

    /**
     * Opens a time picker preset to the current open time, in 24-hour mode when the system setting
     * asks for it. With no open time it does nothing.
     */
    public void lblOpenTimeClick(View v) {
        LocalTime tmFrom = getOpenTime();

        if (tmFrom == null)
            return;

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, R.style.RwDialogPicker, onSetOpenTime,
                            tmFrom.getHourOfDay(), tmFrom.getMinuteOfHour(), DateFormat.is24HourFormat(RwApp.current));

        mTimePicker.setTitle(getString(R.string.txtOpenTime));
        mTimePicker.show();
        RwAppUtils.hackStyleAlertDialog(mTimePicker);
    }

    /**
     * A pick equal to the close time is rejected with a toast and leaves pend unchanged. Otherwise
     * it stores the time, updates the label, shows the new duration and redraws.
     */
    public TimePickerDialog.OnTimeSetListener onSetOpenTime = new TimePickerDialog.OnTimeSetListener(){
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            LocalTime oldTm = null, tm = new LocalTime(hourOfDay, minute);

            oldTm = getCloseTime();

            if (oldTm != null && tm.isEqual(oldTm)) {
                String err = getString(R.string.err_end_before_start);
                Toast.makeText(RwSchedEdit.this, err, Toast.LENGTH_LONG).show();
                return;
            }

            setOpenTime(tm);

            _lblSchedTimeFrom.setText(RwTextUtils.formatTime(tm));

            int minsDuration = calcDurationMins();
            displayDuration(minsDuration);

            refreshUI();
        }
    };

    /**
     * Wraps past midnight when the open time is later than the close time. For example, open 22:00
     * (1320) and close 06:00 (360) give 360 + 1440 - 1320 = 480 minutes. Equal times give 0.
     */
    public int calcDurationMins()
    {
        int minsDuration = pend.closeTime - pend.openTime;
        if (pend.openTime > pend.closeTime)
            minsDuration = (pend.closeTime+1440) - pend.openTime;  //mins in a day
        return minsDuration;
    }

    /**
     * Turns the minutes into a Joda Period, formats it with RwTextUtils, puts the duration label
     * before it and shows it as a long toast.
     */
    void displayDuration(int minsDuration)
    {
        Period period = Period.minutes(minsDuration);
        String s = RwTextUtils.getTimeStringV2(period);

        s = RwApp.current.getString(R.string.txtAvailabilityDuration)
                + s;
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Mirrors lblOpenTimeClick for the close time. Here the 24-hour check uses this activity as
     * its context.
     */
    public void lblCloseTimeClick(View v) {
        LocalTime tmTo = getCloseTime();

        if (tmTo == null)
            return;

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, R.style.RwDialogPicker, onSetCloseTime,
                tmTo.getHourOfDay(), tmTo.getMinuteOfHour(), DateFormat.is24HourFormat(RwSchedEdit.this));

        mTimePicker.setTitle(getString(R.string.txtCloseTime));
        mTimePicker.show();
        RwAppUtils.hackStyleAlertDialog(mTimePicker);
    }

    /**
     * Rejects a close time equal to the open time in the same way. On success it updates only the
     * close label and shows the duration, without calling refreshUI.
     */
    public TimePickerDialog.OnTimeSetListener onSetCloseTime = new TimePickerDialog.OnTimeSetListener(){
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            LocalTime oldTm = null, tm = new LocalTime(hourOfDay, minute);

            oldTm = getOpenTime();

            if (oldTm != null && tm.isEqual(oldTm)) {
                String err = getString(R.string.err_end_before_start);
                Toast.makeText(RwSchedEdit.this, err, Toast.LENGTH_LONG).show();
                return;
            }

            setCloseTime(tm);

            _lblSchedTimeTo.setText(RwTextUtils.formatTime(tm));

            int minsDuration = calcDurationMins();
            displayDuration(minsDuration);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // Save first writes the defaults, then returns the values and finishes. Cancel and home
        // finish with no result set.
        switch (item.getItemId()) {
            case R.id.menuOkay:
                save();
                finishWithResult();
                break;
            case R.id.menuCancel:
            case android.R.id.home:
                close();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the current priority (as float) and the times as the defaults that the
     * Props(SchedTypes) constructor reads for the next new schedule. A failure is logged, and
     * onOptionsItemSelected still returns the result afterwards.
     */
    void save()
    {
        try {
            RwPrefUtils.setLastPriority((float) pend.priority);
            RwPrefUtils.setOpenTime(pend.openTime);
            RwPrefUtils.setCloseTime(pend.closeTime);
        }
        catch (Exception ex)
        {
            RwLog.log("RwSchedEdit.save", "CRASH ", ex, 0);
        }
    }
    void close()
    {
        finish();
    }

    /// Saves current state to Bundle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        {
            outState.putInt(STATE_PENDING_SKED_TYPE, pend.skedType.ordinal());
            outState.putString(STATE_PENDING_NAME, pend.name);
            outState.putInt(STATE_PENDING_OPEN_TIME, pend.openTime);
            outState.putInt(STATE_PENDING_CLOSE_TIME, pend.closeTime);
            outState.putDouble(STATE_PENDING_PRIORITY, pend.priority);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A saved bundle takes precedence over the intent, so edits survive recreation instead of
     * being reset to the launch values.
     */
    private void setState(Bundle state) {
        if (state != null) {
            pend.skedType = RwSchedule.SchedTypes.values()[state.getInt(STATE_PENDING_SKED_TYPE)];
            pend.name = state.getString(STATE_PENDING_NAME);
            pend.openTime = state.getInt(STATE_PENDING_OPEN_TIME);
            pend.closeTime = state.getInt(STATE_PENDING_CLOSE_TIME);
            pend.priority= state.getDouble(STATE_PENDING_PRIORITY);
        }
        else {
            Intent intent = getIntent();
            // Missing extras fall back to the first SchedTypes value and to 0 minutes, which
            // stands for midnight.
            pend.skedType = RwSchedule.SchedTypes.values()[intent.getIntExtra(EXTRA_FOR_RESULT_PENDING_SKED_TYPE, 0)];
            pend.name = intent.getStringExtra(EXTRA_FOR_RESULT_PENDING_NAME);
            pend.openTime = intent.getIntExtra(EXTRA_FOR_RESULT_PENDING_OPEN_TIME, 0);
            pend.closeTime = intent.getIntExtra(EXTRA_FOR_RESULT_PENDING_CLOSE_TIME, 0);
            pend.priority = intent.getDoubleExtra(EXTRA_FOR_RESULT_PENDING_PRIORITY, 0);
        }
    }

    /**
     * Returns the edited values under the extra keys with RESULT_OK. The caller matches them by
     * the request code it used.
     */
    void finishWithResult()
    {
        Bundle conData = new Bundle();
        conData.putInt(EXTRA_FOR_RESULT_PENDING_SKED_TYPE, pend.skedType.ordinal());
        conData.putString(EXTRA_FOR_RESULT_PENDING_NAME, pend.name);
        conData.putInt(EXTRA_FOR_RESULT_PENDING_OPEN_TIME, pend.openTime);
        conData.putInt(EXTRA_FOR_RESULT_PENDING_CLOSE_TIME, pend.closeTime);
        conData.putDouble(EXTRA_FOR_RESULT_PENDING_PRIORITY, pend.priority);

        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Initialised as a one-time schedule with preference defaults when the instance is built.
     * setState in onCreate then overwrites every field.
     */
    Props pend = new Props(RwSchedule.SchedTypes.OneTime);
    /**
     * Converts the time to minutes of the day. If it equals the open time it adds one minute and
     * relabels, for example open 540 (09:00) and a pick of 09:00 store 541. A null time is only
     * logged and leaves pend unchanged.
     */
    void setCloseTime(LocalTime time) {
        if (time != null) {
            int mins = time.getMillisOfDay() / 60000;
            if (mins == pend.openTime) {
                //ensure closeTime differs from openTime (Joda.LocalTime removes any date info)
                mins += 1;

                LocalTime tm = new LocalTime(time.getHourOfDay(), time.getMinuteOfHour() + 1);
                _lblSchedTimeTo.setText(RwTextUtils.formatTime(tm));
                refreshUI();
            }
            pend.closeTime = mins;
        }
        else {
            RwLog.log(TAG, "Fail to get time to close", 0);
        }
    }
    /**
     * Stores the open time as minutes of the day with no equality adjustment. Callers such as
     * onSetOpenTime do that check first.
     */
    void setOpenTime(LocalTime time) {
        if (time != null) {
            pend.openTime = time.getMillisOfDay() / 60000;
        }
        else {
            RwLog.log(TAG, "Fail to get time", 0);
        }
    }

    /**
     * Only the colour row is handled. The picker gets the priority as a whole percent, (int)(0.75
     * * 100) = 75, and a confirmed percent is divided by 100 again before redrawing.
     */
    @Override
    public void onClick(View v) {
        if (v == rowColorEdit)
        {
            RwColorPriorityPicker.show(this, (int)(pend.priority * 100), true,
                    new RwColorPriorityPicker.OnComplete() {
                        @Override
                        public void onComplete(RwColorPriorityPicker dialog, boolean okay, int percent) {
                            if (okay) {
                                pend.priority = (double) percent / 100;
                                refreshUI();
                            }
                        }
                    });
        }


    }
}
