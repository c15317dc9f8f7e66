package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.DateTime;

//
// show a date time picker
//
public class RwRouteTimePicker
        extends
        AppCompatActivity
        implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    // log tag
    public static final String TAG = "RwRouteTimePicker";

    /**
     * These keys are also used for the result extras, and their strings match RwRouteTimeSelect's
     * state keys, so a result passed on by that screen can be read with either set of names.
     */
    public static final String EXTRA_FOR_RESULT_TIME_START = "timeStart";
    public static final String EXTRA_FOR_RESULT_TIME_FINISH = "timeFinish";
    public static final String EXTRA_FOR_RESULT_IS_START = "isStart";
    public static final String EXTRA_FOR_RESULT_IS_HARD = "isHard";

    // saved state keys
    private static final String STATE_TIME_START = "timeStart";
    private static final String STATE_TIME_FINISH = "timeFinish";
    private static final String STATE_IS_START = "isStart";
    private static final String STATE_IS_HARD = "isHard";

    // toolbar
    Toolbar toolbar = null;

    // state
    boolean pendIsHard = false;
    /**
     * Selects which time the date and time rows show and edit: start when true, finish when false.
     */
    boolean isStart = false;

    /**
     * Both times are kept even though only one is edited, because editing start moves finish and
     * editing finish is checked against start.
     */
    DateTime pendTimeStart;
    DateTime pendTimeFinish;

    // date
    LinearLayout btnDate;
    TextView lblDate;
    TextView lblDateLabel;

    // time
    LinearLayout btnTime;
    TextView lblTime;
    TextView lblTimeLabel;

    // dynamic time
    LinearLayout btnDynamic;
    TextView lblDynamic;

    // soft time switch
    Switch chkIsSoftTime;

    // set up the toolbar
    private void configToolBar() {
        // get the toolbar view
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            // set the action bar
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
            // nothing
        }

        // get the action bar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // set back
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // change up arrow
            toolbar.setNavigationIcon(R.drawable.delete);
        }
    }

    // refresh the interface
    private void refreshUI() {
        // Hard times show the date and time rows in the normal secondary color; soft times grey
        // them out, and onClick opens no picker for them.
        if (pendIsHard) {
            // hard timer
            int color = RwApp.current.getResources().getColor(R.color.textSecondary);
            lblDateLabel.setTextColor(color);
            lblTimeLabel.setTextColor(color);
            lblDate.setTextColor(color);
            lblTime.setTextColor(color);
        }
        else {
            // soft timer
            int color = RwApp.current.getResources().getColor(R.color.gray6);
            lblDateLabel.setTextColor(color);
            lblTimeLabel.setTextColor(color);
            lblDate.setTextColor(color);
            lblTime.setTextColor(color);
        }

        // set label and prompt
        toolbar.setTitle(isStart ? R.string.txtTimeStartEdit : R.string.txtTimeFinishEdit);
        lblDynamic.setText(isStart ? R.string.routeTimeStartPrompt : R.string.routeTimeFinishPrompt);

        // update date and time
        DateTime dt = isStart ? pendTimeStart : pendTimeFinish;
        lblDate.setText(RwTextUtils.formatDate(dt));
        lblTime.setText(RwTextUtils.formatTime(dt));

        // update the toggle
        chkIsSoftTime.setChecked(!pendIsHard);
    }

    // read values
    private void setState(Bundle savedInstanceState) {
        // if saved, else pickup from the intent
        if (savedInstanceState != null) {
            // bundle present
            isStart = savedInstanceState.getBoolean(STATE_IS_START);
            // Saved state wins over the intent, so edits made before a recreation are not replaced
            // by the values the screen was launched with.
            pendIsHard = savedInstanceState.getBoolean(STATE_IS_HARD);
            pendTimeStart = getDateFromState(savedInstanceState, STATE_TIME_START);
            pendTimeFinish = getDateFromState(savedInstanceState, STATE_TIME_FINISH);
        }
        else {
            // bundle absent
            Intent intent = getIntent();
            // With no intent, both times stay null; refreshUI and onSaveInstanceState read them
            // without a check.
            if (null != intent) {
                isStart = intent.getBooleanExtra(EXTRA_FOR_RESULT_IS_START, false);
                pendIsHard = intent.getBooleanExtra(EXTRA_FOR_RESULT_IS_HARD, false);
                pendTimeStart = getDateFromIntent(intent, EXTRA_FOR_RESULT_TIME_START);
                pendTimeFinish = getDateFromIntent(intent, EXTRA_FOR_RESULT_TIME_FINISH);
            }
        }
    }

    //
    // delegate interface
    //

    // show
    public static void show(Activity activity, Boolean isStart, boolean isHard, DateTime timeStart, DateTime timeFinish) {
        // create an intent to open the time picker
        Intent newIntent = new Intent(activity, RwRouteTimePicker.class);
        newIntent.putExtra(EXTRA_FOR_RESULT_IS_HARD, isHard);
        newIntent.putExtra(EXTRA_FOR_RESULT_IS_START, isStart);
        // Both times must be non-null. 10017 is the request code
        // RwRouteTimeSelect.onActivityResult matches.
        newIntent.putExtra(EXTRA_FOR_RESULT_TIME_START, timeStart.getMillis());
        newIntent.putExtra(EXTRA_FOR_RESULT_TIME_FINISH, timeFinish.getMillis());
        // start the activity for result
        activity.startActivityForResult(newIntent, 10017);
    }

    // close the activity, returning the result when done
    void closeOut(Boolean done) {
        // decide how to return
        if (done) {
            // success
            finishWithResult(Activity.RESULT_OK);
        }
        else {
            // cancelled
            finish();
        }
    }

    // store the result and finish
    void finishWithResult(int result) {
        // we are done, store the data
        final Bundle bundle = new Bundle();
        // Both times are returned because editing start also shifts finish.
        bundle.putBoolean(EXTRA_FOR_RESULT_IS_START, isStart);
        bundle.putBoolean(EXTRA_FOR_RESULT_IS_HARD, pendIsHard);
        bundle.putLong(EXTRA_FOR_RESULT_TIME_START, pendTimeStart.getMillis());
        bundle.putLong(EXTRA_FOR_RESULT_TIME_FINISH, pendTimeFinish.getMillis());
        // success
        final Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(result, intent);
        finish();
    }

    // read a date from the intent extras
    DateTime getDateFromIntent(Intent intent, String key) {
        // read the value
        long timeMillis = intent.getLongExtra(key, 0);
        // check for error
        if (timeMillis == 0) {
            // A zero value is treated as missing and only logged with the active route's name; the
            // epoch is still returned as the time.
            RwRoute route = RwApp.model.activeRoute;
            String routeName = route != null ? route._name : "";
            RwLog.log(TAG + ".getDateFromIntent", "timeMillis == 0, route:" + routeName, Toast.LENGTH_SHORT);
        }
        return new DateTime(timeMillis);
    }

    // read a date from the saved state
    DateTime getDateFromState(Bundle savedInstanceState, String key) {
        // read the value
        long timeMillis = savedInstanceState.getLong(key);
        // check for error
        if (timeMillis == 0) {
            // A zero value is logged the same way as in getDateFromIntent, and the epoch is still
            // returned.
            RwRoute route = RwApp.model.activeRoute;
            String routeName = route != null ? route._name : "";
            RwLog.log(TAG + ".getDateFromState", "timeMillis == 0, route:" + routeName, Toast.LENGTH_SHORT);
        }
        return new DateTime(timeMillis);
    }

    //
    // interface with the checkedChangeListener
    //

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // verify the pointer
        if (buttonView == chkIsSoftTime) {
            // update the stored state
            pendIsHard = !chkIsSoftTime.isChecked();
            // update the ui
            refreshUI();
        }
    }

    //
    // interface with the OnClickListener
    //

    @Override
    public void onClick(View v) {
        // verify the pointer
        if (v == btnDynamic) {
            // toggle hard time
            pendIsHard = !pendIsHard;
            // The row toggles between hard and soft; it does the same as flipping the switch.
            refreshUI();
        }
        // verify the pointer
        if (v == btnDate && pendIsHard) {
            // show date
            showDatePicker();
        }
        // verify the pointer
        if (v == btnTime && pendIsHard) {
            // show the time
            showTimePicker();
        }
    }

    //
    // overrides
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call super
        super.onCreate(savedInstanceState);
        // read values
        setState(savedInstanceState);
        // inflate the layout
        setContentView(R.layout.route_time_picker);
        // inflate tool bar
        configToolBar();
        // pointer
        btnDynamic = (LinearLayout)findViewById(R.id.btnDynamic);
        // register
        btnDynamic.setOnClickListener(this);
        // label
        lblDynamic = (TextView)findViewById(R.id.lblDynamic);

        // pointer
        chkIsSoftTime = (Switch)findViewById(R.id.chkIsSoft);
        // listen to changes
        chkIsSoftTime.setOnCheckedChangeListener(this);

        // pointer
        btnDate = (LinearLayout)findViewById(R.id.btnDate);
        // register
        btnDate.setOnClickListener(this);
        // label
        lblDate = (TextView)findViewById(R.id.lblDate);
        // time
        lblTime = (TextView)findViewById(R.id.lblTime);

        // labels
        lblDateLabel = (TextView)findViewById(R.id.lblDateLabel);
        // Every view that refreshUI uses, and the toolbar, must be set up before the refresh
        // below, or it throws a NullPointerException.
        lblTimeLabel = (TextView)findViewById(R.id.lblTimeLabel);

        // time
        btnTime = (LinearLayout)findViewById(R.id.btnTime);
        // register
        btnTime.setOnClickListener(this);

        // refresh
        refreshUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled;
        // Home and cancel both discard the edits. Okay and done both return them, whichever the
        // done menu contains.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.menuCancel:
                // we are done, call finish
                closeOut(Boolean.FALSE);
                // bail
                handled =  true;
                break;
            case R.id.menuOkay:
            case R.id.menuDone:
                // we are done, close
                closeOut(Boolean.TRUE);
                // bail
                handled = true;
                break;
            default:
                // unknown
                handled = super.onOptionsItemSelected(item);
                break;
        }
        // done
        return handled;
    }

    /**
     * Hides the soft keyboard so it does not stay up after this screen is left.
     */
    @Override
    public void onPause() {
        // do default
        super.onPause();

        // hide the keypad of the focused view
        View v = this.getCurrentFocus();
        if (null != v) {
            // Gets an instance of the InputMethodManager service
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hide the keypad
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Redraws on every resume; after onCreate this is a second refresh.
     */
    @Override
    public void onResume() {
        // do defaults
        super.onResume();
        // set the label
        refreshUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save data
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // These keys are read back by setState; the times must be non-null here.
        outState.putBoolean(STATE_IS_START, isStart);
        outState.putBoolean(STATE_IS_HARD, pendIsHard);
        outState.putLong(STATE_TIME_START, pendTimeStart.getMillis());
        outState.putLong(STATE_TIME_FINISH, pendTimeFinish.getMillis());
        // call super
        super.onSaveInstanceState(outState);
    }

    //
    // interface
    //

    void showDatePicker() {
        // get the time
        DateTime dt = isStart ? pendTimeStart : pendTimeFinish;
        // show the dialog
        final DatePickerDialog dpd = new DatePickerDialog(this, R.style.RwDialogPicker, onDateSet, dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth());
        // show
        dpd.show();
        // do tint hack
        RwAppUtils.hackStyleAlertDialog(dpd);
    }

    // interface
    void showTimePicker() {
        // get the time
        DateTime dt = isStart ? pendTimeStart : pendTimeFinish;
        // show the dialog
        final TimePickerDialog tpd = new TimePickerDialog(this, R.style.RwDialogPicker, onTimeSet, dt.getHourOfDay(), dt.getMinuteOfHour(), DateFormat.is24HourFormat(this));
        // show it
        tpd.show();
        // do tint hack
        RwAppUtils.hackStyleAlertDialog(tpd);
    }

    // date picker
    public DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        // Joda months run 1 to 12 and the dialog's run 0 to 11, so one is added here and
        // subtracted in showDatePicker. Any date choice makes the time hard, even if it is
        // rejected below.
        public void onDateSet(DatePicker view, int year, int monthZeroBased, int day) {
            // set to hard
            pendIsHard = true;
            // Editing start keeps the length of the route by moving finish with it. For example,
            // 09:00 to 17:30 is 30,600,000 ms, so a start moved to another day at 09:00 still ends
            // 17:30 on that day.
            if (isStart) {
                // get the previous millis
                long diff = pendTimeFinish.getMillis() - pendTimeStart.getMillis();
                // update the start Time to the new day, month and year
                pendTimeStart = pendTimeStart.withYear(year).withMonthOfYear(monthZeroBased + 1).withDayOfMonth(day);
                // update stop to record same millis ahead of start
                pendTimeFinish = pendTimeStart.plusMillis((int)diff);
            }
            else {
                // Finish gets the chosen date with its old hour and minute. Seconds become zero,
                // and the default time zone is used. It must be strictly after start, otherwise a
                // toast is shown and finish is left unchanged.
                DateTime tmpUpdate = new DateTime(year, monthZeroBased + 1, day, pendTimeFinish.getHourOfDay(), pendTimeFinish.getMinuteOfHour(), 0);
                // check for out of order
                if (pendTimeStart.getMillis() >= tmpUpdate.getMillis()) {
                    // error
                    Toast.makeText(RwRouteTimePicker.this, getString(R.string.routeEndPrecedDate), Toast.LENGTH_LONG).show();
                }
                else {
                    // update the stop time
                    pendTimeFinish = tmpUpdate;
                }
            }
            // show the date
            refreshUI();
        }
    };

    // time picker
    public TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        // hour and minute are 24 hr based hours
        public void onTimeSet(TimePicker view, int hour, int minutes) {
            // set to hard
            pendIsHard = true;
            // check the flag
            if (isStart) {
                // get the previous millis
                long diff = pendTimeFinish.getMillis() - pendTimeStart.getMillis();
                // update the pendDate
                pendTimeStart = pendTimeStart.withHourOfDay(hour).withMinuteOfHour(minutes);
                // Same duration rule as onDateSet. withHourOfDay and withMinuteOfHour keep the
                // date, seconds and millis.
                pendTimeFinish = pendTimeStart.plusMillis((int)diff);
            }
            else {
                // tmp to verify order
                DateTime tmpUpdate = pendTimeFinish.withHourOfDay(hour).withMinuteOfHour(minutes);
                // check for out of order
                if (pendTimeStart.getMillis() >= tmpUpdate.getMillis()) {
                    // error
                    Toast.makeText(RwRouteTimePicker.this, getString(R.string.routeEndPrecedDate), Toast.LENGTH_LONG).show();
                }
                else {
                    // update the stop time
                    pendTimeFinish = tmpUpdate;
                }
            }
            // update the interface
            refreshUI();
        }
    };

}
