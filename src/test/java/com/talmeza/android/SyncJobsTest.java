/*
 * Robolectric tests for syncing and for the content provider, each on a logged-in home screen. One
 * test presses the sync button, checks that the job is scheduled, and runs RwTaskSynchronize
 * directly in the job's place. Another passes edits between two devices on one account by calling
 * JobTestSupport.syncBehindTheCheck and swapping ANDROID_ID and preferences between the devices. A
 * third feeds a hand-built JSON reply to RwApp.model.fromJson. The provider test builds and runs
 * by hand the data service that an insert starts. Before each test, RwJob's static isSyncing flag
 * is reset by reflection.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talmeza.android.data.RwDataService;
import com.talmeza.android.data.RwJob;
import com.talmeza.android.data.RwTaskSynchronize;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sync job J68 and the content-provider job J72, each from the drawer of a logged-in user against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class, so users and data made by one test remain on the backend for
        // the next.
        JobTestSupport.startBackend();
    }

    /** RwJob's "scheduled" flags are static and outlive the previous test's job scheduler. */
    @Before
    public void clearSyncFlag() throws Exception {
        java.lang.reflect.Field f = RwJob.class.getDeclaredField("isSyncing");
        f.setAccessible(true);
        // The field is static, so the target object passed is null.
        f.setBoolean(null, false);
    }

    @Test
    public void j68_manualSyncEndsInTheBuildAgeRefusal() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        // Cleared so that the latest dialog found later can only come from this test's sync.
        ShadowDialog.reset();

        home.findViewById(R.id.btnSync).performClick();
        JobScheduler js = (JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending job is looked up under the Sync type's ordinal, its job id.
        assertNotNull("sync job not scheduled", js.getPendingJob(RwJob.RwJobType.Sync.ordinal()));
        // A one-element array lets the lambda write the outcome. It stays -1 if the callback never
        // runs, becomes 0 on success, or holds the failure code.
        int[] result = {-1};
        RwTaskSynchronize.synchronize((ok, code) -> result[0] = ok ? 0 : code); // the scheduled job's work

        assertEquals(10022, result[0]);
        JobTestSupport.idleUntil("update-now prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.accountUpgradeMinVerFail),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The prompt can't be cancelled, and its update action is on the negative button.
        assertFalse(shadowOf(prompt).isCancelable());
        assertEquals(home.getString(R.string.txtUpdateNow),
                ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j68_behindTheBuildAgeCheckWhatAAddsReachesBAndBsEditsReachA() throws Exception {
        String user = JobTestSupport.freshLoggedInUser();
        JobTestSupport.openHome();
        RwPrefUtils.setIsPro(true);   // the test's own call: the stand-in never sells pro
        RwRoute tuesday = RwApp.current.createDefaultRoute(RwPrefUtils.getUserId(), true);
        tuesday._name = "Tuesday";
        tuesday.updateLocal(RwTxn.getTxnNotifyOnly());
        UUID alpha = JobTestSupport.addStop("Alpha", 45.50, -73.56, null);
        UUID bravo = JobTestSupport.addStop("Bravo", 45.51, -73.57, null);
        RwSite depot = new RwSite(45.52, -73.58);
        depot._name = "Depot";
        depot.insertLocal(RwTxn.getTxnNotifyOnly());
        // Device A uploads the route, both stops and the favourite.
        assertTrue(JobTestSupport.syncBehindTheCheck());
        // Device A's preferences and ANDROID_ID are copied now so that A can be restored after B's
        // turn.
        Map<String, ?> phoneA = new HashMap<>(RwApp.current.prefs.getAll());
        String androidIdA = Settings.Secure.getString(RwApp.current.getContentResolver(), Settings.Secure.ANDROID_ID);

        JobTestSupport.secondDevice(user);
        RwPrefUtils.setIsPro(true);
        // On device B the stop is missing until B syncs, so the data can only come from the sync.
        assertNull(RwStop.getStopById(alpha));
        assertTrue(JobTestSupport.syncBehindTheCheck());
        assertEquals("Tuesday", RwRoute.getRoute(tuesday._routeId)._name);
        assertEquals("Bravo", RwStop.getStopById(bravo)._name);
        assertEquals("Depot", RwSite.findSite(depot._siteId)._name);
        RwStop renamed = RwStop.getStopById(alpha);
        renamed._name = "Alpha rear door";
        // B renames a stop and deletes the favourite, then syncs both changes up.
        renamed.updateLocal(RwTxn.getTxnNotifyOnly());
        RwSite.findSite(depot._siteId).deleteLocal(RwTxn.getTxnNotifyOnly());
        assertTrue(JobTestSupport.syncBehindTheCheck());

        // phone A again: its stored state; B's login ended its session, so its next sync is refused
        // (406) and the app logs it out; the user logs in again (same account: the data stays)
        Settings.Secure.putString(RwApp.current.getContentResolver(), Settings.Secure.ANDROID_ID, androidIdA);
        // Clearing first leaves only A's own keys. Each value is written back with the put method
        // for its type, and any value of another type is treated as a string set.
        SharedPreferences.Editor prefs = RwApp.current.prefs.edit().clear();
        phoneA.forEach((k, v) -> {
            if (v instanceof String) prefs.putString(k, (String) v);
            else if (v instanceof Integer) prefs.putInt(k, (Integer) v);
            else if (v instanceof Long) prefs.putLong(k, (Long) v);
            else if (v instanceof Float) prefs.putFloat(k, (Float) v);
            else if (v instanceof Boolean) prefs.putBoolean(k, (Boolean) v);
            else prefs.putStringSet(k, (Set<String>) v);
        });
        prefs.commit();
        assertFalse(JobTestSupport.syncBehindTheCheck());
        assertEquals(RwApp.LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED,
                RwApp.current.loginStatusManager.getReasonForCurrentLogout());
        assertTrue(JobTestSupport.logIn(user, JobTestSupport.PASSWORD, true).isSuccess());
        RwPrefUtils.setIsPro(true);
        // After logging in again, A's sync brings B's rename and the deletion of the favourite.
        assertTrue(JobTestSupport.syncBehindTheCheck());
        assertEquals("Alpha rear door", RwStop.getStopById(alpha)._name);
        assertNull(RwSite.findSite(depot._siteId));
    }

    @Test
    public void j68_aSyncThatBringsOnlyAVisitWithoutMediaCountsItAsAChange() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        RwSite depot = new RwSite(45.52, -73.58);
        depot._name = "Depot";
        depot.insertLocal(RwTxn.getTxnNotifyOnly());
        // A completed check-in at the favourite is turned into the JSON the server would send in
        // ACTIVITIES.
        RwHistory checkIn = new RwHistory(depot, RwHistory.HistTypes.CheckIn);
        checkIn._actStatus = RwHistory.HistStatus.Complete;
        JSONObject visit = checkIn.toJSON();
        visit.remove("media");   // the server leaves it out when there is none
        JSONObject reply = new JSONObject().put("ACTIVITIES", new JSONArray().put(visit))
                .put("LAST_SYNC", System.currentTimeMillis());

        // fromJson must count the single visit as one change, and the visit must be stored for the
        // site.
        assertEquals(1, RwApp.model.fromJson(reply, true));
        assertEquals(1, RwHistory.getSiteHistoryRaw(depot._siteId).size());
    }

    @Test
    public void j72_providerInsertReachesTheDatabaseThroughTheDataService() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        // Starts from the active route's values, with a fresh id and name so the insert makes a
        // new row.
        ContentValues values = RwApp.model.activeRoute.toContentValues();
        String id = UUID.randomUUID().toString();
        values.put(RwRoute.KEY_RouteId, id);
        values.put(RwRoute.KEY_Name, "Shared in");

        home.getContentResolver().insert(RwRoute.CONTENT_URI, values);
        // The provider insert starts RwDataService with ACTION_INSERT. Robolectric only records
        // that start, so the test builds the service and delivers the command itself.
        Intent sent = shadowOf(RwApp.current).getNextStartedService();
        assertEquals(Intent.ACTION_INSERT, sent.getAction());
        Robolectric.buildService(RwDataService.class, sent).create().startCommand(0, 1);

        Uri row = Uri.withAppendedPath(RwRoute.CONTENT_URI, id);
        // Polls the provider until the row with the new id returns the inserted name; the cursor
        // closes on each try.
        JobTestSupport.idleUntil("row stored", () -> {
            try (Cursor c = home.getContentResolver().query(row, null, null, null, null)) {
                return c.moveToFirst() && "Shared in".equals(c.getString(c.getColumnIndexOrThrow(RwRoute.KEY_Name)));
            }
        });
    }
}
