/*
 * Robolectric tests that drive the planner of a logged-in home screen through the stop jobs and
 * check the stored stops, routes and schedules afterwards. Each test adds its data through
 * JobTestSupport, acts through clicks, shadow menus and private fields read with field(), and then
 * checks the model through RwStop, RwRoute and RwSchedule lookups. Robolectric only records the
 * activities a screen starts. The next() helper takes the recorded intent and the test builds that
 * activity itself, and passResult then hands each result back to its starter, innermost first. The
 * backend starts once per class; home and homeController are reopened before each test.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.talmeza.android.JobTestSupport.addStop;
import static com.talmeza.android.JobTestSupport.clickStopAction;
import static com.talmeza.android.JobTestSupport.field;
import static com.talmeza.android.JobTestSupport.openStopSheet;
import static com.talmeza.android.JobTestSupport.row;
import static com.talmeza.android.JobTestSupport.settle;
import static com.talmeza.android.JobTestSupport.stop;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeza.android.arch.multi.MultiSelectorHash;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwPlanner;
import com.talmeza.android.ui.RwSchedEdit;
import com.talmeza.android.ui.account.RwSettingsNav;
import com.talmeza.android.ui.pickers.RwRouteTarget;
import com.talmeza.android.ui.pickers.RwSchedPicker;
import com.talmeza.android.utils.RwPrefUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The stop jobs J37–J43 on the planner of a logged-in user against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StopJobsTest {

    /**
     * Replaced by turnTheScreen, so fragment() and next(home, ...) after a recreation look at the
     * new activity and not the destroyed one.
     */
    private RwHome home;

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once for the whole class, so every test here works against the same backend.
        JobTestSupport.startBackend();
    }

    /**
     * Kept so turnTheScreen can recreate this same activity instead of opening a new home screen.
     */
    private ActivityController<RwHome> homeController;

    @Before
    public void openPlanner() throws Exception {
        homeController = JobTestSupport.openHomeLoggedIn();
        home = homeController.get();
        // Runs before any step touches RwPlanner.current, so the work posted while home opens has
        // run first.
        settle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j37_giveAStopATimeWindowThenRemoveIt() throws Exception {
        // The flow: the sheet action starts the schedule picker, the picker starts the editor, and
        // the two time labels each open a time dialog. Results then go back editor to picker and
        // picker to home, in that order. The picker only finishes once it has the editor's result,
        // and passResult asserts that the child is finishing.
        UUID id = addStop("Bakery", 41.50, -81.69, null);
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.SchedAdd);
        Intent pickReq = next(home, RwSchedPicker.class);
        RwSchedPicker picker = Robolectric.buildActivity(RwSchedPicker.class, pickReq).setup().get();
        picker.findViewById(R.id.btnCreateOneTime).performClick();
        Intent editReq = next(picker, RwSchedEdit.class);
        RwSchedEdit edit = Robolectric.buildActivity(RwSchedEdit.class, editReq).setup().get();
        edit.findViewById(R.id.lblSchedTimeFrom).performClick();
        setTime(9, 30);
        edit.findViewById(R.id.lblSchedTimeTo).performClick();
        setTime(11, 0);
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        passResult(edit, picker, editReq);
        passResult(picker, home, pickReq);
        // Times are stored as minutes after midnight: 9:30 gives 9*60+30 = 570, and 11:00 gives
        // 660.
        assertEquals(570, RwStop.getStopById(id)._openTime);
        assertEquals(660, RwStop.getStopById(id)._closeTime);

        // Waits at most 20 settle rounds until stop(id) also shows the 570 opening, so the sheet
        // opened next belongs to the stop that has the window.
        for (int i = 0; i < 20 && stop(id)._openTime != 570; i++) settle();
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.SchedRemove);
        // Removing the window resets both ends to 0 rather than leaving the old minutes.
        assertEquals(0, RwStop.getStopById(id)._openTime);
        assertEquals(0, RwStop.getStopById(id)._closeTime);
    }

    @Test
    public void j38_setTheVisitTimeOfSelectedStops() throws Exception {
        // The two stops are picked with select-all, so the one typed value "12" must reach each
        // selected stop's _svcTime.
        UUID a = addStop("Alpha", 41.50, -81.69, null);
        UUID b = addStop("Bravo", 41.52, -81.71, null);
        selectAll(R.id.menu_multi_select_stops, 2);
        setVisitTimeOfTheSelection("12");
        assertEquals(12, RwStop.getStopById(a)._svcTime);
        assertEquals(12, RwStop.getStopById(b)._svcTime);
    }

    @Test
    public void j38_aPickerOpenWhenTheScreenTurnsClosesAndTheVisitTimeIsSetAfterwards() throws Exception {
        UUID a = addStop("Alpha", 41.50, -81.69, null);
        // The selection is made again after each recreation before the next action is taken on the
        // planner.
        selectAll(R.id.menu_multi_select_stops, 1);
        openActionPicker();
        turnTheScreen();
        assertNull("the action picker reports to no one", fragment("RwActionPicker"));

        selectAll(R.id.menu_multi_select_stops, 1);
        pickMultiAction(RwActionType.MultiVisitTime);
        // Only waits until the visit-time dialog is showing; nothing is typed before the screen
        // turns.
        dialog("RwServiceTimePicker");
        turnTheScreen();
        assertNull("the visit time picker reports to no one", fragment("RwServiceTimePicker"));

        selectAll(R.id.menu_multi_select_stops, 1);
        setVisitTimeOfTheSelection("12");
        assertEquals(12, RwStop.getStopById(a)._svcTime);
    }

    @Test
    public void j39_colourSelectedStops() throws Exception {
        UUID a = addStop("Alpha", 41.50, -81.69, null);
        UUID b = addStop("Bravo", 41.52, -81.71, null);
        selectAll(R.id.menu_multi_select_stops, 2);
        pickMultiAction(RwActionType.MultiColorize);
        // Searches the colour dialog's window depth-first for its first GridView, and clicks
        // palette item 0. The expected string is whatever item 0 applies, checked on both stops.
        GridView palette = find(dialog("RwColorPicker").getWindow().getDecorView(), GridView.class);
        palette.performItemClick(palette.getAdapter().getView(0, null, palette), 0, 0);
        // Lets the work posted by the item click run before the stops are read.
        ShadowLooper.idleMainLooper();
        assertEquals("#ED2B2E", RwStop.getStopById(a)._baseColor);
        assertEquals("#ED2B2E", RwStop.getStopById(b)._baseColor);
    }

    @Test
    public void j40_moveSelectedStopsToAnotherRoute() throws Exception {
        // The second route is created and seen in the model before the stops are added, so it
        // appears in the target list. source keeps the active route's id for the checks after the
        // move.
        RwRoute other = otherRoute("Tuesday");
        UUID source = RwApp.model.activeRoute._routeId;
        addStop("Alpha", 41.50, -81.69, null);
        addStop("Bravo", 41.52, -81.71, null);
        selectAll(R.id.menu_multi_select_stops, 2);
        pickMultiAction(RwActionType.MultiStopsMove);
        RwRouteTarget target = Robolectric.buildActivity(RwRouteTarget.class, next(home, RwRouteTarget.class)).setup().get();
        // The row is looked up before the click so that routeRow has waited for the list to fill.
        View tuesday = routeRow(target, "Tuesday");
        // the picker leaves the active route out of its own list, not out of the app's routes
        assertTrue(RwApp.model.routes.stream().anyMatch(r -> r._routeId.equals(source)));
        tuesday.performClick();
        ShadowLooper.idleMainLooper();

        // Both stops must now belong to Tuesday and none to the source route. The target screen
        // then starts RwHome.
        List<RwStop> moved = RwRoute.getStops(other._routeId);
        assertEquals(2, moved.size());
        assertTrue(moved.stream().anyMatch(s -> "Bravo".equals(s._name)));
        assertTrue(RwRoute.getStops(source).isEmpty());
        assertNotNull(next(target, RwHome.class));
    }

    @Test
    public void j41_longPressAnItineraryRowSelectsItAndOffersTheStopActions() throws Exception {
        UUID a = addStop("Alpha", 41.50, -81.69, null);
        addStop("Bravo", 41.52, -81.71, null);
        // Reaches the planner's private list and then its inner recycler through two field()
        // reads.
        RecyclerView rv = field(field(RwPlanner.current, "_list"), "_recycler");
        RwPlanner.current.refreshUI();
        settle();
        // Waits for the pin refresh, the same wait selectAll uses, before rows are read.
        JobTestSupport.idleUntil("planner pins", () -> pinsShown(RwPlanner.current));
        View row = null;
        // Stops at the first row titled Alpha; row stays null if none matches, which the assertion
        // below reports.
        for (int i = 0; i < rv.getAdapter().getItemCount() && row == null; i++) {
            View v = row(rv, i);
            if ("Alpha".equals(((TextView) v.findViewById(R.id.lblTitle)).getText().toString())) row = v;
        }
        assertNotNull("no itinerary row for the stop", row);
        row.performLongClick();
        List<String> keys = selectedKeys();
        assertEquals(1, keys.size());
        // A selection key contains the stop's UUID text, not only equals it, so contains() is
        // used.
        assertTrue(keys.get(0).contains(a.toString()));
        openActionPicker();
        // Checks the exact actions and their order for a stop selection; the list index is also
        // the row position that pickMultiAction clicks.
        assertEquals(Arrays.asList(RwActionType.MultiDelete, RwActionType.MultiStopsAddSked, RwActionType.MultiVisitTime,
                RwActionType.MultiColorize, RwActionType.MultiStopsCopy, RwActionType.MultiStopsMove), multiActions());
    }

    @Test
    public void j42_addSelectedFavouritesAsStops() throws Exception {
        // Counted first because the active route may already hold stops when the test begins.
        int before = RwApp.model.activeRoute._stops.size();
        site("Zulu Depot", 41.50, -81.69);
        site("Yard", 41.52, -81.71);
        selectAll(R.id.menu_multi_select_sites, 2);
        pickMultiAction(RwActionType.MultiAddStops);
        // Waits up to 20 settle rounds for the two new stops to reach the in-memory route.
        for (int i = 0; i < 20 && RwApp.model.activeRoute._stops.size() < before + 2; i++) settle();
        assertEquals(before + 2, RwApp.model.activeRoute._stops.size());
        // A stop made from a favourite keeps a link to it in _siteId.
        assertTrue(RwApp.model.activeRoute._stops.stream().anyMatch(s -> "Zulu Depot".equals(s._name) && s._siteId != null));
        // The stored route must hold the same count as the in-memory one.
        assertEquals(before + 2, RwRoute.getStops(RwApp.model.activeRoute._routeId).size());
    }

    @Test
    public void j43_navigateToAStopSendsTheMapsIntent() throws Exception {
        // Registers the maps app's activity with the shadow package manager, so the preview has an
        // installed app to hand the intent to.
        shadowOf(RwApp.current.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        UUID id = addStop("Bakery", 41.50, -81.69, null);
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.StopNavigate);
        RwSettingsNav preview = Robolectric.buildActivity(RwSettingsNav.class, next(home, RwSettingsNav.class)).setup().get();
        preview.findViewById(R.id.btnNavigate).performClick();
        Intent sent = shadowOf(preview).getNextStartedActivity();
        assertNotNull("no navigation intent", sent);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("com.google.android.apps.maps", sent.getPackage());
        // The query holds the coordinates with five decimals, as 41.50 becomes "41.50000",
        // followed by an opening parenthesis.
        assertTrue(sent.getDataString(), sent.getDataString().startsWith("geo:0,0?q=41.50000,-81.69000("));
        assertEquals(id, RwApp.navigateStop._stopId);
        // The preview finishes itself once it has sent the intent.
        assertTrue(preview.isFinishing());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void bulkAddCopyAndMovePastTheStopLimitAreRefusedWithTheLimitPrompt() throws Exception {
        // Sets up two stops on the active route and one favourite. Each refusal is then checked by
        // the prompt and by the routes' unchanged stop counts.
        RwRoute other = otherRoute("Tuesday");
        UUID source = RwApp.model.activeRoute._routeId;
        addStop("Alpha", 41.50, -81.69, null);
        addStop("Bravo", 41.52, -81.71, null);
        site("Zulu Depot", 41.53, -81.70);

        selectAll(R.id.menu_multi_select_sites, 1);
        // The limit is lowered only after selection and before the action. With 2 stops already on
        // the route and a limit of 2, adding one more favourite is refused.
        RwPrefUtils.setMaxStops(2);
        pickMultiAction(RwActionType.MultiAddStops);
        assertLimitPrompt();
        assertEquals(2, RwRoute.getStops(source).size());

        selectAll(R.id.menu_multi_select_stops, 2);
        pickMultiAction(RwActionType.MultiStopsMove);
        RwRouteTarget target = Robolectric.buildActivity(RwRouteTarget.class, next(home, RwRouteTarget.class)).setup().get();
        View tuesday = routeRow(target, "Tuesday");
        // Lowered to 1 after the target list is built. Moving 2 stops onto the empty route would
        // need 2 places, so the move is refused.
        RwPrefUtils.setMaxStops(1);
        tuesday.performClick();
        ShadowLooper.idleMainLooper();
        assertLimitPrompt();
        assertTrue(RwRoute.getStops(other._routeId).isEmpty());

        // Creating a new route from the target screen to move the stops into is refused at the
        // same limit.
        target.findViewById(R.id.btnCreateRoute).performClick();
        ShadowLooper.idleMainLooper();
        assertLimitPrompt();
        assertEquals(2, RwRoute.getStops(source).size());
        assertTrue(RwRoute.getStops(other._routeId).isEmpty());
    }

    @Test
    public void multiUseScheduleForSelectedStopsIsStoredAndLinked() throws Exception {
        UUID a = addStop("Alpha", 41.50, -81.69, null);
        UUID b = addStop("Bravo", 41.52, -81.71, null);
        selectAll(R.id.menu_multi_select_stops, 2);
        pickMultiAction(RwActionType.MultiStopsAddSked);
        Intent pickReq = next(home, RwSchedPicker.class);
        RwSchedPicker picker = Robolectric.buildActivity(RwSchedPicker.class, pickReq).setup().get();
        picker.findViewById(R.id.btnCreateMultiUse).performClick();
        Intent editReq = next(picker, RwSchedEdit.class);
        RwSchedEdit edit = Robolectric.buildActivity(RwSchedEdit.class, editReq).setup().get();
        ((EditText) edit.findViewById(R.id.txtName)).setText("Mornings");
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        passResult(edit, picker, editReq);
        passResult(picker, home, pickReq);

        UUID sked = RwStop.getStopById(a)._schedId;
        assertNotNull("no schedule linked", sked);
        assertEquals(sked, RwStop.getStopById(b)._schedId);
        // The link appears on the stops before the schedule itself may be in the model, so this
        // waits up to 20 settle rounds for it.
        for (int i = 0; i < 20 && RwSchedule.findSchedule(sked) == null; i++) settle();
        assertEquals("Mornings", RwSchedule.findSchedule(sked)._name);
    }

    @Test
    public void scheduleEditorWantsANameForMultiUseAndRefusesEqualTimes() {
        // Starts the editor directly from home with multi-use props, without going through the
        // picker.
        RwSchedEdit.createSked(home, new RwSchedEdit.Props(RwSchedule.SchedTypes.MultiUse));
        RwSchedEdit edit = Robolectric.buildActivity(RwSchedEdit.class, next(home, RwSchedEdit.class)).setup().get();
        ((EditText) edit.findViewById(R.id.txtName)).setText("M");
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu();
        // With the one-letter name "M" typed, the OK item stays hidden.
        assertFalse(menu.findItem(R.id.menuOkay).isVisible());

        TextView from = edit.findViewById(R.id.lblSchedTimeFrom);
        String shown = from.getText().toString();
        from.performClick();
        // A start of 17:00 is rejected with the end-before-start toast, and the label keeps the
        // text it had before the click.
        setTime(17, 0);
        assertEquals(edit.getString(R.string.err_end_before_start), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, from.getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static List<String> selectedKeys() throws Exception {
        // Reads the planner's private selector; the key count is what selectAll checks.
        return ((MultiSelectorHash) field(RwPlanner.current, "_multiSelector")).getSelectedKeys();
    }

    /** Whether the planner shows its latest pin refresh: an AsyncTask, whose field it clears once posted. */
    private static boolean pinsShown(RwPlanner planner) {
        try {
            return field(planner, "refreshPinsTask") == null;
        } catch (Exception e) {
            // Turns reflection failures into an unchecked error so the method can be called from
            // the idleUntil condition.
            throw new AssertionError(e);
        }
    }

    /**
     * Inserts a favourite through a notify-only transaction; insertLocal must return more than 0.
     * It then waits up to 20 settle rounds for the model's site list to show it, and returns the
     * site whether or not it appeared.
     */
    private static RwSite site(String name, double lat, double lng) {
        RwSite site = new RwSite(lat, lng);
        site._name = name;
        assertTrue(site.insertLocal(RwTxn.getTxnNotifyOnly()) > 0);
        for (int i = 0; i < 20 && RwApp.model.sites.stream().noneMatch(s -> s._siteId.equals(site._siteId)); i++) settle();
        return site;
    }

    /**
     * Creates a route for the logged-in user and renames it. It then waits up to 20 settle rounds
     * until a route with that name is in the model, since the target list and later checks read
     * from the model.
     */
    private static RwRoute otherRoute(String name) {
        RwRoute other = RwApp.current.createDefaultRoute(RwPrefUtils.getUserId(), true);
        other._name = name;
        other.updateLocal(RwTxn.getTxnNotifyOnly());
        for (int i = 0; i < 20 && RwApp.model.routes.stream().noneMatch(r -> name.equals(r._name)); i++) settle();
        return other;
    }

    private DialogFragment fragment(String tag) {
        // Yields null when no fragment has the tag, as after a recreation closes the dialog.
        return (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
    }

    private Dialog dialog(String tag) {
        // Waits until the fragment exists, has a dialog, and that dialog is showing, so callers
        // can search its views at once.
        JobTestSupport.idleUntil(tag, () -> fragment(tag) != null && fragment(tag).getDialog() != null
                && fragment(tag).getDialog().isShowing());
        return fragment(tag).getDialog();
    }

    /** Planner menu multi-select (stops or favourites), then the select-all button. */
    private void selectAll(int menuId, int expected) throws Exception {
        RwPlanner planner = RwPlanner.current;
        planner.refreshUI();
        settle();
        JobTestSupport.idleUntil("planner pins", () -> pinsShown(planner));
        assertTrue(planner.onOptionsItemSelected(new RoboMenuItem(menuId)));
        planner.getView().findViewById(R.id.btnSelectAll).performClick();
        assertEquals(expected, selectedKeys().size());
    }

    /** The multi-select action "visit time", then the minutes typed into its picker and OK. */
    private void setVisitTimeOfTheSelection(String minutes) throws Exception {
        pickMultiAction(RwActionType.MultiVisitTime);
        Dialog picker = dialog("RwServiceTimePicker");
        ((EditText) picker.findViewById(R.id.txtSvcTime)).setText(minutes);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The home screen is recreated, as a rotation does. */
    private void turnTheScreen() {
        // Recreation replaces the activity, so home must be reassigned for later lookups.
        home = homeController.recreate().get();
        settle();
    }

    /** The action bar's grid button, as the contextual action bar hands it to the planner. */
    private void openActionPicker() throws Exception {
        // Calls the planner's contextual action callback with its current action mode and a fake
        // grid item, as a tap on the bar's button would. It then waits for the picker dialog to
        // show.
        RwPlanner planner = RwPlanner.current;
        androidx.appcompat.view.ActionMode.Callback cb = field(planner, "actionCallback");
        cb.onActionItemClicked(field(planner, "_actionMode"), new RoboMenuItem(R.id.menu_grid));
        dialog("RwActionPicker");
    }

    @SuppressWarnings("unchecked")
    private List<RwActionType> multiActions() throws Exception {
        // Reads the picker's private item list; list index and recycler row position are taken to
        // match.
        return (List<RwActionType>) field(field(fragment("RwActionPicker"), "_actions"), "items");
    }

    private void pickMultiAction(RwActionType type) throws Exception {
        openActionPicker();
        int pos = multiActions().indexOf(type);
        assertTrue(type + " not offered", pos >= 0);
        // Clicks the row at the action's index in the picker's recycler.
        row(fragment("RwActionPicker").getDialog().findViewById(R.id.recyclerView), pos).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the target list has at least one row, then returns the first row whose title
     * matches. fail throws, so the null after it is never returned.
     */
    private static View routeRow(RwRouteTarget target, String name) {
        RecyclerView rv = target.findViewById(R.id.recyclerView);
        JobTestSupport.idleUntil("route list", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(rv, i);
            if (name.equals(((TextView) v.findViewById(R.id.lblTitle)).getText().toString())) return v;
        }
        fail("no route row " + name);
        return null;
    }

    private static void setTime(int hour, int minute) {
        // Idles first so the dialog opened by the preceding label click is the latest one, which
        // is then treated as a time picker.
        ShadowLooper.idleMainLooper();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertLimitPrompt() {
        // Each prompt is dismissed at the end of this method. A later call that finds no new
        // dialog sees this one no longer showing and fails.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no limit prompt", d != null && d.isShowing());
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.equals(RwApp.current.getString(R.string.accountLimitBasic))
                || text.equals(RwApp.current.getString(R.string.accountLimitPro)));
        d.dismiss();
    }

    private static Intent next(Activity from, Class<?> cls) {
        ShadowLooper.idleMainLooper();
        Intent i;
        // Takes recorded start intents in order and drops any for other classes. A consumed intent
        // is gone, so each call needs its own start of the class.
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        fail(cls.getSimpleName() + " was not started");
        return null;
    }

    /** Hands the finished child's result to the parent as the system would. */
    private static void passResult(Activity child, Activity parent, Intent request) {
        assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
        // Delivers the child's result code and data to the parent for the original request intent,
        // and then idles so the parent acts on it.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first: the root itself counts, and the first match in child order wins; returns
        // null when none is found.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

}
