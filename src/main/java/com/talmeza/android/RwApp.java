/*
 * Application object that starts crash handling, event logging, login tracking and billing at
 * launch, and owns the in-memory RwModel that screens read. The model is filled on one background
 * thread: loadEventRouteChanged loads all of it, and a content observer on the provider's tree
 * turns each changed URI into bit flags. The observer merges those flags over a 250 ms quiet
 * period and reloads only the flagged lists. Each load tells screens what changed through local
 * broadcasts posted to the main thread. The remembered route id in the preferences decides which
 * route is active.
 */
package com.talmeza.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;
import com.solviren.android.common.tracking.AmplitudeDeviceIdProvider;
import com.solviren.android.common.tracking.EventTrackingService;
import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.arch.RwCrashHandler;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.billing.BillingPurchaseManager;
import com.talmeza.android.billingNew.RwBillingNew;
import com.talmeza.android.data.RwJob;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.data.RwTaskSynchronize;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwMembership;
import com.talmeza.android.model.RwModel;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.network.ApiHelper;
import com.talmeza.android.network.RetrofitBuilder;
import com.talmeza.android.tracking.RwLogReportingTracker;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The application. Holds the preferences, the login state, the signed-in user and the in-memory
 * model of the local database, and keeps that model in step with the database.
 */
public class RwApp extends Application {

    public static final String TAG = "RwApp";

    /**
     * Why the user was logged out; passed on to the onboarding screen.
     */
    public enum LogoutReason {
        USER_INITIATED,
        CREDENTIALS_INVALID,
        LOGGED_IN_DEVICE_COUNT_EXCEEDED,
        LOGIN_UPGRADE_FAILED,
        OFFLINE_NO_FALLBACK,
        ERROR_NO_FALLBACK,
        BAD_CLIENT_STATE,
        ACCOUNT_DELETED
    }

    /**
     * Set first thing in onCreate; static helpers such as syncRequest() and getDensity() depend on
     * it.
     */
    public static RwApp current;
    /**
     * Never null, so callers can read activeRoute and the lists before anything is loaded.
     */
    public static RwModel model = new RwModel();
    public static boolean isAppForeground;
    public static RwStop navigateStop;
    public static RwStop notifyStop;

    public SharedPreferences prefs;
    public LoginStatusManager loginStatusManager;
    public RwUser user;
    public RwMembership membership;

    public String targetActivity;
    public List<RwStop> pendingStops;
    public RwSchedule pendingSked;

    public boolean isMapInitialized;
    /**
     * While true, isProvisioned reports false, whatever the model holds.
     */
    public boolean isProvisioning;
    /**
     * Set while a sync runs and cleared by its completion callback; see syncRequest and
     * loadDataOnLogin.
     */
    public boolean _inProgressSync;
    public boolean _manualSyncInProcess;
    public boolean _inProgressOpt;
    public boolean _inProcessGeocode;

    /**
     * Pin bitmaps by image key, bounded to an eighth of the heap.
     */
    public final LruCache<String, Bitmap> _imgCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Measured in KiB to match the limit; a bitmap under 1 KiB counts as zero.
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * Holds the id of the route the user last opened; openActiveRoute, refreshActiveRoute and
     * getChangedAreas all read it to decide which route is active.
     */
    private static final String KEY_LastRouteId = "com.talmeza.android.data.RwConstants.USER_LastRouteId";

    // parts of the model a database change touches
    private static final int AREA_ROUTES = 0x01;
    /**
     * Each area is a single bit, so several can be OR'd into one pending mask.
     */
    private static final int AREA_STOPS = 0x02;
    private static final int AREA_SITES = 0x04;
    private static final int AREA_SCHEDS = 0x08;
    private static final int AREA_HISTS = 0x10;
    /**
     * All five bits: 0x01 | 0x02 | 0x04 | 0x08 | 0x10 = 0x1f, used when a change can't be placed.
     */
    private static final int AREA_ALL = 0x1f;

    /**
     * Model loads and reloads all run on this one thread, so they never overlap.
     */
    private Handler _modelHandler;
    /**
     * Used only by sendLocal, to move broadcasts onto the main thread in the order they were
     * posted.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bits gathered by DataObserver since the last reload; it is touched only on the model thread,
     * because the observer is delivered there too.
     */
    private int _pendingAreas = 0;
    /**
     * Takes the mask and clears it before reloading, so changes reported after this point start a
     * new mask.
     */
    private final Runnable _reloadChanged = () -> {
        int areas = _pendingAreas;
        _pendingAreas = 0;
        reloadModel(areas);
    };

    private EventTrackingService _eventTrackingService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so code started below can already reach the app through
        // current.
        current = this;

        // Installed before the rest of the start-up work, so crashes in that work are handled too.
        Thread.setDefaultUncaughtExceptionHandler(new RwCrashHandler(this));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Only the log tracker is started: Amplitude, Adjust, New Relic and App Center need keys
        // the app does not have.
        _eventTrackingService = new EventTrackingService();
        _eventTrackingService.addTracker(RwLogReportingTracker.class.getSimpleName(), new RwLogReportingTracker());
        _eventTrackingService.begin(this);

        // The thread must be running before the observer is registered, because the observer's
        // callbacks are delivered on its handler.
        HandlerThread modelThread = new HandlerThread("RwApp.model");
        modelThread.start();
        _modelHandler = new Handler(modelThread.getLooper());
        // With true, changes to any descendant URI are reported too, so every table under
        // CONTENT_URI reports here with its own path.
        getContentResolver().registerContentObserver(RwProvider.CONTENT_URI, true, new DataObserver(_modelHandler));

        loginStatusManager = new LoginStatusManager(new ApiHelper(RetrofitBuilder.INSTANCE.getApiService()));
        // observeForever is tied to no lifecycle, so this listener lasts as long as the process.
        loginStatusManager.getLoginStatus().observeForever(loginStatus -> {
            // A user who was (assumed) logged in and is now logged out leaves home for onboarding.
            if (loginStatus == LoginStatusManager.LoginStatus.NOT_LOGGED_IN
                    && loginStatusManager.getPreviousLoginStatus().isEffectivelyLoggedIn()) {
                RwHome home = RwHome._current;
                if (home != null && !home.isFinishing())
                    home.handleLoggedInUserLogsOut();
            }
        });
        // Called after the observer is attached, so any status change it causes is observed.
        loginStatusManager.onApplicationLaunched();
        // the Play billing client has to be connected before any restore or paywall
        BillingPurchaseManager.Companion.getINSTANCE().init(this);
        // Observes the whole process rather than a single activity, so moving between the app's
        // own screens doesn't trigger it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                // back in the foreground: an assumed login is checked again
                loginStatusManager.onResume();
            }
        });

        // The model of a previous session is loaded at once, so services started without a screen
        // find the active route.
        if (RwPrefUtils.getUserId() != null)
            loadEventRouteChanged();
    }

    //region PREFS
    public void setPref(String key, String value) {
        // apply writes asynchronously: a read right after sees the new value in memory, though it
        // may not be on disk yet.
        prefs.edit().putString(key, value).apply();
    }

    public void setPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setPref(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void setPref(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setPref(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }
    //endregion

    //region ACCOUNT
    public RwBillingNew getBillingNew() {
        return RwBillingNew.Companion.getInstance(this);
    }

    /**
     * Amplitude is not started, so the provider has no device id to give.
     */
    public AmplitudeDeviceIdProvider getAmplitudeDeviceIdProvider() {
        return () -> null;
    }

    public int getMaxStops() {
        return RwPrefUtils.getMaxStops();
    }

    /**
     * Basic means without pro.
     */
    public boolean isBasicUser() {
        return !RwPrefUtils.getIsPro();
    }

    /**
     * Drivers are users of a non-zero user type; the type is kept in the preferences, so it is
     * known before the user is refreshed.
     */
    public boolean isDriver() {
        return RwPrefUtils.getUserType() != 0;
    }

    /**
     * Registered users have a user name of their own; guest names don't count.
     */
    public boolean isRegistered() {
        String userName = RwPrefUtils.getUserName();
        // Example: "Guest42" lowercases to "guest42" and counts as unregistered; a null or empty
        // name does too.
        return userName != null && !userName.isEmpty() && !userName.toLowerCase().startsWith("guest");
    }

    /**
     * True once a user is set up and the model holds the active route.
     */
    public boolean isProvisioned() {
        // All three must hold; a failed default-route creation leaves activeRoute null, so this
        // stays false.
        return !isProvisioning && RwPrefUtils.getUserId() != null && model.activeRoute != null;
    }

    /**
     * Drivers delete nothing; their data is managed by the dispatcher.
     */
    public boolean hasDeleteAccess(RwConstants.RwEditTypes editType) {
        // The edit type is not consulted, so every kind of edit gets the same answer.
        return !isDriver();
    }

    /**
     * Ends the session after a token request was refused with the given HTTP status.
     */
    public void logoutFinal(Activity activity, int status) {
        // Example: 406 gives LOGGED_IN_DEVICE_COUNT_EXCEEDED, 400 gives BAD_CLIENT_STATE, and 401
        // or any other status gives CREDENTIALS_INVALID.
        LogoutReason reason;
        switch (status) {
            case 406:
                reason = LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED;
                break;
            case 400:
                reason = LogoutReason.BAD_CLIENT_STATE;
                break;
            default:
                reason = LogoutReason.CREDENTIALS_INVALID;
                break;
        }
        RwLog.log(TAG, "logoutFinal " + status, 1);
        // The logout itself is left to loginStatusManager; the NOT_LOGGED_IN status it produces
        // reaches the observer set in onCreate, which can send home to onboarding.
        loginStatusManager.logoutUser(reason);
    }

    /**
     * Starts a fresh database for a new user: the old file is deleted and the model emptied.
     */
    public void purgeDatabases() {
        // Synchronized on the app, the same lock refreshActiveRoute takes when it copies stored
        // values into the active route.
        synchronized (this) {
            // The old name is read before incrementDbmsName switches to a new one, and connections
            // are closed before the file is deleted.
            String oldName = RwProvider.getDatabaseName();
            RwProvider.closeConnections();
            RwPrefUtils.incrementDbmsName();
            if (oldName != null)
                deleteDatabase(oldName);
        }
        // Replaced with an empty model outside the lock, so readers of model see no routes until
        // the next load.
        model = new RwModel();
    }
    //endregion

    //region SYNC
    public static void syncRequest() {
        // Does nothing before onCreate has set current.
        if (current != null)
            current.syncRequest(false, null);
    }

    public void syncRequest(boolean isManual) {
        syncRequest(isManual, null);
    }

    /**
     * Schedules a sync job. The flags belong to the scheduled job; a request refused because one
     * is already scheduled leaves them as they are.
     */
    public void syncRequest(boolean isManual, RwPromise promise) {
        // An array, so the callback lambda can see a value set after RwJob.syncRequest returns;
        // only a request that was actually scheduled clears the flags when it completes.
        final boolean[] scheduled = {false};
        RwJob.RwJobResp resp = RwJob.syncRequest((isSuccess, code) -> {
            if (scheduled[0]) {
                _inProgressSync = false;
                _manualSyncInProcess = false;
            }
            if (promise != null)
                promise.onComplete(isSuccess, code);
        });
        // Example: while an automatic sync runs, a manual request is refused and
        // _manualSyncInProcess stays false.
        if (resp == RwJob.RwJobResp.Scheduled) {
            scheduled[0] = true;
            _inProgressSync = true;
            _manualSyncInProcess = isManual;
        }
    }

    /**
     * Brings the new user's data down from the server; the caller then opens home.
     */
    public void loadDataOnLogin(RwPromise promise) {
        // The flags are set and cleared here directly, because this sync does not go through the
        // job scheduler.
        _inProgressSync = true;
        RwTaskSynchronize.synchronize((isSuccess, code) -> {
            _inProgressSync = false;
            _manualSyncInProcess = false;
            if (promise != null)
                promise.onComplete(isSuccess, code);
        });
    }
    //endregion

    //region MODEL
    /**
     * Reloads the model from the database in the background, then broadcasts ActiveRouteLoaded on
     * the main thread.
     */
    public void loadEventRouteChanged() {
        // Posted to the model thread, so it queues behind any reload already running and never
        // overlaps it.
        _modelHandler.post(() -> {
            loadModel();
            // Sent after loadModel even when that returned early or logged a failure, so listeners
            // hear of every load.
            sendLocal("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteLoaded");
        });
    }

    /**
     * Makes the route the active one and remembers it. A route that can't be read yet (still in an
     * open transaction) is opened by the reload that follows its commit.
     */
    public void setOpenRouteId(Activity activity, UUID routeId) {
        if (routeId == null)
            return;
        // Remembered even if the route can't be read yet; that stored id is what the reload after
        // its commit matches in getChangedAreas and refreshActiveRoute.
        setPref(KEY_LastRouteId, routeId.toString());
        RwRoute route = RwRoute.getRoute(routeId);
        if (route != null) {
            model.activeRoute = route;
            sendLocal("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged");
        }
    }

    public UUID getActiveRouteId() {
        RwRoute route = model.activeRoute;
        // Before the model has a route, this falls back to the remembered id in the preferences.
        return route != null ? route._routeId : RwTextUtils.asUUID(prefs.getString(KEY_LastRouteId, null));
    }

    /**
     * A new route with the default settings. With save it is also stored, and null is returned if
     * that fails.
     */
    public RwRoute createDefaultRoute(UUID userId, boolean save) {
        RwRoute route = new RwRoute(DateTime.now());
        route._userId = userId;
        // Marked with POST as its pending transaction type.
        route._txn = RwProvider.HttpMethod.POST;
        if (save) {
            try {
                // An insert result of zero or less counts as a failure, as does an exception.
                if (route.insertLocal(RwTxn.getTxnNotifyOnly()) <= 0)
                    return null;
            } catch (Exception e) {
                RwLog.log(TAG, "createDefaultRoute", e, 0);
                return null;
            }
        }
        return route;
    }

    public void markActiveRouteDirty() {
        RwRoute route = model.activeRoute;
        if (route != null)
            route.markDirty();
    }

    /**
     * Pins of the active stops of the active route.
     */
    public List<RwPin> getActiveStopItems() {
        List<RwPin> items = new ArrayList<>();
        RwRoute route = model.activeRoute;
        if (route != null) {
            for (RwStop stop : route.getActiveStops())
                items.add(new RwPin(stop));
        }
        return items;
    }

    /**
     * The shared (multi-use) schedules.
     */
    public List<RwSchedule> getNamedSchedules() {
        return getSchedules(RwSchedule.SchedTypes.MultiUse);
    }

    /**
     * The weekly opening hours of the sites.
     */
    public List<RwSchedule> getSiteSchedules() {
        return getSchedules(RwSchedule.SchedTypes.WeeklySite);
    }

    private List<RwSchedule> getSchedules(RwSchedule.SchedTypes schedType) {
        List<RwSchedule> result = new ArrayList<>();
        // Read once into a local, because the model thread may swap the field for a new list
        // meanwhile; the loop then runs over a copy rather than the shared list.
        List<RwSchedule> scheds = model.scheds;
        if (scheds != null) {
            for (RwSchedule sched : new ArrayList<>(scheds)) {
                if (sched._schedType == schedType)
                    result.add(sched);
            }
        }
        return result;
    }

    public void openFavorites() {
        sendLocal("com.talmeza.android.data.RwConstants.ACTION_GotoFavorites");
    }

    /**
     * Runs on the model thread.
     */
    private void loadModel() {
        // With no user there is nothing to load, and the model is left as it is.
        UUID userId = RwPrefUtils.getUserId();
        if (userId == null)
            return;
        // A failure part way through leaves the fields already assigned holding new values and the
        // rest holding their old ones.
        try {
            // sites first: the stops of the active route look their sites up in the model
            model.sites = RwSite.getSites();
            model.scheds = RwSchedule.getSchedules();
            model.hists = RwHistory.getHistory();
            model.routes = RwRoute.getRoutes();
            model.activeRoute = openActiveRoute(userId);
        } catch (Exception e) {
            RwLog.log(TAG, "loadModel", e, 0);
        }
    }

    /**
     * The remembered route, else the latest one, else a new default route.
     */
    private RwRoute openActiveRoute(UUID userId) {
        RwRoute route = null;
        // The remembered id wins only if that route still exists.
        UUID openId = RwTextUtils.asUUID(prefs.getString(KEY_LastRouteId, null));
        if (openId != null)
            route = RwRoute.getRoute(openId);
        if (route == null)
            route = RwRoute.getRouteLast();
        if (route == null)
            route = createDefaultRoute(userId, true);
        // The chosen id is written back, so later reloads and getChangedAreas recognise this route
        // as the active one.
        if (route != null)
            setPref(KEY_LastRouteId, route._routeId.toString());
        return route;
    }

    /**
     * Runs on the model thread after database changes, and tells the screens which lists changed.
     */
    private void reloadModel(int areas) {
        UUID userId = RwPrefUtils.getUserId();
        if (userId == null)
            return;
        // As in loadModel, an exception stops the remaining areas; those already reread and
        // announced stay updated.
        try {
            // Each flagged area is reread and announced separately; an unflagged area keeps its
            // list and sends nothing.
            if ((areas & AREA_SITES) != 0) {
                model.sites = RwSite.getSites();
                sendLocal("com.talmeza.android.data.RwConstants.ACTION_SitesChanged");
            }
            if ((areas & AREA_SCHEDS) != 0) {
                model.scheds = RwSchedule.getSchedules();
                sendLocal("com.talmeza.android.data.RwConstants.ACTION_SchedulesChanged");
            }
            if ((areas & AREA_HISTS) != 0) {
                model.hists = RwHistory.getHistory();
                sendLocal("com.talmeza.android.data.RwConstants.ACTION_HistoryChanged");
            }
            // the active route first, so the screens told of the routes read its stored values
            if ((areas & AREA_STOPS) != 0)
                refreshActiveRoute(userId);
            if ((areas & AREA_ROUTES) != 0) {
                model.routes = RwRoute.getRoutes();
                sendLocal("com.talmeza.android.data.RwConstants.ACTION_RoutesChanged");
            }
        } catch (Exception e) {
            RwLog.log(TAG, "reloadModel", e, 0);
        }
    }

    /**
     * The active route keeps its object and gets the stored values and stops. If it is gone, or
     * another route was chosen meanwhile, that route is opened instead.
     */
    private void refreshActiveRoute(UUID userId) {
        RwRoute active = model.activeRoute;
        // There is nothing to refresh before the first load has opened a route.
        if (active == null)
            return;
        RwRoute stored = RwRoute.getRoute(active._routeId);
        UUID openId = RwTextUtils.asUUID(prefs.getString(KEY_LastRouteId, null));
        // Example: the user picked route B while A was active, and B's commit has just arrived;
        // the remembered id is B, so B is opened and ActiveRouteChanged is sent.
        if (stored == null || (openId != null && !openId.equals(active._routeId))) {
            model.activeRoute = openActiveRoute(userId);
            sendLocal("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged");
        } else {
            synchronized (this) {
                // Copies into the existing object rather than replacing it, so screens holding the
                // active route see the new values; the lock is the one purgeDatabases holds.
                active.updateFrom(stored.toContentValues());
                active._stops = stored._stops;
            }
            sendLocal("com.talmeza.android.data.RwConstants.ACTION_RouteDataChanged");
        }
    }

    private int getChangedAreas(Uri uri) {
        // A null URI, or one without a path, gives AREA_ALL, so everything is reloaded.
        List<String> segments = uri != null ? uri.getPathSegments() : null;
        if (segments == null || segments.isEmpty())
            return AREA_ALL;
        switch (segments.get(0)) {
            case "routes":
                // Example: routes/<id> gives 0x03 for the active or remembered route and 0x01 for
                // any other; routes alone gives 0x03, and routes/<id>/stops gives 0x02.
                if (segments.size() == 2) {
                    RwRoute active = model.activeRoute;
                    // the chosen route counts too: its commit is what opens it
                    boolean isActive = (active != null && segments.get(1).equalsIgnoreCase(active._routeId.toString()))
                            || segments.get(1).equalsIgnoreCase(prefs.getString(KEY_LastRouteId, ""));
                    return isActive ? AREA_ROUTES | AREA_STOPS : AREA_ROUTES;
                }
                // the whole collection, or the stops of a route
                return segments.size() == 1 ? AREA_ROUTES | AREA_STOPS : AREA_STOPS;
            case "locations":
                // Example: locations/<id>/schedules gives AREA_SCHEDS, while locations/<id> gives
                // AREA_SITES.
                return segments.contains("schedules") ? AREA_SCHEDS : AREA_SITES;
            case "schedules":
                return AREA_SCHEDS;
            case "activities":
                return AREA_HISTS;
            default:
                // An unknown table adds no bits, so on its own it schedules no reload.
                return 0;
        }
    }

    /**
     * Collects the changes of the provider's tree and reloads once they settle.
     */
    private class DataObserver extends ContentObserver {
        DataObserver(Handler handler) {
            // Constructed with the model handler, so onChange runs on the model thread, the same
            // thread as _reloadChanged.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            _pendingAreas |= getChangedAreas(uri);
            if (_pendingAreas != 0) {
                // Removing and then reposting restarts the 250 ms wait: changes 100 ms apart keep
                // delaying it, and one reload runs 250 ms after the last change, with all of their
                // bits.
                _modelHandler.removeCallbacks(_reloadChanged);
                _modelHandler.postDelayed(_reloadChanged, 250);
            }
        }
    }

    /**
     * Sent from the main thread, so a screen that registers while it starts still gets it.
     */
    private void sendLocal(String action) {
        // The main looper runs posts in order, so broadcasts go out in the order sendLocal was
        // called.
        _mainHandler.post(() -> LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)));
    }
    //endregion

    //region UI
    public static float getDensity() {
        // Depends on current, so it may be called only after onCreate.
        return current.getResources().getDisplayMetrics().density;
    }

    public Point getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public void initMap() {
        if (!isMapInitialized) {
            try {
                // Only a SUCCESS result sets the flag; any other result, or an exception, leaves
                // it false, so a later call tries again.
                isMapInitialized = MapsInitializer.initialize(this) == ConnectionResult.SUCCESS;
            } catch (Exception e) {
                RwLog.log(TAG, "initMap", e, 0);
            }
        }
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first, so the field is the one that receives the keyboard's
            // input.
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        }
    }

    public static AlertDialog.Builder getSimpleDialogBuilder(Context context, String title) {
        // Every dialog built through these builders uses the app's alert dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
        builder.setTitle(title);
        return builder;
    }

    public static AlertDialog.Builder getSimpleDialogBuilder(Context context, String title, String message) {
        AlertDialog.Builder builder = getSimpleDialogBuilder(context, title);
        builder.setMessage(message);
        return builder;
    }

    /**
     * Asks before deleting; dismissing the dialog counts as no.
     */
    public void confirmDelete(Context context, String title, String message, final RwOnCompleted onCompleted) {
        AlertDialog.Builder builder = getSimpleDialogBuilder(context, title, message);
        builder.setPositiveButton(getString(R.string.txtDelete), (dialog, which) -> onCompleted.onPositive());
        builder.setNegativeButton(R.string.txtCancel, (dialog, which) -> onCompleted.onNegative());
        builder.setOnCancelListener(dialog -> onCompleted.onNegative());
        builder.create();
        builder.show();
    }
    //endregion

    //region TRACKING
    /**
     * No analytics service runs for these, so they go to the log.
     */
    public void trackEvent(String category, String action, String label, Context context) {
        // Logged at level 2 as category/action/label.
        RwLog.log(TAG, "event " + category + "/" + action + "/" + label, 2);
    }

    public void trackEvent(String category, String action, String label, long value, String source, Context context) {
        // Example: ("nav", "start", "stop", 3, "map") logs "event nav/start/stop 3 (map)".
        RwLog.log(TAG, "event " + category + "/" + action + "/" + label + " " + value + " (" + source + ")", 2);
    }

    public void trackScreen(String screenName, Activity activity) {
        RwLog.log(TAG, "screen " + screenName, 2);
    }
    //endregion
}
