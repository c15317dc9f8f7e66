/*
 * Shows one site in a three-tab screen, lets the user save, discard, delete or relocate it, and
 * keeps the action bar tabs and the swipe pager in step through two listeners. The site and an
 * edit mode arrive in the launching intent. A saved copy of the site, the selected tab and a
 * geocoded flag are restored from the saved state. In add mode without a prior geocode, onCreate
 * starts a reverse geocode when a latitude is set, or an address lookup otherwise. validate
 * controls the okay menu item and the exit prompt, and save stores the site and may link a new
 * site to the checked-out route.
 */
package com.talmeza.android.ui;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talmeza.android.AccountActions;
import com.talmeza.android.ActivityEditMode;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.data.AddressResolver;
import com.talmeza.android.data.GeocodeTask;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;

import java.util.Objects;
import java.util.UUID;

public class RwLocationScreen extends Activity {

    /**
     * Holds this activity so the anonymous listeners and dialog handlers can pass it to helpers;
     * it is assigned at the top of onCreate, before anything uses it.
     */
    RwLocationScreen self;
    ViewPager pager;
    LocationPagerAdapter pagerAdapter;
    ActionBar actionBar;
    /**
     * Read from the intent as an ActivityEditMode ordinal. save switches it to EditMode, so a
     * later back press, cancel or up after saving leaves without the save prompt.
     */
    ActivityEditMode editMode;
    RwSite site;
    /**
     * Null until onCreateOptionsMenu runs, which is why validate checks it before changing its
     * visibility.
     */
    MenuItem okayMenuItem;
    /**
     * Saved and restored with the instance state; when true, onCreate skips both the reverse
     * geocode and the address lookup in add mode.
     */
    boolean geocoded = false;

    /**
     * Records the screen name in the session, then starts the screen with the site as a parcelable
     * extra and the edit mode as its ordinal, under the same keys onCreate reads back.
     */
    public static void launch(Activity activity, RwSite site, ActivityEditMode editMode){

        //register screen
        RwApp.session.currentScreen = "RwLocationScreen";

        //launch
        Intent nextScreen = new Intent(activity, RwLocationScreen.class);

        //add the site before launch
        nextScreen.putExtra("RwLocation", site);

        //pass in edit mode
        nextScreen.putExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", editMode.ordinal());

        activity.startActivity(nextScreen);
    }

    /**
     * Loads the site through RwSite.fromId and opens it exactly as launch does.
     */
    public static void launchById(Activity activity, UUID anchorRowId, ActivityEditMode editMode){
        RwSite loc = RwSite.fromId(anchorRowId);
        launch(activity, loc, editMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        self = this;

        setContentView(R.layout.location_screen);

        //create tab pager
        pagerAdapter = new LocationPagerAdapter(this, getFragmentManager());

        // The page change listener set here writes to actionBar, which is only assigned in
        // setupTabs at the end of onCreate, so that call must stay in onCreate.
        pager = (ViewPager)this.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageChangeListener);

        // get our data objects from the intent or the savedinstancestate bundle
        int index = -1;
        Intent intent = getIntent();

        site = intent.getParcelableExtra("RwLocation");

        // A missing extra yields ordinal 0, so the mode falls back to the first ActivityEditMode
        // constant; an ordinal past the last constant would throw an index exception.
        editMode = ActivityEditMode.values()[intent.getIntExtra("com.talmeza.android.data.RwConstants.ACTIVITY_EditMode", 0)];

        // The saved copy wins; the site from the intent is used only when no copy was saved.
        if (savedInstanceState != null) {

            // The saved tab index goes to setupTabs; without saved state it stays -1 and no tab is
            // selected explicitly.
            index = savedInstanceState.getInt("index");
            geocoded = savedInstanceState.getBoolean("geocoded");

            if(savedInstanceState.getParcelable("RwLocation") != null){
                site = savedInstanceState.getParcelable("RwLocation");
            }
        }

        //determine coordinates if we can
        if(editMode == ActivityEditMode.AddMode && !geocoded){

            // Only a latitude of exactly 0 counts as no coordinates: latitude 51.5 with longitude
            // 0 still goes to the reverse geocode, while latitude 0 falls through to the address
            // branch.
            if(site.latitude != 0) {
                //we have coordinates, so try a reverse gecode
                String coordinates = CoordinateFormat.formatCoordinates(site.latitude, site.longitude);
                // requireNonNull makes a missing resolver instance fail here with a
                // NullPointerException rather than later inside the task.
                GeocodeTask task = new GeocodeTask(Objects.requireNonNull(AddressResolver.getInstance()), self, coordinates);
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (site.address != null && !site.address.isEmpty()){
                //we have a mailing address, so try to resolve the location
                AddressResolver.resolveAddress(self, site.address);
            }
        }

        // setup tabs
        setupTabs(index);

    }

    /**
     * Moves the pager to the tapped tab's position, then asks the fragment that the adapter gives
     * back for that position to take focus.
     */
    ActionBar.TabListener tabListener = new ActionBar.TabListener() {

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {

           pager.setCurrentItem(tab.getPosition());

            //force fragment get Focus
            int tabNum = tab.getPosition();
            LocationPagerAdapter adapter = pagerAdapter;
            Fragment f = adapter.getItem(tabNum);

            // Focus is requested only when the adapter returned a fragment whose view has already
            // been created.
            if(f != null && f.getView() != null){
                f.getView().requestFocus();
            }
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) { }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) { }
    };

    /**
     * Mirrors tabListener: a swipe selects the tab at the same position, just as a tab tap moves
     * the pager, so tab and page indices must line up one to one.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // When swiping between pages, select the
            // corresponding tab.
            actionBar.setSelectedNavigationItem(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) { }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    };

    /**
     * Any exception from the superclass pause is logged under this class and method name and
     * swallowed, so pausing does not end in a crash.
     */
    @Override
    public void onPause() {

        try{

            super.onPause();

        }catch(Exception e){
            ErrorLogger.log("RwLocationScreen","onPause", e, 0);
        }
    }

    /**
     * Registers this instance with the session on every resume, while launch only records the
     * screen name before starting.
     */
    @Override
    public void onResume() {

        super.onResume();

        //register screen
        RwApp.session.registerScreen("RwLocationScreen", self);

    }

    /**
     * Stores the selected tab index, the geocoded flag and the site when present, under the keys
     * onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        //workaround entry, written before the state is saved
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("index", getActionBar().getSelectedNavigationIndex());
        savedInstanceState.putBoolean("geocoded", geocoded);

        if(site != null){
            savedInstanceState.putParcelable("RwLocation", site);
        }
    }

    /**
     * In add mode, back goes through the save prompt instead of leaving at once; in other modes, a
     * failure in the default back handling is logged and swallowed.
     */
    @Override
    public void onBackPressed() {
        if(editMode == ActivityEditMode.AddMode){
            confirmExit(false);
        }else {
            try {

                super.onBackPressed();

            } catch (Exception e) {
                ErrorLogger.log("RwLocationScreen", "onBackPressed", e, 1);
            }
        }
    }

    /**
     * Puts the action bar in tab mode with an up button and three tabs in fixed order; that order
     * must match the pager's pages, because both listeners map tab to page by position.
     */
    private void setupTabs(int index){

        actionBar=this.getActionBar();

        //setup home title bar
        //show back menu
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.addTab(
                actionBar.newTab().setText(this.getString(R.string.stop_details))
                        .setTabListener(tabListener));

        actionBar.addTab(
                actionBar.newTab().setText(this.getString(R.string.stop_availability))
                        .setTabListener(tabListener));

        actionBar.addTab(
                actionBar.newTab().setText(this.getString(R.string.locActivityTitle))
                        .setTabListener(tabListener));


        //change the app title to the name of the site
        if(site != null) {
            // A null or empty name leaves the action bar's existing title in place.
            if (site.name != null && !site.name.isEmpty()) {

                actionBar.setTitle(site.name);
            }
        }

        // Selecting the restored tab also fires tabListener, which moves the pager to the matching
        // page.
        if(index != -1){
            actionBar.setSelectedNavigationItem(index);
        }
    }

    /**
     * Request code 1 is handled as a location result. Coordinates missing from the extras default
     * to 0, which validate treats as unset. They are applied only when the id parsed from
     * LocationId equals this site's id, so a result for another site is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){

                double latitude = data.getDoubleExtra("Latitude", 0);
                double longitude = data.getDoubleExtra("Longitude", 0);
                String stopId = data.getStringExtra("LocationId");

                String siteId = CoordinateFormat.parseId(stopId);

                if(siteId.equals(self.site.id)) {
                    self.site.latitude = latitude;
                    self.site.longitude = longitude;
                }
            }
        }
    }

    /**
     * Keeps the okay item so validate can show or hide it and adds the manual adjust-location
     * entry to the overflow only. It then runs validate once so the okay item starts out in the
     * right state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        //inflate our menu
        inflater.inflate(R.menu.okay_cancel_delete, menu);

        okayMenuItem = menu.findItem(R.id.menuOkay);

        //add the locate menu item manually
        MenuItem menuItem;
        menuItem = menu.add(Menu.NONE, R.id.menu_adjust, Menu.NONE, R.string.locAdjustLocationManually);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setIcon(R.drawable.icg_device_access_location_searching);

        validate();

        return true;
    }

    /**
     * Returns true only when a site exists, its name has at least 3 characters and neither
     * coordinate is exactly 0. For example, "Dock" at 40.7, -74.0 passes, while "AB", or a
     * longitude of 0, fails. The result also sets the okay item's visibility. On an exception, it
     * is logged and the value of test reached so far is returned.
     */
    public boolean validate(){

        boolean test = false;

        try {

            boolean validName = false;
            boolean validCoords = false;

            if (site != null) {
                //check if name is set
                if(site.name != null && site.name.length() >= 3) {
                    validName = true;
                }

                //check if coordinates are set
                if(site.latitude != 0.0 && site.longitude != 0.0) {
                    validCoords = true;
                }

            }

            if(validName && validCoords) {
                test = true;
            }else{
                test = false;
            }

            if (okayMenuItem != null) {
                okayMenuItem.setVisible(test);
            }
        }catch(Exception e) {
            ErrorLogger.log("RwLocationScreen", "validate", e, 0);
        }

        return test;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        boolean handled;

        switch (item.getItemId()) {

            case R.id.menu_adjust: //Locate Stop

                //user is editing,  so register the row
                self.site.registerEdit(RwApp.session.dataContext, true);

                //launch the geo locator
                RwGeoLocator.launch(self,
                        self.site.id, //parent Id
                        self.site.name,  //item Name
                        self.site.latitude, self.site.longitude); //lat, lon

                handled = true;
                break;

            case R.id.menuOkay: //Save
                // Saves and finishes without a prompt; this item is visible only while validate
                // passes.
                save();
                this.finish();
                handled = true;
                break;

            case R.id.menuCancel: //Cancel

                confirmExit(false);

                handled = true;
                break;

            // The site shows the confirmation and sets the delete flag itself; this handler does
            // not finish the screen.
            case R.id.menuDelete: //Delete
                //this will set the delete flag

                site.confirmDelete(self, getString(R.string.txtConfirmDelete), getString(R.string.locDeleteWarning), true);

                handled = true;
                break;

            // The up button uses the same exit logic as cancel but returns to the home screen
            // instead of just finishing.
            case android.R.id.home: //Go Home
                confirmExit(true);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Outside add mode, leaves at once without saving. In add mode, shows a prompt built from
     * validate: a valid site gets Save, Delete and Cancel, while an invalid one gets the
     * required-fields message with only Delete and Cancel. Cancel just dismisses the prompt.
     * Delete discards the site and Save saves it, and both then leave through finishOrGoHome.
     */
    private void confirmExit(final boolean exitToHome){

        //if a user is adding a new record (not edit mode)
        if(editMode == ActivityEditMode.AddMode){

            //check if we have minumum information to save
            String saveMessage;
            int iconResID;
            boolean canSave = validate();

            if(canSave){
                saveMessage = getString(R.string.txtSaveConfirm);
                iconResID = R.drawable.icg_content_save;
            }else{
                saveMessage = getString(R.string.txtReqFields);
                iconResID = R.drawable.icg_content_discard;
            }

            //then present the user with a prompt
            AlertDialog.Builder saveDialog = new AlertDialog.Builder(self);

            //icon
            saveDialog.setTitle(getString(R.string.txtSavePrompt));
            saveDialog.setIcon(iconResID);
            saveDialog.setMessage(saveMessage);

            //handle cancel
            saveDialog.setNegativeButton(android.R.string.cancel, null);


            //handle neutral
            saveDialog.setNeutralButton(getString(R.string.txtDelete),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            //user intentionally rolled back the save, delete
                            site.discard(self);
                            finishOrGoHome(exitToHome);

                        }
                    });


            if(canSave) {
                //handle positive
                saveDialog.setPositiveButton(getString(R.string.txtSave),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                //user wants to save current work
                                save();

                                //and then navigate away
                                finishOrGoHome(exitToHome);

                            }
                        });
            }


            saveDialog.create();
            saveDialog.show();

        } else {
            //edit mode
            //just navigate
            finishOrGoHome(exitToHome);
        }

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

    /**
     * Does nothing without a site. Add mode saves through the overload with false and other modes
     * through the one-argument save; editMode becomes EditMode first, so later exits skip the save
     * prompt. A site still flagged isNew is then linked to the checked-out route when one exists
     * and AccountActions reports action 1 enabled. The flag is cleared only in that case.
     */
    public void save(){

        if(this.site != null){

            // Read before saving; the route link further down uses this same reference.
            RwRoute checkedOutRoute = RwApp.routes.checkedOutRoute;

            //see if this is an insert
            boolean isInsert = false;
            if(editMode == ActivityEditMode.AddMode){
                isInsert = true;
            }

            //switch to edit mode once saved
            self.editMode = ActivityEditMode.EditMode;

            //save the site
            if(isInsert){
                this.site.save(RwApp.session.dataContext, false);
            }else {
                this.site.save(RwApp.session.dataContext);
            }

            //if this is new, and we have a checked out route,
            //then add it to the route and save
            if(this.site.isNew){

                if(checkedOutRoute != null) {

                    if(AccountActions.isActionEnabled(1)){
                        //link site to route and save
                        AccountActions.linkSiteToRoute(RwApp.session.dataContext, checkedOutRoute, this.site, "RwLocationScreen");
                        this.site.isNew = false;
                    }
                }
            }

        }


    }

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
