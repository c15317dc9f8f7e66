/*
 * An activity that edits one schedule's name, open and close times and days of the week, then
 * saves it locally. The schedule arrives as a parcelable extra through show(), or from the saved
 * instance state after recreation. onResume copies it into the views. Each edit writes straight
 * into the shared _sched: the name watcher, both time pickers (which also toast the computed
 * duration) and the day toggles. Only the okay menu item persists the result, through saveSched().
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSchedule.DaysOfWeek;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.EnumSet;

import org.joda.time.LocalTime;
import org.joda.time.Period;

public class RwSiteHoursEdit extends AppCompatActivity implements View.OnClickListener {
    /**
     * The extra key and the state key share a value but are read from different bundles: the
     * intent and the saved instance state.
     */
    private static final String EXTRA_SCHEDULE = "schedule";
    private static final String STATE_SCHEDULE = "schedule";
    static final String TAG = "RwSiteHoursEdit";
    ToggleButton _btnSchedFri;
    ToggleButton _btnSchedMon;
    ToggleButton _btnSchedSat;
    ToggleButton _btnSchedSun;
    ToggleButton _btnSchedThu;
    ToggleButton _btnSchedTue;
    ToggleButton _btnSchedWed;
    TextView _lblSchedTimeFrom;
    TextView _lblSchedTimeTo;
    RwSchedule _sched;
    EditText _txtName;
    /**
     * Stays null until onCreateOptionsMenu runs, so validate() must tolerate calls made before the
     * menu exists.
     */
    MenuItem menuOkay;
    Toolbar toolbar = null;

    /**
     * Stores the picked start time, shows it, then reports the new open-to-close span. The close
     * time listener below does the same for the end time.
     */
    public TimePickerDialog.OnTimeSetListener onTimeStartSet = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int mins) {
            LocalTime time = new LocalTime(hours, mins);
            _sched._timeOpen = time;
            _lblSchedTimeFrom.setText(RwTextUtils.formatTime(time));
            int duration = _sched.calcDuration();
            displayDuration(duration);
        }
    };
    public TimePickerDialog.OnTimeSetListener onTimeEndSet = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hours, int mins) {
            LocalTime time = new LocalTime(hours, mins);
            _sched._timeClose = time;
            _lblSchedTimeTo.setText(RwTextUtils.formatTime(time));
            int duration = _sched.calcDuration();
            displayDuration(duration);
        }
    };
    /**
     * Each edit, including the setText done by refreshUI, writes the text back into _sched._name
     * and rechecks whether the okay item may show.
     */
    private TextWatcher watcherName = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            _sched._name = s.toString();
            validate();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * A missing schedule is logged at level 1 and nothing is saved. Otherwise the schedule is
     * written with the transaction from RwTxn.getTxnNotifyAndSync().
     */
    private void saveSched() {
        if (_sched == null)
            RwLog.log(TAG, "_sched is null on saveSched", 1);
        else
            _sched.updateLocal(RwTxn.getTxnNotifyAndSync());
    }

    /**
     * Records this screen as the app's target activity before starting it, with the schedule
     * passed as a parcelable extra.
     */
    public static void show(Activity parent, RwSchedule sched) {
        RwApp.current.targetActivity = TAG;
        Intent i = new Intent(parent, RwSiteHoursEdit.class);
        i.putExtra(EXTRA_SCHEDULE, sched);
        parent.startActivity(i);
    }

    /**
     * The amount is taken as seconds. For example, 5400 becomes Period.seconds(5400), a 1.5 hour
     * span, which is formatted and appended to the localized duration label in a long toast.
     */
    void displayDuration(int amt) {
        String val = RwTextUtils.getTimeStringV2(Period.seconds(amt));
        Context context = this;
        String msg = RwApp.current.getString(R.string.txtAvailabilityDuration) + val;
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public void lblCloseTimeClick(View view) {
        // No picker opens when there is no schedule; without a close time the picker starts at the current time.
        if (_sched != null) {
            LocalTime time = _sched._timeClose != null ? _sched._timeClose : LocalTime.now();
            // The picker follows the device's 12 or 24 hour setting.
            Boolean is24 = DateFormat.is24HourFormat(this);
            TimePickerDialog dt = new TimePickerDialog(this, R.style.RwDialogPicker, onTimeEndSet, time.getHourOfDay(), time.getMinuteOfHour(), is24);
            dt.setTitle(getString(R.string.stopSet_time));
            dt.show();
            RwAppUtils.hackStyleAlertDialog(dt);
        }
    }

    public void lblOpenTimeClick(View view) {
        Boolean is24 = DateFormat.is24HourFormat(this);
        // Expects _sched to be set; without an open time the picker starts at the current time.
        LocalTime time = _sched._timeOpen != null ? _sched._timeOpen : LocalTime.now();
        TimePickerDialog dt = new TimePickerDialog(this, R.style.RwDialogPicker, onTimeStartSet, time.getHourOfDay(), time.getMinuteOfHour(), is24);
        dt.setTitle(getString(R.string.stopSet_time));
        dt.show();
        RwAppUtils.hackStyleAlertDialog(dt);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shared by all seven day toggles. Any click rebuilds the whole day set from every button's
     * current state and replaces the stored set. With Monday and Friday checked the set is
     * {Monday, Friday}. With none checked it is empty.
     */
    public void onClick(View view) {
        EnumSet<DaysOfWeek> val = EnumSet.noneOf(DaysOfWeek.class);
        if (_btnSchedMon.isChecked())
            val.add(DaysOfWeek.Monday);
        if (_btnSchedTue.isChecked())
            val.add(DaysOfWeek.Tuesday);
        if (_btnSchedWed.isChecked())
            val.add(DaysOfWeek.Wednesday);
        if (_btnSchedThu.isChecked())
            val.add(DaysOfWeek.Thursday);
        if (_btnSchedFri.isChecked())
            val.add(DaysOfWeek.Friday);
        if (_btnSchedSat.isChecked())
            val.add(DaysOfWeek.Saturday);
        if (_btnSchedSun.isChecked())
            val.add(DaysOfWeek.Sunday);
        _sched.setDow(val);
    }

    @SuppressLint({"NewApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved copy takes precedence; the intent extra is used only when no copy was saved.
        _sched = this.getIntent().getParcelableExtra(EXTRA_SCHEDULE);
        setContentView(R.layout.site_hours_edit);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
            // ignore themes that already provide an action bar
        }

        // The navigation icon is set only when an action bar exists. It acts as home, which closes
        // the screen without saving.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getString(R.string.txtOpenHoursEdit));
            toolbar.setNavigationIcon(R.drawable.delete);
        }

        _txtName = (EditText) findViewById(R.id.txtName);
        // The watcher is attached before refreshUI fills in the name, so that initial fill also
        // passes through it.
        _txtName.addTextChangedListener(this.watcherName);
        _txtName.setHint(null);
        _lblSchedTimeFrom = (TextView) findViewById(R.id.lblSchedTimeFrom);
        _lblSchedTimeTo = (TextView) findViewById(R.id.lblSchedTimeTo);
        _btnSchedMon = (ToggleButton) findViewById(R.id.btnSchedMon);
        _btnSchedTue = (ToggleButton) findViewById(R.id.btnSchedTue);
        _btnSchedWed = (ToggleButton) findViewById(R.id.btnSchedWed);
        _btnSchedThu = (ToggleButton) findViewById(R.id.btnSchedThu);
        _btnSchedFri = (ToggleButton) findViewById(R.id.btnSchedFri);
        _btnSchedSat = (ToggleButton) findViewById(R.id.btnSchedSat);
        _btnSchedSun = (ToggleButton) findViewById(R.id.btnSchedSun);
        // This activity's onClick handles every day toggle.
        _btnSchedMon.setOnClickListener(this);
        _btnSchedTue.setOnClickListener(this);
        _btnSchedWed.setOnClickListener(this);
        _btnSchedThu.setOnClickListener(this);
        _btnSchedFri.setOnClickListener(this);
        _btnSchedSat.setOnClickListener(this);
        _btnSchedSun.setOnClickListener(this);
        // Views are only looked up here. refreshUI fills them from _sched in onResume, after any
        // restored copy has replaced the intent's.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SCHEDULE))
            _sched = (RwSchedule) savedInstanceState.getParcelable(STATE_SCHEDULE);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        menuOkay = menu.findItem(R.id.menuOkay);
        // The okay item can only be shown once it exists, so validation runs again as soon as the
        // menu is inflated.
        validate();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home and cancel both close without calling saveSched, so any edits are dropped.
            case android.R.id.home:
                this.finish();
                break;
            case R.id.menuCancel:
                this.finish();
                break;
            case R.id.menuDelete:
                // Deletion goes through the schedule's own confirmation. This screen is not
                // finished here.
                this._sched.deleteWithConfirm(this, getString(R.string.txtConfirmDelete), getString(R.string.locSchedDeleteWarning), true);
                break;
            case R.id.menuOkay:
                // Saves before finishing so the edited copy is written first.
                saveSched();
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onPause() {
        try {
            super.onPause();
        } catch (Exception ex) {
            RwLog.log(TAG, "onPause", ex, 0);
        }

    }

    public void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, it is reported for tracking and the
        // views are reloaded from _sched.
        RwApp.current.trackScreen(TAG, this);
        this.refreshUI();
    }

    public void onSaveInstanceState(Bundle outState) {
        // With no schedule nothing is stored. onCreate's containsKey check then fails, and the
        // intent's copy is used.
        if (this._sched != null)
            outState.putParcelable(STATE_SCHEDULE, _sched);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing when there is no schedule. The close time label is set only when an open time
     * is also present. Toggles are only ever checked here, so days absent from the set leave their
     * buttons as they are.
     */
    void refreshUI() {
        if (_sched != null) {
            EnumSet<DaysOfWeek> val = _sched.getDowSet();
            _txtName.setText(_sched._name);
            if (_sched._timeOpen != null) {
                _lblSchedTimeFrom.setText(RwTextUtils.formatTime(_sched._timeOpen));
                if (_sched._timeClose != null)
                    _lblSchedTimeTo.setText(RwTextUtils.formatTime(_sched._timeClose));
            }
            if (val.contains(RwSchedule.DaysOfWeek.Monday))
                _btnSchedMon.setChecked(true);
            if (val.contains(RwSchedule.DaysOfWeek.Tuesday))
                _btnSchedTue.setChecked(true);
            if (val.contains(RwSchedule.DaysOfWeek.Wednesday))
                _btnSchedWed.setChecked(true);
            if (val.contains(RwSchedule.DaysOfWeek.Thursday))
                _btnSchedThu.setChecked(true);
            if (val.contains(RwSchedule.DaysOfWeek.Friday))
                _btnSchedFri.setChecked(true);
            if (val.contains(RwSchedule.DaysOfWeek.Saturday))
                _btnSchedSat.setChecked(true);
            if (val.contains(RwSchedule.DaysOfWeek.Sunday))
                _btnSchedSun.setChecked(true);
        }
    }

    /**
     * Returns true exactly when a schedule is present, and then makes the okay item visible if the
     * menu exists. A false result leaves the item's visibility unchanged.
     */
    public boolean validate() {
        boolean result = false;
        if (_sched != null) {
            result = true;
            if (menuOkay != null)
                menuOkay.setVisible(true);
        }

        return result;
    }

}
