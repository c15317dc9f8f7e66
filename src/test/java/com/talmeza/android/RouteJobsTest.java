/*
 * Drives the route-planning screens end to end under Robolectric, with one test per planner job
 * and then tests of rules and error paths. Each test starts from a logged-in RwHome built in
 * openPlanner and clicks real views. It follows the screens they start: next drains the intents an
 * activity started, open builds the matching activity, and passResult hands a finished child's
 * result back to its parent as the system would. State is shared through RwApp.model and the
 * stored routes, so checks read both the stored RwRoute and the model's active route, polling with
 * settle where updates land later. Server-side effects are read from BackendStub.events().
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.talmeza.android.JobTestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.arch.multi.ItemTouchHelperAdapter;
import com.talmeza.android.data.RwJob;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.data.RwTaskOptimize;
import com.talmeza.android.model.RwModel;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.network.Success;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwOrderStops;
import com.talmeza.android.ui.RwRouteEdit;
import com.talmeza.android.ui.pickers.RwLocationPicker;
import com.talmeza.android.ui.pickers.RwRouteCopy;
import com.talmeza.android.ui.pickers.RwRouteNew;
import com.talmeza.android.ui.pickers.RwRouteOpen;
import com.talmeza.android.ui.pickers.RwRoutePlacePicker;
import com.talmeza.android.ui.pickers.RwRouteTimePicker;
import com.talmeza.android.ui.pickers.RwRouteTimeSelect;
import com.talmeza.android.utils.RwPrefUtils;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubs.BackendStub;

/** The route jobs J17–J28, each from the planner of a logged-in user against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

    /**
     * Kept beside the activity because some tests must drive its lifecycle, delivering a new
     * intent or pausing and resuming the planner.
     */
    private ActivityController<RwHome> homeCtl;
    private RwHome home;

    /**
     * Runs once for the whole class, before any test, so every test shares the same backend.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        JobTestSupport.startBackend();
    }

    /**
     * Each test gets a freshly built, logged-in planner and works on whatever route is active in
     * RwApp.model after settle.
     */
    @Before
    public void openPlanner() throws Exception {
        homeCtl = JobTestSupport.openHomeLoggedIn();
        home = homeCtl.get();
        settle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j17_createNewRouteAndNameIt() {
        // The id is taken before the click so the assert below can show that creating a route
        // switched the active route to a new one.
        UUID first = RwApp.model.activeRoute._routeId;
        home.findViewById(R.id.btnRouteAdd).performClick();
        RwRouteNew routeNew = open(RwRouteNew.class, home);
        routeNew.findViewById(R.id.btnCreateRoute).performClick();
        RwRoute created = RwApp.model.activeRoute;
        assertNotEquals(first, created._routeId);

        // The new-route screen finishes by starting RwHome; feeding that intent to the existing
        // planner mirrors how the planner is brought back before the editor opens.
        homeCtl.newIntent(next(routeNew, RwHome.class));
        RwRouteEdit edit = open(RwRouteEdit.class, home);
        ((EditText) edit.findViewById(R.id.txtName)).setText("Monday run");
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        assertEquals("Monday run", RwRoute.getRoute(created._routeId)._name);
        // The title is updated after the save completes, so this polls up to 20 settle rounds; if
        // it is still stale after that, the assert below fails.
        for (int i = 0; i < 20 && !"Monday run".contentEquals(home.getTitle()); i++) settle();
        assertEquals("Monday run", home.getTitle().toString());
    }

    @Test
    public void j18_copyRouteWithActiveStopsAndOpenTheCopy() {
        RwRoute route = RwApp.model.activeRoute;
        // Two stops, only Bravo completed: copying active stops must carry over Alpha alone, which
        // the size and name checks below rely on.
        addStop(route, "Alpha", 45.50, -73.56);
        complete(addStop(route, "Bravo", 45.51, -73.57));

        home.findViewById(R.id.btnRouteAdd).performClick();
        RwRouteNew routeNew = open(RwRouteNew.class, home);
        // The open button turning visible is the signal that the route list has loaded; clicking
        // copy before that would act on an empty list.
        JobTestSupport.idleUntil("routes loaded", () -> routeNew.findViewById(R.id.btnOpenRoute).getVisibility() == View.VISIBLE);
        routeNew.findViewById(R.id.btnCopyRoute).performClick();
        RwRouteCopy copy = open(RwRouteCopy.class, routeNew);
        copy.findViewById(R.id.btnCopyActive).performClick();

        RwRoute opened = RwApp.model.activeRoute;
        assertNotEquals(route._routeId, opened._routeId);
        RwRoute stored = RwRoute.getRoute(opened._routeId);
        assertEquals(1, stored._stops.size());
        assertEquals("Alpha", stored._stops.get(0)._name);
        assertTrue(stored._name.endsWith(" (copy)"));
        // The copy screen returns to the planner with the copy's id in the routeId extra, so the
        // planner opens the copy rather than the old route.
        Intent edit = next(copy, RwHome.class);
        assertEquals(opened._routeId.toString(), edit.getStringExtra("routeId"));
    }

    @Test
    public void j19_openAnotherRoute() {
        RwRoute first = RwApp.model.activeRoute;
        RwRoute other = otherRoute("Tuesday");
        // Two rounds through the same open flow: first to the new route, then back to the
        // original, so a picker that only ever selected one entry would fail one round.
        for (RwRoute target : new RwRoute[] {other, first}) { // then back to the route that was active
            home.findViewById(R.id.btnRouteAdd).performClick();
            RwRouteNew routeNew = open(RwRouteNew.class, home);
            JobTestSupport.idleUntil("routes loaded", () -> routeNew.findViewById(R.id.btnOpenRoute).getVisibility() == View.VISIBLE);
            routeNew.findViewById(R.id.btnOpenRoute).performClick();
            RwRouteOpen picker = open(RwRouteOpen.class, routeNew);
            RecyclerView list = picker.findViewById(R.id.recyclerView);
            JobTestSupport.idleUntil("route list", () -> list.getAdapter() != null);
            // Lays out the list so its rows exist as child views; only the laid-out rows are
            // searched by title in the loop below.
            row(list, 0);
            for (int i = 0; i < list.getChildCount(); i++)
                if (target._name.equals(((TextView) list.getChildAt(i).findViewById(R.id.lblTitle)).getText().toString()))
                    list.getChildAt(i).performClick();

            assertEquals(target._routeId, RwApp.model.activeRoute._routeId);
            // Checks that the picker hands control back to the planner, and consumes that intent
            // so it cannot match a later next call.
            next(picker, RwHome.class);
        }
    }

    @Test
    public void j20_editRouteSettingsFromTheRouteView() {
        RwRoute route = RwApp.model.activeRoute;
        // Unlike j17, the editor is reached from the route view dialog's edit button, so this
        // covers that entry point.
        routeView().findViewById(R.id.btnEdit).performClick();
        RwRouteEdit edit = open(RwRouteEdit.class, home);
        ((EditText) edit.findViewById(R.id.txtName)).setText("Depot loop");
        ((EditText) edit.findViewById(R.id.txtNote)).setText("gate code 42");
        shadowOf(edit).clickMenuItem(R.id.menuOkay);

        RwRoute stored = RwRoute.getRoute(route._routeId);
        assertEquals("Depot loop", stored._name);
        assertEquals("gate code 42", stored._note);
        // Saving must also close the editor, not just store the values.
        assertTrue(edit.isFinishing());
        for (int i = 0; i < 20 && !"Depot loop".contentEquals(home.getTitle()); i++) settle();
        assertEquals("Depot loop", home.getTitle().toString());
        assertEquals("gate code 42", RwApp.model.activeRoute._note);
    }

    @Test
    public void j21_setRouteStartTime() {
        RwRoute route = RwApp.model.activeRoute;
        RwRouteEdit edit = editor(route);
        // 7:45 as the start; a picked start time must also mark the route as hard start, which the
        // asserts check in both the store and the model.
        pickRouteTime(edit, R.id.btnTimeStart, 7, 45);
        shadowOf(edit).clickMenuItem(R.id.menuOkay);

        RwRoute stored = RwRoute.getRoute(route._routeId);
        assertTrue(stored._isHardStart);
        assertEquals(7, stored._schedStart.getHourOfDay());
        assertEquals(45, stored._schedStart.getMinuteOfHour());
        // The model's active route is refreshed after the store, so it is polled up to 20 rounds
        // before comparing it with the stored copy.
        for (int i = 0; i < 20 && !RwApp.model.activeRoute._isHardStart; i++) settle();
        assertTrue(RwApp.model.activeRoute._isHardStart);
        assertEquals(stored._schedStart, RwApp.model.activeRoute._schedStart);
    }

    @Test
    public void j21_hardFinishStaysTheDefaultForNewRoutesAfterThePlannerResumes() {
        // Picking a finish time at the current finish hour, minute 0, makes the finish hard
        // without moving it far.
        RwRouteEdit edit = editor(RwApp.model.activeRoute);
        pickRouteTime(edit, R.id.btnTimeFinish, RwApp.model.activeRoute._schedFinish.getHourOfDay(), 0);
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        // The pause and resume is the step under test: the hard-finish choice must still apply to
        // routes created after the planner comes back.
        homeCtl.pause().resume(); // back on the planner
        settle();

        home.findViewById(R.id.btnRouteAdd).performClick();
        RwRouteNew routeNew = open(RwRouteNew.class, home);
        routeNew.findViewById(R.id.btnCreateRoute).performClick();
        assertTrue("the new route lost the hard finish chosen before", RwApp.model.activeRoute._isHardStop);
    }

    /** The route editor's time button, then the start or finish choice, then the time picker's Done. */
    private static void pickRouteTime(RwRouteEdit edit, int choice, int hour, int minute) {
        // Three screens chain here: the editor starts RwRouteTimeSelect, which starts
        // RwRouteTimePicker.
        edit.findViewById(R.id.btnDepTime).performClick();
        Intent selectIntent = next(edit, RwRouteTimeSelect.class);
        RwRouteTimeSelect select = Robolectric.buildActivity(RwRouteTimeSelect.class, selectIntent).setup().get();
        select.findViewById(choice).performClick();
        Intent pickerIntent = next(select, RwRouteTimePicker.class);
        RwRouteTimePicker picker = Robolectric.buildActivity(RwRouteTimePicker.class, pickerIntent).setup().get();
        // Calls the picker's listener directly with no view, as a user picking hour and minute on
        // the dialog would.
        picker.onTimeSet.onTimeSet(null, hour, minute);
        shadowOf(picker).clickMenuItem(R.id.menuDone);
        // Results go back innermost first: the selection screen only finishes once it has the
        // picker's result, and passResult asserts that the child has finished before handing the
        // result on.
        passResult(picker, select, pickerIntent);
        passResult(select, edit, selectIntent);
    }

    @Test
    public void j22_setRouteStartPointOnTheMap() {
        RwRoute route = RwApp.model.activeRoute;
        RwRouteEdit edit = editor(route);
        edit.findViewById(R.id.btnDepPoint).performClick();
        Intent placeIntent = next(edit, RwRoutePlacePicker.class);
        RwRoutePlacePicker place = Robolectric.buildActivity(RwRoutePlacePicker.class, placeIntent).setup().get();
        // Clicking btnDynamic only when chkIsHard is checked puts the picker into the state where
        // choosing on the map starts RwLocationPicker, which the next call requires.
        if (((android.widget.CompoundButton) place.findViewById(R.id.chkIsHard)).isChecked())
            place.findViewById(R.id.btnDynamic).performClick();
        place.findViewById(R.id.btnChooseOnMap).performClick();
        Intent mapIntent = next(place, RwLocationPicker.class);
        // The map screen is never built; its answer is delivered straight to the place picker as
        // the pendLat and pendLng extras.
        shadowOf(place).receiveResult(mapIntent, Activity.RESULT_OK,
                new Intent().putExtra("pendLat", 45.4215).putExtra("pendLng", -75.6972));

        passResult(place, edit, placeIntent);
        shadowOf(edit).clickMenuItem(R.id.menuOkay);
        RwRoute stored = RwRoute.getRoute(route._routeId);
        assertFalse(stored._isDynPoint);
        assertEquals(45.4215, stored.lat, 1e-6);
        assertEquals(-75.6972, stored.lng, 1e-6);
        // Choosing a fixed start point also becomes the default start kept in preferences, checked
        // to 1e-6 degrees.
        assertEquals(45.4215, RwPrefUtils.getDefaultStart().getLatitude(), 1e-6);
        for (int i = 0; i < 20 && RwApp.model.activeRoute.lat != stored.lat; i++) settle();
        assertEquals(45.4215, RwApp.model.activeRoute.lat, 1e-6);
        assertEquals(-75.6972, RwApp.model.activeRoute.lng, 1e-6);
        assertFalse(RwApp.model.activeRoute._isDynPoint);
    }

    @Test
    public void j23_deleteRouteFromTheRouteView() {
        RwRoute route = RwApp.model.activeRoute;
        // A second route exists so that deleting the active one leaves something to open.
        otherRoute("Spare");
        routeView().findViewById(R.id.btnDelete).performClick();
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertNull(RwRoute.getRoute(route._routeId));
    }

    @Test
    public void j23_deletingTheLatestRouteOpensTheRemainingOne() {
        RwRoute route = RwApp.model.activeRoute;
        RwRoute spare = otherRoute("Spare");
        // The spare starts a day before the active route, so after the delete the test can tell
        // whether the planner opens the remaining route rather than making a new one.
        spare._schedStart = route._schedStart.minusDays(1);
        spare.updateLocal(RwTxn.getTxnNotifyOnly());
        settle();
        routeView().findViewById(R.id.btnDelete).performClick();
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 20 && !spare._routeId.equals(RwApp.model.activeRoute._routeId); i++) settle();
        assertEquals(spare._routeId, RwApp.model.activeRoute._routeId);
        // Exactly one route left means the spare was opened and no blank default route was created
        // in its place.
        assertEquals("a blank route was made", 1, RwRoute.getRoutes().size());
    }

    @Test
    public void j24_viewRouteSummary() {
        RwRoute route = RwApp.model.activeRoute;
        addStop(route, "Alpha", 45.50, -73.56);
        // One of two stops done: tapping the header must toast "1 of 2 stops done", the count of
        // completed stops over all stops.
        complete(addStop(route, "Bravo", 45.51, -73.57));

        Dialog view = routeView();
        // The header is only clicked once the dialog shows the route's name, so the click does not
        // land on a view that has not yet been filled.
        JobTestSupport.idleUntil("route title", () ->
                route._name.equals(((TextView) view.findViewById(R.id.lblTitle)).getText().toString()));
        view.findViewById(R.id.headerRow).performClick();
        assertEquals("1 of 2 stops done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j25_shareRouteAsText() {
        RwRoute route = RwApp.model.activeRoute;
        addStop(route, "Alpha", 45.50, -73.56);
        settle();
        RecyclerView actions = routeView().findViewById(R.id.recyclerView);
        // Row 1 of the actions list is share; the list is laid out by row before the click.
        row(actions, 1).performClick(); // planner actions: update start, share, copy & open

        // Passing null matches any started intent, needed here because the share intent carries an
        // action and type but no component.
        Intent share = next(home, null);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Alpha"));
        assertEquals(route._name, share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void j26_acceptAssignedRoute() {
        // Accepting must both clear the assignment code to 0 locally and send assign 0 to the
        // server, then open the route view.
        RwRoute route = assignedActiveRoute("Dispatch A");
        home.findViewById(R.id.btnRouteView).performClick();
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        JobTestSupport.idleUntil("route view after accept",
                () -> home.getFragmentManager().findFragmentByTag("RwRouteView") != null);
        assertEquals(0, RwRoute.getRoute(route._routeId)._assignCode);
        assertEquals(0L, ((Number) lastAssign().get("assign")).longValue());
    }

    @Test
    public void j26_rejectAssignedRoute() {
        // Rejecting stores -1, sends -1 to the server, and leaves the route view unopened.
        RwRoute route = assignedActiveRoute("Dispatch B");
        home.findViewById(R.id.btnRouteView).performClick();
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        JobTestSupport.idleUntil("reject stored", () -> {
            RwRoute r = RwRoute.getRoute(route._routeId);
            return r != null && r._assignCode == -1;
        });
        assertEquals(-1L, ((Number) lastAssign().get("assign")).longValue());
        assertNull(home.getFragmentManager().findFragmentByTag("RwRouteView"));
    }

    @Test
    public void j27_optimizeEndsInTheBuildAgeRefusal() {
        // A fixed start and one stop let the optimize flow get past the start and stop checks
        // tested in optimizeWithoutStopsOrStartIsStoppedBeforeTheOrderScreen.
        RwRoute route = activeRouteFromAFixedStart();
        addStop(route, "Alpha", 45.50, -73.56);
        settle();

        home.findViewById(R.id.btnGetRoute).performClick();
        Intent orderIntent = next(home, RwOrderStops.class);
        RwOrderStops order = Robolectric.buildActivity(RwOrderStops.class, orderIntent).setup().get();
        order.findViewById(R.id.btnOptimize).performClick();
        // Optimize must end the order screen with the reorder flag set, which is what makes the
        // planner schedule the optimize job.
        assertTrue(shadowOf(order).getResultIntent().getBooleanExtra(RwOrderStops.EXTRA_FOR_RESULT_WITH_REORDER, false));
        // Clears the dialog record so the prompt waited for below can only come from the optimize
        // run.
        ShadowDialog.reset();
        passResult(order, home, orderIntent);

        JobScheduler js = (JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The optimize job is looked up by the ordinal of RwJob.RwJobType.Opt, which serves as its
        // job id.
        JobInfo job = js.getPendingJob(RwJob.RwJobType.Opt.ordinal());
        assertNotNull("optimize job not scheduled", job);
        RwTaskOptimize.optimize((ok, code) -> { }); // the scheduled job's work

        // Waits for a showing alert whose message is accountUpgradeMinVerFail; checking the
        // message keeps an unrelated dialog from satisfying the wait.
        JobTestSupport.idleUntil("update-now prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && home.getString(R.string.accountUpgradeMinVerFail).equals(message(ShadowDialog.getLatestDialog())));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt cannot be dismissed, and its negative button is the update-now action.
        assertFalse(shadowOf(prompt).isCancelable());
        assertEquals(home.getString(R.string.txtUpdateNow),
                ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void j27_behindTheBuildAgeCheckTheOrderReachesTheModelAndTheSecondDevice() throws Exception {
        RwRoute route = activeRouteFromAFixedStart();
        // Far is added first, so keeping insertion order would put it at 1; the fixed start is
        // 45.49, -73.55, Near differs by 0.01 in each axis and Far by 0.11 and 0.15, and the
        // asserts expect Near first.
        UUID far = addStop(route, "Far", 45.60, -73.70);
        UUID near = addStop(route, "Near", 45.50, -73.56);
        AtomicBoolean completed = new AtomicBoolean();
        // The completion broadcast is what ends optimization, so the test waits on it rather than
        // on the model.
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.set(true);
            }
        }, new IntentFilter("com.talmeza.android.data.RwConstants.ACTION_OptimizeCompleted"));

        // the task's own thread stops at the build-age check (10022); the lines of preOptimize after it:
        RwTaskOptimize task = new RwTaskOptimize(null);
        set(task, "_startTime", DateTime.now());
        // The request is built as the task builds it: a copy of the route holding only its active
        // stops, set as the active route of the local deltas.
        RwRoute sent = (RwRoute) route.copy();
        sent._stops = route.getActiveStops();
        RwModel request = RwModel.getLocalDeltas();
        request.activeRoute = sent;
        AtomicReference<Object> reply = new AtomicReference<>();
        // The callback interface is nested in RwTaskOptimize and not public, so it is loaded by
        // name and implemented with a dynamic proxy that stores the first argument, the reply, for
        // the wait below.
        Class<?> callback = Class.forName(RwTaskOptimize.class.getName() + "$OptimizeCallback");
        call(task, "performOptimize", RwPrefUtils.getToken(), request.toJsonOpt(), false, Proxy.newProxyInstance(
                callback.getClassLoader(), new Class<?>[] {callback}, (proxy, method, args) -> reply.getAndSet(args[0])));
        JobTestSupport.idleUntil("optimize reply", () -> reply.get() != null);
        // The reply's data is applied to the model before onPostExecute runs, since onPostExecute
        // is handed the route that this update refreshes.
        RwApp.model.fromJsonOpt(((Success<JSONObject>) reply.get()).getData());
        set(task, "_isSuccess", true);
        call(task, "onPostExecute", route);

        JobTestSupport.idleUntil("optimize completed", completed::get);
        RwStop nearOnA = JobTestSupport.stop(near), farOnA = JobTestSupport.stop(far);
        assertEquals(1, nearOnA._sequence);
        assertEquals(2, farOnA._sequence);
        assertTrue(farOnA._timeOfArr.isAfter(nearOnA._timeOfArr));
        // A nonzero total distance shows the reply's route figures, not only the stop order,
        // reached the route.
        assertNotEquals(0, route._totalDist);

        // A second device for the same user then syncs; every value it reads must match what
        // device A holds after optimizing.
        JobTestSupport.secondDevice(RwPrefUtils.getUserName());
        RwPrefUtils.setIsPro(true);   // the test's own call, for the sync: the stand-in never sells pro
        assertTrue(JobTestSupport.syncBehindTheCheck());
        assertEquals(1, RwStop.getStopById(near)._sequence);
        assertEquals(2, RwStop.getStopById(far)._sequence);
        assertEquals(nearOnA._timeOfArr, RwStop.getStopById(near)._timeOfArr);
        assertEquals(farOnA._timeOfArr, RwStop.getStopById(far)._timeOfArr);
        assertEquals(route._totalDist, RwRoute.getRoute(route._routeId)._totalDist);
    }

    @Test
    public void j28_reorderStopsByHand() {
        // Manual reordering needs a fixed start and two stops, just as optimizing does.
        RwRoute route = activeRouteFromAFixedStart();
        UUID alpha = addStop(route, "Alpha", 45.50, -73.56);
        addStop(route, "Bravo", 45.51, -73.57);
        settle();

        home.findViewById(R.id.btnGetRoute).performClick();
        RwOrderStops order = open(RwOrderStops.class, home);
        // Switching to manual order is what shows btnCalc, asserted next.
        shadowOf(order).clickMenuItem(R.id.menu_manualOrder);
        assertEquals(View.VISIBLE, order.findViewById(R.id.btnCalc).getVisibility());
        RecyclerView list = order.findViewById(R.id.recyclerView);
        // Waits until both stops are in the adapter, so the move below works on the real list.
        JobTestSupport.idleUntil("stops listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ((ItemTouchHelperAdapter) list.getAdapter()).onItemMove(0, 1);

        RwRoute stored = RwRoute.getRoute(route._routeId);
        assertTrue(stored._isManualOrder);
        for (RwStop s : stored._stops)
            assertEquals(s._stopId.equals(alpha) ? 2 : 1, s._sequence);
        order.findViewById(R.id.btnCalc).performClick();
        // The default of true means the assert only passes if the extra is present and false: a
        // manual calculation must not ask the planner to reorder again.
        assertFalse(shadowOf(order).getResultIntent().getBooleanExtra(RwOrderStops.EXTRA_FOR_RESULT_WITH_REORDER, true));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void routeEditorRequiresAName() {
        RwRouteEdit edit = editor(RwApp.model.activeRoute);
        EditText name = edit.findViewById(R.id.txtName);
        // An empty name fails validation and puts txtRequired on the field as its error; any
        // non-empty name, even one character, passes.
        name.setText("");
        assertFalse(edit.validate());
        assertEquals(home.getString(R.string.txtRequired), String.valueOf(name.getError()));
        name.setText("x");
        assertTrue(edit.validate());
    }

    @Test
    public void finishBeforeStartIsRefusedAndKept() {
        // Start at 9:00 and finish eight hours later at 17:00; the picker is given both and, as
        // the timeFinish extra shows, edits the finish.
        DateTime start = new DateTime(2026, 12, 16, 9, 0);
        DateTime finish = start.plusHours(8);
        RwRouteEdit edit = editor(RwApp.model.activeRoute);
        RwRouteTimePicker.show(edit, false, true, start, finish);
        Intent pickerIntent = next(edit, RwRouteTimePicker.class);
        RwRouteTimePicker picker = Robolectric.buildActivity(RwRouteTimePicker.class, pickerIntent).setup().get();
        // 8:00 as the finish comes before the 9:00 start, so the picker toasts routeEndPrecedDate
        // and Done returns the finish it was given, unchanged.
        picker.onTimeSet.onTimeSet(null, 8, 0);
        assertEquals(home.getString(R.string.routeEndPrecedDate), ShadowToast.getTextOfLatestToast());
        shadowOf(picker).clickMenuItem(R.id.menuDone);
        assertEquals(finish.getMillis(), shadowOf(picker).getResultIntent().getLongExtra("timeFinish", 0));
    }

    @Test
    public void startPlacePickerIgnoresMapAndZeroPointsWhileNotApplicable() {
        RwRouteEdit edit = editor(RwApp.model.activeRoute);
        // The first flag puts the picker in the device-position mode, in which the map button
        // starts nothing.
        RwRoutePlacePicker.show(edit, true, null, 0, 0);
        Intent placeIntent = next(edit, RwRoutePlacePicker.class);
        RwRoutePlacePicker place = Robolectric.buildActivity(RwRoutePlacePicker.class, placeIntent).setup().get();
        place.findViewById(R.id.btnChooseOnMap).performClick(); // GPS on: ignored
        assertNull(shadowOf(place).getNextStartedActivity());

        // Leaving that mode lets the map open; a returned latitude of exactly 0.0 must then be
        // refused, keeping the picker open.
        place.findViewById(R.id.btnDynamic).performClick();
        place.findViewById(R.id.btnChooseOnMap).performClick();
        Intent mapIntent = next(place, RwLocationPicker.class);
        shadowOf(place).receiveResult(mapIntent, Activity.RESULT_OK,
                new Intent().putExtra("pendLat", 0.0).putExtra("pendLng", 12.5));
        assertFalse("a 0 coordinate closed the picker", place.isFinishing());
    }

    @Test
    public void driverMayNotDeleteARoute() {
        RwRoute route = RwApp.model.activeRoute;
        // With user type 1, delete shows the txtContactDispatcher prompt instead of a
        // confirmation, and the route stays stored.
        RwPrefUtils.setUserType(1);
        routeView().findViewById(R.id.btnDelete).performClick();
        assertEquals(home.getString(R.string.txtContactDispatcher), message(ShadowDialog.getLatestDialog()));
        assertNotNull(RwRoute.getRoute(route._routeId));
    }

    @Test
    public void optimizeWithoutStopsOrStartIsStoppedBeforeTheOrderScreen() {
        RwRoute route = RwApp.model.activeRoute;
        // The fixed start is set in memory only, not stored, which is enough for the planner's
        // check before the order screen.
        route._isDynPoint = false;
        route.lat = 45.49;
        route.lng = -73.55;
        home.findViewById(R.id.btnGetRoute).performClick();
        // nextOrNull fails quietly, so a missing order screen is the expected outcome here rather
        // than a test failure.
        assertNull("no stops, yet the order screen opened", nextOrNull(home, RwOrderStops.class));

        // A stop at 0, 0 counts as unreachable: the order screen still must not open, and a prompt
        // is shown instead.
        addStop(route, "Nowhere", 0, 0);
        settle();
        home.findViewById(R.id.btnGetRoute).performClick();
        assertNull("unreachable stop, yet the order screen opened", nextOrNull(home, RwOrderStops.class));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ------------------------------------------------------------------ helpers

    /** Runs a method of o by name, private ones included. */
    private static Object call(Object o, String name, Object... args) throws Exception {
        // Only methods declared on the object's own class are searched, not inherited ones, and
        // the first one with the name is called whatever its parameter types.
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Sets a field of o, private ones included. */
    private static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField only finds fields declared on the runtime class itself and throws
        // NoSuchFieldException for anything inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Drains the started intents in order, discarding the ones that do not match; a skipped intent
     * is gone for later calls, and null means none matched.
     */
    private static Intent nextOrNull(Activity from, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (cls == null || (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())))
                return i;
        }
        return null;
    }

    /** The next screen {@code from} started of the class (any, for null). */
    private static Intent next(Activity from, Class<?> cls) {
        // Runs posted main-thread work first, so a startActivity queued by a click has happened
        // before the queue is read.
        ShadowLooper.idleMainLooper();
        Intent i = nextOrNull(from, cls);
        // The failure message carries the latest dialog's text, since a blocked screen change
        // usually shows a prompt explaining why.
        if (i == null) fail((cls == null ? "no screen" : cls.getSimpleName()) + " was not started; last prompt: "
                + message(ShadowDialog.getLatestDialog()));
        return i;
    }

    private static <T extends Activity> T open(Class<T> cls, Activity from) {
        // Builds the screen from the exact intent the parent started, so its extras reach it, then
        // runs it through create, start and resume.
        T a = Robolectric.buildActivity(cls, next(from, cls)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Hands the finished child's result to the parent as the system would. */
    private static void passResult(Activity child, Activity parent, Intent request) {
        assertTrue(child.getClass().getSimpleName() + " did not finish", child.isFinishing());
        // Uses the original request intent so the parent sees the same request as when it started
        // the child, along with the child's result code and data.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private RwRouteEdit editor(RwRoute route) {
        // The editor is started from the planner, then built from that intent by open.
        RwRouteEdit.show(home, route);
        return open(RwRouteEdit.class, home);
    }

    private Dialog routeView() {
        home.findViewById(R.id.btnRouteView).performClick();
        // The route view is a dialog fragment tagged RwRouteView; it counts as open only once its
        // dialog exists and is showing.
        JobTestSupport.idleUntil("route view", () -> {
            DialogFragment f = (DialogFragment) home.getFragmentManager().findFragmentByTag("RwRouteView");
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) home.getFragmentManager().findFragmentByTag("RwRouteView")).getDialog();
    }

    private static View row(RecyclerView list, int position) {
        // Measures at 1080 wide and at most 1920 tall, then lays out, because a RecyclerView only
        // creates row views during layout; without this findViewByPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View v = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, v);
        return v;
    }

    private static void clickLatestDialog(int which) {
        // Waits for a showing alert before clicking, then idles so whatever the button triggers
        // has run before the caller checks.
        JobTestSupport.idleUntil("a prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(Dialog d) {
        // Returns null when there is no dialog or it has no standard message view, so callers can
        // compare or print it freely.
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** The active route, stored with a fixed start point (not the device's position). */
    private static RwRoute activeRouteFromAFixedStart() {
        RwRoute route = RwApp.model.activeRoute;
        route._isDynPoint = false;
        route.lat = 45.49;
        route.lng = -73.55;
        // Stored through the database-only transaction, so the stored route and the model agree
        // before the optimize and order flows read it.
        route.updateLocal(RwTxn.getTxnDbOnly());
        return route;
    }

    private static UUID addStop(RwRoute route, String name, double lat, double lng) {
        // The sequence is the current stop count plus one, so stops keep the order they are added
        // in; the first stop on an empty route gets 1.
        UUID id = RwCommands.createStopFromPoint(route, new LatLng(lat, lng), name, name + " Street", null, null,
                route._stops.size() + 1);
        assertNotNull("stop not added", id);
        settle();
        return id;
    }

    /** Marks the stop of the active route done, as the stop screen stores it. */
    private static void complete(UUID stopId) {
        // Only stops of the active route are searched; an id not found there changes nothing.
        for (RwStop s : RwApp.model.activeRoute._stops)
            if (s._stopId.equals(stopId)) {
                s._isComplete = true;
                s.updateLocal(RwTxn.getTxnNotifyOnly());
            }
        settle();
    }

    private static RwRoute otherRoute(String name) {
        // The new route is stored with its name and then polled up to 20 rounds until the model's
        // route list holds it, since the list refreshes later.
        RwRoute other = RwApp.current.createDefaultRoute(RwPrefUtils.getUserId(), true);
        other._name = name;
        other.updateLocal(RwTxn.getTxnNotifyOnly());
        for (int i = 0; i < 20 && RwApp.model.routes.stream().noneMatch(r -> name.equals(r._name)); i++)
            settle();
        assertTrue("second route not loaded", RwApp.model.routes.stream().anyMatch(r -> name.equals(r._name)));
        return other;
    }

    /** A route a dispatcher assigned (already on the server, not yet answered), opened in the planner. */
    private RwRoute assignedActiveRoute(String name) {
        // An assignment code of 1 marks the route as assigned and still unanswered, which makes
        // opening the route view ask for accept or reject.
        RwRoute route = RwApp.current.createDefaultRoute(RwPrefUtils.getUserId(), false);
        route._name = name;
        route._assignCode = 1;
        // Inserted locally with a transaction built on HttpMethod.NONE, then made the open route
        // of the planner.
        route.insertLocal(RwTxn.builder().txn(RwProvider.HttpMethod.NONE).notify(true).build());
        RwApp.current.setOpenRouteId(home, route._routeId);
        settle();
        return route;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastAssign() {
        // Waits for at least one assign event, then keeps the last one, so a test sees the most
        // recent answer; the return is that event's data map.
        JobTestSupport.idleUntil("assignment sent", () ->
                BackendStub.events().stream().anyMatch(e -> "assign".equals(e.get("type"))));
        Map<String, Object> last = null;
        for (Map<String, Object> e : BackendStub.events())
            if ("assign".equals(e.get("type"))) last = e;
        return (Map<String, Object>) last.get("data");
    }
}
