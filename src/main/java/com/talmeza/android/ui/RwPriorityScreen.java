/*
 * Edits a schedule's name, start and end times and priority, optionally tied to a stop; both
 * arrive in the launching intent along with an edit mode. Edits go straight into the schedule
 * object: the name watcher, the two time pickers and the priority bar each write their own field,
 * and onResume refills the widgets from it. validateName shows or hides the required-name label
 * and the okay item. Saving stores the window times as user settings. In add mode it then inserts
 * the schedule and points the stop at its id; otherwise it just saves the schedule.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talmeza.android.ActivityEditMode;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.data.RecordState;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwStop;

public class RwPriorityScreen extends Activity {

    /**
     * Holds this activity so the anonymous listeners can pass it to dialogs and helpers; it is set
     * at the top of onCreate.
     */
    RwPriorityScreen self;
    ActivityEditMode editMode;
    RwSchedule schedule;
    RwStop stop;

    EditText nameField;
    TextView requiredNameLabel;
    TextView fromTimeLabel;
    TextView toTimeLabel;
    SeekBar priorityBar;
    ImageView locationImage;

    /**
     * Null until onCreateOptionsMenu runs, so validateName checks it before toggling its
     * visibility.
     */
    MenuItem okayMenuItem;

    /**
     * Records the screen name, then starts the screen with the edit mode ordinal and the schedule.
     * The stop extra is added only when non-null, so onCreate reads null for it otherwise.
     */
    public static void launch(Activity activity, RwSchedule schedule, RwStop stop, ActivityEditMode editMode){

        //register screen
        RwApp.session.currentScreen = "RwPriorityScreen";

        //launch
        Intent nextScreen = new Intent(activity, RwPriorityScreen.class);

        //pass in edit mode
        nextScreen.putExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", editMode.ordinal());

        //pass in the schedule
        nextScreen.putExtra("RwSchedule", schedule);

        if(stop != null) {
            nextScreen.putExtra("RwRouteStop", stop);
        }

        activity.startActivity(nextScreen);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        self = this;

        //setup app bar with Home (goBack) button
        ActionBar ab = getActionBar();

        // getActionBar returns null when the theme has no action bar, so the up button is
        // configured only when one exists.
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        //retrieve the state
        Intent intent = getIntent();
        // A missing extra yields ordinal 0, the first ActivityEditMode constant.
        editMode = ActivityEditMode.values()[intent.getIntExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", 0)];

        schedule = intent.getParcelableExtra("RwSchedule");

        stop = intent.getParcelableExtra("RwRouteStop");

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.priority_screen);

        //setup triggers for fields
        nameField = (EditText) findViewById(R.id.txtName);
        nameField.addTextChangedListener(nameWatcher);

        requiredNameLabel = (TextView) findViewById(R.id.lblRequiredName);
        // Hidden at start; validateName shows it whenever a name check fails.
        requiredNameLabel.setVisibility(View.GONE);

        fromTimeLabel = (TextView) findViewById(R.id.lblSchedTimeFrom);
        toTimeLabel = (TextView) findViewById(R.id.lblSchedTimeTo);

        //set values
        priorityBar = (SeekBar) findViewById(R.id.sbPriority);
        priorityBar.setOnSeekBarChangeListener(priorityChangeListener);

        locationImage = (ImageView) findViewById(R.id.imgLocation);

        //check the saveinstancestate
        if(savedInstanceState != null){
            // The saved copy, when present, replaces the schedule from the intent.
            RwSchedule savedSchedule = savedInstanceState.getParcelable("RwSchedule");
            if(savedSchedule != null) {
                schedule = savedSchedule;
            }
        }

    }

    /**
     * Only the schedule is saved. The stop and edit mode are read from the intent again on
     * recreation, and onResume refills the widgets.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // Save UI state changes to the savedInstanceState.
        if(schedule != null){
            icicle.putParcelable("RwSchedule", schedule);
        }

    }

    /**
     * Copies each finished edit into the schedule name and revalidates. The setText in
     * populateFields also fires it, so the check runs on every resume.
     */
    private TextWatcher nameWatcher = new TextWatcher(){
        public void afterTextChanged(Editable s) {
            if(schedule != null) {
                schedule.name = s.toString();
            }
            validateName();
            // Focus returns to the name field after every change, including the one made by
            // populateFields.
            nameField.requestFocus();
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * A name of at least 2 characters is valid, so "AB" passes while "A" or null fails. With a
     * schedule present, it toggles the required label and, once the menu exists, the okay item.
     * Without a schedule, it returns false and changes neither.
     */
    public boolean validateName(){

        boolean validName = false;

        if(schedule != null){
            String name = schedule.name;
            if(name != null && name.length() >= 2)
            {
                validName = true;
            }

            requiredNameLabel.setVisibility((validName) ? View.GONE : View.VISIBLE);

            if(okayMenuItem != null){
                okayMenuItem.setVisible(validName);
            }
        }

        return validName;

    }

    private SeekBar.OnSeekBarChangeListener priorityChangeListener = new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) { }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        // Priority is written only when the user releases the bar, not on each progress step, and
        // the location image is then tinted with the color for that priority.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Progress 75 gives priority 0.75. A progress of 100 gives 1.0.
            int seekValue = seekBar.getProgress();
            double priority = (double)seekValue / 100;

            self.schedule.priority = priority;

            int priorityColor = CoordinateFormat.priorityColor(priority);

            // MULTIPLY blends the color with the image's own pixels instead of replacing them.
            locationImage.setColorFilter(priorityColor, PorterDuff.Mode.MULTIPLY);

        }
    };

    /**
     * Exceptions from the superclass pause are logged under this class and method name and
     * swallowed.
     */
    @Override
    public void onPause() {

        try{
            super.onPause();
        }catch(Exception e){
            ErrorLogger.log("RwPriorityScreen","onPause", e, 0);
        }
    }

    /**
     * Refills the fields on every resume, so a schedule restored from saved state shows its
     * values.
     */
    @Override
    public void onResume() {

        super.onResume();

        //register screen
        RwApp.session.registerScreen("RwPriorityScreen", self);

        //populate fields
        populateFields();
    }

    /**
     * In add mode back goes through goBack, which finishes without saving; other modes use the
     * default back handling.
     */
    @Override
    public void onBackPressed() {

        if(editMode == ActivityEditMode.AddMode) {
            goBack(false);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * A null start or end time leaves that label's text unchanged.
     */
    void populateFields(){

        if(schedule != null) {
            nameField.setText(schedule.name);

            if(schedule.startTime != null) {
                fromTimeLabel.setText(CoordinateFormat.formatTime(schedule.startTime));
            }

            if(schedule.endTime != null) {
                toTimeLabel.setText(CoordinateFormat.formatTime(schedule.endTime));
            }

            // The progress is the priority times 100, truncated toward zero, so a priority of
            // 0.755 shows as 75.
            int seekBarVal = (int) (schedule.priority * 100);
            priorityBar.setProgress(seekBarVal);

            int priorityColor = CoordinateFormat.priorityColor(schedule.priority);
            locationImage.setColorFilter(priorityColor, PorterDuff.Mode.MULTIPLY);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        //inflate our menu
        inflater.inflate(R.menu.okay_cancel_delete, menu);
        okayMenuItem = menu.findItem(R.id.menuOkay);

        validateName();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean handled;

        switch (item.getItemId()) {

            // Saves and finishes; this item is visible only while the name is valid.
            case R.id.menuOkay: //Save

                saveSchedule();

                this.finish();
                handled = true;
                break;

            case R.id.menuCancel: //Cancel

                goBack(false);

                handled = true;
                break;

            // The schedule shows the confirmation and sets the delete flag itself; this handler
            // does not finish the screen.
            case R.id.menuDelete: //Delete
                //this will set the delete flag

                schedule.confirmDelete(self, getString(R.string.txtConfirmDelete), getString(R.string.locSchedDeleteWarning), true);

                handled = true;
                break;

            // Same exit as cancel, except that it goes to the home screen.
            case android.R.id.home: //Go Home
                goBack(true);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Whenever a schedule exists, the start and end time values are stored as user settings before
     * the insert-or-save choice. Both times must be non-null here.
     */
    private void saveSchedule(){

        //see if this is an insert
        boolean isInsert = false;
        if(editMode == ActivityEditMode.AddMode){
            isInsert = true;
        }

        //save the priority window
        if(schedule != null){
            RwApp.session.putUserSetting("com.talmeza.android.data.RwConstants.USER_PriWinBegin", (long) schedule.startTime.getTimeValue());
            RwApp.session.putUserSetting("com.talmeza.android.data.RwConstants.USER_PriWinEnd", (long) schedule.endTime.getTimeValue());
        }

        // In add mode the schedule is marked POST and inserted, and only after that does the stop
        // take its id, get flagged for update and get saved.
        if(isInsert){

            //mark the schedule for posting
            schedule.recordState = RecordState.POST;

            //insert the schedule
            schedule.insert(RwApp.session.dataContext);

            //now link the schedule to the stop and save
            if(stop != null){
                stop.scheduleId = schedule.id;//set the schedule id
                stop.markForUpdate();//flag for update
                stop.save(RwApp.session.dataContext);
            }

        }else {
            schedule.save(RwApp.session.dataContext);
        }

    }

    /**
     * Leaves without saving; cancel and add-mode back both use it, and exitToHome chooses the home
     * screen over finishing.
     */
    private void goBack(boolean exitToHome){

        finishOrGoHome(exitToHome);

    }

    /**
     * With exitToHome the home screen is launched and this screen is not finished; otherwise only
     * this screen is finished.
     */
    void finishOrGoHome(boolean exitToHome){
        if(exitToHome) {
            RwHome.launch(self);
        } else {
            self.finish();
        }
    }

    /****************************************************
     * Schedule Start Time Picker
     ****************************************************/
    public void lblSchedTimeFromClick(View view){

        // Seeds the picker with the current start hour and minute and follows the device's 12- or
        // 24-hour setting.
        TimePickerDialog tpd = new TimePickerDialog(self, fromTimeListener,
                schedule.startTime.getHour(), schedule.startTime.getMinute(),
                DateFormat.is24HourFormat(self));

        tpd.setTitle(getString(R.string.stopSet_time));

        tpd.show();
    }

    /**
     * Writes the picked time into the schedule's start time in place and refreshes the label; it
     * is persisted only when the schedule is saved.
     */
    public TimePickerDialog.OnTimeSetListener fromTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

                    //save the start time and show it
                    schedule.startTime.setTime(hourOfDay, minuteOfHour);
                    fromTimeLabel.setText(CoordinateFormat.formatTime(schedule.startTime));

                }
            };

    /****************************************************
     * Schedule End Time Picker
     ****************************************************/
    public void lblSchedTimeToClick(View view){

        // The picker opens only when both the schedule and its end time exist; otherwise the click
        // does nothing.
        if (schedule != null) {
            if(schedule.endTime != null) {
                TimePickerDialog tpd = new TimePickerDialog(self, toTimeListener,
                        schedule.endTime.getHour(), schedule.endTime.getMinute(),
                        DateFormat.is24HourFormat(self));

                tpd.setTitle(getString(R.string.stopSet_time));

                tpd.show();
            }
        }

    }

    /**
     * Writes the picked time into the schedule's end time in place and refreshes the label; it is
     * persisted only on save.
     */
    public TimePickerDialog.OnTimeSetListener toTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

                    //save the end time and show it
                    schedule.endTime.setTime(hourOfDay, minuteOfHour);
                    toTimeLabel.setText(CoordinateFormat.formatTime(schedule.endTime));

                }
            };


    @Override
    public void onStart() {
        super.onStart();

        // Made after the superclass call and paired with the matching call in onStop, both given
        // this activity.
        com.google.a.a.a.p.a((Context) this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        com.google.a.a.a.p.a((Context) this).b(this);
    }
}
