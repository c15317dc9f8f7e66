/*
 * Robolectric tests for background entry points: push messages, location fixes and the driver
 * ping, shared places, and crash reports. Each test checks its outcome by reading the event log
 * kept by BackendStub. Before each test, RwJob's static isSyncing flag is cleared, and after each
 * test the static location fields of RwLocationService are reset, so one test's state cannot leak
 * into the next. The helpers build FCM data messages with push(), scan BackendStub.events() with
 * findEvent, and either wait for a push log entry (pushLog) or pick the newest driver ping for the
 * signed-in user (lastPing). Message ids and tags are random UUIDs, so a lookup finds this test's
 * entry among any others already in the log.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.talmeza.android.data.RwDataService;
import com.talmeza.android.data.RwJob;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwShareListener;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwLocationService;
import com.talmeza.android.utils.push.RwPushService;

import org.junit.After;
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
import java.util.Map;
import java.util.UUID;

import stubs.BackendStub;

/**
 * Background and system entry points: pushes (J69), location ping (J70), shared places (J71),
 * error reports (J73), each against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /**
     * Runs once before all tests of the class, so whatever it prepares is shared by them.
     */
    @BeforeClass
    public static void backend() throws Exception {
        JobTestSupport.startBackend();
    }

    /** RwJob's "scheduled" flag is static and outlives the previous test's job scheduler. */
    @Before
    public void clearSyncFlag() throws Exception {
        // A rename of RwJob's field makes this lookup throw and fails every test during setup;
        // setBoolean(null, …) works only because the field is static.
        Field f = RwJob.class.getDeclaredField("isSyncing");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    /** The location service keeps its last fix in statics that would outlive this test. */
    @After
    public void forgetLocation() {
        RwLocationService.userLocation = null;
        RwLocationService.current = null;
    }

    // ---------------------------------------------------------------- J69 push messages

    @Test
    public void j69_routeAndFavouritePushesAreLoggedAsDeliveredButActOnlyForPro() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        // The active route's id is sent with every action, so a push that deletes or replaces that
        // route would make the final assertNotNull fail.
        String rtid = RwApp.model.activeRoute._routeId.toString();
        RwPushService service = Robolectric.buildService(RwPushService.class).create().get();
        String[] actions = {"assignment", "routeupdated", "uploadRoute", "uploadFavorites", "reassigned"};
        // Appending each action to one random run id gives five distinct message ids, and each can
        // then be found separately in the log.
        String run = UUID.randomUUID().toString();
        for (String action : actions)
            service.onMessageReceived(push(run + action, me(), action, rtid));

        for (String action : actions)
            assertEquals(1L, ((Number) pushLog(run + action).get("PushStatus")).longValue());
        NotificationManager nm = (NotificationManager) RwApp.current.getSystemService(Context.NOTIFICATION_SERVICE);
        // For a basic user, none of the five actions may post a notification or remove the route.
        assertEquals("a basic user got a push notification", 0, shadowOf(nm).size());
        assertNotNull("a basic user's route was deleted by a push", RwRoute.getRoute(UUID.fromString(rtid)));
    }

    @Test
    public void j69_aProUsersAssignmentInTheBackgroundIsNotifiedAndDismissed() throws Exception {
        ActivityController<RwHome> home = JobTestSupport.openHomeLoggedIn();
        RwPrefUtils.setIsPro(true);   // the test's own call: the stand-in never sells pro
        // Home is paused and stopped before the push, so the app is in the background when the
        // message arrives.
        home.pause().stop();
        RwPushService service = Robolectric.buildService(RwPushService.class).create().get();
        service.onMessageReceived(push(UUID.randomUUID().toString(), me(), "assignment",
                RwApp.model.activeRoute._routeId.toString()));

        NotificationManager nm = (NotificationManager) RwApp.current.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is read at id 1, so every later push replaces the one before it and
        // getNotification(1) always returns the newest.
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("Dispatch", shadowOf(shown).getContentTitle().toString());
        // The first action's PendingIntent is fired, and the main looper is drained so that the
        // work it posts has run before the notification is checked as gone.
        shown.actions[0].actionIntent.send();   // "Dismiss"
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(1));

        // each later notification's tap carries its own target
        service.onMessageReceived(push(UUID.randomUUID().toString(), me(), "uploadFavorites", null));
        // Robolectric's PendingIntent shadow exposes the intent it wraps, which is what a tap on
        // the notification would send.
        Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("openFavorites", false));
        String uploaded = UUID.randomUUID().toString();
        service.onMessageReceived(push(UUID.randomUUID().toString(), me(), "uploadRoute", uploaded));
        tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        // The tap carries the id from the push itself, here a random UUID that matches no local
        // route.
        assertEquals(uploaded, tap.getStringExtra("rtid"));
    }

    @Test
    public void j69_logoutPushEndsTheSession() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwPushService service = Robolectric.buildService(RwPushService.class).create().get();
        service.onMessageReceived(push(UUID.randomUUID().toString(), me(), "logout", null));
        // The looper is drained so that work the push posts to the main thread has run before the
        // logout reason is read.
        ShadowLooper.idleMainLooper();
        assertEquals(RwApp.LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED,
                RwApp.current.loginStatusManager.getReasonForCurrentLogout());
    }

    @Test
    public void pushesWithoutAUidOrForAnotherUserAreNotActedOn() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwPushService service = Robolectric.buildService(RwPushService.class).create().get();
        String noUid = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
        // One message has no uid at all and the other names a random user; neither may log the
        // session out.
        service.onMessageReceived(push(noUid, null, "logout", null));
        service.onMessageReceived(push(other, UUID.randomUUID().toString(), "logout", null));

        assertEquals(-1L, ((Number) pushLog(other).get("PushStatus")).longValue());   // Gone
        // findPushLog is used here rather than pushLog, because pushLog waits for an entry and
        // would fail when none ever comes.
        assertNull(findPushLog(noUid));
        assertTrue(RwApp.current.loginStatusManager.getCurrentLoginStatus().isEffectivelyLoggedIn());
    }

    // ---------------------------------------------------------------- J70 location and driver ping

    @Test
    public void j70_aDriversFixIsPingedToTheServer() throws Exception {
        // Permissions are granted and GPS is enabled before home opens, so location tracking can
        // be scheduled when the planner starts.
        shadowOf(RwApp.current).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RwApp.current.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JobTestSupport.openHomeLoggedIn();
        JobScheduler js = (JobScheduler) RwApp.current.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The location job is looked up by the fixed id 1.
        assertNotNull("location job not scheduled", js.getPendingJob(1));
        // The user type is changed only after the job has been scheduled.
        RwPrefUtils.setUserType(1);

        RwLocationService service = Robolectric.buildService(RwLocationService.class).create().get();
        Location fix = new Location("fused");
        fix.setLatitude(41.49934);
        fix.setLongitude(-81.69438);
        service.onLocationChanged(fix);   // what the location provider calls with a new fix

        // lastPing stays null until BackendStub has logged a driver ping for this user, so this
        // waits for the first request to arrive.
        JobTestSupport.idleUntil("driver ping received", () -> lastPing() != null);
        // The delta of 1e-9 requires the position rounded to four decimals: 41.49934 is sent as
        // 41.4993 and -81.69438 as -81.6944.
        assertEquals(41.4993, lastPing()[0], 1e-9);
        assertEquals(-81.6944, lastPing()[1], 1e-9);

        // the driver then drives due east: only the longitude changes
        JobTestSupport.idleUntil("ping reply applied", () -> pingedFix()[1] == -81.6944);
        Location east = new Location("fused");
        east.setLatitude(41.49934);
        east.setLongitude(-81.68212);
        // -81.68212 rounds to -81.6821; because lastPing returns the newest matching entry, the
        // wait ends only when the ping for the move east is logged.
        service.onLocationChanged(east);
        JobTestSupport.idleUntil("ping of the move east", () -> lastPing()[1] == -81.6821);
        // The latitude did not change, so the second ping still carries 41.4993.
        assertEquals(41.4993, lastPing()[0], 1e-9);
    }

    @Test
    public void aBasicUsersFixSendsNoPingAndLeavingThePlannerStopsTracking() throws Exception {
        shadowOf(RwApp.current).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RwApp.current.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<RwHome> home = JobTestSupport.openHomeLoggedIn();
        JobScheduler js = (JobScheduler) RwApp.current.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        Location fix = new Location("fused");
        fix.setLatitude(41.4117);
        fix.setLongitude(-81.8498);
        // The user type is never set in this test, so this fix comes from a user who is not a
        // driver.
        Robolectric.buildService(RwLocationService.class).create().get().onLocationChanged(fix);
        home.pause();
        // Tracking must be cancelled by the pause itself, because the check runs right after it
        // with no idling.
        assertNull("tracking goes on after leaving the planner", js.getPendingJob(1));
        JobTestSupport.settle();
        // The log is read only after settle, so a ping still in flight from the earlier fix would
        // have had time to arrive.
        assertNull("a basic user's position was sent", lastPing());
    }

    @Test
    public void j70_turningLocationOnWhileOnThePlannerStartsTracking() throws Exception {
        shadowOf(RwApp.current).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RwApp.current.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so opening home must not schedule the location job.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JobTestSupport.openHomeLoggedIn();
        JobScheduler js = (JobScheduler) RwApp.current.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNull("tracking started with location off", js.getPendingJob(1));

        // the user turns location on (the system's PROVIDERS_CHANGED broadcast) with the planner open
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Setting a provider enabled is what sends the PROVIDERS_CHANGED broadcast here; draining
        // the main looper delivers it to the open planner.
        ShadowLooper.idleMainLooper();
        assertNotNull("tracking did not start when location was turned on", js.getPendingJob(1));
    }

    // ---------------------------------------------------------------- J71 shared places

    @Test
    public void j71_sharedPlaceTextIsGeocodedIntoAStop() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Rock and Roll Hall of Fame");
        // setup() takes the share activity through create, start and resume, which is when it
        // reads the shared text.
        Robolectric.buildActivity(RwShareListener.class, share).setup();

        JobTestSupport.idleUntil("stop added", () -> stopNamed("Rock and Roll Hall of Fame") != null);
        // The tolerance of 1e-4 accepts any latitude within 0.0001 of 41.5085 for the geocoded
        // place.
        assertEquals(41.5085, stopNamed("Rock and Roll Hall of Fame")._latitude, 1e-4);
        assertEquals(RwApp.current.getString(R.string.shareListenerCopied), ShadowToast.getTextOfLatestToast());
        // getLatestDialog must return a dialog here, so the share flow has to have shown one; a
        // flow that never showed one fails with a NullPointerException.
        assertFalse("the locating progress still shows", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sharedGeoLinksOpenThePlannerOnTheStopAndOwnSharesAreRefused() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:41.4847,-81.7031?q=West Side Market"));
        RwShareListener listener = Robolectric.buildActivity(RwShareListener.class, view).setup().get();
        // The stop is checked right after setup with no waiting, so a geo link must add its stop
        // synchronously, named from the q label.
        assertNotNull(stopNamed("West Side Market"));
        Intent next = shadowOf(listener).getNextStartedActivity();
        assertEquals(RwHome.class.getName(), next.getComponent().getClassName());
        // The site passed to RwHome takes its latitude exactly from the link's coordinates,
        // 41.4847.
        assertEquals(41.4847, ((RwSite) next.getParcelableExtra(RwHome.EXTRA_SITE))._latitude, 1e-9);

        Intent own = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Cleveland Museum of Art").putExtra(Intent.EXTRA_REFERRER, "TalmeZa");
        // A share that carries this referrer must make the activity finish during setup, show the
        // refusal toast and add no stop.
        assertTrue(Robolectric.buildActivity(RwShareListener.class, own).setup().get().isFinishing());
        assertEquals(RwApp.current.getString(R.string.routeDeepShareNA), ShadowToast.getTextOfLatestToast());
        assertNull(stopNamed("Cleveland Museum of Art"));
    }

    // ---------------------------------------------------------------- J73 error reports

    @Test
    public void j73_aCrashReportIsPostedToTheServer() throws Exception {
        JobTestSupport.freshLoggedInUser();
        // The random suffix makes the tag unique, so the search by source finds only this test's
        // report.
        String tag = "SystemJobsTest" + UUID.randomUUID();
        RwLog.logCrash(tag, "Unhandled: ", new IllegalStateException("boom"), 0, null);
        // The crash is sent through a started service; Robolectric only records the intent, so the
        // test builds RwDataService with it and runs it itself.
        Intent report = shadowOf(RwApp.current).getNextStartedService();
        assertEquals(RwDataService.class.getName(), report.getComponent().getClassName());
        Robolectric.buildService(RwDataService.class, report).create().startCommand(0, 1);

        JobTestSupport.idleUntil("error report received", () -> findEvent("error", "source", tag) != null);
        Map<String, Object> data = findEvent("error", "source", tag);
        assertEquals(RwPrefUtils.getUserId().toString(), data.get("userId"));
        // Throwable.toString gives "java.lang.IllegalStateException: boom", which contains the
        // expected text.
        assertTrue(String.valueOf(data.get("stacktrace")).contains("IllegalStateException: boom"));
    }

    // ---------------------------------------------------------------- helpers

    private static String me() {
        // The user id's string form is compared with uids in the log; lastPing compares it while
        // ignoring case.
        return RwPrefUtils.getUserId().toString();
    }

    /** A data message as FCM hands it to the service: the data keys plus FCM's own message id. */
    private static RemoteMessage push(String msgId, String uid, String action, String rtid) {
        Bundle b = new Bundle();
        // The message id appears twice: in FCM's own message id key, with a "0:" prefix, and as
        // the msgId data key that the push log is searched by.
        b.putString("google.message_id", "0:" + msgId);
        b.putString("from", "sender");
        b.putString("msgId", msgId);
        // uid and rtid are left out entirely when they are null, so messages that lack those keys
        // can be built.
        if (uid != null) b.putString("uid", uid);
        b.putString("action", action);
        if (rtid != null) b.putString("rtid", rtid);
        b.putString("title", "Dispatch");
        b.putString("body", "Route news");
        return new RemoteMessage(b);
    }

    /** The push log the stand-in received for the message, waiting for it. */
    private static Map<String, Object> pushLog(String msgId) {
        // The failure message names the msgId, so a timeout shows which push never got logged.
        JobTestSupport.idleUntil("push log " + msgId, () -> findPushLog(msgId) != null);
        return findPushLog(msgId);
    }

    private static Map<String, Object> findPushLog(String msgId) {
        return findEvent("pushupdate", "MsgId", msgId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findEvent(String type, String key, String value) {
        // The first matching entry wins, and the value is compared with equals, so an entry whose
        // data lacks the key never matches.
        for (Map<String, Object> e : BackendStub.events())
            if (type.equals(e.get("type")) && value.equals(((Map<String, Object>) e.get("data")).get(key)))
                return (Map<String, Object>) e.get("data");
        return null;
    }

    private static RwStop stopNamed(String name) {
        RwRoute route = RwApp.model.activeRoute;
        // Only the active route's stops are searched, so a stop added to any other route is not
        // found.
        for (RwStop s : route._stops)
            if (name.equals(s._name)) return s;
        return null;
    }

    /** The last fix the location service saw the server accept (its lastLatFix, lastLngFix). */
    private static double[] pingedFix() {
        try {
            // Both fields are read with getDouble(null), which requires them to be static double
            // fields.
            Field lat = RwLocationService.class.getDeclaredField("lastLatFix");
            Field lng = RwLocationService.class.getDeclaredField("lastLngFix");
            lat.setAccessible(true);
            lng.setAccessible(true);
            return new double[] {lat.getDouble(null), lng.getDouble(null)};
        } catch (ReflectiveOperationException e) {
            // Reflection errors become unchecked exceptions, so the lambda passed to idleUntil can
            // call this method.
            throw new RuntimeException(e);
        }
    }

    /** The position of the signed-in user's last /users/driverping, as the stand-in logged it. */
    @SuppressWarnings("unchecked")
    private static double[] lastPing() {
        double[] last = null;
        // The log is kept in arrival order, so the last match is the newest ping; BackendStub
        // keeps only its latest 1000 entries, so older pings may already be gone.
        for (Map<String, Object> e : BackendStub.events())
            if ("driverping".equals(e.get("type")) && me().equalsIgnoreCase((String) e.get("uid"))) {
                Map<String, Object> d = (Map<String, Object>) e.get("data");
                // BackendStub logs slat and slng as boxed doubles, so these casts match what its
                // driverPing stores.
                last = new double[] {(Double) d.get("slat"), (Double) d.get("slng")};
            }
        return last;
    }
}
