/*
 * Drives the favourites, opening-hours, schedule and history screens end to end under Robolectric.
 * Each test starts from an RwHome opened logged in through JobTestSupport, clicks through drawer
 * entries, action sheets and dialogs, and then checks the stored RwSite, RwSchedule and RwHistory
 * records directly. Robolectric does not launch the screens that are started by intent. Tests
 * therefore read the next started intent from the shadow activity and build that activity
 * themselves, handing any result back to home by hand. The helpers wait on the main looper, find
 * rows by title, turn a screen through Parcels, and back a GoogleMap with reflective proxies.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talmeza.android.JobTestSupport.field;
import static com.talmeza.android.JobTestSupport.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.arch.RwItemEntry;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.RwHistEdit;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwSchedEdit;
import com.talmeza.android.ui.RwSearchScreen;
import com.talmeza.android.ui.RwSiteEdit;
import com.talmeza.android.ui.RwSiteHistList;
import com.talmeza.android.ui.RwSiteHoursEdit;
import com.talmeza.android.ui.RwSiteHoursList;
import com.talmeza.android.ui.pickers.RwLocationPicker;
import com.talmeza.android.utils.RwImgUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Favourites, opening hours, a favourite's history, schedules and history (J51-J59), each from
 * RwHome logged in against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteJobsTest {

    /**
     * A fresh home is opened before each test. The drawer, sheet and list helpers look their
     * fragments up through its fragment manager.
     */
    private RwHome home;

    @BeforeClass
    public static void backend() throws Exception {
        // This runs once for the whole class, before any home is opened, because openHomeLoggedIn
        // needs it running to log in.
        JobTestSupport.startBackend();
    }

    @Before
    public void openHome() throws Exception {
        // A new logged-in home is built for every test, so fragments and dialogs left by one test
        // are not reused by the next.
        home = JobTestSupport.openHomeLoggedIn().get();
    }

    // ---------------------------------------------------------------- favourites

    @Test
    public void j51_favouritesListFiltersSortsAndOpensTheActionSheet() throws Exception {
        // The names are chosen so that sorting by name puts Alpha Bakery first, whatever order the
        // list starts in.
        site("Zulu Depot", 41.50, -81.69);
        site("Alpha Bakery", 41.51, -81.70);
        // The count includes any favourites already stored, so the wait is for the whole list and
        // not just these two.
        int n = RwSite.getSites().size();
        RecyclerView list = recycler(drawer("RwSiteList"), n);

        ((Fragment) home.getFragmentManager().findFragmentByTag("RwSiteList"))
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_sort_by_name));
        // The list is looked up again after the sort, so the wait runs against the list the
        // fragment now shows.
        list = recycler(drawer("RwSiteList"), n);
        assertEquals("Alpha Bakery", rowTitle(list, 0));
        // Sorting by name is expected to store 0 under the last-site-sort preference key. The
        // default of -1 makes a missing key fail the check.
        assertEquals(0, RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastSiteSort", -1));

        SearchView search = field(home.getFragmentManager().findFragmentByTag("RwSiteList"), "_searchView");
        if (search == null) {                     // the options menu was not built yet
            // Invalidating the options menu and idling builds the menu, and building the menu is
            // what fills _searchView.
            home.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            search = field(home.getFragmentManager().findFragmentByTag("RwSiteList"), "_searchView");
        }
        // Passing false submits nothing, so the filter must react to the text change alone. Only
        // Zulu Depot matches "zulu" among the two, and the single remaining row shows the match
        // ignores case.
        search.setQuery("zulu", false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());

        // Tapping the one remaining row opens RwSiteView as a DialogFragment. Its dialog text is
        // searched for the name, to show the sheet belongs to the tapped favourite.
        row(list, 0).performClick();
        ShadowLooper.idleMainLooper();
        Fragment sheet = home.getFragmentManager().findFragmentByTag("RwSiteView");
        assertNotNull("the favourite's action sheet did not open", sheet);
        assertTrue(text(((android.app.DialogFragment) sheet).getDialog().getWindow().getDecorView()).contains("Zulu Depot"));
    }

    @Test
    public void j52_addAFavouriteFromTheSearchScreenAndAskBeforeSavingTheSameAddressTwice() throws Exception {
        Fragment siteList = drawer("RwSiteList");
        // The list's add button does not add anything directly. It starts RwSearchScreen, which
        // the test builds from the captured intent.
        siteList.getView().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwSearchScreen.class.getName(), next.getComponent().getClassName());
        RwSearchScreen search = Robolectric.buildActivity(RwSearchScreen.class, next).setup().get();

        // Picks a geocoded result and adds it. cleveland() counts stored favourites whose address
        // mentions Cleveland, so a count of one means exactly one was saved.
        pickFirstResult(search, "Cleveland");
        search.findViewById(R.id.btnAddSite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, cleveland());

        // The same search again: adding an address that is already saved must bring up a prompt
        // instead of saving a second copy.
        pickFirstResult(search, "Cleveland");
        search.findViewById(R.id.btnAddSite).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dupe = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no duplicate prompt", dupe.isShowing());
        // Declining the prompt must leave the count at one. The looper is idled twice so that work
        // posted during the first pass also runs.
        dupe.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        assertEquals(1, cleveland());
    }

    private static int cleveland() {
        // Counts by address text and skips favourites whose address is null.
        int n = 0;
        for (RwSite s : RwSite.getSites())
            if (s._address != null && s._address.contains("Cleveland")) n++;
        return n;
    }

    @Test
    public void j53_editAFavouriteFromItsSheetSavesTheNewNameAndRequiresOne() throws Exception {
        RwSite site = site("Old Name", 41.50, -81.69);
        // Edit on the sheet starts RwSiteEdit. The test builds that screen from the started
        // intent.
        openSheet(site).findViewById(R.id.btnEdit).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwSiteEdit.class.getName(), next.getComponent().getClassName());
        RwSiteEdit edit = Robolectric.buildActivity(RwSiteEdit.class, next).setup().get();

        EditText name = edit.findViewById(R.id.txtName);
        // Validation runs as the text changes. An empty name sets an error on the field at once,
        // and a real name clears it.
        name.setText("");
        assertNotNull("an empty name is accepted", name.getError());
        name.setText("New Name");
        assertNull(name.getError());
        // Okay saves and finishes the screen. find reads the favourite back by id, so the check is
        // on what was stored, not on the object in hand.
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        assertTrue(edit.isFinishing());
        assertEquals("New Name", find(site)._name);
    }

    @Test
    public void j53_aVisitTimeAndColourPickedBeforeTheScreenTurnsAreSaved() throws Exception {
        RwSite site = site("Long Visit", 41.50, -81.69);
        openSheet(site).findViewById(R.id.btnEdit).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // delivered gives the screen a Parcel copy of the intent, as the system would, so the
        // screen shares no objects with the intent the sheet built.
        ActivityController<RwSiteEdit> screen = Robolectric.buildActivity(RwSiteEdit.class, delivered(started)).setup();

        screen.get().findViewById(R.id.btnSvcTime).performClick();
        ShadowLooper.idleMainLooper();
        // The service-time picker is a DialogFragment tagged RwServiceTimePicker. The test checks
        // optDefault, types 25 and confirms, so 25 is the service time expected after saving.
        Dialog picker = ((android.app.DialogFragment) screen.get().getFragmentManager().findFragmentByTag("RwServiceTimePicker")).getDialog();
        ((android.widget.CompoundButton) picker.findViewById(R.id.optDefault)).setChecked(true);
        ((EditText) picker.findViewById(R.id.txtSvcTime)).setText("25");
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.get().findViewById(R.id.rowColorEdit).performClick();
        ShadowLooper.idleMainLooper();
        // Clicking palette position 2 picks the third entry of RwImgUtils.getColorPickerItems(),
        // which is the colour checked after saving.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();

        // Until okay is pressed, both picks exist only in the open screen. They can survive the
        // turn only by being put into the saved state and restored from it.
        RwSiteEdit edit = turned(screen, started);           // before saving
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        assertEquals(25, find(site).getSvcTime());
        assertEquals(RwImgUtils.getColorPickerItems().get(2), find(site)._baseColor);
    }

    @Test
    public void j54_deleteAFavouriteFromItsSheetAfterConfirming() throws Exception {
        RwSite site = site("Gone Soon", 41.50, -81.69);
        // Delete asks first. Confirming with the positive button and idling twice lets the delete
        // and any follow-up posts finish before find checks that the favourite is gone.
        openSheet(site).findViewById(R.id.btnDelete).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        assertNull(find(site));
    }

    @Test
    public void driversAreRefusedDeletingAFavourite() throws Exception {
        RwSite site = site("Dispatcher's", 41.50, -81.69);
        // User type 1 makes isDriver true. Delete then shows a message telling the driver to
        // contact the dispatcher, and the favourite stays stored.
        com.talmeza.android.utils.RwPrefUtils.setUserType(1);
        openSheet(site).findViewById(R.id.btnDelete).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(RwApp.current.getString(R.string.txtContactDispatcher)));
        assertNotNull(find(site));
    }

    @Test
    public void j55_relocateAFavouritesPinFromItsSheet() throws Exception {
        RwSite site = site("Pin Here", 41.50, -81.69);
        // The action is found by its label text in the sheet's grid, not by its position.
        clickAction(openSheet(site), R.string.locAdjustLocationManually);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwLocationPicker.class.getName(), next.getComponent().getClassName());
        RwLocationPicker picker = Robolectric.buildActivity(RwLocationPicker.class, next).setup().get();

        // A one-element array lets the lambdas in mapStandIn and this test share the camera
        // centre.
        LatLng[] centre = {null};
        try {
            picker.onMapReady(mapStandIn(centre));   // what MapFragment.getMapAsync hands over once the map is up
            assertEquals(41.50, centre[0].latitude, 1e-9);   // opened on the favourite
            centre[0] = new LatLng(41.4847, -81.7031);       // the user pans the map
            // After centre[0] changes, onCameraMove is called so the picker can read the camera
            // again. The proxied map answers getCameraPosition from centre[0], and the coordinates
            // saved on okay are the ones checked below.
            picker.onCameraMove();
            shadowOf(picker).clickMenuItem(R.id.menuOkay);
        } finally {
            // Runs in finally, so CameraUpdateFactory's static field zza is cleared even when an
            // assertion in the try block fails and later tests do not start with it set.
            Field f = CameraUpdateFactory.class.getDeclaredField("zza");
            f.setAccessible(true);
            f.set(null, null);
        }
        assertTrue(picker.isFinishing());
        // Both coordinates are compared within 1e-9, so the panned values must be stored as given.
        assertEquals(41.4847, find(site)._latitude, 1e-9);
        assertEquals(-81.7031, find(site)._longitude, 1e-9);
    }

    @Test
    public void j56_addEditAndDeleteOpeningHours() throws Exception {
        RwSite site = site("Open Late", 41.50, -81.69);
        clickAction(openSheet(site), R.string.locViewAvail);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwSiteHoursList.class.getName(), next.getComponent().getClassName());
        RwSiteHoursList hours = Robolectric.buildActivity(RwSiteHoursList.class, next).setup().get();

        // The add button opens RwSiteHoursEdit. The test fills in a name and toggles Saturday,
        // then saves.
        hours.findViewById(R.id.fab).performClick();
        Intent editIntent = shadowOf(hours).getNextStartedActivity();
        assertEquals(RwSiteHoursEdit.class.getName(), editIntent.getComponent().getClassName());
        RwSiteHoursEdit edit = Robolectric.buildActivity(RwSiteHoursEdit.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.txtName)).setText("Mondays");
        ((ToggleButton) edit.findViewById(R.id.btnSchedSat)).performClick();
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        // Read back from storage by site id: exactly one schedule, with the typed name and
        // Saturday in its day set.
        List<RwSchedule> saved = RwSchedule.getWeeklySchedulesRaw(site._siteId);
        assertEquals(1, saved.size());
        assertEquals("Mondays", saved.get(0)._name);
        assertTrue(saved.get(0).getDowSet().contains(RwSchedule.DaysOfWeek.Saturday));

        ListView rows = hours.findViewById(android.R.id.list);
        // The list fills asynchronously, so the wait polls until its adapter shows the one saved
        // row.
        JobTestSupport.idleUntil("hours row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping a row opens a menu dialog. Item 1 of that menu leads to a confirmation, and its
        // positive button removes the opening hours, leaving zero stored.
        menu.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, RwSchedule.getWeeklySchedulesRaw(site._siteId).size());
    }

    @Test
    public void j56_dayTogglesSetBeforeTheScreenTurnsAreSavedWithTheOpeningHours() throws Exception {
        RwSite site = site("Weekend Too", 41.50, -81.69);
        clickAction(openSheet(site), R.string.locViewAvail);
        RwSiteHoursList hours = Robolectric.buildActivity(RwSiteHoursList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        hours.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(hours).getNextStartedActivity();
        ActivityController<RwSiteHoursEdit> screen = Robolectric.buildActivity(RwSiteHoursEdit.class, delivered(started)).setup();
        ((ToggleButton) screen.get().findViewById(R.id.btnSchedSat)).performClick();

        RwSiteHoursEdit edit = turned(screen, started);      // before saving
        // The toggle is checked on the rebuilt screen first, so a failure shows whether Saturday
        // was lost in the turn or in the save.
        assertTrue(((ToggleButton) edit.findViewById(R.id.btnSchedSat)).isChecked());
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        List<RwSchedule> saved = RwSchedule.getWeeklySchedulesRaw(site._siteId);
        assertEquals(1, saved.size());
        assertTrue("Saturday was lost", saved.get(0).getDowSet().contains(RwSchedule.DaysOfWeek.Saturday));
    }

    @Test
    public void j57_manualCheckInAddsToTheFavouritesHistoryAndRowDeleteRemovesIt() throws Exception {
        RwSite site = site("Visited", 41.50, -81.69);
        clickAction(openSheet(site), R.string.locViewActs);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwSiteHistList.class.getName(), next.getComponent().getClassName());
        RwSiteHistList hist = Robolectric.buildActivity(RwSiteHistList.class, next).setup().get();
        ListView rows = hist.findViewById(android.R.id.list);
        // Waits for the first load, so the later count of one is not confused with an empty list
        // that is still loading.
        JobTestSupport.idleUntil("history loaded", () -> rows.getAdapter() != null);

        // Add check-in records a visit and also starts RwHistEdit. The test only checks that
        // intent, without opening the screen, and then waits for the new row to appear.
        hist.findViewById(R.id.btnAddCheckIn).performClick();
        assertEquals(RwHistEdit.class.getName(), shadowOf(hist).getNextStartedActivity().getComponent().getClassName());
        JobTestSupport.idleUntil("check-in row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // siteHistory counts entries from storage whose site id matches, not the rows in the list.
        assertEquals(1, siteHistory(site).size());

        rows.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, siteHistory(site).size());
    }

    // ---------------------------------------------------------------- schedules

    @Test
    public void j58_createRenameAndDeleteASchedule() throws Exception {
        Fragment list = drawer("RwScheduleList");
        // The add button creates and stores a schedule named schedNew before the editor opens,
        // exposes it as RwApp.current.pendingSked, and starts the editor for a result.
        list.getView().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RwSchedEdit.class.getName(), next.getComponent().getClassName());
        RwSchedule created = sched(RwApp.current.pendingSked._scheduleId);
        assertEquals(RwApp.current.getString(R.string.schedNew), created._name);

        RwSchedEdit edit = Robolectric.buildActivity(RwSchedEdit.class, next).setup().get();
        EditText name = edit.findViewById(R.id.txtName);
        // A one-letter name is flagged as soon as it is typed.
        name.setText("A");
        assertNotNull("a one-letter name is accepted", name.getError());
        name.setText("Mornings");
        // Open and close times travel in the intent as ints. The split below treats them as
        // minutes of the day, so 1020 would be hour 17, minute 0.
        int open = next.getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_OPEN_TIME, -1);
        int close = next.getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_CLOSE_TIME, -1);
        edit.onSetOpenTime.onTimeSet(null, close / 60, close % 60);     // open == close is refused
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        // Setting the open time equal to the close time is refused, so the result still carries
        // the original open time. The default of -2 makes a missing extra fail.
        assertEquals(open, shadowOf(edit).getResultIntent().getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_OPEN_TIME, -2));
        // Robolectric does not route results on its own, so the edit screen's result intent is
        // handed to home, which applies the new name to the stored schedule.
        shadowOf(home).receiveResult(next, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Mornings", sched(created._scheduleId)._name);

        // rowWithTitle waits out the model reload before tapping. The sheet's delete, once
        // confirmed, removes the schedule from storage.
        rowWithTitle(list, "Mornings").performClick();
        ShadowLooper.idleMainLooper();
        Fragment sheet = home.getFragmentManager().findFragmentByTag("RwSchedView");
        assertNotNull("the schedule's action sheet did not open", sheet);
        ((android.app.DialogFragment) sheet).getDialog().findViewById(R.id.btnDelete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(sched(created._scheduleId));
    }

    @Test
    public void j58_aScheduleThatClosesAtMidnightCanHaveItsCloseTimeChanged() throws Exception {
        Fragment list = drawer("RwScheduleList");
        list.getView().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        RwSchedule created = sched(RwApp.current.pendingSked._scheduleId);
        RwSchedEdit edit = Robolectric.buildActivity(RwSchedEdit.class, next).setup().get();
        ((EditText) edit.findViewById(R.id.txtName)).setText("Late shift");
        pickTime(edit, R.id.lblSchedTimeTo, 0, 0);            // closes at midnight
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        shadowOf(home).receiveResult(next, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // A midnight close is stored as millis-of-day 0.
        assertEquals(0, sched(created._scheduleId)._timeClose.getMillisOfDay());

        rowWithTitle(list, "Late shift").performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("RwSchedView")).getDialog()
                .findViewById(R.id.btnEdit).performClick();
        // Editing again from the sheet starts a new editor for a result. The new close of 23:00
        // must replace the stored 0: 23 * 60 = 1380 minutes, compared as millis divided by 60000.
        next = shadowOf(home).getNextStartedActivityForResult().intent;
        edit = Robolectric.buildActivity(RwSchedEdit.class, next).setup().get();
        pickTime(edit, R.id.lblSchedTimeTo, 23, 0);
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        shadowOf(home).receiveResult(next, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(23 * 60, sched(created._scheduleId)._timeClose.getMillisOfDay() / 60000);
    }

    /** Taps the time label and sets the time in the picker it opens. */
    private static void pickTime(Activity screen, int label, int hour, int minute) {
        // The dialog showing before the tap is kept, so the check proves that a new picker opened
        // rather than matching an older TimePickerDialog.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(label).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue("no time picker opened", picker instanceof TimePickerDialog && picker != before);
        ((TimePickerDialog) picker).updateTime(hour, minute);
        ((TimePickerDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static RwSchedule sched(java.util.UUID id) {
        // A linear search of all stored schedules by id. Null means the schedule is no longer
        // stored, which the delete checks rely on.
        for (RwSchedule s : RwSchedule.getSchedules())
            if (s._scheduleId.equals(id)) return s;
        return null;
    }

    // ---------------------------------------------------------------- history

    @Test
    public void j59_editRecolourAndDeleteAHistoryEntry() throws Exception {
        RwSite site = site("Checked", 41.50, -81.69);
        // The check-in is inserted directly for the favourite, and insertLocal must return a
        // positive value for the insert to count.
        RwHistory h = new RwHistory(site, RwHistory.HistTypes.CheckIn);
        assertTrue(h.insertLocal(RwTxn.getTxnNotifyOnly()) > 0);
        Fragment list = drawer("RwHistList");
        // The history list shows the entry under the favourite's name, so the row is found by that
        // title.
        rowWithTitle(list, "Checked").performClick();
        ShadowLooper.idleMainLooper();
        Fragment sheet = home.getFragmentManager().findFragmentByTag("RwHistView");
        assertNotNull("the history action sheet did not open", sheet);
        ((android.app.DialogFragment) sheet).getDialog().findViewById(R.id.btnEdit).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwHistEdit.class.getName(), next.getComponent().getClassName());
        RwHistEdit edit = Robolectric.buildActivity(RwHistEdit.class, next).setup().get();
        ((EditText) edit.findViewById(R.id.txtName)).setText("Renamed visit");
        edit.findViewById(R.id.rowColorEdit).performClick();
        ShadowLooper.idleMainLooper();
        GridView palette = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // Palette position 2 again, so the saved entry's _baseColor must equal that palette item.
        palette.performItemClick(null, 2, 2);
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        assertEquals("Renamed visit", hist(h)._name);
        assertEquals(RwImgUtils.getColorPickerItems().get(2), hist(h)._baseColor);

        // After saving, the row appears under its new name once the list has reloaded.
        rowWithTitle(list, "Renamed visit").performClick();
        ShadowLooper.idleMainLooper();
        sheet = home.getFragmentManager().findFragmentByTag("RwHistView");
        ((android.app.DialogFragment) sheet).getDialog().findViewById(R.id.btnDelete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(hist(h));
    }

    @Test
    public void j59_editingAStopsCheckInFromHistorySavesTheNameAndNoteOnTheStop() throws Exception {
        java.util.UUID id = JobTestSupport.addStop("Corner Shop", 41.50, -81.69, null);
        // checkInStopSilent must produce a history entry listed under the stop's name, which the
        // row lookup below depends on.
        RwCommands.checkInStopSilent(RwApp.model.activeRoute, JobTestSupport.stop(id));
        Fragment list = drawer("RwHistList");
        rowWithTitle(list, "Corner Shop").performClick();
        ShadowLooper.idleMainLooper();
        Fragment sheet = home.getFragmentManager().findFragmentByTag("RwHistView");
        ((android.app.DialogFragment) sheet).getDialog().findViewById(R.id.btnEdit).performClick();
        RwHistEdit edit = Robolectric.buildActivity(RwHistEdit.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.txtName)).setText("Corner Shop, back door");
        ((EditText) edit.findViewById(R.id.txtNote)).setText("ring twice");
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        // The stop is updated some time after okay. The loop settles up to 20 times until the name
        // changes, and the asserts then fail with the value seen if it never does.
        for (int i = 0; i < 20 && !"Corner Shop, back door".equals(JobTestSupport.stop(id)._name); i++) JobTestSupport.settle();
        assertEquals("Corner Shop, back door", JobTestSupport.stop(id)._name);
        assertEquals("ring twice", JobTestSupport.stop(id)._note);
    }

    private static RwHistory hist(RwHistory h) {
        // Matches on _activityId, so the entry is found again after a rename or recolour.
        for (RwHistory x : RwHistory.getHistory())
            if (x._activityId.equals(h._activityId)) return x;
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static RwSite site(String name, double lat, double lng) {
        // Inserted straight through insertLocal without any screen. The returned RwSite keeps the
        // id that find and siteHistory match on.
        RwSite site = new RwSite(lat, lng);
        site._name = name;
        assertTrue(site.insertLocal(RwTxn.getTxnNotifyOnly()) > 0);
        return site;
    }

    private static RwSite find(RwSite site) {
        // Looks the favourite up again by id in the stored list, so tests see saved values.
        // Returns null once the favourite is deleted.
        for (RwSite s : RwSite.getSites())
            if (s._siteId.equals(site._siteId)) return s;
        return null;
    }

    private static List<RwHistory> siteHistory(RwSite site) {
        List<RwHistory> out = new ArrayList<>();
        for (RwHistory h : RwHistory.getHistory())
            if (site._siteId.equals(h._siteId)) out.add(h);
        return out;
    }

    /** The intent as the system hands it to a screen it starts: a copy made through a Parcel. */
    private static Intent delivered(Intent started) {
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            // Writing and reading back through a Parcel rebuilds the extras as new objects. An
            // extra that cannot be written to a Parcel fails here.
            started.writeToParcel(p, 0);
            // Rewinds to the start so that createFromParcel reads what was just written.
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            // recycle is in finally, so the Parcel is released even when reading fails.
            p.recycle();
        }
    }

    /**
     * The device is turned: the screen saves its state and is torn down, and the system makes a new
     * one from that state and the intent it was started with, each handed over through a Parcel.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T turned(ActivityController<T> screen, Intent started) {
        Bundle saved = new Bundle();
        // The state is saved between pause and stop, and the old screen is then destroyed, so only
        // the Bundle carries anything over.
        screen.pause().saveInstanceState(saved).stop().destroy();
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            p.writeBundle(saved);
            p.setDataPosition(0);
            // The Bundle is read back with the activity's class loader so that app-defined
            // Parcelable values in it can be rebuilt.
            saved = p.readBundle(screen.get().getClassLoader());
        } finally {
            p.recycle();
        }
        // A new instance of the same class is built from a Parcel copy of the start intent and set
        // up with the restored Bundle.
        return Robolectric.buildActivity((Class<T>) screen.get().getClass(), delivered(started)).setup(saved).get();
    }

    /** Clicks the drawer entry with the tag and returns the fragment it shows. */
    private Fragment drawer(String tag) {
        ListView drawer = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // Matches on the RwItemEntry tag and skips other adapter items. If no entry matches,
            // nothing is clicked.
            if (item instanceof RwItemEntry && tag.equals(((RwItemEntry) item)._tag)) {
                drawer.performItemClick(null, i, i);
                break;
            }
        }
        // Waits until the fragment is added and has a view, because callers go straight to
        // getView().
        JobTestSupport.idleUntil(tag + " shown", () -> {
            Fragment f = home.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.isAdded() && f.getView() != null;
        });
        return home.getFragmentManager().findFragmentByTag(tag);
    }

    private static RecyclerView recycler(Fragment f, int rows) {
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        // Waits for an exact row count, so any other count never satisfies the wait.
        JobTestSupport.idleUntil(rows + " rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        return rv;
    }

    /** Waits until the fragment's list shows a row with the title, and returns that row. */
    private static View rowWithTitle(Fragment f, String title) {
        RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
        JobTestSupport.idleUntil("row " + title, () -> {
            // the app reloads its model 250 ms after a change: let that time pass
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            if (rv.getAdapter() == null) return false;
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
                if (title.equals(rowTitle(rv, i))) return true;
            return false;
        });
        // Once a match has been seen, the row is fetched through the RecyclerView overload, which
        // throws an AssertionError if the row has since gone.
        return rowWithTitle(rv, title);
    }

    private static View rowWithTitle(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            if (title.equals(rowTitle(rv, i))) return row(rv, i);
        throw new AssertionError("no row " + title);
    }

    private static String rowTitle(RecyclerView rv, int pos) {
        // Reads lblTitle from the row view at pos, as returned by JobTestSupport.row.
        return ((TextView) row(rv, pos).findViewById(R.id.lblTitle)).getText().toString();
    }

    /** Opens the favourites list and taps the favourite's row: its action sheet. */
    private Dialog openSheet(RwSite site) {
        Fragment list = drawer("RwSiteList");
        // Waits until every stored favourite is listed, so the row for site exists before it is
        // searched by name.
        RecyclerView rv = recycler(list, RwSite.getSites().size());
        rowWithTitle(rv, site._name).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment sheet = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("RwSiteView");
        assertNotNull("no action sheet", sheet);
        return sheet.getDialog();
    }

    /** Taps the sheet's action whose label is the string. */
    private static void clickAction(Dialog sheet, int label) {
        // The sheet's actions are rows of a RecyclerView. Each row's txtAction text is compared
        // with the label, and the first match is clicked.
        RecyclerView grid = sheet.findViewById(R.id.recyclerView);
        String want = RwApp.current.getString(label);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View v = row(grid, i);
            if (want.equals(((TextView) v.findViewById(R.id.txtAction)).getText().toString())) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action " + want);
    }

    /** Submits the query on the search screen and taps the first result. */
    private static void pickFirstResult(RwSearchScreen search, String query) throws Exception {
        SearchView sv = search.findViewById(R.id.searchView);
        // Passing true submits the query. The wait also requires _inProcessGeocode to be false, so
        // no row is tapped while geocoding is still running.
        sv.setQuery(query, true);
        RecyclerView rv = search.findViewById(R.id.recyclerView);
        JobTestSupport.idleUntil("search results", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0
                && !RwApp.current._inProcessGeocode);
        row(rv, 0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A GoogleMap over a stand-in for the Maps SDK's renderer (not available under Robolectric): the
     * camera is centre[0]; moveCamera sets it, getCameraPosition reads it.
     */
    private static GoogleMap mapStandIn(LatLng[] centre) {
        // CameraUpdateFactory.zza is given a proxy in which newLatLng… methods with a LatLng first
        // argument return that LatLng wrapped in an ObjectWrapper. The map proxy can then unwrap
        // it in moveCamera.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (m, a) -> m.getName().startsWith("newLatLng") && a[0] instanceof LatLng ? ObjectWrapper.wrap(a[0]) : null));
        // The map delegate proxy stores the unwrapped LatLng on moveCamera and answers
        // getCameraPosition from centre[0] at zoom 12, tilt 0 and bearing 0. Every other call gets
        // proxy's defaults.
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (m, a) -> {
            if (m.getName().equals("moveCamera")) centre[0] = (LatLng) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
            return m.getName().equals("getCameraPosition") ? new CameraPosition(centre[0], 12, 0, 0) : null;
        }));
    }

    /** An interface whose calls answer as given, else with zero / false / a further such proxy. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // A non-null answer, or any answer from a void method, is returned as is. Primitive
            // return types get zero or false, since returning null for them would throw on
            // unboxing; for example, a boolean method returns false.
            Object r = answer.apply(m, a);
            Class<?> rt = m.getReturnType();
            if (r != null || rt == void.class) return r;
            if (rt == boolean.class) return false;
            if (rt == int.class) return 0;
            if (rt == float.class) return 0f;
            if (rt == long.class) return 0L;
            if (rt == double.class) return 0d;
            // Interface return types get a further proxy that answers nothing, so calls chained on
            // a result do not hit null. Other object types get null.
            return rt.isInterface() ? proxy(rt, (mm, aa) -> null) : null;
        });
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search: the view itself first, then each child in order. The first match
        // wins, and the result is null if nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // Collects every TextView's text one per line, depth-first, so contains checks can search
        // a whole dialog. Buttons extend TextView, so their labels are included.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

}
