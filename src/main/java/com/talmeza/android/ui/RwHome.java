/*
 * Runs the app's home screen: a navigation drawer whose entries swap the planner, routes,
 * favorites, schedules and history fragments, plus a toolbar, a profile panel and a sync
 * indicator. Setup is driven by the login status that onCreate observes. The first logged-in value
 * configures the screen and syncs, a logged-out value hands off to onboarding, and later
 * transitions rebuild the drawer or resync. From onResume until onDestroy a local broadcast
 * receiver handles sync, route and optimization events, updating drawer counts, titles and the
 * optimization overlay. An optimization runs from optimizePreFlight's checks, through the
 * order-stops result in onActivityResult, to optimizeConfirmed, whose full-screen overlay is
 * closed by a completion broadcast, a failure broadcast or a timeout. State is shared through
 * RwApp's model and preferences and through the static _current, which lets other code and the
 * inner receiver reach the live instance.
 */
package com.talmeza.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.common.util.DeprecationUtil;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ApiUtil;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.arch.RwIActionBar;
import com.talmeza.android.arch.RwItem;
import com.talmeza.android.arch.RwItemAdapter;
import com.talmeza.android.arch.RwItemEntry;
import com.talmeza.android.arch.RwItemHeader;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.billingNew.ProductOffering;
import com.talmeza.android.billingNew.RwBillingNew;
import com.talmeza.android.data.RwActionList;
import com.talmeza.android.data.RwActionType;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.data.RwJob;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskSynchronize;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.account.RwHelpScreen;
import com.talmeza.android.ui.account.RwOnboard;
import com.talmeza.android.ui.account.RwOnboard5Push;
import com.talmeza.android.ui.account.RwProfileScreen;
import com.talmeza.android.ui.account.RwPurchaseScreen;
import com.talmeza.android.ui.account.RwSettingsApp;
import com.talmeza.android.ui.checkin.RwCheckinPageFragment;
import com.talmeza.android.ui.pickers.RwRoutePlacePicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwConfigUtils;
import com.talmeza.android.utils.RwDateUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGpsListener;
import com.talmeza.android.utils.geo.RwLocationService;
import com.talmeza.android.utils.push.RwPushUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class RwHome extends AppCompatActivity implements View.OnClickListener {
    private static final int CURRENCY_DECIMAL_DIGITS_TO_DISPLAY = 2; // to round off everything after 2 decimal places
    private static final String EXTRA_CODE = "code";
    public static String EXTRA_FOR_RESULT_CREATE_SKED = "createSked";
    private static final String EXTRA_FRAG_TAG = "fragTag";
    public static final String EXTRA_LAUNCH_CHECKIN_CHECKIN_ID = "EXTRA_LAUNCH_CHECKIN_CHECKIN_ID";
    public static final String EXTRA_LAUNCH_CHECKIN_STOP = "EXTRA_LAUNCH_CHECKIN_STOP";
    public static final String EXTRA_OPEN_ROUTE_EDIT = "OpenRouteEdit";
    public static final String EXTRA_OPEN_SCHED_EDIT = "OpenSchedEdit";
    public static final String EXTRA_SITE = "site";
    /**
     * Prices are held in millionths of a currency unit, and formatCurrency divides by this value,
     * so 4,990,000 micros becomes 4.99 before formatting.
     */
    private static final double MICROS_PER_UNIT = 1E6d;
    /**
     * displayPriceChangePromptIfNeeded adds this many months to the time the prompt was last shown
     * and stays silent until that moment has passed, so a prompt shown three months ago is still
     * blocked.
     */
    private static final int MONTHS_BETWEEN_PRICE_PROMPT = 4;
    /**
     * Bundle key under which onSaveInstanceState stores the selected fragment tag and from which
     * onCreate restores it.
     */
    private static final String STATE_FRAG_SELECTED = "fragSelected";
    private static final String TAG = "RwHome";

    /**
     * Static handle to the instance most recently created or resumed, since both onCreate and
     * onResume assign it. The inner receiver, showPlanner and the isFinishing checks before
     * dialogs go through it rather than through this.
     */
    public static RwHome _current;
    LinearLayout _btnSync;

    ActionBarDrawerToggle _drawerToggle;
    DrawerLayout _drawerLayout;
    LinearLayout _drawerPanel;
    ListView _drawerList;
    RwItemAdapter _drawerAdapter;
    List<RwItem> _items;
    TextView _lblVersion;
    TextView _lblSync;
    TextView _lblSyncTime;
    ImageView _imgSync;

    ImageView imgUser;
    TextView lblUserName;
    TextView lblExpiry;
    TextView lblAccountType;
    LinearLayout btnProfile;
    Button btnUpgrade;

    /**
     * Last sync time read from preferences, refreshed by syncDataIfStale and onSyncComplete.
     */
    DateTime _lastUpdate;
    /**
     * The fragment most recently added to content_frame by showFragment's replace branch.
     */
    Object _fragment;
    /**
     * Stop whose pin was last opened through displayPinActions.
     */
    RwStop _selectedStop;

    private RwBillingNew rwBillingNew;

    /**
     * Root content view. configScreen posts its delayed notification check on it, and the
     * spotlight tap targets use it as their container.
     */
    public FrameLayout vueHome;
    String _drawerTitle;
    String _title;
    public Toolbar toolbar = null;
    public ProgressDialog _progress;

    // Controller for the splash (loading) screen
    private final SplashScreenController mSplashController = new SplashScreenController();

    /**
     * Created while the activity is constructed on the main thread, so every postDelayed runnable
     * here (timeouts, spotlights, delayed pans, delayed dismissals) runs on the UI thread.
     */
    Handler _handler = new Handler();
    /**
     * Current content tag. It starts as the planner, may be replaced by saved state, a new intent,
     * showFragment or a back-stack change, and configFrags falls back to it when the launching
     * intent carries no tag.
     */
    String _selFragTag = "RwPlanner";
    /**
     * Map focus taken from a site's coordinates by showLocation and onNewIntent. onNewIntent
     * resets it to null before reading each new intent.
     */
    Location _startupFocus = null;

    /**
     * Drawer entries kept as fields so their counts can be rewritten in place. They stay null
     * until configDrawerItems first runs, and each rebuild replaces them with new objects.
     */
    RwItemEntry _itemPlanner = null;
    RwItemEntry _itemRoutes = null;
    RwItemEntry _itemFavorites = null;
    RwItemEntry _itemSchedules = null;
    RwItemEntry _itemActivity = null;

    MenuItem _filterButtonOn;

    /**
     * Becomes true once showFragment has committed a back-stack transaction. Only then does
     * showFragment skip a request for the fragment already in the frame.
     */
    boolean isBackStackSet = false;
    /**
     * The last dialog stored by this activity. dismissProgressSafely and onDestroy close it, and
     * storing a new dialog replaces the reference, so only the latest one can be closed through
     * it.
     */
    Dialog _currDialog = null;

    /**
     * Set by the first handled login status. It sends later observations to the transition branch
     * in onCreate and lets switchToPlannerView clear the splash.
     */
    private boolean mHandledFirstLoginStatusDetermination = false;

    /**
     * Lets configDrawerItems select the planner entry only on its first run; later rebuilds on
     * resume leave selection to showFragment and the back-stack listener.
     */
    boolean isDrawerInit = false;
    /**
     * Mirrors showUpButton. While true, onOptionsItemSelected stops toggling the drawer for the
     * home button and reports it unhandled.
     */
    boolean isDisplayingUpButton = false;

    /**
     * Receiver installed by registerSink. Non-null means registered, which keeps registerSink from
     * adding a second receiver on every resume; onDestroy unregisters it and clears it.
     */
    EventReceiver _sink;
    /**
     * Start time of the latest overlay launch. Each launch's timeout compares its own DateTime
     * object against this by reference, so a timeout from an earlier overlay does nothing.
     */
    DateTime lastDisplayed = null;
    /**
     * True from launchOptDialog until its dialog is dismissed, which blocks a second overlay while
     * one is up.
     */
    Boolean isOptOverlayInProgress = false;
    /**
     * Views of the optimization overlay, assigned by showOptDialog. onOptComplete shows the
     * summary only when the view and switcher exist.
     */
    ViewSwitcher _optSwitcher = null;
    ProgressBar _optProgbar = null;
    View _optView = null;
    /**
     * Set when the user taps the summary. It keeps the timed dismissal in showRouteSummary from
     * calling onPostOptimize a second time.
     */
    Boolean displayCanceled = false;

    //handle dropdown selection. Show fragment. Add to stack so back button works
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        /**
         * Headers are not RwItemEntry and are ignored. Settings and help open their own screens
         * without changing the content fragment or the selection of other entries. Any other tag
         * publishes its analytics event, swaps the fragment and makes this entry the only selected
         * one.
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            RwItem clicked = (RwItem) parent.getItemAtPosition(position);
            if (!(clicked instanceof RwItemEntry))
                return;
            RwItemEntry item = (RwItemEntry) clicked;
            item.setSelectedIcon(true);
            switch (item._tag) {
                case "RwSettingsApp":
                    EventPublicationService.publish(RwEventData.RwEventAction.MENU_SETTINGS_CLICKED);
                    RwSettingsApp.show(RwHome.this);
                    break;
                case "RwHelpScreen":
                    EventPublicationService.publish(RwEventData.RwEventAction.MENU_HELP_CLICKED);
                    RwHelpScreen.show(RwHome.this);
                    break;
                default:
                    publishMenuEventByTag(item._tag);
                    showFragment(item._tag);
                    selectNavItem(item);
                    break;
            }
        }
    }

    /**
     * CLEAR_TOP removes the activities above an existing RwHome in the task rather than stacking
     * another home screen on top. The true result lets callers use it directly as a handled flag.
     */
    public static boolean goHome(Activity activity) {
        RwApp.current.targetActivity = TAG;
        Intent intent = new Intent(activity, RwHome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Runs once, on the first login status that is LOGGED_IN, ASSUMED_LOGGED_IN or NOT_LOGGED_IN.
     * A logged-in user gets the configured screen, a Play services check and the on-open sync.
     * Otherwise the splash is cleared before onboarding starts.
     */
    private void handleInitialLoginStatusDetermination(boolean currentLoggedIn) {
        // Set before any setup work, so a new status emitted while configScreen runs is treated as
        // a transition rather than as a second first value.
        mHandledFirstLoginStatusDetermination = true;
        if (currentLoggedIn) {
            configScreen();
            checkGoogleApiAvailability();
            syncOnOpen();
        } else {
            clearSplash();
            RwOnboard.show(RwHome.this);
        }
    }

    private void handleLoggedOutUserLogsIn() {
        //re-configure the drawer menu, toolbar and profile panel for the newly logged in user
        configDrawer();
        configToolbar();
        configDrawerItems();
        configProfilePanel();
    }

    /**
     * An assumed login that is later verified only needs a resync, because the screen was already
     * built for the assumed user.
     */
    private void handleUnverifiedUserBecomesVerified() {
        syncOnOpen();
    }

    /**
     * Confirming records the event, finishes the activity and then ends the whole process with
     * System.exit(0). Cancelling only records an analytics event.
     */
    private void promptForExit() {
        AlertDialog.Builder builder = RwApp.getSimpleDialogBuilder(this, RwApp.current.getString(R.string.app_shutdownTitle));
        builder.setPositiveButton(R.string.app_shutdown, (dialog, which) -> {
            EventPublicationService.publish(RwEventData.RwEventAction.SHUT_DOWN_EXIT_CLICKED);
            finish();
            System.exit(0);
        });
        builder.setNegativeButton(R.string.txtCancel, (dialog, which) -> {
            EventPublicationService.publish(RwEventData.RwEventAction.SHUT_DOWN_CANCEL_CLICKED);
        });
        builder.create();
        if (!RwHome._current.isFinishing())
            _currDialog = builder.show();
    }

    /**
     * Shown by optimizePreFlight when a route with a hard stop has its effective start after its
     * effective stop.
     */
    private void promptInvalidHardStop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
        builder.setTitle(RwApp.current.getString(R.string.errTitle_route_problem));
        builder.setMessage(RwApp.current.getString(R.string.err_end_before_start));
        builder.setNeutralButton(RwApp.current.getString(android.R.string.ok), null);
        builder.create();
        if (!RwHome._current.isFinishing())
            _currDialog = builder.show();
    }

    /**
     * Shown by optimizePreFlight when the active route has no usable start point.
     */
    private void promptInvalidStartPoint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
        builder.setTitle(RwApp.current.getString(R.string.opt_route_incomplete_title));
        builder.setMessage(RwApp.current.getString(R.string.err_route_nonstart));
        builder.setNeutralButton(RwApp.current.getString(android.R.string.ok), null);
        builder.create();
        if (!RwHome._current.isFinishing())
            _currDialog = builder.show();
    }

    /**
     * Shown by optimizePreFlight when every check passes but the route has no active stops to
     * order.
     */
    private void promptNoActiveStops() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
        builder.setTitle(RwApp.current.getString(R.string.opt_route_incomplete_title));
        builder.setMessage(RwApp.current.getString(R.string.optNoStops));
        builder.setNeutralButton(RwApp.current.getString(android.R.string.ok), null);
        builder.create();
        _currDialog = builder.show();
    }

    /**
     * Shown by optimizePreFlight while RwApp.current._inProgressOpt is set.
     */
    private void promptRouteInProgress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
        builder.setTitle(R.string.txtRouteOptInProg);
        builder.setNeutralButton(RwApp.current.getString(android.R.string.ok), null);
        builder.create();
        if (!RwHome._current.isFinishing())
            _currDialog = builder.show();
    }

    /**
     * Shown by optimizePreFlight when any stop has a zero latitude or longitude.
     */
    private void promptUnreachableStops() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
        builder.setTitle(RwApp.current.getString(R.string.errTitle_route_problem));
        builder.setMessage(RwApp.current.getString(R.string.err_route_infeasible));
        builder.setNeutralButton(RwApp.current.getString(android.R.string.ok), null);
        builder.create();
        if (!RwHome._current.isFinishing())
            _currDialog = builder.show();
    }

    /**
     * Maps a drawer tag to its analytics action, so "RwSiteList" publishes MENU_FAVORITES_CLICKED.
     * An unrecognized tag is only logged and publishes nothing; settings and help publish their
     * own events in the click listener.
     */
    private void publishMenuEventByTag(String tag) {
        RwEventData.RwEventAction event = null;
        switch (tag) {
            case "RwPlanner":
                event = RwEventData.RwEventAction.MENU_PLANNER_CLICKED;
                break;
            case "RwRouteList":
                event = RwEventData.RwEventAction.MENU_ROUTES_CLICKED;
                break;
            case "RwSiteList":
                event = RwEventData.RwEventAction.MENU_FAVORITES_CLICKED;
                break;
            case "RwScheduleList":
                event = RwEventData.RwEventAction.MENU_SCHEDULES_CLICKED;
                break;
            case "RwHistList":
                event = RwEventData.RwEventAction.MENU_HISTORY_CLICKED;
                break;
            default:
                RwLog.log(TAG, "Trying to publishing an event not allowed. TAG " + tag, 1);
                break;
        }
        if (event != null) {
            EventPublicationService.publish(event);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void registerFragmentResultListeners() {
        // The listener is bound to this activity's lifecycle through the support fragment manager
        // and fires when the check-in page posts under this key. The page is popped and the
        // toolbar restored on every result, submitted or not; only a submitted result runs
        // RwCommands.doCheckIn. requireNonNull throws when the bundle lacks the parcel, and
        // UUID.fromString throws on a malformed id.
        getSupportFragmentManager().setFragmentResultListener("RwCheckinPageFragment_Result", this,
                (requestKey, bundle) -> {
                    //pop the stack to return from check-in fragment
                    getSupportFragmentManager().popBackStack();

                    //show the toolbar again
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }

                    //get result
                    RwCheckinPageFragment.CheckinResult checkinResult = Objects.requireNonNull(bundle.getParcelable("RwCheckinPageFragment_Result_Bundle"));
                    if (checkinResult.userSubmittedCheckin()) {
                        RwStop stop = checkinResult.getStop();
                        UUID checkinId = UUID.fromString(checkinResult.getCheckInId());
                        com.talmeza.android.model.CheckinInfo checkinInfo = checkinResult.getInfo();
                        RwCommands.doCheckIn(stop, checkinId, checkinInfo);
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    public static void show(Activity activity, boolean checkPrompt) {
        // With checkPrompt set, a non-pro user with account type 0 whose onboarding prompt is
        // allowed sees the purchase screen instead of home. The stored show time makes
        // showPurchasePeriodically measure its interval from now. Any exception, including a null
        // current user when checkPrompt is set, is logged and nothing starts.
        try {
            RwApp.current.targetActivity = RwHome.TAG;
            Intent intent = new Intent(activity, RwHome.class);

            RwUser user = RwApp.current.user;
            if (checkPrompt && user.isOnboardingPromptAllowed() && !RwPrefUtils.getIsPro() && user._accountType == 0) {
                RwPrefUtils.setLastProMessageShow(DateTime.now());
                RwPurchaseScreen.Companion.show(activity, RwEventData.UpgradePageSource.ONBOARDING);
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "show", ex, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void show(Activity activity, UUID last, String fragTag) {
        // Asks RwApp to open route last only when another route is active; with no active route
        // nothing is requested here. Only the planner tag gets CLEAR_TOP, so other tags start a
        // screen on top. Both arguments must be non-null, or the exception is logged and nothing
        // starts.
        try {
            RwRoute activeRoute = RwApp.model.activeRoute;
            if (activeRoute != null && !activeRoute._routeId.equals(last))
                RwApp.current.setOpenRouteId(activity, last);

            Intent intent = new Intent(activity, RwHome.class);
            if (fragTag.equals("RwPlanner"))
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("com.talmeza.android.data.RwConstants.USER_LastRouteId", last.toString());
            // configFrags reads this tag from the launching intent and prefers it over the saved
            // selection.
            intent.putExtra(RwHome.EXTRA_FRAG_TAG, fragTag);
            activity.startActivity(intent);
        } catch (Exception ex) {
            RwLog.log(TAG, "show", ex, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void show(Activity activity, RwSite site) {
        // Opens home on the planner with the site as a parcelable extra. When an existing instance
        // receives it, onNewIntent turns the site's coordinates into _startupFocus.
        try {
            RwApp.current.targetActivity = "RwPlanner";
            Intent intent = new Intent(activity, RwHome.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_SITE, site);
            intent.putExtra(EXTRA_FRAG_TAG, "RwPlanner");
            activity.startActivity(intent);
        } catch (Exception ex) {
            RwLog.log(TAG, "show", ex, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    private class EventReceiver extends BroadcastReceiver {
        /**
         * Each action is compared in its own if, so an intent runs only the branch for its action.
         * A null action throws on equals, and the catch only logs it. The count branches rewrite
         * the matching drawer entry's text and refresh the title and sync label. The list shows
         * the new count when its adapter is next notified or replaced, as in onDrawerOpened or
         * onSyncComplete.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d("onReceive :" + intent.getAction());
            try {
                String action = intent.getAction();
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_OptimizeCompleted"))
                    onOptComplete();
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_OptimizeFailed"))
                    onOptimizeFailed(intent);
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteLoaded"))
                    switchToPlannerView();
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged")) {
                    setFragmentTitle();
                    openWithRoute();
                }
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_GotoFavorites"))
                    _current.showFragment("RwSiteList");
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_SyncComplete"))
                    onSyncComplete();
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_SyncFailed"))
                    onSyncFailed(intent);
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_RoutesChanged")) {
                    if (_itemRoutes != null) {
                        int length = getRouteCount();
                        _itemRoutes._displayCount = String.valueOf(length);
                    }
                    refreshUI();
                }
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_SitesChanged")) {
                    if (_itemFavorites != null) {
                        int length = getSiteCount();
                        _itemFavorites._displayCount = String.valueOf(length);
                    }
                    refreshUI();
                }
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_SchedulesChanged")) {
                    if (_itemSchedules != null) {
                        int length = getSchedCount();
                        _itemSchedules._displayCount = String.valueOf(length);
                    }
                    refreshUI();
                }
                if (action.equals("com.talmeza.android.data.RwConstants.ACTION_HistoryChanged")) {
                    if (_itemActivity != null) {
                        int length = getHistCount();
                        _itemActivity._displayCount = String.valueOf(length);
                    }
                    refreshUI();
                }
            } catch (Exception ex) {
                RwLog.log(TAG, "onReceive: ", ex, 0);
            }
        }

        /**
         * Toasts only once usage reaches half the quota. For quota 100, warnPercent is (int)(0.5 ×
         * 100) = 50: 50 to 99 hits show pale amber text, 100 or more pale red, and below 50
         * nothing. For an odd quota such as 7 the half truncates to 3.
         */
        private void DisplayNodeHitCount(int nodeHits, int nodeQuota) {
            if (nodeHits > 0 && nodeQuota != 0) {
                int warnPercent = (int) (0.5 * nodeQuota);
                String msg = String.format(Locale.getDefault(), getString(R.string.stopsOptCounter), nodeHits, nodeQuota);
                Toast toastMsg = Toast.makeText(RwHome.this, msg, Toast.LENGTH_LONG);
                TextView v = toastMsg.getView().findViewById(android.R.id.message); // note - android not androidx.core!
                toastMsg.getView().setBackgroundColor(Color.TRANSPARENT);

                if (nodeHits >= nodeQuota){
                    v.setTextColor(Color.rgb(0xff, 0xaf, 0xaf));
                    toastMsg.show();
                }
                else if (nodeHits >= warnPercent){
                    v.setTextColor(Color.rgb(0xff, 0xe3, 0xa0));
                    toastMsg.show();
                }
            }
        }

        /**
         * Shows the summary only when the overlay from showOptDialog exists and a route is active;
         * otherwise it just closes open dialogs. Resetting displayCanceled lets this run's timed
         * dismissal call onPostOptimize.
         */
        private void onOptComplete() {
            if (_optView != null && _optSwitcher != null && RwApp.model.activeRoute != null) {
                displayCanceled = false;
                showRouteSummary();
                showNotification();
            } else {
                dismissProgressSafely();
            }
        }

        /**
         * Closes the progress dialog and the overlay, which is _currDialog, before reporting. A
         * missing code reads as 0. The 502 broadcast from launchOptDialog's timeout also arrives
         * here and follows the generic path below.
         */
        private void onOptimizeFailed(Intent intent) {
            dismissProgressSafely();
            int code = intent.getIntExtra(EXTRA_CODE, 0);

            // This code gets a dialog that can't be cancelled, offering only
            // RwCommands.openPlayStore, and returns before the error dialog and the stop-count
            // toast.
            if (code == 10022) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RwHome.this, R.style.RwAlertDialogTheme);
                builder.setTitle(R.string.spotOptText);
                builder.setMessage(R.string.accountUpgradeMinVerFail);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.txtUpdateNow, (dialog, id) -> {
                    RwCommands.openPlayStore(RwHome.this);
                });
                builder.create();
                builder.show();
                return;
            }

            String title = RwTextUtils.getHttpCodeTitle(code);
            if (title == "")
                title = RwApp.current.getString(R.string.errTitle_route_problem);

            // When RwTextUtils has no message for the code, 998 gets the coordinate error text and
            // every other code the processing error text, each with the code appended. For
            // example, 502 gives the processing text followed by " Error Code: 502". Each case
            // also publishes its error-type event.
            String message = RwTextUtils.getHttpCodeMessage(code);
            if (message == null) {
                if (code == 998) {
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.PLANNER_ORDER_STOPS_ERROR_MESSAGE_SHOWN)
                            .data(RwEventData.RwEventParam.ORDER_STOPS_ERROR_TYPE, RwEventData.OrderStopsErrorType.FIXED_START_INVALID));
                    message = RwApp.current.getString(R.string.err_SC_LAT_LNG_ERROR) + " Error Code: " + code;
                } else {
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.PLANNER_ORDER_STOPS_ERROR_MESSAGE_SHOWN)
                            .data(RwEventData.RwEventParam.ORDER_STOPS_ERROR_TYPE, RwEventData.OrderStopsErrorType.OTHER_ERROR));
                    message = RwApp.current.getString(R.string.err_SC_PROCESSING_ERROR) + " Error Code: " + code;
                }
            }

            // These two codes open the quota and route-size dialogs from RwCommands instead of the
            // generic dialog, but the title, message and event above have already been computed.
            if (code == 402) {
                RwCommands.showDialogStopsQuotaLimit(RwHome.this);
            } else if (code == 405) {
                RwCommands.showDialogRouteSizeLimit(RwHome.this);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(RwHome.this, R.style.RwAlertDialogTheme);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.create();
                if (!RwHome._current.isFinishing())
                    _currDialog = builder.show();
            }

            //show node hits remaining message.
            DisplayNodeHitCount(RwApp.model.stopHits, RwApp.model.stopQuota);
        }

        /**
         * Stops the spinner, which clears after its 500 ms delay, and reloads the stored sync
         * time. It also restores the grey labels that displaySyncFailed turned yellow and gives
         * the list a new adapter over the same _items, so rewritten counts appear.
         */
        private void onSyncComplete() {
            showSyncProgress(false);
            _lastUpdate = RwPrefUtils.getLastSync();
            _lblSync.setTextColor(Color.LTGRAY);
            _lblSyncTime.setTextColor(Color.LTGRAY);
            refreshUI();
            //update drawer counts
            if (_items != null) {
                _drawerList.setAdapter(new RwItemAdapter(RwHome.this, _items));
            } else {
                RwLog.log(TAG, "_items == null", 1);
            }
        }

        /**
         * Code 402 changes nothing visible. Any other code turns the sync labels yellow and toasts
         * during a manual sync, and 10022 adds an update dialog that can't be cancelled.
         */
        private void onSyncFailed(Intent intent) {
            int code = intent.getIntExtra(EXTRA_CODE, 0);
            L.d("code " + code);
            showSyncProgress(false);

            // display error - 402 (stops quota) is not reported for sync.
            if (code != 402) {
                displaySyncFailed();
                if (code == 10022) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RwHome.this, R.style.RwAlertDialogTheme);
                    builder.setTitle(R.string.syncFailed);
                    builder.setMessage(R.string.accountUpgradeMinVerFail);
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.txtUpdateNow, (dialog, id) -> {
                        RwCommands.openPlayStore(RwHome.this);
                    });
                    builder.create();
                    builder.show();
                }
            }
        }

        /**
         * Clears RwApp.navigateStop, then refreshes the GPS notification with the stop at sequence
         * 1. Nothing happens when the route has no stops or no stop carries that sequence.
         */
        private void showNotification() {
            if (RwApp.model.activeRoute != null) {
                RwApp.navigateStop = null;

                RwRoute route = RwApp.model.activeRoute;
                List<RwStop> stops = route._stops;

                if (stops != null && stops.size() > 0) {
                    RwStop stop = route.findStopBySeq(1);
                    if (stop != null) {
                        RwGpsListener.updateNotification(stop);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void DisplayStopHits(TextView lblStops) {
        // Uses the same thresholds as DisplayNodeHitCount on the summary label, which
        // showRouteSummary hid first. For quota 10, warnPercent is 5: 5 to 9 hits show amber, 10
        // or more red, and fewer than 5 leave the label hidden. A zero quota or zero hits also
        // leave it hidden.
        int hitCount = RwApp.model.stopHits;
        int quota = RwApp.model.stopQuota;

        if (hitCount > 0 && quota != 0) {
            int warnPercent = (int) (0.5 * quota);
            if (hitCount >= warnPercent) {
                String msg = String.format(Locale.getDefault(), getString(R.string.stopsOptCounter), hitCount, quota);
                lblStops.setText(msg);
                lblStops.setVisibility(View.VISIBLE);
                if (hitCount >= quota)
                    lblStops.setTextColor(Color.rgb(0xff, 0xaf, 0xaf));
                else if (hitCount >= warnPercent)
                    lblStops.setTextColor(Color.rgb(0xff, 0xe3, 0xa0));
            }
        }
    }

    /**
     * Each of these counters returns 0 when its list is null, so the drawer shows "0" before the
     * model loads.
     */
    private int getRouteCount() {
        List<RwRoute> routes = RwApp.model.routes;
        return routes != null ? routes.size() : 0;
    }

    private int getSiteCount() {
        List<RwSite> sites = RwApp.model.sites;
        return sites != null ? sites.size() : 0;
    }

    private int getSchedCount() {
        // Schedules are counted through RwApp.current.getNamedSchedules rather than a raw model
        // list.
        List<RwSchedule> scheds = RwApp.current.getNamedSchedules();
        return scheds != null ? scheds.size() : 0;
    }

    private int getHistCount() {
        List<RwHistory> hists = RwApp.model.hists;
        return hists != null ? hists.size() : 0;
    }

    /**
     * Returns empty text, not null, when there is no stored sync or it is earlier than 1971, which
     * is treated as unset. A sync under 60,000 ms old gives the "now" string. An older one on the
     * same day of the year shows only a time, and any other shows date and time. Only the day of
     * the year is compared, not the year.
     */
    private String getLastSyncText() {
        String value = "";
        DateTime now = DateTime.now();
        DateTime last = RwPrefUtils.getLastSync();
        // ignore unset or invalid sync dates
        if (last != null && last.isAfter(new DateTime(1971, 1, 1, 0, 0))) {
            long msec = now.getMillis() - last.getMillis();
            if (msec < 1000 * 60) {
                value = RwApp.current.getString(R.string.appLastUpdateNow);
            } else {
                boolean today = last.getDayOfYear() == now.getDayOfYear();
                String timeStamp = today ? RwTextUtils.formatTime(last) : RwTextUtils.formatDateTime(last);
                String fmt = RwApp.current.getString(R.string.appLastSync);
                // The appLastSync pattern takes one string argument, the formatted time stamp, and
                // is filled in with Locale.US.
                value = String.format(Locale.US, fmt, timeStamp);
            }
        }
        return value;
    }

    //----------------------------------------------------------------------------------------------
    private void checkDowngradedUser() {
        // Shown only for a user who is not eligible, has eligibility -1 and has an alternate user
        // name; the message inserts that name. It runs through delaycheckDowngradedUser, 5 s after
        // configScreen, when no other start-up prompt was shown.
        RwUser user = RwApp.current.user;

        // if a user has been downgraded, let them know
        if (user != null && !user._isEligible && user._eligibility == -1
                && !TextUtils.isEmpty(user._altUserName)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RwHome.this, R.style.RwAlertDialogTheme);
            alertDialogBuilder.setTitle(RwApp.current.getString(R.string.accountUpgradeTitle));
            String msg = RwApp.current.getString(R.string.storeAccountExists);
            alertDialogBuilder.setMessage(String.format(Locale.US, msg, RwApp.current.user._altUserName));
            alertDialogBuilder.setNegativeButton(R.string.txtCancel, null);
            alertDialogBuilder.create();
            if (!RwHome._current.isFinishing())
                alertDialogBuilder.show();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void checkGoogleApiAvailability() {
        // Any status other than SUCCESS goes, with the status value, to RwCommands.reportNoPlay.
        // It runs on the first logged-in status and on every logged-in resume.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(RwHome.this);
        if (status != ConnectionResult.SUCCESS) {
            RwCommands.reportNoPlay(this, null, status, RwHome.TAG);
        }
    }

    /**
     * The open counter grows only while the splash is still up, so it counts one open per splash
     * even though both switchToPlannerView and the logged-out path call this. A missing preference
     * starts the count at 0, so the first open stores 1.
     */
    private void clearSplash() {
        //clear the splash screen if it is still showing and count the app open
        if (mSplashController.splashShowing()) {
            mSplashController.clearSplashScreen();
            int count = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_OpenCounter", 0);
            RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_OpenCounter", ++count);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedState) {
        //install the splash screen as early as possible
        mSplashController.installSplashScreen(this);

        // Everything from super.onCreate through the view lookups and the observer sits in one
        // try. A failure partway leaves later fields null and is only logged, while the fragment
        // result listener is registered after the try in every case. The screen is not configured
        // here; that waits for the first login status. The first-launch flag is read for the
        // APP_ACTIVATED event before it is cleared below, so only the very first creation reports
        // true.
        EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.APP_ACTIVATED)
                .data(RwEventData.RwEventParam.IS_FIRST_LAUNCH, RwPrefUtils.getIsFirstLaunch()).build());

        try {
            super.onCreate(savedState);
            rwBillingNew = RwApp.current.getBillingNew();
            // Assigned before the layout is set, so code that reaches RwHome._current during setup
            // finds this instance.
            _current = this;
            RwApp.current.targetActivity = TAG;

            setContentView(R.layout.home);
            vueHome = findViewById(R.id.vueHome);

            _imgSync = findViewById(R.id.imgSync);
            _lblSync = findViewById(R.id.lblSync);
            _lblSyncTime = findViewById(R.id.lblSyncTime);
            _btnSync = findViewById(R.id.btnSync);
            // This activity is the click listener for the sync, profile and upgrade controls, and
            // onClick tells them apart by identity.
            _btnSync.setOnClickListener(this); //register callback

            _drawerTitle = getString(R.string.appRwName);
            _drawerLayout = findViewById(R.id.drawer_layout);
            _drawerPanel = findViewById(R.id.left_drawer);
            _drawerList = (ListView) findViewById(R.id.drawer_list);

            imgUser = (ImageView) findViewById(R.id.imgUser);
            lblUserName = (TextView) findViewById(R.id.lblUserName);
            lblExpiry = (TextView) findViewById(R.id.lblExpiry);
            lblExpiry.setVisibility(View.GONE);

            btnProfile = (LinearLayout) findViewById(R.id.btnProfile);
            btnProfile.setOnClickListener(this);

            btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
            btnUpgrade.setOnClickListener(this);
            lblAccountType = (TextView) findViewById(R.id.lblAccountType);

            //keep the screen on when stay-awake mode is set
            if (RwPrefUtils.getStayAwakeMode()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // The observer is bound to this activity as lifecycle owner. On the first value,
            // LOGGED_IN or ASSUMED_LOGGED_IN builds the screen and NOT_LOGGED_IN starts
            // onboarding; any other value is ignored and leaves the flag unset, so the next value
            // counts as the first. Later values are compared with the previous status from
            // LoginStatusManager. A move to a logged-out status takes no action in this observer.
            RwApp.current.loginStatusManager.getLoginStatus().observe(this, loginStatus -> {
                if (!mHandledFirstLoginStatusDetermination) { //for first observation of loginStatus after app launch
                    switch (loginStatus) {
                        case LOGGED_IN:
                        case ASSUMED_LOGGED_IN: {
                            handleInitialLoginStatusDetermination(true);
                            break;
                        }
                        case NOT_LOGGED_IN: {
                            handleInitialLoginStatusDetermination(false);
                            break;
                        }
                        default:
                            break;
                    }
                } else { // after loginStatus already observed, react to login status transitions
                    LoginStatusManager.LoginStatus lastLoginStatus = RwApp.current.loginStatusManager.getPreviousLoginStatus();
                    if (lastLoginStatus == LoginStatusManager.LoginStatus.ASSUMED_LOGGED_IN
                            && loginStatus == LoginStatusManager.LoginStatus.LOGGED_IN) { //assumed login got verified
                        handleUnverifiedUserBecomesVerified();
                    } else if (!lastLoginStatus.isEffectivelyLoggedIn() && loginStatus.isEffectivelyLoggedIn()) { //user logs in after being logged out
                        handleLoggedOutUserLogsIn();
                    }
                }
            });

            if (savedState != null) {
                // A bundle without this key returns null, which the following check replaces with
                // the planner.
                _selFragTag = savedState.getString(STATE_FRAG_SELECTED);
            }
            if (_selFragTag == null)
                _selFragTag = "RwPlanner";

            if (RwPrefUtils.getIsFirstLaunch()) {
                RwPrefUtils.setIsFirstLaunch(false);
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "RwHome.onCreate", ex, 0);
        }

        registerFragmentResultListeners();
    }

    //----------------------------------------------------------------------------------------------
    private void configScreen() {
        // Reached once the user is known to be logged in. At most one start-up prompt appears, in
        // this order: onboarding step 5, the periodic purchase screen, the price-change prompt,
        // and, only if none of those showed, the downgrade check 5 s later. Exceptions here, such
        // as a malformed rtid, are not caught in this method.
        RwApp.current.loadEventRouteChanged();

        configDrawer();
        configToolbar();
        configDrawerItems();
        configProfilePanel();

        RwUser user = RwApp.current.user;
        if (user != null) {
            if (RwOnboard5Push.shouldDisplayOnResume()) {
                RwOnboard.show(this, Integer.valueOf(5), null);
            } else if (!showPurchasePeriodically(RwApp.current.user) && !displayPriceChangePromptIfNeeded(user)) {
                delaycheckDowngradedUser(5000);
            }

            //custom intent handling
            if (RwPrefUtils.getIsPro()) {
                Intent intent = getIntent();
                boolean hasRoute = intent.hasExtra("rtid");
                boolean hasFavorites = intent.hasExtra("openFavorites");
                if (hasRoute) {
                    //first sync to ensure we have the new route, then open it
                    String strId = intent.getStringExtra("rtid");
                    if (strId != null) {
                        UUID id = UUID.fromString(strId);
                        if (id != null) {
                            RwTaskSynchronize.synchronize((success, errCode) -> {
                                if (success)
                                    RwApp.current.setOpenRouteId(RwHome.this, id);
                            });
                        }
                    }
                } else {
                    if (hasFavorites)
                        RwApp.current.openFavorites();
                }
            }

            // Deferred 1.5 s after setup and shown only when the user has a non-empty noteUrl; the
            // dismiss callback does nothing.
            vueHome.postDelayed(() -> {
                //display the notification for the user if there is one
                if (!TextUtils.isEmpty(user.noteUrl)) {
                    RwConfigUtils.showNotification(RwHome.this, dialog -> {});
                }
            }, 1500);

        } else {
            //we should never see this
            RwLog.log(TAG, "got to configScreen but not logged in", 0);
        }

        // Returning to a planner selection restores the hamburger if an up button was left
        // showing.
        if (_selFragTag.equals("RwPlanner") && isDisplayingUpButton)
            showUpButton(false);

        refreshUI();
    }

    /**
     * A failure in setSupportActionBar is swallowed, which can leave getSupportActionBar null; the
     * check below tolerates that. Home-as-up is enabled so the drawer toggle and the up arrow can
     * share the home slot, and the toolbar's right padding is set to 0.
     */
    private void configToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable ex) {
        }

        ActionBar action = getSupportActionBar();
        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
            action.setHomeButtonEnabled(true);

            int pl = toolbar.getPaddingLeft();
            int pt = toolbar.getPaddingLeft();
            int pr = 0;
            int pb = toolbar.getPaddingLeft();
            toolbar.setPadding(pl, pt, pr, pb);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void configDrawer() {
        // A new toggle is created and added as a drawer listener on each call, at start-up and
        // after a later login. Closing restores the fragment title and opening shows the app name.
        // Both invalidate the options menu, so onPrepareOptionsMenu can hide the filter button
        // while the drawer is open.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, toolbar, R.string.txtBlank, R.string.txtBlank) {
            // when side menu in closed state
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(_title);
            }

            //when side menu in open state
            public void onDrawerOpened(View drawerView) {
                int routeCount = getRouteCount();
                int siteCount = getSiteCount();
                int schedCount = getSchedCount();
                int histCount = getHistCount();
                refreshSyncText();

                // All four entries are created together in configDrawerItems, so checking the
                // routes entry is enough before writing the other three.
                if (_itemRoutes != null) {
                    _itemRoutes._displayCount = String.valueOf(routeCount);
                    _itemFavorites._displayCount = String.valueOf(siteCount);
                    _itemSchedules._displayCount = String.valueOf(schedCount);
                    _itemActivity._displayCount = String.valueOf(histCount);

                    //update the user profile details
                    String userName = RwPrefUtils.getUserName();
                    // A name starting with "guest", in any case, is shown as the unregistered
                    // text, so "Guest4821" displays as unregistered. An empty name falls back to
                    // the profile label.
                    if (!userName.isEmpty()) {
                        boolean isGuestUser = userName.toLowerCase().startsWith("guest");
                        userName = isGuestUser ? getString(R.string.txtUnregistered) : userName;
                    } else {
                        userName = "";
                    }
                    if (TextUtils.isEmpty(userName)) {
                        userName = getString(R.string.menu_profile);
                    }
                    lblUserName.setText(userName);

                    //refresh counts in ui
                    _drawerAdapter.notifyDataSetChanged();
                }

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(_drawerTitle);
                }
                invalidateOptionsMenu();
            }
        };

        // bind side drawer layout to the toggle
        _drawerLayout.addDrawerListener(_drawerToggle);
        // handle side menu clicks
        _drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    //----------------------------------------------------------------------------------------------
    private void configFrags() {
        // The launching intent's tag overrides the saved or default selection. The back-stack
        // listener runs after each change of the platform back stack: the fragment then in
        // content_frame sets _selFragTag, and if it implements RwIActionBar it also sets the title
        // and drawer selection. Fragments without that interface leave the title as it was.
        String tag = getIntent().getStringExtra(EXTRA_FRAG_TAG);
        if (tag == null)
            tag = _selFragTag;
        showFragment(tag);
        selectNavItem(tag);

        FragmentManager fm = getFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                Fragment frag = fm.findFragmentById(R.id.content_frame);
                if (frag != null) {
                    _selFragTag = frag.getTag();
                    if (frag instanceof RwIActionBar) {
                        RwIActionBar actFrag = (RwIActionBar) frag;
                        _title = actFrag.getTitle();
                        if (getSupportActionBar() != null)
                            getSupportActionBar().setTitle(_title);
                        RwHome.this.setTitle(_title);
                        selectNavItem(_selFragTag);
                    }
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    void configProfilePanel() {
        // The upgrade button shows only for an eligible user with account type 0 who is not pro. A
        // null user leaves showUpgrade false, which hides it, and the account type label keeps its
        // earlier text.
        boolean showUpgrade = false;

        RwUser user = RwApp.current.user;
        boolean isPro = RwPrefUtils.getIsPro();
        String accountTypeText = "";

        if (user != null) {
            accountTypeText = user.getAcctTypeText();
            lblAccountType.setText(accountTypeText);
            if (user._isEligible && user._accountType == 0) {
                showUpgrade = true;
            }
        }

        if (btnUpgrade != null)
            btnUpgrade.setVisibility(isPro || !showUpgrade ? View.GONE : View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    public void configDrawerItems() {
        // Rebuilds the entire drawer on each call, with new entry objects and a new adapter, and
        // runs on every resume. Row height comes from screen height in dp: rows = ((height /
        // density) − 140) / 7, clamped to 36 to 50, then multiplied by density. A 1920 px screen
        // at density 3 is 640 dp: (640 − 140) / 7 = 71, clamped to 50, gives 150 px. An 800 px
        // screen at density 2 gives 37, or 74 px.
        int routeCount = getRouteCount();
        int siteCount = getSiteCount();
        int schedCount = getSchedCount();
        int histCount = getHistCount();
        configProfilePanel();
        int iconHeight;
        float density = RwApp.getDensity();
        int rows = (int) ((RwApp.current.getScreenSize().y / density) - 140) / 7;
        rows = Math.max(36, rows);
        rows = Math.min(50, rows);
        iconHeight = (int) (density * rows);
        RwItemEntry._targetHeight = iconHeight;

        _items = new ArrayList<>();

        int iconId;
        String title;

        // The profile icon shows the pro shield only when the stored pro flag is set, independent
        // of the account type used by configProfilePanel.
        iconId = RwPrefUtils.getIsPro() ? R.drawable.shield_pro : R.drawable.shieldq;
        title = RwPrefUtils.getUserName();
        String account = RwApp.current.getString(R.string.txtUnregistered);

        if (!title.isEmpty()) {
            boolean isGuestUser = title.toLowerCase().startsWith("guest");
            title = isGuestUser ? account : title;
        } else {
            title = account;
        }

        imgUser.setImageResource(iconId);
        lblUserName.setText(title);

        title = getString(R.string.txtPlanner);
        // selectNavItem passes each entry's first argument to setItemChecked as a list position.
        // The planner is at 0, the header at 1, and routes through history at 2 to 5, matching the
        // ids given here.
        _itemPlanner = new RwItemEntry(0, R.drawable.map9, title, "RwPlanner", R.drawable.map_select, null);
        _items.add(_itemPlanner);
        _items.add(new RwItemHeader(getString(R.string.menu_my_data)));

        String tag = "RwRouteList";
        title = getString(R.string.menu_routes);
        _itemRoutes = new RwItemEntry(2, R.drawable.route9, title, tag, R.drawable.route_select, String.valueOf(routeCount));

        tag = "RwSiteList";
        title = getString(R.string.locTitle);
        _itemFavorites = new RwItemEntry(3, R.drawable.star9, title, tag, R.drawable.star_select, String.valueOf(siteCount));

        tag = "RwScheduleList";
        title = getString(R.string.priorityWindow);
        _itemSchedules = new RwItemEntry(4, R.drawable.time_span9, title, tag, R.drawable.time_span_select, String.valueOf(schedCount));

        tag = "RwHistList";
        title = getString(R.string.locActivityTitle);
        _itemActivity = new RwItemEntry(5, R.drawable.history9, title, tag, R.drawable.history_select, String.valueOf(histCount));

        _items.add(_itemRoutes);
        _items.add(_itemFavorites);
        _items.add(_itemSchedules);
        _items.add(_itemActivity);

        _items.add(new RwItemHeader(getString(R.string.menu_settings)));
        _items.add(new RwItemEntry(6, R.drawable.settings9, getString(R.string.txtSettings), "RwSettingsApp", R.drawable.settings_select, null));
        _items.add(new RwItemEntry(7, R.drawable.help9, getString(R.string.menu_help), "RwHelpScreen", R.drawable.help_select, null));

        _drawerAdapter = new RwItemAdapter(this, _items);
        _drawerList.setAdapter(_drawerAdapter);

        // Only the first build selects the planner. Later rebuilds leave the fresh entries
        // unselected until showFragment or the back-stack listener selects one.
        if (!isDrawerInit) {
            isDrawerInit = true;
            selectNavItem(_itemPlanner);
        }
    }

    private void delaycheckDowngradedUser(int delay) {
        Runnable runnable = () -> checkDowngradedUser();
        _handler.postDelayed(runnable, delay);
    }

    private void deselectNavItems() {
        if (_items != null) {
            for (RwItem item : _items)
                if (item instanceof RwItemEntry) {
                    ((RwItemEntry) item).setSelectedIcon(false);
                }
            _drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the price change prompt if the user has an upcoming price change on a discounted monthly or yearly
     * subscription and the prompt was not shown within the last months. Basic users don't get the prompt.
     * <p>
     * Monthly subscribers also get a yearly upsell sentence when the yearly offering is available.
     *
     * @return true if the alert dialog was built for display, false otherwise (including error conditions).
     */
    private boolean displayPriceChangePromptIfNeeded(@NonNull RwUser user) {
        // Returns false without logging when there is no upcoming change or when the last showing
        // plus four months is still in the future. Each later exit below is logged: no active
        // subscription, a basic user, or a SKU other than the two discount plans.
        if (user.upcomingPriceChange() == null || !RwPrefUtils.getLastPriceChangeMessageShown()
                .plusMonths(MONTHS_BETWEEN_PRICE_PROMPT).isBeforeNow()) {
            return false;
        }
        if (user.activeSub == null) {
            RwLog.log(TAG, "received price change when no subscription active", 0);
            return false;
        }
        if (RwApp.current.isBasicUser()) {
            RwLog.log(TAG, "user has price change and activeSub but is basic user", 0);
            return false;
        }
        if (!"android.pro.monthly.discount".equals(user.activeSub.sku) &&
                !"android.pro.yearly.discount".equals(user.activeSub.sku)) {
            RwLog.log(TAG, "received price change for unexpected subscription type: " + user.activeSub.sku, 0);
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
        // Anything reaching here holds one of the two discount SKUs, so not monthly means the
        // yearly plan.
        boolean monthly = "android.pro.monthly.discount".equals(user.activeSub.sku);
        String upsell = "";
        String subTitle, period;
        if (monthly) {
            subTitle = getString(R.string.subMonthlyTitle);
            period = getString(R.string.month);

            ProductOffering yOffering = RwBillingNew.Companion.getYearlyProductOffering();
            if (yOffering != null) { //yearly offering is available
                // The yearly regular price is spread over 12 months with integer division. For
                // example, 47,990,000 micros / 12 = 3,999,166 micros, which formatCurrency shows
                // as 4.00 with two fixed decimals.
                long microsPerMonth = yOffering.getRegularPriceMicros() / 12;
                String priceString = formatCurrency(microsPerMonth, yOffering.getPriceCurrencyCode());
                String yearlyString = getString(R.string.annual);
                upsell = String.format(DeprecationUtil.getPrimaryLocale(getResources()),
                        RwApp.current.getString(R.string.priceChangeUpsellSentence), yearlyString, priceString, period);
            } else {
                RwLog.log(TAG, "unable to add upsell line, billing not initialized", 0);
            }
        } else {
            subTitle = getString(R.string.subYearlyTitle);
            period = getString(R.string.year);
        }
        String oldPrice = formatCurrency(user.upcomingPriceChange().getOldMicros(), user.upcomingPriceChange().getCurrency());
        String newPrice = formatCurrency(user.upcomingPriceChange().getNewMicros(), user.upcomingPriceChange().getCurrency());
        // The charge date is printed as full month name, day and four-digit year in the default
        // locale.
        String chargeDate = DateTimeFormat.forPattern("MMMM d, yyyy").print(user.upcomingPriceChange().getChargeDate());
        String promptSentence = String.format(DeprecationUtil.getPrimaryLocale(getResources()),
                RwApp.current.getString(R.string.priceChangeSentence), subTitle, oldPrice, newPrice, period, chargeDate);
        if (!upsell.isEmpty()) { //only wrap with separator if the upsell sentence was added
            promptSentence += " " + upsell;
        }

        builder.setMessage(promptSentence);
        builder.setPositiveButton(R.string.txtOK, (dialog, which) -> {
            EventPublicationService.publish(RwEventData.RwEventAction.PRICE_CHANGE_PROMPT_OK_CLICKED);
        });
        builder.setNegativeButton(R.string.manageSubscription, (dialog, which) -> {
            EventPublicationService.publish(RwEventData.RwEventAction.PRICE_CHANGE_PROMPT_MANAGE_CLICKED);
            RwCommands.openPlaySubs(RwHome.this, user.activeSub.sku);
        });
        builder.create();
        // The last-shown time and the shown event are recorded only when the dialog actually
        // opens, but true is returned even when the activity is finishing, which still keeps
        // configScreen from scheduling the downgrade check.
        if (!RwHome._current.isFinishing()) {
            RwPrefUtils.setLastPriceChangeMessageShown(DateTime.now());
            EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.PRICE_CHANGE_PROMPT_SHOWN)
                    .data(RwEventData.RwEventParam.PROMPT_MESSAGE, promptSentence));
            builder.show();
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------
    private void displaySavings(RwRoute route, TextView lblSavings) {
        // Runs only for routes with more than four stops and only when formatSavedTime returns
        // text. Otherwise the label stays hidden, as showRouteSummary left it.
        if (route._stops.size() > 4) {
            String savedTime = RwTextUtils.formatSavedTime(getResources(), route._timeDrive, RwApp.model.greedyTime);

            if (!savedTime.isEmpty()) {
                double denominator = route._timeDrive;
                // percent of drive time saved against the greedy route, truncated
                int results = (int) ((RwApp.model.greedyTime - denominator) * 100 / denominator);
                int percentSaved = results;
                String msg = String.format(Locale.US, RwApp.current.getString(R.string.txtOptSavings), savedTime, percentSaved);
                lblSavings.setText(msg);
                lblSavings.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forces two fraction digits for every currency, so 4,990,000 micros in USD shows as $4.99 in
     * a US locale, and a currency with no minor unit still shows two decimals. Symbol placement
     * follows the device's default locale. Currency.getInstance throws IllegalArgumentException
     * for an unknown code.
     */
    private String formatCurrency(long micros, @NonNull String currencyCode) {
        NumberFormat priceFormatter = NumberFormat.getCurrencyInstance();
        priceFormatter.setMaximumFractionDigits(CURRENCY_DECIMAL_DIGITS_TO_DISPLAY);
        priceFormatter.setMinimumFractionDigits(CURRENCY_DECIMAL_DIGITS_TO_DISPLAY);
        priceFormatter.setCurrency(Currency.getInstance(currencyCode));
        return priceFormatter.format(micros / MICROS_PER_UNIT);
    }

    //----------------------------------------------------------------------------------------------
    private void optimizeConfirmed(boolean optimize, RwRoute route) {
        // With optimize false the route keeps its manual order, and launchOptDialog then shows the
        // calculating text instead of the optimizing text. The optimizer preference is written
        // only the first time. The time frame and start point are refreshed before the request is
        // made.
        route._isManualOrder = !optimize;
        if (!RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_IsOptimizer", false))
            RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_IsOptimizer", true);

        route.updateTimeFrame();
        route.updateStartPoint();
        // Set before the overlay and request, so optimizePreFlight refuses a second run while this
        // one is pending.
        RwApp.current._inProgressOpt = true;
        launchOptDialog();
        // Unless the job reports Scheduled, every dialog is closed right away. Otherwise the
        // overlay waits for the completion or failure broadcast, or for launchOptDialog's timeout.
        if (RwJob.optRequest((success, code) -> {
        }) != RwJob.RwJobResp.Scheduled)
            dismissProgressSafely();
    }

    //----------------------------------------------------------------------------------------------
    private Dialog showOptDialog() {
        // Inflates the overlay, keeps its switcher and progress bar for showRouteSummary and
        // launchOptDialog, and stores the dialog in _currDialog so dismissProgressSafely closes
        // it. Alpha 1 of 255 leaves the background nearly transparent while a dim of 0.75 darkens
        // the screen behind. If getWindow returns null, the dialog comes back unshown, but the
        // view fields still point to the new layout.
        _optView = LayoutInflater.from(this).inflate(R.layout.route_summary, null);
        _optSwitcher = (ViewSwitcher) _optView.findViewById(R.id.progSwitcher);
        _optProgbar = (ProgressBar) _optView.findViewById(R.id.progOptimize);

        Dialog dialog = new Dialog(this, R.style.RwProgDialog);
        Window window = dialog.getWindow();
        if (window != null) {
            Drawable background = new ColorDrawable(Color.BLACK);
            background.setAlpha(1);
            window.setBackgroundDrawable(background);
            window.setDimAmount(0.75f);
            dialog.setContentView(_optView);
            dialog.setCanceledOnTouchOutside(true);
            _currDialog = dialog;

            // fill the screen
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The window's current attributes are copied and only width and height changed to
            // MATCH_PARENT; they are applied after show().
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            window.setAttributes(params);
        }
        return dialog;
    }

    private void showProgress() {
        // Creates and shows a dialog only when none has been created yet. It is indeterminate and
        // cancelable.
        if (_progress == null)
            _progress = ProgressDialog.show(this, null, getString(R.string.txtAcctSetup), true, true);
    }

    //show the purchase screen to basic users once the upgrade prompt interval has passed
    private boolean showPurchasePeriodically(RwUser user) {
        if (!RwPrefUtils.getIsPro() && user.isPeriodicPromptAllowed() && user._accountType == 0) {
            // The interval is days × 86,400,000 ms, so 14 days is 1,209,600,000 ms. A zero or
            // negative day count turns the periodic prompt off.
            long sinceLast = DateTime.now().getMillis() - RwPrefUtils.getLastProMessageShow().getMillis();
            long interval = user._nextPromptUpgradeInDays * 86400000L;
            if (sinceLast > interval && interval > 0) {
                RwPrefUtils.setLastProMessageShow(DateTime.now());
                RwPurchaseScreen.Companion.show(this, RwEventData.UpgradePageSource.PERIODIC);
                return true;
            }
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    public void dismissProgressSafely() {
        // Closes the progress dialog and whichever dialog was last stored in _currDialog,
        // swallowing any exception from dismissing. The references are kept, so a later call just
        // finds them not showing.
        try {
            if (_progress != null && _progress.isShowing()) {
                _progress.dismiss();
            }

            if (_currDialog != null) {
                if (_currDialog.isShowing())
                    _currDialog.dismiss();
            }
        } catch (Exception ex) {
        }

    }

    //----------------------------------------------------------------------------------------------
    public void displaySyncFailed() {
        // getLastSyncText returns empty text rather than null, so the labels turn yellow after
        // every failure. The toast appears only when a manual sync was running.
        showSyncProgress(false);
        if (getLastSyncText() != null) {
            _lblSync.setTextColor(Color.YELLOW);
            _lblSyncTime.setTextColor(Color.YELLOW);
        }
        if (RwApp.current._manualSyncInProcess)
            Toast.makeText(this, RwApp.current.getString(R.string.syncFailed), Toast.LENGTH_LONG).show();
    }

    //----------------------------------------------------------------------------------------------
    public void handleLoggedInUserLogsOut() {
        // Clears the whole platform back stack at once, then starts onboarding with the logout
        // reason and finishes. Each step has its own try, so a failed pop still lets the hand-off
        // to onboarding happen.
        try {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ex) {
            RwLog.log(TAG, "exception popping back stack " + ex.getLocalizedMessage(), 2);
        }
        try {
            RwOnboard.show(this, null, RwApp.current.loginStatusManager.getReasonForCurrentLogout());
            finish();
        } catch (Exception ex) {
            RwLog.log(TAG, "Fail to finish activity: " + ex.getLocalizedMessage(), 1);
        }
    }

    //----------------------------------------------------------------------------------------------
    public boolean displayPinActions(RwPin pin, RwRoute route, RwPromise promise) {
        // The short form for a plain tap: no long press and no check-in mode.
        final Boolean LONG_PRESS = false;
        final Boolean CHECK_IN = false;
        return displayPinActions(pin, route, LONG_PRESS, CHECK_IN, promise);
    }

    //----------------------------------------------------------------------------------------------
    public boolean displayPinActions(RwPin pin, RwRoute route, Boolean longPress, Boolean showCheck, RwPromise promise) {
        // Returns true on every path, including a null route or pin, so callers treat the tap as
        // handled. Start and end points open the route view. Site pins offer add or remove
        // depending on whether the route already targets the site, and call and text only with a
        // phone number. Stop pins open the stop view.
        final RwRoute local = route;
        if (route == null || pin == null)
            return true;

        RwActionList al = new RwActionList();
        switch (pin.pinType) {
            case StartPoint:
            case EndPoint:
                al.items.add(RwActionType.RouteUpdateStart);
                al.items.add(RwActionType.RouteShare);
                al.items.add(RwActionType.RouteCopyAndOpen);
                al.items.add(RwActionType.RouteNavToStart);

                RwRouteView.show(RwHome.this, route, al);
                break;
            case Site:
                RwSite site = pin.site;
                if (site != null) {
                    if (route.isTargeted(site))
                        al.items.add(RwActionType.StopFromSiteRemove);
                    else
                        al.items.add(RwActionType.StopFromSiteAdd);

                    boolean hasPhone = site._phone != null && !TextUtils.isEmpty(site._phone);
                    if (hasPhone) {
                        al.items.add(RwActionType.ActionCallPhone);
                        al.items.add(RwActionType.ActionSendText);
                    }

                    al.items.add(RwActionType.SiteViewAvail);
                    al.items.add(RwActionType.SiteViewHistory);
                    al.items.add(RwActionType.SiteRelocate);

                    RwSiteView.show(RwHome.this, pin, route, al, promise);
                }
                break;
            case Stop:
                RwStop stop = pin.stop;

                if (stop != null) {
                    _selectedStop = stop;

                    // if the stop has a site, pass a pin with the stop and its site to the stop view
                    RwPin stopPin = pin;
                    RwSite sel = null;

                    // A stop linked to a site gets a new pin carrying both. If RwSite.findSite
                    // finds nothing, that pin carries a null site.
                    if (stop._siteId != null) {
                        sel = RwSite.findSite(stop._siteId);
                        stopPin = new RwPin(stop, sel);
                    }

                    // A successful check-in that leaves the route complete advances the onboarding
                    // spotlight. The caller's promise hears every outcome, success or failure.
                    RwStopView.OnComplete callback = (actionType, success, code) -> {
                        if (success) {
                            switch (actionType) {
                                case StopCheckIn:
                                case StopCheckInSpot:
                                    if (local != null && local.isComplete())
                                        showSpotlight();
                                    break;
                            }
                        }
                        if (promise != null)
                            promise.onComplete(success, code);
                    };

                    RwStopView.show(RwHome.this, route, stopPin, longPress, showCheck, callback);
                }
                break;
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------
    void panToPoint(double lat, double lng, boolean anim, int offset) {
        // Waits offset milliseconds on the UI handler before panning.
        Runnable runnable = () -> {
            panToPoint(lat, lng, anim);
        };
        _handler.postDelayed(runnable, offset);
    }

    //----------------------------------------------------------------------------------------------
    public void panToPoint(double lat, double lng, boolean anim) {
        // Acts only when the planner is the current fragment and its map has loaded; otherwise it
        // silently returns. Animated pans glide there, and others jump via a Location built from
        // the coordinates.
        Fragment fragment = getCurrentFragment();
        if (fragment == null || !(fragment instanceof RwPlanner))
            return;
        RwPlanner planner = (RwPlanner) fragment;
        RwPlannerMap pMap = planner._map;
        if (pMap == null || pMap._gmap == null)
            return;
        if (anim)
            pMap.animateToLatLng(lat, lng);
        else {
            Location loc = new Location("TalmeZa");
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            pMap.setMapView(loc);
        }
    }

    // change the header and content for the selected item
    //----------------------------------------------------------------------------------------------
    private void selectNavItem(RwItemEntry item) {
        // Entries are matched by identity, so the item must come from the current _items list;
        // entries from before the last configDrawerItems rebuild match nothing. A null item only
        // renotifies the adapter.
        if (item != null) {
            for (RwItem it : _items) {
                if (it instanceof RwItemEntry) {
                    RwItemEntry entry = (RwItemEntry) it;
                    if (it == item) {
                        entry.setSelectedIcon(true);
                        _drawerList.setItemChecked(entry._itemId, true);
                    } else {
                        entry.setSelectedIcon(false);
                        _drawerList.setItemChecked(entry._itemId, false);
                    }
                }
            }
        }
        _drawerAdapter.notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------------------------
    void refreshSyncText() {
        // Overwrites the label on every call, with empty text when no valid sync time is stored.
        if (_lblSyncTime != null) {
            String value = getLastSyncText();
            if (value != null) {
                _lblSyncTime.setText(value);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    void refreshUI() {
        // Shared refresh used after syncs, data changes and picker results: sync label first, then
        // toolbar title.
        refreshSyncText();
        setFragmentTitle();
    }

    //----------------------------------------------------------------------------------------------
    public void registerSink() {
        // we already have a sync sink
        if (_sink != null)
            return;

        // These are local broadcasts within the app. The eleven actions match EventReceiver's
        // branches one for one. The receiver is removed only in onDestroy, so it keeps receiving
        // while the activity is paused or stopped.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteLoaded");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_ActiveRouteChanged");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_RoutesChanged");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_SitesChanged");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_SchedulesChanged");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_HistoryChanged");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_GotoFavorites");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_SyncComplete");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_SyncFailed");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_OptimizeCompleted");
        intentFilter.addAction("com.talmeza.android.data.RwConstants.ACTION_OptimizeFailed");

        _sink = new EventReceiver();
        localBroadcastManager.registerReceiver(_sink, intentFilter);
    }

    /**
     * Tags with no drawer entry, such as an unknown tag or a call before the drawer is built,
     * clear every selection instead.
     */
    public void selectNavItem(String tag) {
        RwItemEntry item = getDrawerItemByTag(tag);
        if (item != null)
            selectNavItem(item);
        else
            deselectNavItems();
    }

    /**
     * Only fragments implementing RwIActionBar change the title; with any other fragment, or none,
     * the previous title stays.
     */
    public void setFragmentTitle() {
        Fragment frag = getCurrentFragment();
        if (frag != null && frag instanceof RwIActionBar) {
            RwIActionBar actFrag = (RwIActionBar) frag;
            _title = actFrag.getTitle();
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(_title);
            setTitle(_title);
        }
    }

    /**
     * Returns early, only closing the drawer, when the requested fragment is already in the frame
     * and a back-stack entry exists. Otherwise it reuses a fragment found by tag or creates one
     * for the five known tags. An unknown tag creates nothing but still updates selection and
     * closes the drawer. The whole body synchronizes on the activity, so concurrent callers don't
     * interleave the lookup and the transaction.
     */
    public void showFragment(String tag) {
        try {
            synchronized (this) {
                FragmentManager fm = getFragmentManager();
                Fragment frag = fm.findFragmentByTag(tag);
                Fragment curr = getCurrentFragment();
                if (curr != null && isBackStackSet && curr == frag) {
                    if (curr == frag)
                        _drawerLayout.closeDrawer(_drawerPanel);
                    return;
                }

                if (tag.equals("RwPlanner")) {
                    _selFragTag = tag;
                    if (frag == null)
                        frag = new RwPlanner();

                    if (isDisplayingUpButton)
                        showUpButton(false);
                }
                if (tag.equals("RwRouteList")) {
                    _selFragTag = tag;
                    if (frag == null)
                        frag = new RwRouteList();
                }
                if (tag.equals("RwSiteList")) {
                    _selFragTag = tag;
                    if (frag == null)
                        frag = new RwSiteList();
                }
                if (tag.equals("RwScheduleList")) {
                    _selFragTag = tag;
                    if (frag == null)
                        frag = new RwSchedList();
                }
                if (tag.equals("RwHistList")) {
                    _selFragTag = tag;
                    if (frag == null)
                        frag = new RwHistList();
                }

                if (frag != null) {
                    try {
                        // This title comes from the fragment still in the frame. The listener
                        // added in configFrags sets the new fragment's title once the back stack
                        // changes.
                        setFragmentTitle();
                        FragmentTransaction trans = fm.beginTransaction();
                        if (frag.isAdded()) {
                            trans.show(frag);
                        } else {
                            // New fragments replace the frame and join the back stack under their
                            // tag, which the back-stack listener later reads.
                            // commitAllowingStateLoss lets the swap go through even after the
                            // state has been saved.
                            trans.replace(R.id.content_frame, frag, tag);
                            trans.addToBackStack(tag);
                            isBackStackSet = true;
                            trans.commitAllowingStateLoss();
                            _fragment = frag;
                        }
                    } catch (Exception ex) {
                        RwLog.log(TAG, "showFragment: " + tag, ex, 0);
                    }
                }

                selectNavItem(_selFragTag);
                _drawerLayout.closeDrawer(_drawerPanel);
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "showFragment: " + tag, ex, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void showLocation(RwSite site) {
        // A site with a zero latitude or longitude sets no focus and leaves any earlier focus in
        // place, but the planner still opens.
        if (site._latitude != 0.0 && site._longitude != 0.0) {
            _startupFocus = new Location(RwApp.TAG);
            _startupFocus.setLatitude(site._latitude);
            _startupFocus.setLongitude(site._longitude);
        }
        showFragment("RwPlanner");
        selectNavItem("RwPlanner");
    }

    //----------------------------------------------------------------------------------------------
    public void showPlanner() {
        // Goes through the static _current, so the switch happens on the most recently resumed
        // home instance.
        _current.showFragment("RwPlanner");
        _current.selectNavItem("RwPlanner");

        if (isDisplayingUpButton)
            showUpButton(false);
    }

    //----------------------------------------------------------------------------------------------
    public void showProfile() {
        // Clears the drawer selection, because the profile is a separate screen and not a drawer
        // fragment.
        RwProfileScreen.show(this);
        deselectNavItems();
    }

    //show the route summary in the optimize dialog, then dismiss it after a delay
    //----------------------------------------------------------------------------------------------
    void showRouteSummary() {
        // Requires the overlay views from showOptDialog and an active route, which onOptComplete
        // checks first. Tapping the summary closes it and runs onPostOptimize at once; setting
        // displayCanceled keeps the timer below from running it again.
        RwRoute route = RwApp.model.activeRoute;

        // Outside taps were disabled in launchOptDialog while work was in progress. Once results
        // show they close the overlay again.
        if (_currDialog != null)
            _currDialog.setCanceledOnTouchOutside(true);

        TextView lblDist = (TextView) _optView.findViewById(R.id.lblDist);
        TextView lblDur = (TextView) _optView.findViewById(R.id.lblDur);
        TextView lblDriveTime = (TextView) _optView.findViewById(R.id.lblDriveTime);
        TextView lblViolations = (TextView) _optView.findViewById(R.id.lblViolations);
        TextView lblViolationsRoute = (TextView) _optView.findViewById(R.id.lblViolationsRoute);
        TextView lblSavings = (TextView) _optView.findViewById(R.id.lblSavings);
        lblSavings.setVisibility(View.GONE);
        TextView lblStops = (TextView) _optView.findViewById(R.id.lblQuota);
        lblStops.setVisibility(View.GONE);
        final View optView = _optView.findViewById(R.id.llSummary);

        optView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissProgressSafely();
                displayCanceled = true;
                onPostOptimize();
            }
        });

        if (route.hasViolationsStop())
            lblViolations.setVisibility(View.VISIBLE);
        else
            lblViolations.setVisibility(View.GONE);

        if (route.hasViolationsRoute()) {
            lblViolationsRoute.setVisibility(View.VISIBLE);
            lblViolationsRoute.setText(route.getVioLongText());
        } else
            lblViolationsRoute.setVisibility(View.GONE);

        String driveTime = route.getDriveTimeSummary();
        String totalTime = route.getTotalTimeSummary();
        String driveDist = route.getTotalDistSummary();
        lblDist.setText(driveDist);
        lblDur.setText(totalTime);
        lblDriveTime.setText(driveTime);

        displaySavings(route, lblSavings);
        DisplayStopHits(lblStops);

        // Flips the switcher from the progress view to the summary view.
        _optSwitcher.showNext();
        // Routes with stop violations keep the summary for 10 s, others for 7.5 s.
        long msDelay = route.hasViolationsStop() ? 10000 : 7500;
        Runnable runnable = new Runnable() {
            public void run() {
                if (_currDialog != null) {
                    dismissProgressSafely();
                    if (!displayCanceled)
                        onPostOptimize();
                }
            }
        };

        _handler.postDelayed(runnable, msDelay);
    }

    /**
     * The delay runs first. If the drawer is open at that moment, nothing is shown and the flag
     * stays unset, so a later showSpotlight can try again. Otherwise the flag is set before the
     * congratulation dialog opens.
     */
    public void showSkillsComplete(int delay) {
        final Runnable _runnableSkills = new Runnable() {
            public void run() {
                boolean isOpen = isDrawerOpen();
                if (!isOpen) {
                    RwPrefUtils.setWarriorSkillsComplete(true);
                    String header = RwApp.current.getString(R.string.txtCongratsWarriorOnboardTitle);
                    String msg = RwApp.current.getString(R.string.txtCongratsWarriorOnboardSubText);
                    AlertDialog.Builder builder = RwApp.getSimpleDialogBuilder(RwHome.this, header, msg);
                    builder.setNeutralButton(RwApp.current.getText(R.string.txtGotIt), null);
                    builder.create();

                    if (!RwHome._current.isFinishing())
                        builder.show();
                }
            }
        };

        _handler.postDelayed(_runnableSkills, delay);
    }

    //show the next onboarding spotlight that is due for a new user
    //----------------------------------------------------------------------------------------------
    public void showSpotlight() {
        // A tour for new users only, which stops for good once skills are complete. Each isSpotDue
        // check needs the previous step done, so a call starts at most one step, always 1.5 s
        // later, in the order search, optimize, navigate, check-in, final congratulation.
        if (!RwPrefUtils.getUserIsNew())
            return;

        if (RwPrefUtils.getWarriorSkillsComplete())
            return;

        if (isSpotDueSearch()) {
            spotSearch(1500);
        } else if (isSpotDueOpt()) {
            spotOpt(1500);
        } else if (isSpotDueNav()) {
            spotNav(1500);
        } else if (isSpotDueCheck()) {
            spotCheck(1500);
        } else if (isShowDueSkills()) {
            showSkillsComplete(1500);
        }
    }

    //Helper to enable/disable the sync indicator activity.
    //Note that the animation is set on the ImageView, not a bitmap, so that it can be simply removed.
    //----------------------------------------------------------------------------------------------
    public void showSyncProgress(boolean isOn) {
        // Spinning runs only on API 24 and above, one full turn about the icon's centre every
        // 1,400 ms, repeating indefinitely. Turning it off clears the animation 500 ms later
        // instead of at once.
        if (isOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setDuration(1400L);
                _imgSync.startAnimation(rotate);
            }
        } else {
            Runnable runnable = () -> _imgSync.setAnimation(null);
            _handler.postDelayed(runnable, 500L);
        }
    }

    //The back/up button displays in place of the Hamburger icon.
    //exclusive with drawer state
    //----------------------------------------------------------------------------------------------
    public void showUpButton(boolean state) {
        // Both branches leave home-as-up enabled. What changes is whether the toggle draws its
        // hamburger and, through isDisplayingUpButton, whether onOptionsItemSelected toggles the
        // drawer. _drawerToggle must already exist whenever an action bar does.
        isDisplayingUpButton = state;
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (state) {
                _drawerToggle.setDrawerIndicatorEnabled(false);
                ab.setDisplayHomeAsUpEnabled(true);
            } else {
                ab.setDisplayHomeAsUpEnabled(true);
                _drawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public void spotCheck(int delay) {
        // These delegate to the planner's static current instance, which applies the delay itself.
        RwPlanner.current.spotCheck(delay);
    }

    //----------------------------------------------------------------------------------------------
    public void spotNav(int delay) {
        RwPlanner.current.spotNav(delay);
    }

    //surface the Optimize button
    //----------------------------------------------------------------------------------------------
    public void spotOpt(int delay) {
        // Skipped if the drawer is open when the delay ends. Tapping the highlighted button runs
        // optimizePreFlight, just as tapping Optimize would.
        _handler.postDelayed(new Runnable() {
            public void run() {
                boolean isOpen = isDrawerOpen();
                if (!isOpen) {
                    String title = RwApp.current.getString(R.string.spotOptText);
                    String msg = RwApp.current.getString(R.string.spotOptSubText);
                    RwAppUtils.showHilightTapTarget(RwHome.this, vueHome, RwPlanner.current.btnGetRoute, title, msg,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    optimizePreFlight();
                                }
                            });
                }
            }
        }, delay);
    }

    //----------------------------------------------------------------------------------------------
    public void spotSearch(int delay) {
        // Highlights the planner's floating button, and tapping the target opens its general
        // search. Like spotOpt, it is skipped if the drawer is open when the delay ends.
        _handler.postDelayed(new Runnable() {
            public void run() {
                boolean isOpen = isDrawerOpen();
                if (!isOpen) {
                    String title = RwApp.current.getString(R.string.spotAddStopsText);
                    String msg = RwApp.current.getString(R.string.spotAddStopsSubText);
                    RwAppUtils.showHilightTapTarget(RwHome.this, vueHome, RwPlanner.current.fab, title, msg,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RwPlanner.current.showGenSearch();
                                }
                            });
                }
            }
        }, delay);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every startActivityForResult from this activity, including onNewIntent's editor
        // hand-offs, passes through here. A null intent is ignored. A missing target activity
        // shows a configuration error only when the intent's data names the Play services market
        // page, and other cases are dropped. Any other exception is logged.
        if (intent != null) {
            try {
                super.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ex) {
                String data = intent.getDataString();
                if (data != null && data.contains("market://details?id=com.google.android.gms")) {
                    String err = String.format(Locale.getDefault(), RwApp.current.getString(R.string.err_gplay_problem), "SERVICE_MISSING");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RwAlertDialogTheme);
                    builder.setTitle(RwApp.current.getString(R.string.errTitle_configErr));
                    builder.setNeutralButton(android.R.string.ok, null);
                    builder.setMessage(err);
                    builder.create();
                    if (!RwHome._current.isFinishing())
                        _currDialog = builder.show();
                }
            } catch (Exception ex) {
                RwLog.log(TAG, "startActivityForResult", ex, 0);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code. Each branch except the filter refresh acts only on
        // RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        boolean ok = resultCode == RESULT_OK;
        switch (requestCode) {
            case 10008: {
                // The filter button and marked sites are refreshed from the stored filter flag
                // whatever the result code.
                if (_filterButtonOn != null) {
                    boolean isOn = RwPrefUtils.getIsFilterOn();
                    _filterButtonOn.setVisible(isOn);
                    refreshUI(); // ensure sites are marked
                }
                break;
            }
            case 10007: {
                if (ok) {
                    RwGeoResult pdt = data.getParcelableExtra(RwSearchScreen.EXTRA_FOR_RESULT_PREDICTION);
                    // Only search results whose target type is the start point are handled. They
                    // replace the active route's start and become the default start. After 250 ms
                    // the result either opens in its editor or is panned to.
                    if (pdt != null && pdt.targetType == RwGeoResult.RwTrgTypes.StartPoint.ordinal()) {
                        RwRoute route = RwApp.model.activeRoute;
                        if (route != null) {
                            route.updateStartPoint(new LatLng(pdt.lat, pdt.lng), pdt.address);
                            RwPrefUtils.setDefaultStart(true, pdt.lat, pdt.lng);

                            //Auto-Open editor per search result (or not)
                            boolean openEditor = RwPrefUtils.getSearchPrefOpenEdit();
                            if (openEditor)
                                editSearchResult(pdt, 250);
                            else {
                                panToPoint(pdt.lat, pdt.lng, true, 250);
                                refreshUI();
                            }
                        }
                    }
                }
                break;
            }
            case 10006: {
                if (ok) {
                    // The order-stops screen reports whether to reorder; false keeps the user's
                    // order and only recalculates.
                    boolean optimize = data.getBooleanExtra(RwOrderStops.EXTRA_FOR_RESULT_WITH_REORDER, false);
                    RwRoute activeRoute = RwApp.model.activeRoute;
                    optimizeConfirmed(optimize, activeRoute);
                }
                break;
            }
            case 10016: {
                if (ok) {
                    // Applies a schedule choice to RwApp.current.pendingStops. With an existing
                    // schedule id, each stop is linked to it and its own priority and time window
                    // reset. Without one, a OneTime choice writes window and priority onto the
                    // stops and unlinks any schedule, and any other type creates a new named
                    // schedule and links the stops. Each path toasts the stop count, and nothing
                    // happens when no stops are pending.
                    String skedId = data.getStringExtra("skedId");

                    if (skedId != null) {
                        UUID uuid = UUID.fromString(skedId);
                        if (uuid != null) {
                            RwSchedule sked = RwSchedule.findSchedule(uuid);
                            if (sked != null) {
                                //update the pending stops with the chosen schedule
                                List<RwStop> stops = RwApp.current.pendingStops;
                                if (stops != null && stops.size() > 0) {
                                    //reset these values. these are usually overidden by the schedule
                                    for (RwStop stop : stops) {
                                        stop._schedId = sked._scheduleId;
                                        stop._priority = 0;
                                        stop._openTime = 0;
                                        stop._closeTime = 0;
                                        stop.markRouteDirty();
                                        stop.updateLocal(RwTxn.getTxnDbOnly());
                                    }
                                    RwTxn.notifyAndSync(RwStop.CONTENT_URI);

                                    String name = sked._name;
                                    if (name == null)
                                        name = "";

                                    String msg = getString(R.string.txtMultiAddSkedsNamed);
                                    // Filled with the schedule name, empty when null, and the
                                    // number of stops updated.
                                    String txt = String.format(msg, name, stops.size());
                                    Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                    } else {
                        //no existing schedule chosen: apply one-time values or create a new schedule
                        RwSchedule.SchedTypes schedType = RwSchedule.SchedTypes.values()[data.getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_SKED_TYPE, 0)];

                        String schedName = data.getStringExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_NAME);
                        int startTime = data.getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_OPEN_TIME, 0);
                        int endTime = data.getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_CLOSE_TIME, 0);
                        double priority = data.getDoubleExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_PRIORITY, 0);
                        if (schedType == RwSchedule.SchedTypes.OneTime) {
                            //apply these attrs to one or more stops, but not a new schedule
                            List<RwStop> stops = RwApp.current.pendingStops;
                            if (stops != null && stops.size() > 0) {
                                for (RwStop stop : stops) {
                                    stop._schedId = null;
                                    stop._priority = priority;
                                    stop._openTime = startTime;
                                    stop._closeTime = endTime;
                                    stop.updateLocal(RwTxn.getTxnDbOnly());
                                }
                                RwTxn.notifyAndSync(RwStop.CONTENT_URI);
                                String msg = getString(R.string.txtMultiAddSkedsOneTime);
                                String txt = String.format(msg, stops.size());
                                Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            List<RwStop> stops = RwApp.current.pendingStops;
                            if (stops != null && stops.size() > 0) {
                                RwSchedule sked = RwSchedule.NewMultiSchedule();
                                if (sked != null) {
                                    sked._name = schedName;
                                    sked.insertLocal(RwTxn.getTxnNotifyOnly());
                                    for (RwStop stop : stops) {
                                        stop._schedId = sked._scheduleId;
                                        stop._priority = 0;
                                        stop._openTime = 0;
                                        stop._closeTime = 0;
                                        stop.updateLocal(RwTxn.getTxnDbOnly());
                                    }
                                    RwTxn.notifyAndSync(RwStop.CONTENT_URI);
                                    String msg = getString(R.string.txtMultiAddSkedsNew);
                                    String txt = String.format(msg, stops.size());
                                    Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    refreshUI();
                }
                break;
            }
            case 10020: {
                if (ok) {
                    // Edits RwApp.current.pendingSked with the returned name, priority and window.
                    // The window arrives as minutes, and RwDateUtils converts it to local times;
                    // missing extras read as 0.
                    RwSchedule sked = RwApp.current.pendingSked;
                    if (sked != null) {
                        String name = data.getStringExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_NAME);
                        int startTime = data.getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_OPEN_TIME, 0);
                        int endTime = data.getIntExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_CLOSE_TIME, 0);
                        double priority = data.getDoubleExtra(RwSchedEdit.EXTRA_FOR_RESULT_PENDING_PRIORITY, 0);

                        sked._name = name;
                        sked._priority = priority;
                        sked._timeOpen = RwDateUtils.getLocalTimeFromMins(startTime);
                        sked._timeClose = RwDateUtils.getLocalTimeFromMins(endTime);
                        sked.updateLocal(RwTxn.getTxnNotifyAndSync());
                    }
                }
                break;
            }
            case 10003:
            // Both request codes carry the start-point picker result, and missing coordinates read
            // as 0.0. The route's cached path is invalidated only when GPS mode or the coordinates
            // actually changed, before the new values are stored.
            case 10018: {
                if (ok) {
                    boolean isDynamic = data.getBooleanExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_USE_GPS, false);
                    String address = data.getStringExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_ADDRESS);
                    double lat = data.getDoubleExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_LAT, 0);
                    double lng = data.getDoubleExtra(RwRoutePlacePicker.EXTRA_FOR_RESULT_LNG, 0);

                    RwRoute route = RwApp.model.activeRoute;
                    if (route != null) {
                        if (route._isDynPoint != isDynamic || route.lat != lat || route.lng != lng)
                            route.invalidatePath(RwTxn.getTxnDbOnly());

                        route._isDynPoint = isDynamic;
                        route._address = address;
                        route.lat = lat;
                        route.lng = lng;

                        refreshUI();

                        //set the new start point and make it the default start
                        LatLng ll = new LatLng(lat, lng);
                        route.updateStartPoint(ll, address);
                        RwPrefUtils.setDefaultStart(true, ll.latitude, ll.longitude);
                    }
                }
                break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (_drawerToggle != null)
            _drawerToggle.syncState();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Identity checks against the three controls registered in onCreate. The sync button
        // requests a sync with true, the same flag syncDataIfStale passes.
        if (v == _btnSync) {
            EventPublicationService.publish(RwEventData.RwEventAction.MENU_SYNC_CLICKED);
            RwApp.current.syncRequest(true);
        }
        if (v == btnProfile) {
            EventPublicationService.publish(RwEventData.RwEventAction.MENU_PROFILE_CLICKED);
            showProfile();
        }
        if (v == btnUpgrade) {
            EventPublicationService.publish(RwEventData.RwEventAction.MENU_UPGRADE_TO_PRO_CLICKED);
            RwPurchaseScreen.Companion.show(this, RwEventData.UpgradePageSource.MENU_UPGRADE_BUTTON);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle redraws its indicator for the new configuration, and the title is refreshed
        // from the current fragment.
        super.onConfigurationChanged(newConfig);
        if (_drawerToggle != null)
            _drawerToggle.onConfigurationChanged(newConfig);
        setFragmentTitle();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home taps first while its hamburger is enabled. With the up button
        // showing, home returns false, so the menu system can offer the item to fragments for back
        // handling. _drawerToggle must exist by the time the menu is used.
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        boolean value = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // If the drawer is open, close it.  Otherwise, open it.
                if (!isDisplayingUpButton) {
                    if (isDrawerOpen()) {
                        closeDrawer();
                    } else {
                        openDrawer();
                    }
                    value = true;
                } else {
                    // handle back properly
                    value = false;
                }
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The filter button is visible only when filtering is on and the drawer is closed; the
        // drawer callbacks call invalidateOptionsMenu to rerun this.
        boolean isOpen = isDrawerOpen();
        if (_filterButtonOn != null) {
            boolean isOn = RwPrefUtils.getIsFilterOn();
            if (isOn)
                _filterButtonOn.setVisible(!isOpen); //hide while the drawer is open
            else
                _filterButtonOn.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request 1 is a pending text message: granted sends it to the last stored site with the
     * stored number, and denied clears both stored values so it is dropped. Request 2 starts the
     * location service when granted. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                UUID id = RwPrefUtils.getLastSite();
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, send the pending text
                    if (id != null) {
                        RwSite site = RwApp.model.getSiteById(id);
                        RwCommands.sendText(RwHome.this, site, RwPrefUtils.getLastPhoneNumber());
                    }
                } else {
                    RwPrefUtils.setLastSite(RwTextUtils.asUUID("00000000-0000-0000-0000-000000000000"));
                    RwPrefUtils.setLastPhoneNumber("");
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RwLog.log(TAG, "onRequestPermissionsResult: PERMISSION_GRANTED", 2);
                    try {
                        ContextCompat.checkSelfPermission(RwHome.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    } catch (Exception ex) {
                        RwLog.log(TAG, "onRequestPermissionsResult: failed to get new permission!!", 1);
                    }
                    RwLocationService.startLocationService();
                }
                return;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Exceptions from restoring the saved state are logged instead of propagating.
        try {
            super.onRestoreInstanceState(state);
        } catch (Exception ex) {
            RwLog.log(TAG, "onRestoreInstanceState", ex, 1);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        // _current is assigned before super.onResume, so code run during resume sees this
        // instance. The location service is restarted because onPause stops it, and the drawer is
        // rebuilt to show fresh counts. A logged-out user goes to onboarding only when the splash
        // is gone. While it still shows, the first login observation handles the hand-off.
        _current = this;
        super.onResume();
        try {
            RwApp.isAppForeground = true;
            if (!RwLocationService.isRunning)
                RwLocationService.startLocationService();
            registerSink();
            configDrawerItems();

            if (RwApp.current.loginStatusManager.getCurrentLoginStatus().isEffectivelyLoggedIn()) {
                RwApp.current.targetActivity = RwHome.TAG;
                checkGoogleApiAvailability();
                syncOnOpen();
            } else if (!mSplashController.splashShowing()) {
                RwOnboard.show(RwHome.this);
            }

        } catch (Exception ex) {
            RwLog.log(TAG, "RwHome.onResume", ex, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the selected tag for onCreate to restore. Any exception, including one from super,
        // is swallowed.
        try {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            if (_selFragTag != null) {
                outState.putString(STATE_FRAG_SELECTED, _selFragTag);
            }
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent. Three editor hand-offs come first
        // and end the method: create schedule (a copy retargeted with request 10021), edit
        // schedule (the same intent retargeted with 10020) and edit route (no result expected).
        // setIntent is not called, so getIntent() elsewhere still returns the intent that created
        // the activity. The new tag reaches configFrags only through _selFragTag, and only when
        // that original intent has no tag.
        super.onNewIntent(intent);

        if (intent != null) {
            //create a schedule
            boolean createSked = intent.getBooleanExtra(EXTRA_FOR_RESULT_CREATE_SKED, false);
            if (createSked) {
                Intent intent2 = new Intent(intent);
                intent2.setClass(this, RwSchedEdit.class);
                startActivityForResult(intent2, 10021);
                return;
            }

            //open the schedule editor
            boolean openSched = intent.getBooleanExtra(EXTRA_OPEN_SCHED_EDIT, false);
            if (openSched) {
                intent.setClass(this, RwSchedEdit.class);
                startActivityForResult(intent, 10020);
                return;
            }

            //open the route editor
            boolean openRoute = intent.getBooleanExtra(EXTRA_OPEN_ROUTE_EDIT, false);
            if (openRoute) {
                intent.setClass(this, RwRouteEdit.class);
                startActivity(intent);
                return;
            }

            _startupFocus = null;
            Parcelable item = intent.getParcelableExtra(EXTRA_SITE);
            if (item != null) {
                RwSite site = (RwSite) item;
                if (site._latitude != 0.0 && site._longitude != 0.0) {
                    _startupFocus = new Location(RwApp.TAG);
                    _startupFocus.setLatitude(site._latitude);
                    _startupFocus.setLongitude(site._longitude);
                }
            }
            String frag = intent.getStringExtra(EXTRA_FRAG_TAG);
            if (frag != null)
                _selFragTag = frag;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        // Clears the foreground flag, stops location updates and closes dialogs. The broadcast
        // receiver stays registered.
        try {
            super.onPause();
            RwApp.isAppForeground = false;
            RwLocationService.stopLocationService();
            dismissProgressSafely();
        } catch (Exception ex) {
            RwLog.log(TAG, "onPause", ex, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Dialog and receiver references are cleared after release, so registerSink would register
        // afresh if it ran again.
        super.onDestroy();
        try {
            if (_currDialog != null) {
                _currDialog.dismiss();
                _currDialog = null;
            }
            if (_sink != null) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                localBroadcastManager.unregisterReceiver(_sink);
                _sink = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * After the delay it jumps to the result without animation, then opens the editor for it.
     */
    void editSearchResult(RwGeoResult pdt, int offset) {
        Runnable runnable = new Runnable() {
            public void run() {
                panToPoint(pdt.lat, pdt.lng, false);
                RwCommands.editSearchResult(RwHome.this, pdt);
            }
        };
        _handler.postDelayed(runnable, offset);
    }

    //----------------------------------------------------------------------------------------------
    private void switchToPlannerView() {
        // Runs on every active-route-loaded broadcast. It restores the content fragment, syncs if
        // data is over ten minutes old, refreshes the route UI and registers the push token,
        // ignoring the result. A load that arrives before the first login status is handled leaves
        // the splash up.
        configFrags();
        syncDataIfStale();
        openWithRoute();

        RwPushUtils.registerPushToken((success, err) -> {
        });

        //Only clear splash once the first login status has been handled
        if (mHandledFirstLoginStatusDetermination) {
            clearSplash();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void syncDataIfStale() {
        //request a sync if the last one is more than 10 minutes old
        _lastUpdate = RwPrefUtils.getLastSync();
        if (_lastUpdate != null) {
            long ms = DateTime.now().getMillis() - _lastUpdate.getMillis();
            // Integer division truncates, so 10 min 59 s counts as 10 minutes and doesn't sync,
            // while 11 minutes does. No stored sync time means no sync is requested here.
            long minutes = ms / (1000 * 60);
            if (minutes > 10)
                RwApp.current.syncRequest(true);
        }
    }

    /**
     * The spinner mirrors whether a sync is already running. The one-shot preference is cleared
     * before the sync starts, so later resumes don't repeat it, and only a successful sync
     * refreshes the UI.
     */
    private void syncOnOpen() {
        showSyncProgress(RwApp.current._inProgressSync);
        boolean doSync = RwPrefUtils.getSyncOnResume();

        //sync once on open when requested
        if (doSync) {
            RwPrefUtils.setSyncOnResume(false);
            RwTaskSynchronize.synchronize((success, err) -> {
                if (success)
                    refreshUI();
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    Fragment getCurrentFragment() {
        // Looks in the platform fragment manager. The check-in page lives in the support manager,
        // which onBackPressed searches by tag.
        return getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void onBackPressed() {
        // Closing the drawer doesn't consume the press; the back handling below still runs in the
        // same press.
        if (isDrawerOpen()) closeDrawer();

        try {
            Fragment curr = getCurrentFragment();

            //on the planner, back asks to exit the app; otherwise it returns to the previous fragment
            boolean isMapFrag = curr != null && curr instanceof RwPlanner
                    && getSupportFragmentManager().findFragmentByTag("RwCheckinPage") == null;
            // On the planner, back asks whether to quit. Elsewhere, and on the check-in page shown
            // over the planner, it goes to the page's own back handler or pops the fragment stack,
            // and landing on the planner restores the hamburger.
            if (isMapFrag) {
                promptForExit();
            } else {
                super.onBackPressed();
                Fragment frag = getCurrentFragment();
                if (frag != null && frag instanceof RwPlanner) {
                    showUpButton(false);
                }
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "onBackPressed", ex, 1);
        }
    }

    public void openWithRoute() {
        // Acts only when a route is active, refreshing the sync label and title.
        if (RwApp.model.activeRoute != null) {
            refreshUI();
            RwApp.model.activeRoute._stops.size();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void optimizePreFlight() {
        // Checks run in order and the first failure wins: an optimization in progress, no start
        // point, any stop with a zero latitude or longitude, a hard-stop route whose start is
        // after its end, and no active stops. A stop at latitude 0 with longitude 12.5 counts as
        // unreachable. When every check passes, the order-stops screen opens, and its result
        // returns through onActivityResult to optimizeConfirmed.
        if (!RwApp.current._inProgressOpt) {
            RwRoute activeRoute = RwApp.model.activeRoute;

            if (activeRoute != null) {
                //route start point only valid if its lat lng not zero
                activeRoute.checkStartPoint();
                boolean startError = !activeRoute.isStartPointSet();
                boolean stopError = false;
                if (!startError) {
                    if (activeRoute._stops != null) {
                        // Stops are checked over a copy of the route's list, and the loop breaks
                        // at the first stop lacking coordinates.
                        ArrayList<RwStop> stops = new ArrayList<>(activeRoute._stops);
                        for (RwStop stop : stops) {
                            if (stop._latitude == 0 || stop._longitude == 0) {
                                stopError = true;
                                break;
                            }
                        }
                    }
                }

                // Computed for every route but kept only for hard-stop routes, so an effective
                // start after the stop time fails only when _isHardStop is set.
                boolean hardStopError = activeRoute.getEffStartTime().isAfter(activeRoute.getEffStopTime());
                if (!activeRoute._isHardStop)
                    hardStopError = false;

                if (startError) {
                    promptInvalidStartPoint();
                } else if (stopError) {
                    promptUnreachableStops();
                } else if (hardStopError) {
                    promptInvalidHardStop();
                } else {
                    if (activeRoute.hasActiveStops())
                        RwOrderStops.show(RwHome.this);
                    else
                        promptNoActiveStops();
                }
            } else {
                RwLog.log(TAG, "Optimization - Optimize Failed: No Route", 1);
            }
        } else {
            promptRouteInProgress();
        }
    }

    /**
     * These three act on the left drawer panel only.
     */
    public void closeDrawer() {
        _drawerLayout.closeDrawer(_drawerPanel);
    }

    public void openDrawer() {
        _drawerLayout.openDrawer(_drawerPanel);
    }

    public boolean isDrawerOpen() {
        return _drawerLayout.isDrawerOpen(_drawerPanel);
    }

    /**
     * FragmentManager.getFragments exists only from API 26, so older devices always get false, as
     * does any failure. Only platform fragments are inspected.
     */
    public boolean hasOpenedDialogs() {
        try {
            List<Fragment> fragmentList = ApiUtil.hasOreo() ?
                    getFragmentManager().getFragments() : null;
            if (fragmentList != null) {
                Iterator<Fragment> iterator = fragmentList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() instanceof DialogFragment) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            //Any failures not a concern here
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    RwItemEntry getDrawerItemByTag(String tag) {
        // Returns the first entry with an equal tag, or null when the drawer isn't built yet or no
        // entry matches.
        RwItemEntry value = null;
        if (_items != null) {
            for (RwItem obj : _items) {
                if (obj instanceof RwItemEntry) {
                    RwItemEntry entry = (RwItemEntry) obj;
                    if (entry._tag.equals(tag)) {
                        return entry;
                    }
                }
            }
        }
        return value;
    }

    //----------------------------------------------------------------------------------------------

    Boolean isShowDueSkills() {
        // Due only when all four spotlight steps are done and the final congratulation hasn't been
        // recorded.
        boolean isDue = false;
        if (!RwPrefUtils.getWarriorSkillsComplete()) {
            if (RwPrefUtils.getIsSpotSearchComplete() && RwPrefUtils.getIsSpotOptComplete() && RwPrefUtils.getIsSpotNavComplete() && RwPrefUtils.getIsSpotCheckComplete()) {
                isDue = true;
            }
        }
        return isDue;
    }

    //----------------------------------------------------------------------------------------------
    Boolean isSpotDueCheck() {
        // Needs the navigation step done and check-in not yet done; unlike the two steps before
        // it, no route or stops are required.
        Boolean isDue = false;
        boolean navComplete = RwPrefUtils.getIsSpotNavComplete();
        boolean checkComplete = RwPrefUtils.getIsSpotCheckComplete();

        if (navComplete && !checkComplete)
            isDue = true;
        return isDue;
    }

    //----------------------------------------------------------------------------------------------
    Boolean isSpotDueNav() {
        // Needs the optimize step done, navigation not done, and an active route with at least one
        // stop.
        Boolean isDue = false;
        boolean optComplete = RwPrefUtils.getIsSpotOptComplete();
        boolean navComplete = RwPrefUtils.getIsSpotNavComplete();

        if (optComplete && !navComplete) {
            RwRoute route = RwApp.model.activeRoute;
            if (route != null && route._stops != null && route._stops.size() > 0)
                isDue = true;
        }
        return isDue;
    }

    //----------------------------------------------------------------------------------------------
    Boolean isSpotDueOpt() {
        // Needs the search step done, optimize not done, and an active route with at least one
        // stop.
        Boolean isDue = false;
        boolean searchComplete = RwPrefUtils.getIsSpotSearchComplete();
        boolean optComplete = RwPrefUtils.getIsSpotOptComplete();

        if (searchComplete && !optComplete) {
            RwRoute route = RwApp.model.activeRoute;
            if (route != null && route._stops != null && route._stops.size() > 0)
                isDue = true;
        }
        return isDue;
    }

    //----------------------------------------------------------------------------------------------
    Boolean isSpotDueSearch() {
        // Due whenever the search step isn't done; showSpotlight tries this first.
        Boolean isDue = false;
        boolean searchComplete = RwPrefUtils.getIsSpotSearchComplete();

        if (!searchComplete)
            isDue = true;
        return isDue;
    }

    //----------------------------------------------------------------------------------------------
    public void launchOptDialog() {
        // Only one overlay at a time, and the dismiss listener clears the flag however the dialog
        // closes: outside tap, summary timer, failure or timeout. stopCount is 1 only for a
        // manual-order route, which picks the calculating text over the optimizing text. The
        // progress bar is indeterminate and outside taps are blocked until the summary appears.
        if (!isOptOverlayInProgress) {
            RwRoute route = RwApp.model.activeRoute;
            int stopCount = 0;
            if (route != null) {
                if (route._isManualOrder)
                    stopCount = 1;
            }

            isOptOverlayInProgress = true;
            android.app.Dialog dialog = showOptDialog();
            dialog.setOnDismissListener(dialogInterface -> isOptOverlayInProgress = false);

            if (_optView != null) {
                int resId = stopCount >= 1 ? R.string.routeCalculatingRoute : R.string.routeOptimizingRoute;
                TextView lblOptimizing = (TextView) _optView.findViewById(R.id.lblOptimizing);
                lblOptimizing.setText(resId);
                _optProgbar.setIndeterminate(true);
                dialog.setCanceledOnTouchOutside(false);
            }

            final DateTime thisOpt = DateTime.now();
            lastDisplayed = thisOpt;

            //timeout: only fires if this overlay is still the one in progress
            Runnable runnable = new Runnable() {
                public void run() {
                    // lastDisplayed is compared by reference with the DateTime object captured
                    // here, so a later launch that replaces it leaves this timeout inert.
                    if (isOptOverlayInProgress && lastDisplayed == thisOpt) {

                        //broadcast the same failure event the api would send so the dialog is dismissed correctly
                        Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_OptimizeFailed");
                        // Code 502 has no special branch in onOptimizeFailed, so the overlay
                        // closes and the generic error dialog appears.
                        int code = 502;
                        intent.putExtra(EXTRA_CODE, code);
                        LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(intent);
                        dismissProgressSafely();
                    }
                }
            };

            _handler.postDelayed(runnable, 90000); //90 seconds from launch before reporting the optimize as failed
        }
    }

    //----------------------------------------------------------------------------------------------
    public void onPostOptimize() {
        // Called when the summary closes, by tap or by timer, to move the onboarding tour to its
        // next step.
        showSpotlight();
    }

    /**
     * The spotlight is deferred while an optimization is running; onPostOptimize starts it once
     * that run's summary closes.
     */
    public void onPostStartup() {
        if (!Boolean.valueOf(RwApp.current._inProgressOpt)) {
            showSpotlight();
        }
    }
}  //end class
