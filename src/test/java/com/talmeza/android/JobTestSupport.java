/*
 * Shared helpers for the Robolectric job tests. They start BackendStub and record its URLs in
 * system properties that HostApp and the app read. They create and log in a fresh user through
 * RwApp.current.loginStatusManager, open RwHome until the planner has loaded the active route, and
 * drive the stop sheet. Most helpers read RwApp.current and RwApp.model, so they work only after
 * HostApp.onCreate has run, and the planner helpers only after openHome. Replies arrive on
 * background threads, so every wait idles the main looper in a loop (idleUntil, settle), and await
 * turns a LiveData answer into a plain return value the same way.
 */
package com.talmeza.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.revenuecat.purchases.Purchases;

import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwUserInfo;
import com.talmeza.android.model.RwModel;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.network.Resource;
import com.talmeza.android.network.Success;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.BackendStub;

/**
 * Helpers for the job tests: the backend stand-in, a logged-in user made through the app's own
 * LoginStatusManager, and RwHome opened on the planner.
 */
public final class JobTestSupport {
    /**
     * Every user made by register gets this password, and freshLoggedInUser logs in with it again,
     * so the two calls always agree.
     */
    public static final String PASSWORD = "secret-pass";
    /**
     * Shared by newUserName and freshLoggedInUser, so each call in this JVM gets a different
     * suffix and database counter; nothing here resets it.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    /**
     * Only static helpers; no instance is ever made.
     */
    private JobTestSupport() {
    }

    /**
     * The app as the system starts it (robolectric.properties names this class): first the host's
     * part of an install and start that Robolectric leaves out, the manifest's normal permissions
     * granted, androidx.startup's and Firebase's providers started, then RwApp itself. RevenueCat's
     * servers are not here: its calls go to the backend stand-in, which has none of its endpoints.
     */
    public static class HostApp extends RwApp {
        /**
         * Runs for every test's new application, before any activity, so all startup steps below
         * happen in the order a device would use.
         */
        @Override
        public void onCreate() {
            // The previous test's app ends as its process would, but Robolectric keeps its threads:
            // its session takes no more replies, so none lands in this app.
            if (RwApp.current != null && RwApp.current.loginStatusManager != null) {
                // Reflection is needed because the status field is private; if LoginStatusManager
                // renames it, startup fails with IllegalStateException instead of silently keeping
                // the old session live.
                try {
                    Field status = LoginStatusManager.class.getDeclaredField("mCurrentLoginStatus");
                    status.setAccessible(true);
                    status.set(RwApp.current.loginStatusManager, LoginStatusManager.LoginStatus.NOT_LOGGED_IN);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Granted explicitly, so code in this process that checks INTERNET or
            // ACCESS_NETWORK_STATE finds them held.
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            // Resolves the manifest's androidx.startup provider by its authority so it gets the
            // real ProviderInfo with its metadata.
            ProviderInfo startup = getPackageManager().resolveContentProvider("com.talmeza.android.androidx-startup", 0);
            // attachInfo on a hand-made provider calls its onCreate, which runs the startup
            // initializers before RwApp.onCreate, as the system does for providers.
            new InitializationProvider().attachInfo(this, startup);
            // Default FirebaseApp instances are static, so without this the init provider below
            // would find the previous test's app already registered.
            FirebaseApp.clearInstancesForTest();   // the previous test's process has ended
            // The Firebase init provider sets up the default FirebaseApp from the app's resources,
            // so Firebase calls made in RwApp.onCreate find it.
            new FirebaseInitProvider().attachInfo(this,
                    getPackageManager().resolveContentProvider("com.talmeza.android.firebaseinitprovider", 0));
            // Set by startBackend; when it is null, no proxy is set and Purchases keeps its own
            // host.
            String core = System.getProperty("talmeza.coreUri");
            try {
                // The proxy is the core URI with '/' appended, and it is set before super.onCreate
                // so any Purchases setup in RwApp already uses it.
                if (core != null) Purchases.setProxyURL(new URL(core + "/"));
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            // The app's own startup comes last, matching the system's order of content providers
            // first and Application.onCreate after them.
            super.onCreate();
        }
    }

    /**
     * Starts the stand-in once per JVM. The app reads its base URL once (RetrofitBuilder, RwConstants),
     * so a later start (after a stop, or in a fresh sandbox) reuses the ports in the system properties.
     */
    public static void startBackend() throws Exception {
        // Both properties present means an earlier call in this JVM already chose the two ports.
        String core = System.getProperty("talmeza.coreUri");
        String sock = System.getProperty("talmeza.coreUriSock");
        if (core != null && sock != null) {
            // Already listening on the recorded port, so there is nothing to do; calling this
            // helper from every test costs nothing.
            if (BackendStub.port() == URI.create(core).getPort()) return;
            // Restarts on exactly the recorded ports, because the app has already cached URLs that
            // point there.
            BackendStub.start(URI.create(core).getPort(), URI.create(sock).getPort());
            return;
        }
        // First start: the stub is asked for port 0, and its result is used as the HTTP port, with
        // wsPort giving the WebSocket port; both are recorded for later calls and for HostApp.
        int port = BackendStub.start(0);
        System.setProperty("talmeza.coreUri", "http://127.0.0.1:" + port);
        System.setProperty("talmeza.coreUriSock", "ws://127.0.0.1:" + BackendStub.wsPort());
    }

    /**
     * Steps the main looper's clock about 0.6 s, so RwApp's delayed (250 ms) model reload runs, waits
     * until the model thread has finished what is due (the reload), then runs what it posted.
     */
    public static void settle() {
        try {
            // Ten steps of 60 ms of looper time make 600 ms, past the 250 ms reload delay, and the
            // 40 ms real sleeps give the model thread wall-clock time to work and post back.
            for (int i = 0; i < 10; i++) {
                ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
                Thread.sleep(40);
            }
            // A Handler runs this runnable only after the work already due ahead of it, so the
            // countdown shows that the reload has finished.
            CountDownLatch modelDone = new CountDownLatch(1);
            JobTestSupport.<Handler>field(RwApp.current, "_modelHandler").post(modelDone::countDown);
            // The 30 s bound turns a stuck model thread into a failed assertion instead of a hung
            // test.
            assertTrue("model thread busy", modelDone.await(30, TimeUnit.SECONDS));
        } catch (Exception e) {
            // Wraps the checked exceptions from field and await, and an interrupted wait, so
            // callers need no throws clause; the assertion error passes through unchanged.
            throw new RuntimeException(e);
        }
        // Runs what the model thread posted to the main looper during the reload.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper (background threads run on their own) until the condition holds, up to 30 s. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // Wall-clock deadline, since the awaited condition usually depends on background threads
        // rather than on looper time.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // The condition is checked right after each idle, so one that already holds returns
            // before any sleep.
            if (condition.getAsBoolean()) return;
            // Fails only after the condition has been found false past the deadline; the message
            // names what was awaited.
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            try {
                // A short real sleep lets background threads make progress before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The first value the LiveData answers with (observed forever, so no lifecycle owner is needed). */
    public static <T> T await(LiveData<T> data) {
        // Each delivery replaces the held value, and the wait ends as soon as it is non-null; a
        // LiveData that only ever emits null makes idleUntil fail after 30 s.
        AtomicReference<T> value = new AtomicReference<>();
        Observer<T> observer = value::set;
        // observeForever delivers the current value at once if one is set, so an already answered
        // LiveData returns on the first check.
        data.observeForever(observer);
        idleUntil("LiveData answer", () -> value.get() != null);
        // Removed so later emissions do not reach a finished wait.
        data.removeObserver(observer);
        return value.get();
    }

    /** A user name no other test has used in this JVM. */
    public static String newUserName() {
        // nanoTime plus the counter keeps names distinct even if two calls read the same nanoTime,
        // e.g. job123x1 and then job123x2.
        return "job" + System.nanoTime() + "x" + counter.incrementAndGet() + "@example.com";
    }

    /** Registers {@code userName} with {@link #PASSWORD} as RwOnboard3Register builds the request; the app is then logged in. */
    public static LoginStatusManager.CreateAccountResponse register(String userName) {
        RwUserInfo ui = new RwUserInfo();
        ui.username = userName;
        ui.password = PASSWORD;
        ui.name = "Job Tester";
        // Blocks, by idling the looper, until createAccountAndLogIn's LiveData answers with a
        // response.
        return await(RwApp.current.loginStatusManager.createAccountAndLogIn(ui));
    }

    /** Logs in as RwOnboard3Login builds the request. */
    public static LoginStatusManager.LoginResponse logIn(String userName, String password) {
        // Unconfirmed login, used for a first device, where no other session has to be ended.
        return logIn(userName, password, false);
    }

    /** Logs in; confirmed as the user does when asked to end the session on their other device. */
    public static LoginStatusManager.LoginResponse logIn(String userName, String password, boolean confirmed) {
        RwUserInfo ui = new RwUserInfo();
        ui.username = userName;
        ui.password = password;
        ui.confirmed = confirmed;
        ui.devPayload = RwPrefUtils.getDevPayload();
        // Same blocking wait as register; the response tells whether the server accepted the
        // credentials.
        return await(RwApp.current.loginStatusManager.loginUser(ui));
    }

    /** Starts the stand-in, registers a fresh user and logs in with it; returns the user name. */
    public static String freshLoggedInUser() throws Exception {
        // startBackend does nothing when the stub is already up, so every test can begin here.
        startBackend();
        // The app's database helpers are static and outlive a test, so each test's fresh-login
        // purge gets a database name of its own.
        RwPrefUtils.setDbmsCounter(1000 * counter.incrementAndGet());
        String userName = newUserName();
        // Registration already logs the app in; the explicit login afterwards must also succeed,
        // so both paths are exercised for each fresh user.
        assertTrue("registration failed", register(userName).isSuccess());
        assertTrue("login failed", logIn(userName, PASSWORD).isSuccess());
        return userName;
    }

    /** Opens the launcher screen with the current (logged-in) user and waits until the planner shows. */
    public static ActivityController<RwHome> openHome() {
        // Set by the broadcast the app sends once the active route has loaded; the receiver is
        // registered before the activity is built so an early broadcast is not missed.
        AtomicBoolean loaded = new AtomicBoolean();
        LocalBroadcastManager.getInstance(RwApp.current).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.set(true);
            }
        }, new IntentFilter("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteLoaded"));
        // setup() runs create, start, resume and visible, so the launcher takes its logged-in
        // branch and shows the planner.
        ActivityController<RwHome> home = Robolectric.buildActivity(RwHome.class).setup();
        // All of these must hold together: the broadcast received, the RwPlanner fragment present
        // and added, and a non-null active route in the model.
        idleUntil("planner shown", () -> {
            android.app.Fragment f = home.get().getFragmentManager().findFragmentByTag("RwPlanner");
            return loaded.get() && f != null && f.isAdded() && RwApp.model.activeRoute != null;
        });
        return home;
    }

    /** A fresh user, logged in, on the planner. */
    public static ActivityController<RwHome> openHomeLoggedIn() throws Exception {
        // The user must be logged in before RwHome is built; with no user the launcher starts
        // onboarding instead, as LaunchTest checks.
        freshLoggedInUser();
        return openHome();
    }

    // ---------------------------------------------------------------- behind the build-age check

    /**
     * One sync as RwTaskSynchronize.synchronize runs it after its build-age check (in force: it
     * refuses on this date) and its pro check: the local deltas, the authorized POST through the
     * app's ApiHelper, the reply merged by RwModel.fromJson. Returns whether the stand-in took it.
     */
    public static boolean syncBehindTheCheck() throws Exception {
        // Precondition: the caller has set the pro flag; the test fails here otherwise.
        assertTrue("sync is for pro users", RwPrefUtils.getIsPro());
        // The local deltas are read on the test thread before the request is queued.
        RwModel deltas = RwModel.getLocalDeltas();
        AtomicReference<Resource<JsonObject>> reply = new AtomicReference<>();
        // performAuthorizedRequest supplies the token and the ApiHelper, and the lambda hands
        // syncAsync's response to the reply setter.
        RwApp.current.loginStatusManager.<JsonObject>performAuthorizedRequest(
                (token, helper, callback) -> helper.syncAsync(token, deltas, callback::onResponse), reply::set);
        idleUntil("sync reply", () -> reply.get() != null);
        // Any reply that is not a Success counts as refused, and nothing is merged into the model.
        if (!(reply.get() instanceof Success)) return false;
        // The Gson JsonObject is turned into text and parsed again as an org.json JSONObject,
        // because fromJson takes the org.json type.
        RwApp.model.fromJson(new JSONObject(((Success<JsonObject>) reply.get()).getData().toString()), true);
        // Lets the reload that follows the merge finish before the caller inspects the model.
        settle();
        return true;
    }

    /**
     * This device becomes another phone of the same account: its own ANDROID_ID and a fresh
     * install's preferences (the database counter kept, so its database gets a name of its own);
     * the user logs in, confirming the end of the session on the other device (the stand-in allows
     * one device at a time), which opens this phone's own session and, as a first login here,
     * empties its database; then the model loads.
     */
    public static void secondDevice(String userName) {
        // A different ANDROID_ID from the first device's gives this install an identity of its
        // own.
        Settings.Secure.putString(RwApp.current.getContentResolver(), Settings.Secure.ANDROID_ID, "second-device");
        // Read before clear() and written back after it, so e.g. a counter of 4000 survives the
        // wipe and the new database does not reuse an old name.
        int databases = RwPrefUtils.getDbmsCounter();
        // commit() writes synchronously, so the wipe is complete before the login below reads
        // preferences.
        RwApp.current.prefs.edit().clear().commit();
        RwPrefUtils.setDbmsCounter(databases);
        // true confirms ending the session on the other device; the stub allows one device at a
        // time, so this login must succeed.
        assertTrue("second device's login failed", logIn(userName, PASSWORD, true).isSuccess());
        // Reloads the model for the new session, and settle then waits for the reload to finish.
        RwApp.current.loadEventRouteChanged();
        settle();
    }

    // ---------------------------------------------------------------- planner and stop helpers

    /** A stop added to the active route the way the app adds a point, once the model has loaded it. */
    public static UUID addStop(String name, double lat, double lng, String phone) {
        // Requires openHome to have loaded the active route.
        RwRoute route = RwApp.model.activeRoute;
        // The position is size + 1, so on a route holding two stops the new one is placed at
        // position 3.
        UUID id = RwCommands.createStopFromPoint(route, new LatLng(lat, lng), name, name + " Street", phone, null,
                route._stops.size() + 1);
        assertNotNull("stop not added", id);
        // Up to 20 settles, each about 0.6 s of looper time, until the model's reload includes the
        // new stop.
        for (int i = 0; i < 20 && stop(id) == null; i++) settle();
        assertNotNull("stop not loaded", stop(id));
        return id;
    }

    /** The stop as the loaded active route holds it, or null. */
    public static RwStop stop(UUID id) {
        // Linear search of the loaded route's stops by id; a stop the model has not reloaded yet
        // is not found.
        for (RwStop s : RwApp.model.activeRoute._stops)
            if (s._stopId.equals(id)) return s;
        return null;
    }

    /** Row pos of a list, laid out on a tall screen first. */
    public static View row(RecyclerView rv, int pos) {
        // An exact 1080 by 4000 layout makes the RecyclerView bind enough rows; a position beyond
        // those that fit has no holder, and the call below then fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The stop's action sheet, opened as a tap on its pin or itinerary row does. */
    public static Dialog openStopSheet(RwHome home, UUID id) {
        // The callback is empty because the tests check outcomes in the model or on screen, not
        // through it.
        home.displayPinActions(new RwPin(stop(id)), RwApp.model.activeRoute, (ok, code) -> { });
        // Waits for the fragment, its dialog and its showing state; a DialogFragment creates its
        // dialog only when the fragment starts.
        idleUntil("stop sheet", () -> stopSheet(home) != null && stopSheet(home).getDialog() != null
                && stopSheet(home).getDialog().isShowing());
        return stopSheet(home).getDialog();
    }

    /**
     * The stop sheet under the tag RwStopView, or null when none is attached.
     */
    public static DialogFragment stopSheet(RwHome home) {
        return (DialogFragment) home.getFragmentManager().findFragmentByTag("RwStopView");
    }

    /** The actions the open stop sheet offers, in its order. */
    public static List<RwActionType> stopActions(RwHome home) throws Exception {
        // Two reflective steps: the sheet's private _actions object, then its items list.
        return field(field(stopSheet(home), "_actions"), "items");
    }

    /** Taps an action of the open stop sheet. */
    public static void clickStopAction(RwHome home, RwActionType type) throws Exception {
        // The index in the actions list is also the adapter position of that action's row.
        int pos = stopActions(home).indexOf(type);
        assertTrue(type + " not offered", pos >= 0);
        row(stopSheet(home).getDialog().findViewById(R.id.recyclerView), pos).performClick();
        // Runs what the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** A private field of o or of its superclasses. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        // Walks up from the runtime class, so a field declared in a superclass is found; when
        // names are shadowed, the declaration nearest the subclass wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // Unchecked cast: if T is wrong, the failure shows only where the caller uses the
                // value.
                return (T) f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    // ---------------------------------------------------------------- replies a screen waits for

    /** How many user refreshes the stand-in has answered for the current user. */
    public static int userReads() {
        // Keyed by the current user's id as a string, so it needs a logged-in user.
        return BackendStub.userReads(RwApp.current.user._userId.toString());
    }

    /**
     * Whether both user refreshes the profile screen starts as it opens (in onCreate and again in
     * onResume) have been answered, counted by the stand-in from {@code readsBefore}, and the screen
     * has handled the reply: every outcome dismisses the progress dialog it shows meanwhile. A reply
     * left in flight would land in the next test.
     */
    public static boolean profileRefreshed(com.talmeza.android.ui.account.RwProfileScreen profile, int readsBefore) {
        try {
            Dialog progress = field(profile, "progress");
            // Needs two more reads than readsBefore, one per refresh, e.g. readsBefore 3 needs at
            // least 5, and no progress dialog showing; a null dialog counts as dismissed.
            return userReads() >= readsBefore + 2 && (progress == null || !progress.isShowing());
        } catch (Exception e) {
            // Reflection failures become an AssertionError, so idleUntil's BooleanSupplier can
            // call this without a throws clause.
            throw new AssertionError(e);
        }
    }
}
