/*
 * Shows one RwActivity for adding or editing, optionally tied to the RwStop it was logged at. The
 * launch methods pack the activity, an optional stop and the edit mode's ordinal into an intent;
 * onCreate reads them back, letting saved state win, and binds the views, while onResume refills
 * those views from the activity. Name, note, date and time edits go through watcher and listener
 * objects that are handed this screen. Saving writes the activity and, for a new one tied to a
 * stop, may shift the current route's times and marks the stop processed; leaving in add mode
 * first asks whether to save, discard or stay.
 */
package com.talmeza.android.ui;

import a.a.a.b_2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmeza.android.ActivityEditMode;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.data.RecordState;
import com.talmeza.android.model.RwActivity;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;

/**
 * Displays a single Activity for adding or editing
 */

public class RwActivityScreen extends Activity implements View.OnClickListener
{
    /**
     * Set to this in onCreate, and used wherever a Context or the screen itself must be passed, as
     * in dialogs, launches and setActiveScreen.
     */
    RwActivityScreen screen;
    ActionBar actionBar;

    // Class Members
    RwActivity activity;
    /**
     * Stays null when the screen was opened through launch rather than launchWithStop;
     * saveActivity then skips all stop and route handling.
     */
    RwStop stop;
    /**
     * Decoded from an ordinal, so it depends on the declaration order of ActivityEditMode; AddMode
     * switches on the save-or-discard prompt, POST marking and stop processing.
     */
    ActivityEditMode editMode;
    EditText noteField;
    LinearLayout buttonBar;
    LinearLayout locationRow;
    EditText nameField;
    TextView requiredNameLabel;
    Button startDateButton, startTimeButton;
    LinearLayout startRow;

    // Options Menu
    MenuItem okayItem;

    // Listen for Date and Time selections
    private DatePickerDialog.OnDateSetListener dateListener = new ActivityDateSetListener(this);

    /**
     * The listeners and watchers are built with this screen so their callbacks can act on the
     * activity and views held here.
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new ActivityTimeSetListener(this);

    private TextWatcher nameWatcher = new ActivityNameWatcher(this);

    private TextWatcher noteWatcher = new ActivityNoteWatcher(this);

    public static void launch(Activity invoker, RwActivity activity, ActivityEditMode editMode)
    {
        RwApp.instance.currentScreen = "RwActivityDetail";
        Intent intent = new Intent(invoker, RwActivityScreen.class);
        intent.putExtra("RwActivity", activity);
        // The mode travels as its ordinal and is turned back into an enum through values() in
        // onCreate; a missing extra becomes values()[0].
        intent.putExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", editMode.ordinal());
        invoker.startActivity(intent);
    }

    // Also passes the RwStop the activity belongs to
    public static void launchWithStop(Activity invoker, RwActivity activity, RwStop stop, ActivityEditMode editMode)
    {
        RwApp.instance.currentScreen = "RwActivityDetail";
        Intent intent = new Intent(invoker, RwActivityScreen.class);
        intent.putExtra("RwActivity", activity);
        // The stop goes under its own key, which onCreate reads separately, so the screen still
        // works with only the activity extra present.
        intent.putExtra("RwRouteStop", stop);
        intent.putExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", editMode.ordinal());
        invoker.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        screen = this;

        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        activity = intent.getParcelableExtra("RwActivity");
        stop = intent.getParcelableExtra("RwRouteStop");
        // A missing mode extra falls back to index 0, whichever ActivityEditMode constant is
        // declared first.
        editMode = ActivityEditMode.values()[intent.getIntExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", 0)];

        // Saved state, where it holds a value, replaces the intent extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("RwActivity"))
        {
            activity = savedInstanceState.getParcelable("RwActivity");
        }
        // Each key is checked on its own, so a saved activity without a saved stop keeps the stop
        // from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("RwRouteStop"))
        {
            stop = savedInstanceState.getParcelable("RwRouteStop");
        }

        setContentView(R.layout.activity_detail);

        buttonBar = (LinearLayout) this.findViewById(R.id.btnBar);
        locationRow = (LinearLayout) this.findViewById(R.id.btnLocation);
        locationRow.setOnClickListener(this);

        nameField = (EditText) this.findViewById(R.id.txtName);
        requiredNameLabel = (TextView) this.findViewById(R.id.lblRequiredName);
        nameField.addTextChangedListener(nameWatcher);
        startDateButton = (Button) this.findViewById(R.id.btnStartDate);
        startDateButton.setOnClickListener(this);
        startTimeButton = (Button) this.findViewById(R.id.btnStartTime);
        startTimeButton.setOnClickListener(this);
        noteField = (EditText) this.findViewById(R.id.txtNote);
        noteField.addTextChangedListener(noteWatcher);

        startRow = (LinearLayout) this.findViewById(R.id.rowActStart);

        // The location row is hidden only when a stop was passed and that stop has no location;
        // with no stop it stays visible.
        if (stop != null)
        {
            if (stop.location == null)
            {
                locationRow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Null values are left out of the bundle, so onCreate's containsKey checks fall back to
        // the intent extras.
        if (activity != null)
        {
            outState.putParcelable("RwActivity", activity);
        }
        if (stop != null)
        {
            outState.putParcelable("RwRouteStop", stop);
        }
    }

    @Override
    public void onPause()
    {
        try
        {
            super.onPause();

        } catch (Exception ex)
        {
            ErrorLogger.log("RwActivityDetail", "onPause", ex, 0);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The fields are refilled from the activity on every resume, so any text shown is replaced
        // by the model's values; setText also fires the name and note watchers.
        RwApp.instance.setActiveScreen("RwActivityDetail", screen);
        screen.showActivity();
    }

    @Override
    public void onBackPressed()
    {
        // Only add mode intercepts Back; editing an existing activity closes the screen directly.
        if (editMode == ActivityEditMode.AddMode)
        {
            promptSaveOrExit(false);
        }
        else
        {
            super.onBackPressed();
        }
    }

    void showActivity()
    {
        if (activity != null)
        {
            // Fields
            actionBar.setTitle(activity.name);
            nameField.setText(activity.name);
            noteField.setText(activity.note);

            // Start Date
            if (activity.startDate != null)
            {
                // Date and time are filled only when startDate is set; otherwise the buttons keep
                // their layout text.
                startDateButton.setText(CoordinateFormat.formatDate(activity.startDate));
            }

            // Start Time
            if (activity.startDate != null)
            {
                startTimeButton.setText(CoordinateFormat.formatTime(activity.startDate));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.okay_cancel_delete, menu);

        // Menu Items
        okayItem = menu.findItem(R.id.menuOkay);

        // Init
        validateInput();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean wasHandled = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button passes true so that, after any prompt, exitScreen goes to RwHome
                // instead of only finishing this screen.
                promptSaveOrExit(true);
                break;

            case R.id.menuOkay:
                // Saves and finishes with no further check, relying on the Okay item being visible
                // only while validateInput passes.
                saveActivity();
                this.finish();
                break;
            case R.id.menuCancel:
                promptSaveOrExit(false);
                break;
            case R.id.menuDelete:
                if (activity != null)
                {
                    activity.confirmDelete(this,
                            RwApp.instance.getString(R.string.txtConfirmDelete),
                            RwApp.instance.getString(R.string.locActDeleteWarning),
                            true
                    );
                }
                break;
            default:
                wasHandled = super.onOptionsItemSelected(item);
                break;
        }

        return wasHandled;
    }

    /**
     * In add mode the activity is given state POST before saving unless skipPost is set; edit mode
     * saves it with its state unchanged.
     */
    final void saveActivity()
    {
        // A newly added activity is marked for posting unless its flag is set.

        if (editMode == ActivityEditMode.AddMode)
        {
            if (activity.skipPost)
            {
                activity.save(RwApp.instance.db);
            }
            else
            {
                activity.state = RecordState.POST;
                activity.save(RwApp.instance.db);
            }
        }
        else
        {
            activity.save(RwApp.instance.db);
        }

        // If an activity was added, see if it needs to be applied to a
        // stop

        if (editMode == ActivityEditMode.AddMode && stop != null)
        {
            // Stop handling needs a current route as well as a stop; with no route the stop is
            // neither shifted nor marked processed.
            RwRoute route = RwApp.routing.currentRoute;
            if (route != null)
            {
                long checkInBias = computeCheckInOffset(route);
                if (checkInBias != 0)
                {
                    route.shiftTimes(RwApp.instance.db, checkInBias);
                }

                // Mark the stop as Processed
                stop.processed = true;
                // Runs after activity.save, so the stop gets whatever id the activity holds once
                // saved.
                stop.activityId = activity.id;
                stop.update();
                stop.save(RwApp.instance.db);
            }
        }
    }

    private long computeCheckInOffset(RwRoute route)
    {
        // Stays 0 unless the adjust-at-check-in preference is on (default false), the route has
        // startedAt, and the stop has a plannedTime.
        long checkInBias = 0;

        boolean adjustTimeAfterCheckIn = RwApp.instance.prefs.getBoolean("com.talmeza.android.data.RwConstants.ROUTING_AdjustTimeAtCheckIn", false);
        if (adjustTimeAfterCheckIn == true &&
                route.startedAt != null && stop != null && stop.plannedTime != null)
        {

            b_2 planned = stop.plannedTime;
            b_2 current = b_2.a();
            // The offset is b_2.a().c() minus planned.c(); for example 1000 against a planned 400
            // gives 600, passed to route.shiftTimes, while equal values give 0 and no shift.
            checkInBias = current.c() - planned.c();
        }

        return checkInBias;
    }

    private void promptSaveOrExit(boolean homeButton)
    {
        if (editMode == ActivityEditMode.AddMode)
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(screen);
            dlg.setTitle(getString(R.string.txtSavePrompt));
            dlg.setIcon(R.drawable.icg_content_discard);
            dlg.setMessage(getString(R.string.txtSaveConfirm));
            dlg.setNegativeButton(android.R.string.cancel, null);
            dlg.setNeutralButton(getString(R.string.txtDelete), new ActivityDiscardListener(this, homeButton));
            // The Save button is added only when the name passes validation, so an invalid entry
            // can only be discarded or cancelled; Cancel has no listener and simply closes the
            // dialog.
            if (validateInput())
            {
                dlg.setPositiveButton(getString(R.string.txtSave), new ActivitySaveListener(this, homeButton));
            }
            dlg.create();
            dlg.show();
        }
        else
        {
            // Outside add mode there is nothing unsaved to prompt about, so the screen exits
            // directly.
            exitScreen(homeButton);
        }
    }

    void exitScreen(boolean homeButton)
    {
        if (homeButton)
        {
            RwHome.goHome(screen);
        }
        else
        {
            screen.finish();
        }
    }

    public boolean validateInput()
    {
        String tripName = (activity != null) ? activity.name : null;
        // The activity's stored name is checked, not the text field: "Hiking" passes, while "Ab",
        // an empty name or a null activity fails.
        boolean isValid = (tripName != null && tripName.length() >= 3);

        // A valid name shows the button bar and Okay item and removes the required label; an
        // invalid one hides them (INVISIBLE keeps the bar's space) and shows the label.
        int okayBtn = (isValid) ? View.VISIBLE : View.INVISIBLE;
        int labelsVis = (isValid) ? View.GONE : View.VISIBLE;
        if (requiredNameLabel != null)
        {
            requiredNameLabel.setVisibility(labelsVis);
        }

        if (buttonBar != null)
        {
            buttonBar.setVisibility(okayBtn);
        }
        if (okayItem != null)
        {
            okayItem.setVisible(isValid);
        }

        return isValid;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v)
    {
        // Open the stop or location the activity belongs to
        if (v == locationRow)
        {
            if (activity.stopId != null)
            {
                // The local stop shadows the field, so opening the linked stop's screen leaves
                // this screen's stop unchanged.
                RwStop stop = RwStop.load(RwApp.instance.db, activity.stopId);
                if (stop != null)
                {
                    RwStopScreen.launch(screen, stop, ActivityEditMode.EditMode);
                }
            }
            // Separate from the stop check above, so an activity with both ids launches both the
            // stop and the location screens.
            if (activity.locationId != null && RwApp.routing.findLocation(activity.locationId) != null)
            {
                RwLocationScreen.launch(screen, activity.locationId, ActivityEditMode.EditMode);
            }
        }

		/*
         * Date Dialog
		 */
        if (v == startDateButton && activity != null)
        {
            int year = (activity.startDate != null) ? activity.startDate.f() : b_2.a().f();
            int month = (activity.startDate != null) ? activity.startDate.h() : b_2.a().h();
            int day = (activity.startDate != null) ? activity.startDate.i() : b_2.a().i();
            // The picker uses months 0 to 11, so one is taken off the h() value; each part falls
            // back to b_2.a() when startDate is unset.
            new DatePickerDialog(screen, dateListener, year, (month - 1), day).show();
        }
		/*
		 * Time Dialog
		 */
        if (v == startTimeButton && activity != null)
        {
            int hour = (activity.startDate != null) ? activity.startDate.j() : b_2.a().j();
            int minute = (activity.startDate != null) ? activity.startDate.k() : b_2.a().k();
            // The picker follows the device's 12- or 24-hour setting.
            new TimePickerDialog(screen, timeListener, hour, minute, DateFormat.is24HourFormat(screen)).show();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        com.google.a.a.a.p.a((Context) this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Makes the b call on the same p.a(this) result that onStart calls a on.
        com.google.a.a.a.p.a((Context) this).b(this);
    }
}
