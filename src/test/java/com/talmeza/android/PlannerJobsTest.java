/*
 * Robolectric tests that drive the planner screen of a freshly logged-in user and check the route
 * model afterwards. The backend is started once for the class, and before each test the home
 * activity is opened logged in and settled. Tests act through views, menu items, intents and
 * members reached by name, such as the planner's private _map and _list. Where a change may land
 * only after several rounds of work, they call settle() up to 20 times and stop early once the
 * model shows it. The final test checks geocode input rejection without any screen.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talmeza.android.JobTestSupport.addStop;
import static com.talmeza.android.JobTestSupport.clickStopAction;
import static com.talmeza.android.JobTestSupport.field;
import static com.talmeza.android.JobTestSupport.openStopSheet;
import static com.talmeza.android.JobTestSupport.row;
import static com.talmeza.android.JobTestSupport.settle;
import static com.talmeza.android.JobTestSupport.stop;
import static com.talmeza.android.JobTestSupport.stopActions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwGeoResults;
import com.talmeza.android.data.RwTaskGeocode;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwPlanner;
import com.talmeza.android.ui.RwSearchScreen;
import com.talmeza.android.ui.RwStopEdit;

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

import java.util.List;
import java.util.UUID;

/** The planner and stop jobs J29–J36, each from the planner of a logged-in user against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlannerJobsTest {

    /**
     * The home activity under test, replaced when j31 recreates it.
     */
    private RwHome home;

    @BeforeClass
    public static void backend() throws Exception {
        JobTestSupport.startBackend();
    }

    /**
     * Kept so a test can recreate the activity to mimic a configuration change.
     */
    private ActivityController<RwHome> homeController;

    @Before
    public void openPlanner() throws Exception {
        homeController = JobTestSupport.openHomeLoggedIn();
        home = homeController.get();
        // Lets startup work queued by opening home finish before a test looks for
        // RwPlanner.current.
        settle();
    }

    @Test
    public void j29_itinerarySortByNameIsKept() throws Exception {
        assertNotNull("planner not shown", RwPlanner.current);
        // _list is reached by its name string, so renaming that member in RwPlanner breaks this
        // test.
        Object list = field(RwPlanner.current, "_list");
        // onOptionsItemSelected returns true only when the fragment handled the item.
        assertTrue(((android.app.Fragment) list).onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_name)));
        // Sort by name is expected to be stored as 1; the default of -1 would mean nothing was
        // written.
        assertEquals(1, RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastItinerarySort", -1));
    }

    @Test
    public void j30_addAStopByTypingAnAddress() throws Exception {
        int before = RwApp.model.activeRoute._stops.size();
        // The floating button starts the search screen; getNextStartedActivity takes the intent it
        // sent.
        RwPlanner.current.getView().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwSearchScreen.class.getName(), next.getComponent().getClassName());
        RwSearchScreen search = Robolectric.buildActivity(RwSearchScreen.class, next).setup().get();
        SearchView sv = search.findViewById(R.id.searchView);
        // Passing true submits the query, which starts the search.
        sv.setQuery("Cleveland", true);
        RecyclerView rv = search.findViewById(R.id.recyclerView);
        // Waits until results are listed and the app-wide geocode flag is clear, so the row exists
        // and no lookup is still running.
        JobTestSupport.idleUntil("search results", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0
                && !RwApp.current._inProcessGeocode);
        row(rv, 0).performClick();
        // Runs work the row click posted, so the selection is in place before Add is pressed.
        ShadowLooper.idleMainLooper();
        search.findViewById(R.id.btnAddStop).performClick();
        // Up to 20 settle rounds, ending early as soon as the stop count changes.
        for (int i = 0; i < 20 && RwApp.model.activeRoute._stops.size() == before; i++) settle();
        assertEquals(before + 1, RwApp.model.activeRoute._stops.size());
        assertTrue(RwApp.model.activeRoute._stops.stream().anyMatch(s -> s._address != null && s._address.contains("Cleveland")));
    }

    @Test
    public void j31_addAStopByLongPressingTheMap() throws Exception {
        int before = RwApp.model.activeRoute._stops.size();
        Object map = field(RwPlanner.current, "_map");
        // Invokes the map's onMapLongClick by reflection with a point, as a long press would.
        map.getClass().getMethod("onMapLongClick", LatLng.class).invoke(map, new LatLng(41.5, -81.7));
        ShadowLooper.idleMainLooper();
        // The long press is expected to show a sheet tagged "RwSearchResult".
        DialogFragment result = (DialogFragment) home.getFragmentManager().findFragmentByTag("RwSearchResult");
        assertNotNull("no search result sheet", result);
        // recreate tears down and rebuilds the activity, so home must be fetched again.
        home = homeController.recreate().get();   // the screen turns: the sheet, which reports to no one, closes
        settle();
        assertNull(home.getFragmentManager().findFragmentByTag("RwSearchResult"));

        // Fetched again because the recreated activity has a new planner and map.
        map = field(RwPlanner.current, "_map");
        map.getClass().getMethod("onMapLongClick", LatLng.class).invoke(map, new LatLng(41.5, -81.7));
        ShadowLooper.idleMainLooper();
        result = (DialogFragment) home.getFragmentManager().findFragmentByTag("RwSearchResult");
        // The add button on the new sheet adds the pressed point as a stop.
        result.getDialog().findViewById(R.id.btnAddPrimary).performClick();
        for (int i = 0; i < 20 && RwApp.model.activeRoute._stops.size() == before; i++) settle();
        assertEquals(before + 1, RwApp.model.activeRoute._stops.size());
    }

    @Test
    public void j32_openAStopsActionSheet() throws Exception {
        // addStop returns the new stop's id, which the test later looks up with stop(id).
        UUID id = addStop("Alpha Bakery", 41.50, -81.69, null);
        Dialog sheet = openStopSheet(home, id);
        assertEquals("Alpha Bakery", ((android.widget.TextView) sheet.findViewById(R.id.lblTitle)).getText().toString());
        // The sheet for a stop not yet marked first offers RouteMarkFirst.
        assertTrue(stopActions(home).contains(RwActionType.RouteMarkFirst));
    }

    @Test
    public void j33_editAStopSavesTheNewNameAndRequiresOne() throws Exception {
        UUID id = addStop("Old Name", 41.50, -81.69, null);
        openStopSheet(home, id).findViewById(R.id.btnEdit).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RwStopEdit.class.getName(), next.getComponent().getClassName());
        RwStopEdit edit = Robolectric.buildActivity(RwStopEdit.class, next).setup().get();
        EditText name = edit.findViewById(R.id.txtName);
        // An empty name must be refused: the activity stays open, checked by isFinishing.
        name.setText("");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuOkay));
        assertFalse("saved without a name", edit.isFinishing());
        name.setText("New Name");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuOkay));
        assertTrue(edit.isFinishing());
        // The saved name reaches the model only after some settling, so it is polled.
        for (int i = 0; i < 20 && !"New Name".equals(stop(id)._name); i++) settle();
        assertEquals("New Name", stop(id)._name);
    }

    @Test
    public void j34_removeAStopAfterConfirming() throws Exception {
        UUID id = addStop("Gone Soon", 41.50, -81.69, null);
        // Delete asks for confirmation first; the stop is removed only after the positive button.
        openStopSheet(home, id).findViewById(R.id.btnDelete).performClick();
        ShadowLooper.idleMainLooper();
        JobTestSupport.idleUntil("a prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // stop(id) returns null once the stop is gone from the model.
        for (int i = 0; i < 20 && stop(id) != null; i++) settle();
        assertNull(stop(id));
    }

    @Test
    public void j35_markAStopFirstUnmarkItThenMarkItFinal() throws Exception {
        UUID id = addStop("Depot", 41.50, -81.69, null);
        // The sheet is opened before each action, and each change is checked on the active route's
        // first or final stop id.
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.RouteMarkFirst);
        settle();
        assertEquals(id, RwApp.model.activeRoute._firstStop);
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.RouteUnMarkFirst);
        settle();
        // Unmarking clears _firstStop to null rather than to another stop.
        assertNull(RwApp.model.activeRoute._firstStop);
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.RouteMarkFinal);
        settle();
        assertEquals(id, RwApp.model.activeRoute._finalStop);
    }

    @Test
    public void j36_linkADropOffStop() throws Exception {
        UUID pickup = addStop("Pickup", 41.50, -81.69, null);
        UUID drop = addStop("Drop", 41.52, -81.71, null);
        openStopSheet(home, pickup);
        // Asks for the drop-off picker, which appears as a DialogFragment tagged "RwDropPicker".
        clickStopAction(home, RwActionType.StopDropStopAdd);
        // Waits for both the fragment and its dialog, since the dialog exists only once the
        // fragment has built it.
        JobTestSupport.idleUntil("drop picker", () -> home.getFragmentManager().findFragmentByTag("RwDropPicker") != null
                && ((DialogFragment) home.getFragmentManager().findFragmentByTag("RwDropPicker")).getDialog() != null);
        AlertDialog picker = (AlertDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("RwDropPicker")).getDialog();
        ListView lv = findList(picker);
        // getView builds the first row on demand; clicking its llGeoRow selects that stop before
        // confirming.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.llGeoRow).performClick();
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // getDropIds stays null until a drop is linked.
        for (int i = 0; i < 20 && stop(pickup).getDropIds() == null; i++) settle();
        assertNotNull("no drop linked", stop(pickup).getDropIds());
        // Linked drops are stored as id strings, hence toString on the UUID.
        assertTrue(stop(pickup).getDropIds().contains(drop.toString()));
    }

    @Test
    public void geocodeRefusesShortTextAndOutOfRangeCoordinatesWithoutARequest() {
        // Collects both success and failure results in call order, so index 0 and 1 match the two
        // calls below.
        List<Object> errors = new java.util.ArrayList<>();
        RwTaskGeocode.GeocodeCallback cb = new RwTaskGeocode.GeocodeCallback() {
            @Override public void onSuccess(RwGeoResults results) { errors.add(results); }
            @Override public void onFailure(RwTaskGeocode.GeocodeError error) { errors.add(error); }
        };
        // The list is read right after the calls, so geocode must report these rejections before
        // returning.
        RwTaskGeocode.geocode("ab c", cb);
        // A latitude of 95.5 lies outside -90..90, so the text parses as coordinates but is
        // refused.
        RwTaskGeocode.geocode("95.5, -81.7", cb);
        assertTrue(errors.get(0) instanceof RwTaskGeocode.SearchTextTooShortError);
        assertTrue(errors.get(1) instanceof RwTaskGeocode.InvalidCoordError);
    }

    // ------------------------------------------------------------------ helpers

    private static ListView findList(AlertDialog d) {
        // Searches the dialog's whole view tree, since the list is not reachable by an id here.
        return findList(d.getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first ListView found, v itself included, or null when there
     * is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

}
