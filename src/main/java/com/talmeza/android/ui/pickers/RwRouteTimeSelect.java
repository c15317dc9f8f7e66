package com.talmeza.android.ui.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;

import org.joda.time.DateTime;

/**
 * Lets the user choose whether to edit the start or the finish. It opens RwRouteTimePicker and
 * passes an accepted result straight on to its own caller.
 */
public class RwRouteTimeSelect
        extends
        AppCompatActivity
        implements
        View.OnClickListener {


    // log tag
    public static final String TAG = "RwRouteTimeSelect";

    // saved state keys
    private static final String STATE_TIME_START = "timeStart";
    private static final String STATE_TIME_FINISH = "timeFinish";
    /**
     * The key strings match RwRouteTimePicker's extras. Here STATE_IS_START carries the start's
     * hard flag and STATE_IS_HARD the finish's hard flag.
     */
    private static final String STATE_IS_START = "isStart";
    private static final String STATE_IS_HARD = "isHard";

    // toolbar
    Toolbar toolbar = null;

    // state
    boolean pendTimeIsHardStart = false;
    /**
     * Each end has its own hard flag, and the matching one is handed to the picker.
     */
    boolean pendTimeIsHardStop = false;
    DateTime pendTimeStart;
    DateTime pendTimeFinish;

    // set start
    LinearLayout btnTimeStart;

    // set finish
    LinearLayout btnTimeFinish;

    // set up the toolbar
    private void configToolbar() {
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
        }
    }

    // read values
    private void setState(Bundle savedInstanceState) {
        // if saved, else pickup from the intent
        if (savedInstanceState != null) {
            // bundle present
            pendTimeStart = getDateFromState(savedInstanceState, STATE_TIME_START);
            pendTimeFinish = getDateFromState(savedInstanceState, STATE_TIME_FINISH);
            // Read back under the same keys that onSaveInstanceState and show write.
            pendTimeIsHardStart = savedInstanceState.getBoolean(STATE_IS_START);
            pendTimeIsHardStop = savedInstanceState.getBoolean(STATE_IS_HARD);
        }
        else {
            // bundle absent
            Intent intent = getIntent();
            if (null != intent) {
                pendTimeStart = getDateFromIntent(intent, STATE_TIME_START);
                pendTimeFinish = getDateFromIntent(intent, STATE_TIME_FINISH);
                pendTimeIsHardStart = intent.getBooleanExtra(STATE_IS_START, false);
                pendTimeIsHardStop = intent.getBooleanExtra(STATE_IS_HARD, false);
            }
        }
    }

        //
        // delegate interface
        //

        // show
        public static void show (Activity activity, DateTime timeStart, DateTime timeFinish, boolean isStart, boolean isHard){
            // create an intent to open the time selection
            Intent newIntent = new Intent(activity, RwRouteTimeSelect.class);
            // add the extras
            newIntent.putExtra(STATE_IS_START, isStart);
            newIntent.putExtra(STATE_IS_HARD, isHard);
            // Both times must be non-null. The caller receives the result under request code
            // 10017.
            newIntent.putExtra(STATE_TIME_START, timeStart.getMillis());
            newIntent.putExtra(STATE_TIME_FINISH, timeFinish.getMillis());
            // start the activity for result
            activity.startActivityForResult(newIntent, 10017);
        }

        // read a date from the intent extras
        DateTime getDateFromIntent (Intent intent, String key){
            // read the value
            long timeMillis = intent.getLongExtra(key, 0);
            // check for error
            if (timeMillis == 0) {
                // A zero value is only logged; the epoch is still returned as the time.
                RwRoute route = RwApp.model.activeRoute;
                String routeName = route != null ? route._name : "";
                RwLog.log(TAG + ".getDateFromIntent", "timeMillis == 0, route:" + routeName, 0);
            }
            return new DateTime(timeMillis);
        }

        // read a date from the saved state
        DateTime getDateFromState (Bundle savedInstanceState, String key){
            // read the value
            long timeMillis = savedInstanceState.getLong(key);
            // check for error
            if (timeMillis == 0) {
                RwRoute route = RwApp.model.activeRoute;
                String routeName = route != null ? route._name : "";
                RwLog.log(TAG + ".getDateFromState", "timeMillis == 0, route:" + routeName, 0);
            }
            return new DateTime(timeMillis);
        }

        // callback
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // get defaults
            super.onActivityResult(requestCode, resultCode, data);
            // test for the case
            switch (requestCode) {
                // An accepted picker result is passed on unchanged and this screen closes. On
                // cancel it stays open with its own times unchanged; they are never updated from
                // the picker.
                case 10017:
                    // pass the picker result on
                    if (resultCode == Activity.RESULT_OK) {
                        // exit with success
                        setResult(resultCode, data);
                        // finish
                        finish();
                    }
                    break;
            }
        }

        //
        // interface with the OnClickListener
        //

        @Override
        public void onClick (View v){
            // do chooser
            if (v == btnTimeStart) {
                // Both times are passed so the picker can keep the duration when start moves, and
                // can check that finish is after start.
                RwRouteTimePicker.show(this, true, pendTimeIsHardStart, pendTimeStart, pendTimeFinish);
            }
            if (v == btnTimeFinish) {
                // The finish button opens the same picker with isStart false and the finish's hard
                // flag.
                RwRouteTimePicker.show(this, false, pendTimeIsHardStop, pendTimeStart, pendTimeFinish);
            }
        }

        //
        // overrides
        //

        @Override
        public void onCreate (Bundle savedInstanceState){
            // call super
            super.onCreate(savedInstanceState);
            // read values
            setState(savedInstanceState);
            // inflate the layout
            setContentView(R.layout.route_time_select);
            // inflate tool bar
            configToolbar();
            // start time button
            btnTimeStart = (LinearLayout) findViewById(R.id.btnTimeStart);
            // register
            btnTimeStart.setOnClickListener(this);

            // finish time button
            btnTimeFinish = (LinearLayout) findViewById(R.id.btnTimeFinish);
            // register
            btnTimeFinish.setOnClickListener(this);

            // update the UI
            refreshUI();
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // Handle item selection
            boolean handled;
            switch (item.getItemId()) {
                // Leaving by the up button sets no result, so the caller receives RESULT_CANCELED.
                case android.R.id.home:
                    // we are done
                    finish();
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

        @Override
        public void onPause () {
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
         * refreshUI does nothing here; the screen has no labels that show the times.
         */
        @Override
        public void onResume () {
            // do defaults
            super.onResume();
            // update the UI
            refreshUI();
        }

        @Override
        public void onSaveInstanceState (Bundle outState){
            // save data
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            // Same keys and pairing as setState reads.
            outState.putBoolean(STATE_IS_START,pendTimeIsHardStart);
            outState.putBoolean(STATE_IS_HARD,pendTimeIsHardStop);
            outState.putLong(STATE_TIME_START, pendTimeStart.getMillis());
            outState.putLong(STATE_TIME_FINISH, pendTimeFinish.getMillis());
            // call super
            super.onSaveInstanceState(outState);
        }

        //
        // interface
        //

        // no labels to update
        private void refreshUI () {
        }
    }
