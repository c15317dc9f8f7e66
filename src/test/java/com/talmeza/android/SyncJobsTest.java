package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talmeza.android.data.RwDataService;
import com.talmeza.android.data.RwJob;
import com.talmeza.android.data.RwTaskSynchronize;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.ui.RwHome;

import java.util.UUID;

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
        JobTestSupport.startBackend();
    }

    /** RwJob's "scheduled" flags are static and outlive the previous test's job scheduler. */
    @Before
    public void clearSyncFlag() throws Exception {
        java.lang.reflect.Field f = RwJob.class.getDeclaredField("isSyncing");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    @Test
    public void j68_manualSyncEndsInTheBuildAgeRefusal() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        ShadowDialog.reset();

        home.findViewById(R.id.btnSync).performClick();
        JobScheduler js = (JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("sync job not scheduled", js.getPendingJob(RwJob.RwJobType.Sync.ordinal()));
        int[] result = {-1};
        RwTaskSynchronize.synchronize((ok, code) -> result[0] = ok ? 0 : code); // the scheduled job's work

        assertEquals(10022, result[0]);
        JobTestSupport.idleUntil("update-now prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.accountUpgradeMinVerFail),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(prompt).isCancelable());
        assertEquals(home.getString(R.string.txtUpdateNow),
                ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void j72_providerInsertReachesTheDatabaseThroughTheDataService() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        ContentValues values = RwApp.model.activeRoute.toContentValues();
        String id = UUID.randomUUID().toString();
        values.put(RwRoute.KEY_RouteId, id);
        values.put(RwRoute.KEY_Name, "Shared in");

        home.getContentResolver().insert(RwRoute.CONTENT_URI, values);
        Intent sent = shadowOf(RwApp.current).getNextStartedService();
        assertEquals(Intent.ACTION_INSERT, sent.getAction());
        Robolectric.buildService(RwDataService.class, sent).create().startCommand(0, 1);

        Uri row = Uri.withAppendedPath(RwRoute.CONTENT_URI, id);
        JobTestSupport.idleUntil("row stored", () -> {
            try (Cursor c = home.getContentResolver().query(row, null, null, null, null)) {
                return c.moveToFirst() && "Shared in".equals(c.getString(c.getColumnIndexOrThrow(RwRoute.KEY_Name)));
            }
        });
    }
}
