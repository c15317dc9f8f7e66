/*
 * Robolectric tests for settings screens, the help screen, navigation preview, and the prompts
 * shown on the home screen, each starting from a logged-in home. Screens are reached by clicking a
 * drawer entry or a button, taking the intent the application started, and building that activity
 * with Robolectric. Helpers clear the recorded started intents before each click so the next one
 * read belongs to that click. Results are checked through RwPrefUtils, the raw preference keys
 * under KEY, window flags, toasts and the latest dialog. Several tests set up user or database
 * state before opening home, because the prompts depend on it at startup.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.talmeza.android.arch.RwItemEntry;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwSearchScreen;
import com.talmeza.android.ui.SplashScreenController;
import com.talmeza.android.ui.account.RwHelpScreen;
import com.talmeza.android.ui.account.RwSettingsApp;
import com.talmeza.android.ui.account.RwSettingsSearch;
import com.talmeza.android.ui.account.RwSettingsNav;
import com.talmeza.android.utils.RwNavUtils;
import com.talmeza.android.utils.RwPrefUtils;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.BackendStub;

/** Jobs J60–J67: settings, help and prompts, each started from the logged-in home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Prefix of the preference keys, e.g. KEY + "ROUTING_DistanceUnit".
     */
    private static final String KEY = "com.talmeza.android.data.RwConstants.";

    @BeforeClass
    public static void backend() throws Exception {
        JobTestSupport.startBackend();
    }

    /** Clicks the drawer entry with the tag and opens the screen it starts. */
    private static <T extends Activity> T openFromDrawer(RwHome home, String tag, Class<T> screen) {
        // Matches the drawer entry by its RwItemEntry tag rather than its position, so reordering
        // the drawer does not break the lookup.
        ListView drawer = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof RwItemEntry && tag.equals(((RwItemEntry) item)._tag)) {
                // Clears earlier started intents so openNext reads the one sent by this click.
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                drawer.performItemClick(null, i, 0);
                return openNext(screen);
            }
        }
        // Reached only when no entry carries the tag.
        throw new AssertionError("no drawer entry " + tag);
    }

    private static <T extends Activity> T openNext(Class<T> screen) {
        // Fails when no screen was started or a different one was, before building the activity
        // from the real intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        // Runs work the new screen posted during setup, so its views are ready.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Returns null when the click starts nothing, since the queue was emptied first.
     */
    private static Intent clickAndGetStarted(Activity screen, int buttonId) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Depth-first check that is true when v itself or any descendant is an instance of type.
     */
    private static boolean hasChild(View v, Class<?> type) {
        if (type.isInstance(v)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasChild(((ViewGroup) v).getChildAt(i), type)) return true;
        return false;
    }

    /** A logged-in user whose server note is pending opens home. */
    private static void openHomeWithAServerNote() throws Exception {
        JobTestSupport.freshLoggedInUser();
        // The note is set on the user before home opens, so home sees a pending note at startup.
        RwApp.current.user.noteId = 7;
        RwApp.current.user.noteUrl = RwConstants.coreUri() + "/note.html";
        JobTestSupport.openHome();
    }

    /** With a generic navigation app installed, navigating the active route opens the preview (NAV_Display on). */
    private static RwSettingsNav openNavPreview(RwHome home) {
        // A component with a VIEW filter on the geo scheme is registered so the package manager
        // can resolve the navigation intent to it.
        RwPrefUtils.setNavApp("generic");
        ComponentName navApp = new ComponentName("org.example.nav", "org.example.nav.Main");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(navApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(navApp, geo);
        // With the display option on, navigateTo opens the RwSettingsNav preview instead of going
        // straight to the app.
        RwPrefUtils.setNavDisplayOptions(true);
        // Clears old intents so openNext reads the preview started by navigateTo.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RwNavUtils.navigateTo(home, RwApp.model.activeRoute, null);
        return openNext(RwSettingsNav.class);
    }

    @Test
    public void j60_appSettingsStoreUnitAndKeepHomeAwake() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        RwSettingsApp settings = openFromDrawer(home, "RwSettingsApp", RwSettingsApp.class);
        PreferenceFragmentCompat frag = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);

        // The value "0" is expected to map to Kilometers and to set the matching summary text.
        ListPreference unit = frag.findPreference(KEY + "ROUTING_DistanceUnit");
        unit.setValue("0");
        ShadowLooper.idleMainLooper();
        assertEquals(RwConstants.RwDistUnits.Kilometers, RwPrefUtils.getDistUnit());
        assertEquals(settings.getString(R.string.setting_default_unitsKM), unit.getSummary());

        ((CheckBoxPreference) frag.findPreference(KEY + "USER_StayAwakeMode")).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Opens the service-time dialog; its positive button stores the typed minutes.
        frag.findPreference("preference_svc_time").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.txtSvcTime)).setText("15");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(15, RwPrefUtils.getAppSvcTime());
        // Summary expected as the label plus ": 15 min" for an entry of 15.
        assertEquals(settings.getString(R.string.setting_default_duration_stop) + ": 15 min",
                frag.findPreference("preference_svc_time").getSummary().toString());
    }

    @Test
    public void j61_searchSettingsTurnContactSearchOffWhenPermissionDenied() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Opens search for stops, from which the settings button leads to search settings.
        RwSearchScreen.show(home, RwConstants.RwSearchTypes.Stop);
        RwSearchScreen search = openNext(RwSearchScreen.class);
        Intent next = clickAndGetStarted(search, R.id.btnSettings);
        RwSettingsSearch settings = Robolectric.buildActivity(RwSettingsSearch.class, next).setup().get();

        // This screen uses the platform preference classes, unlike the androidx ones in j60.
        android.preference.CheckBoxPreference contacts = (android.preference.CheckBoxPreference)
                ((android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content))
                        .findPreference(KEY + "SEARCH_SearchContacts");
        // Switching off and then on is what makes the screen request the contacts permission.
        contacts.setChecked(false);
        contacts.setChecked(true);
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // Reports a denial for request code 1; the screen must then store false and uncheck the
        // box.
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        // Default true, so a false result proves false was written.
        assertFalse(RwApp.current.prefs.getBoolean(KEY + "SEARCH_SearchContacts", true));
        assertFalse(contacts.isChecked());
    }

    @Test
    public void j62_navigationPreviewNavigatesWithTheChosenApp() throws Exception {
        RwSettingsNav preview = openNavPreview(JobTestSupport.openHomeLoggedIn().get());
        // Navigating from the preview must start a geo intent and close the preview.
        Intent nav = clickAndGetStarted(preview, R.id.btnNavigate);
        assertNotNull("navigate started nothing", nav);
        assertEquals("geo", nav.getData().getScheme());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void navPreviewDontShowAgainSendsLaterNavigationStraightToTheApp() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        RwSettingsNav preview = openNavPreview(home);

        ((CheckBox) preview.findViewById(R.id.optDisableNavPreview)).setChecked(true);
        assertFalse(RwPrefUtils.getNavDisplayOptions());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RwNavUtils.navigateTo(home, RwApp.model.activeRoute, null);
        // With the option off, the next navigateTo starts the geo intent directly.
        assertEquals("geo", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void j63_helpScreenOpensGuideAndMailsSupport() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        RwHelpScreen help = openFromDrawer(home, "RwHelpScreen", RwHelpScreen.class);

        // Each button is expected to open its constant URL as the intent's data string.
        assertEquals(RwConstants.supportRwUrl, clickAndGetStarted(help, R.id.btnHelpGuide).getDataString());
        assertEquals(RwConstants.whatsNewUrl, clickAndGetStarted(help, R.id.btnWhatsNew).getDataString());
        assertEquals(RwConstants.PLAY_STORE_URL, clickAndGetStarted(help, R.id.btnRate).getDataString());
        Intent mail = clickAndGetStarted(help, R.id.btnContactSupport);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(RwConstants.SUPPORT_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail text must carry the user's id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(RwPrefUtils.getUserId().toString()));

        // Manage is hidden for a user who is not pro.
        assertEquals("manage is for pro users only", View.GONE, help.findViewById(R.id.btnManage).getVisibility());
        help.findViewById(R.id.btnSendDiagnostics).performClick();
        assertEquals(help.getString(R.string.txtComplete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j63_aProUsersStartSendsThePushTokenAndHelpUpdatesIt() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwPrefUtils.setIsPro(true);   // the test's own call: the stand-in never sells pro
        RwHome home = JobTestSupport.openHome().get();
        // Pro is set before home opens, so startup registers a push token; this waits for that.
        JobTestSupport.idleUntil("push token registered", RwPrefUtils::getIsPushTokenRegistered);
        assertFalse("splash still up", JobTestSupport.<SplashScreenController>field(home, "mSplashController").splashShowing());
        String token = RwPrefUtils.getPushToken();
        // BackendStub records the tokens it received per user id.
        assertTrue(BackendStub.pushTokens(RwApp.current.user._userId.toString()).contains(token));

        RwHelpScreen help = openFromDrawer(home, "RwHelpScreen", RwHelpScreen.class);
        help.findViewById(R.id.btnUpdatePush).performClick();
        JobTestSupport.idleUntil("update push answered", () -> ShadowToast.getLatestToast() != null);
        assertEquals(help.getString(R.string.txtUpdatePushWin), ShadowToast.getTextOfLatestToast());
        // Updating again must keep the token stored on this install.
        assertEquals("another token on the same install", token, RwPrefUtils.getPushToken());

        ShadowToast.reset();
        // With an empty stored token, update is expected to show no toast at all.
        RwPrefUtils.setPushToken("");
        help.findViewById(R.id.btnUpdatePush).performClick();
        JobTestSupport.settle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void j64_happyFeedbackLeadsToThePlayStore() throws Exception {
        JobTestSupport.freshLoggedInUser();
        // Two routes and one check-in history are written locally before home opens, which brings
        // up the feedback prompt at startup.
        new RwRoute(DateTime.now()).insertLocal(RwTxn.getTxnDbOnly());
        new RwRoute(DateTime.now()).insertLocal(RwTxn.getTxnDbOnly());
        RwSite site = new RwSite(47.6, -122.3);
        site._name = "Depot";
        new RwHistory(site, RwHistory.HistTypes.CheckIn).insertLocal(RwTxn.getTxnDbOnly());
        JobTestSupport.openHome();

        Dialog eggo = ShadowDialog.getLatestDialog();
        assertNotNull("no feedback prompt", eggo);
        // The happy choice leads to the rate button; rating opens the store URL, marks the app
        // rated and closes the prompt.
        eggo.findViewById(R.id.happyBtn).performClick();
        // Cleared after the happy click so the next intent read comes from rating.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        eggo.findViewById(R.id.rateUsBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(RwConstants.PLAY_STORE_URL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(RwPrefUtils.userRatedApp());
        assertFalse(eggo.isShowing());
    }

    @Test
    public void j65_serverNoteIsShownAndReportedSeen() throws Exception {
        openHomeWithAServerNote();
        // The note appears after a delay, so the looper is advanced two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Dialog note = ShadowDialog.getLatestDialog();
        assertNotNull("no note shown", note);
        assertTrue(note.isShowing());
        // Reporting the note seen clears noteUrl on the user.
        JobTestSupport.idleUntil("note reported seen", () -> RwApp.current.user.noteUrl == null);
    }

    @Test
    public void aLogoutBeforeTheServerNoteAppearsShowsNoNote() throws Exception {
        openHomeWithAServerNote();
        // Logs out half a second in, before the note is due, then advances past the delay.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.USER_INITIATED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog at all, or one without a WebView, i.e. not the note.
        assertTrue(latest == null || !hasChild(latest.getWindow().getDecorView(), WebView.class));
    }

    @Test
    public void j66_newUserGetsTheAddStopsSpotlight() throws Exception {
        // Started again here before registering a brand-new user.
        JobTestSupport.startBackend();
        assertTrue(JobTestSupport.register(JobTestSupport.newUserName()).isSuccess());
        // A new registration marks the user as new, which brings the add-stops spotlight.
        assertTrue(RwPrefUtils.getUserIsNew());
        RwHome home = JobTestSupport.openHome().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ViewGroup vueHome = home.findViewById(R.id.vueHome);
        assertTrue("no spotlight", hasChild(vueHome, TapTargetView.class));
        // the user closes it: left in this window, it lays out its text on any later frame of the
        // window, which can come while the next test is still being set up
        for (int i = 0; i < vueHome.getChildCount(); i++)
            if (vueHome.getChildAt(i) instanceof TapTargetView) ((TapTargetView) vueHome.getChildAt(i)).dismiss(false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse("spotlight still shown", hasChild(vueHome, TapTargetView.class));
    }

    @Test
    public void returningUserWithoutHistoryGetsNoSpotlightNorFeedbackPrompt() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        // A returning user is not new, so no spotlight is expected.
        assertFalse(RwPrefUtils.getUserIsNew());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(hasChild(home.findViewById(R.id.vueHome), TapTargetView.class));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Any dialog shown must not be the feedback prompt, which has happyBtn.
        assertTrue(latest == null || latest.findViewById(R.id.happyBtn) == null);
    }

    @Test
    public void j67_backOnThePlannerAsksToExit() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        // Back on the planner asks before exiting instead of finishing home.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(R.string.app_shutdown), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button keeps the app open.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(home.isFinishing());
    }
}
