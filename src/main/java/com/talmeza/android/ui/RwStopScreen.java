/*
 * Shows one route stop for editing, from a parcelable RwStop and an ActivityEditMode ordinal
 * passed by launch. onCreate builds the fields, prefers a stop saved across recreation over the
 * intent's stop, and fills the views from it. The options menu is built from the session's current
 * route; its stop actions go to AccountActions, and Okay runs finishStop and then persist.
 * updateVisibility gates saving on a name of at least three characters. In AddMode, leaving by
 * Back, Cancel or home asks whether to save or discard first.
 */
package com.talmeza.android.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.talmeza.android.AccountActions;
import com.talmeza.android.ActivityEditMode;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.arch.MenuHelper;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;

public class RwStopScreen extends Activity implements View.OnClickListener
{
    /**
     * Writes the stop and the edit mode's ordinal under the same keys onCreate reads, so the
     * ordinal depends on the declaration order of ActivityEditMode.
     */
    public static void launch(Activity launcher, RwStop stop, ActivityEditMode editMode)
    {
        RwApp.instance.currentScreen = "RwStopScreen";

        Intent intent = new Intent(launcher, RwStopScreen.class);
        intent.putExtra("RwRouteStop", stop);
        intent.putExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", editMode.ordinal());
        launcher.startActivity(intent);
    }

    /**
     * Alias of this, used as the Context or Activity in dialogs and launch calls.
     */
    RwStopScreen screen;

    RwStop stop;
    ActivityEditMode editMode;
    ActionBar actionBar;

    MenuItem okayItem;
    LinearLayout buttonBar, locationButton;
    EditText nameField, noteField, durationField, phoneField;
    TextView nameRequiredLabel, itineraryLabel;
    ImageButton phoneButton, textButton;

    /**
     * The watchers are created during field initialisation, before onCreate has found any views,
     * and are attached to their fields there.
     */
    private TextWatcher nameWatcher = new NameWatcher(this);
    private TextWatcher noteWatcher = new NoteWatcher(this);
    private TextWatcher phoneWatcher = new PhoneWatcher(this);
    private TextWatcher durationWatcher = new DurationWatcher(this);

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.screen = this;

        Intent intent = getIntent();

        // A missing extra defaults to ordinal 0, which is the first ActivityEditMode constant.
        editMode = ActivityEditMode.values()[intent.getIntExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", 0)];

        stop = intent.getParcelableExtra("RwRouteStop");

        actionBar = getActionBar();
        // The Up button arrives as android.R.id.home in onOptionsItemSelected and leads to
        // confirmExit(true).
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setContentView(R.layout.stop_screen);

        buttonBar = (LinearLayout)findViewById(R.id.btnBar);
        locationButton = (LinearLayout)findViewById(R.id.btnLocation);
        locationButton.setOnClickListener(this);

        nameField = (EditText)findViewById(R.id.txtName);
        nameRequiredLabel = (TextView)findViewById(R.id.lblRequiredName);
        nameField.addTextChangedListener(nameWatcher);
        durationField = (EditText)findViewById(R.id.txtDuration);
        durationField.addTextChangedListener(durationWatcher);
        itineraryLabel = (TextView)findViewById(R.id.lblItinerary);
        noteField = (EditText)findViewById(R.id.txtNote);
        noteField.addTextChangedListener(noteWatcher);

        phoneField = (EditText)findViewById(R.id.txtPhone);
        phoneField.addTextChangedListener(phoneWatcher);

        phoneButton = (ImageButton)findViewById(R.id.imgPhone);
        phoneButton.setOnClickListener(this);

        textButton = (ImageButton)findViewById(R.id.imgText);
        textButton.setOnClickListener(this);

        // A stop in the saved state replaces the one from the intent.
        if( savedInstanceState != null && savedInstanceState.containsKey("RwRouteStop") )
        {
            stop = savedInstanceState.getParcelable("RwRouteStop");
        }

        // Without a site there is no location to open, so the button is removed from the layout.
        // onClick checks the site as well.
        if( stop != null && stop.site == null )
        {
            this.locationButton.setVisibility(View.GONE);
        }

        populateFields();
    }

    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
        }
        catch (Exception e)
        {
            ErrorLogger.log("RwStopScreen", "onPause", e, 0);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        RwApp.instance.registerScreen("RwStopScreen", this.screen);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A null stop is not saved, so a recreated screen falls back to the stop in the launch
        // intent.
        if( this.stop != null )
        {
            outState.putParcelable("RwRouteStop", stop);
        }
    }

    @Override
    public void onBackPressed()
    {
        // In AddMode, Back asks to save or discard; exiting then finishes instead of going home.
        if( editMode == ActivityEditMode.AddMode )
        {
            confirmExit(false);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Without a session route no menu is inflated, okayItem stays null and the menu is empty.
        // updateVisibility handles the null item.
        RwRoute route = RwApp.session.route;

        if( route != null )
        {
            getMenuInflater().inflate(R.menu.okay_cancel_overflow, menu);

            okayItem = menu.findItem(R.id.menuOkay);

            MenuItem item = menu.findItem(R.id.overflowMenu);
            SubMenu overflow = item.getSubMenu();
            // Removes whatever the menu resource placed in the overflow, so it holds only the
            // items added below.
            overflow.clear();

            MenuHelper.addItem(overflow, 0, R.id.menu_untarget, R.string.route_remove_from_active_route, R.drawable.ic_action_remove, 0, 2);

            if( editMode == ActivityEditMode.EditMode )
            {
                MenuHelper.addItem(overflow, 0, R.id.menu_nav, R.string.locNavigate, R.drawable.ic_action_navigate, 1, 2);
                MenuHelper.addItem(overflow, 0, R.id.menu_checkin, R.string.locCheckIn, R.drawable.icc_check, 2, 2);
            }

            // A complete stop offers only Mark Incomplete. An incomplete stop on an unlocked route
            // offers Mark Basic if the route contains it, or Mark Final if not. A locked route
            // adds neither.
            if( this.stop != null )
            {
                if (this.stop.complete)
                {
                    MenuHelper.addItem(overflow, 0, R.id.menu_stopMarkIncomplete, R.string.stop_mark_incomplete, R.drawable.ic_action_undo, 1, 0);
                }
                else
                {
                    if( !route.locked )
                    {
                        if( route.contains(stop) )
                        {
                            MenuHelper.addItem(overflow, 0, R.id.menu_stopMarkBasic, R.string.stopMarkBasic, R.drawable.ic_action_playback_stop, 2, 0);
                        }
                        else
                        {
                            MenuHelper.addItem(overflow, 0, R.id.menu_stopMarkFinal, R.string.stopMarkFinal, R.drawable.ic_action_playback_stop, 3, 0);
                        }
                    }
                }
            }
        }

        updateVisibility();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The stop actions return false after running, while Okay, Cancel, home and Delete return
        // true. Any other id goes to the superclass.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.menu_stopRemove:
            case R.id.menu_untarget:

                AccountActions.removeFromRoute(RwApp.instance.database, RwApp.session.route, stop, "RwStopScreen");
                finish();
                handled = false;
                break;


            case R.id.menu_stopMarkBasic:

                AccountActions.markBasic(RwApp.instance.database, RwApp.session.route, stop, "RwStopScreen");
                handled = false;
                break;

            case R.id.menu_stopMarkFinal:

                AccountActions.markFinal(RwApp.instance.database, RwApp.session.route, stop, "RwStopScreen");
                handled = false;
                break;

            case R.id.menu_stopMarkIncomplete:

                AccountActions.markIncomplete(RwApp.instance.database, stop, "RwStopScreen");
                handled = false;
                break;


            case R.id.menu_nav:

                // Saved before navigating so that edits made on this screen are stored before the
                // screen finishes.
                saveStop();
                AccountActions.navigate(this.screen, RwApp.instance.database, stop, "RwStopScreen");
                finish();
                handled = false;
                break;


            case R.id.menu_checkin:

                AccountActions.checkIn(this, RwApp.instance.database, RwApp.session.route, stop, "RwStopScreen");
                handled = false;
                break;


            case R.id.menuOkay:

                saveStop();
                finish();
                break;


            case R.id.menuCancel:

                confirmExit(false);
                break;


            case android.R.id.home:

                confirmExit(true);
                break;


            case R.id.menuDelete:

                stop.confirmDelete(screen, getString(R.string.txtConfirmDelete),
                        getString(R.string.stopDeleteWarning), true);
                break;


            default:

                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * finishStop runs before persist, so the stored record reflects whatever finishStop changes on
     * the stop.
     */
    final void saveStop()
    {
        stop.finishStop();
        stop.persist(RwApp.instance.database);
    }

    /**
     * In AddMode a dialog offers Cancel, which closes it and stays on the screen, plus Delete and
     * Save listeners that both receive goHome. In any other mode the screen exits at once.
     */
    private void confirmExit(boolean goHome)
    {
        if( editMode == ActivityEditMode.AddMode )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(screen);

            builder.setTitle(getString(R.string.txtConfirmDelete));
            builder.setTitle(getString(R.string.txtSavePrompt));
            builder.setIcon(R.drawable.icg_content_discard);
            builder.setMessage(getString(R.string.txtSaveConfirm));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setNeutralButton(getString(R.string.txtDelete), new DiscardClickListener2(this, goHome));
            builder.setPositiveButton(getString(R.string.txtSave), new SaveClickListener2(this, goHome));
            builder.create();
            builder.show();
        }
        else
        {
            exitScreen(goHome);
        }
    }

    /**
     * goHome true returns to the home screen through RwHome; false just finishes this activity.
     */
    void exitScreen(boolean goHome)
    {
        if( goHome )
        {
            RwHome.goHome(this.screen);
        }
        else
        {
            this.screen.finish();
        }
    }

    /**
     * A name needs at least three characters. "Bo" shows the required label, hides the button bar
     * and hides Okay; "Bob" reverses all three.
     */
    public void updateVisibility()
    {
        String name = null;

        if( stop != null )
        {
            name = stop.name;
        }

        boolean hasName = (name != null && name.length() >= 3);

        nameRequiredLabel.setVisibility(hasName ? View.GONE : View.VISIBLE);

        // INVISIBLE rather than GONE keeps the button bar's space in the layout, so the screen
        // does not shift when the name becomes valid.
        int vis = hasName ? View.VISIBLE : View.INVISIBLE;

        buttonBar.setVisibility(vis);

        if( okayItem != null )
        {
            okayItem.setVisible(hasName);
        }
    }

    void populateFields()
    {
        if( stop != null )
        {
            // The action bar title shows the stop name as it was when the fields were filled; the
            // name field holds it for editing.
            this.screen.actionBar.setTitle(stop.name);
            nameField.setText(stop.name);
            // The numeric duration is shown as text; for example 0 becomes "0".
            durationField.setText(String.valueOf(stop.duration));
            noteField.setText(stop.note);
            phoneField.setText(stop.phone);
            itineraryLabel.setText(stop.getItinerary());
        }
    }

    @Override
    public void onClick(View view)
    {
        // Each check is a separate if; the location button opens the stop's site in edit mode only
        // when the site exists.
        if( view == locationButton && stop.site != null )
        {
            RwLocationScreen.launch(this.screen, stop.site, ActivityEditMode.EditMode);
        }

        if( view == phoneButton )
        {
            RwSite site = null;

            if( stop.site != null )
            {
                // The stop's site is handed on through RwSite.copyOf. With no site, null is passed
                // to the PIN builder and the call action.
                site = RwSite.copyOf(stop.site);
            }

            // The PIN comes from the stop and the possibly null site, and is passed along with the
            // call.
            String pin = RwPin.buildPin(this.stop, site);
            AccountActions.call(this.screen, RwApp.instance.database, site, pin, "RwStopScreen");
        }

        if( view == textButton )
        {
            RwSite site = null;

            if( stop.site != null )
            {
                site = RwSite.copyOf(stop.site);
            }

            // Texting uses the phone number stored on the stop, not a value read from phoneField
            // here.
            AccountActions.text(this.screen, RwApp.instance.database, site, stop.phone, "RwStopScreen");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
