/*
 * Robolectric tests drive the onboarding, profile and help screens and the login status manager
 * against the backend from JobTestSupport, covering login, registration, reset, logout, deletion
 * and token refresh. Most tests make a fresh account through JobTestSupport, so accounts do not
 * carry over between tests. RwApp.current and its manager are shared process state that tests read
 * or replace. Replies arrive on other threads, so tests wait with JobTestSupport.idleUntil and
 * idle the main looper before checking views and dialogs.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.account.LoginStatusManager.LoginStatus;
import com.talmeza.android.network.ApiHelper;
import com.talmeza.android.network.RetrofitBuilder;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.account.RwHelpScreen;
import com.talmeza.android.ui.account.RwOnboard;
import com.talmeza.android.ui.account.RwOnboard2Email;
import com.talmeza.android.ui.account.RwOnboard3Login;
import com.talmeza.android.ui.account.RwOnboard3Register;
import com.talmeza.android.ui.account.RwOnboard4Gps;
import com.talmeza.android.ui.account.RwProfileScreen;
import com.talmeza.android.utils.RwPrefUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.BackendStub;

/** Jobs J01-J11: start-up, account and session, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Starts the backend the app talks to before any test in the class runs.
        JobTestSupport.startBackend();
    }

    // ---------------------------------------------------------------- helpers

    private static RwOnboard onboard(int page, String userName) {
        // Opens onboarding at the given pager page, adding the user name extra only when one is
        // given. It then idles the looper so the page fragments exist before their views are
        // looked up.
        Intent intent = new Intent(RwApp.current, RwOnboard.class).putExtra("idxStart", page);
        if (userName != null) intent.putExtra("userName", userName);
        RwOnboard onboard = Robolectric.buildActivity(RwOnboard.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return onboard;
    }

    private static int page(RwOnboard onboard) {
        // In these tests page 1 is the email page, 2 is login, 3 is register and 4 is the location
        // primer.
        return ((ViewPager) onboard.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /**
     * Returns a view from the first created fragment of that class. It fails with the class name
     * when the pager has not created that page.
     */
    private static View view(RwOnboard onboard, Class<? extends Fragment> page, int id) {
        for (Fragment f : onboard.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return f.requireView().findViewById(id);
        throw new AssertionError("page not created: " + page.getSimpleName());
    }

    private static void click(View v) {
        // Idling after the click runs the handlers and posted UI changes before the next check.
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog posted by the last action be shown before it is fetched.
        ShadowLooper.idleMainLooper();
        // Only the most recent dialog is returned, so tests that chain dialogs fetch each one
        // right after the step that opens it.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        return d;
    }

    private static String message(AlertDialog d) {
        // An AlertDialog shows its text in the platform message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String str(int id) {
        return RwApp.current.getString(id);
    }

    private static LoginStatus status() {
        return RwApp.current.loginStatusManager.getCurrentLoginStatus();
    }

    /** An account on the stand-in that this device is not logged in with. */
    private static String loggedOutAccount() throws Exception {
        // The account is made logged in and then logged out. The server therefore knows the name,
        // with JobTestSupport.PASSWORD, while this device is logged out.
        String userName = JobTestSupport.freshLoggedInUser();
        RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.USER_INITIATED);
        // Idling lets the main-thread steps of the logout finish before the caller opens a screen.
        ShadowLooper.idleMainLooper();
        return userName;
    }

    private static void refreshUser(AtomicBoolean refreshed) {
        // Only success sets the flag; a refresh that fails or ends in logout leaves it false.
        // Callers therefore wait on the flag only where success is expected.
        RwApp.current.loginStatusManager.refreshUserData(new LoginStatusManager.UserRefreshCallback() {
            @Override public void onUnableToRefreshNoFault(boolean offline) { }
            @Override public void onSuccessfullyRefreshed() { refreshed.set(true); }
            @Override public void onLogout() { }
        });
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j01_launchRestoresTheStoredSessionAndShowsThePlannerWithAFirstRoute() throws Exception {
        // A stored logged-in session gives the new manager a user to verify.
        JobTestSupport.freshLoggedInUser();
        // a process start: RwApp makes a new manager and launches it with the stored user
        LoginStatusManager relaunched = new LoginStatusManager(new ApiHelper(RetrofitBuilder.INSTANCE.getApiService()));
        // Replacing the shared manager makes later screens read this instance's status.
        RwApp.current.loginStatusManager = relaunched;
        relaunched.onApplicationLaunched();
        // Verification answers asynchronously, so home is opened only after the status reaches
        // LOGGED_IN.
        JobTestSupport.idleUntil("stored session verified", () -> relaunched.getCurrentLoginStatus() == LoginStatus.LOGGED_IN);

        ActivityController<RwHome> home = JobTestSupport.openHome();
        // Home must show the fragment tagged RwPlanner, and the model's active route must belong
        // to the stored user id.
        assertNotNull(home.get().getFragmentManager().findFragmentByTag("RwPlanner"));
        assertEquals(RwPrefUtils.getUserId(), RwApp.model.activeRoute._userId);
    }

    @Test
    public void j02_checkNameLeadsKnownNamesToLoginAndNewEmailsToRegister() throws Exception {
        String known = loggedOutAccount();
        RwOnboard onboard = onboard(1, null);
        ((EditText) view(onboard, RwOnboard2Email.class, R.id.txtUserName)).setText(known);
        click(view(onboard, RwOnboard2Email.class, R.id.btnCheckEmail));
        JobTestSupport.idleUntil("login page", () -> page(onboard) == 2);
        // A known name moves the pager to the login page and is kept on the activity for the login
        // request.
        assertEquals(known, onboard.userName);

        // Back on the email page, a name the server does not know must be confirmed in a dialog
        // before the register page opens.
        onboard.showEmailFrag();
        String fresh = JobTestSupport.newUserName();
        ((EditText) view(onboard, RwOnboard2Email.class, R.id.txtUserName)).setText(fresh);
        click(view(onboard, RwOnboard2Email.class, R.id.btnCheckEmail));
        // The check answers on a network thread, so the wait needs the dialog showing, not only
        // created.
        JobTestSupport.idleUntil("confirm dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, page(onboard));
    }

    @Test
    public void j03_loginWithTheRightPasswordLogsInAndMovesToThePrimers() throws Exception {
        String userName = loggedOutAccount();
        RwOnboard onboard = onboard(2, userName);
        ((EditText) view(onboard, RwOnboard3Login.class, R.id.txtPass)).setText(JobTestSupport.PASSWORD);
        click(view(onboard, RwOnboard3Login.class, R.id.btnLogin));
        // the status turns LOGGED_IN on the network thread before the login page is handed the reply
        JobTestSupport.idleUntil("login handled", () -> status() == LoginStatus.LOGGED_IN && page(onboard) != 2);
        // The extra idle runs main-thread work queued after the reply, so the page read below is
        // settled.
        ShadowLooper.idleMainLooper();
        assertEquals(userName, RwPrefUtils.getUserName());
        // After login the pager passes over register and lands on page 4, the location primer.
        assertEquals("location primer", 4, page(onboard));
    }

    @Test
    public void j04_registerCreatesTheAccountAndLogsIn() throws Exception {
        JobTestSupport.startBackend();
        String userName = JobTestSupport.newUserName();
        RwOnboard onboard = onboard(3, userName);
        ((EditText) view(onboard, RwOnboard3Register.class, R.id.txtName)).setText("New Driver");
        ((EditText) view(onboard, RwOnboard3Register.class, R.id.txtPass)).setText("pass1234");
        click(view(onboard, RwOnboard3Register.class, R.id.btnRegister));
        // the status turns LOGGED_IN on the network thread before the register page is handed the reply
        JobTestSupport.idleUntil("registration handled", () -> status() == LoginStatus.LOGGED_IN && page(onboard) != 3);
        ShadowLooper.idleMainLooper();
        assertTrue(onboard.isPendingRegisterComplete);
        assertEquals(4, page(onboard));
        // the account exists on the server with that password
        RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.USER_INITIATED);
        // After logging out, a login with the same password proves that the server stored the
        // account and not just the local session.
        assertTrue(JobTestSupport.logIn(userName, "pass1234").isSuccess());
    }

    @Test
    public void j05_forgotPasswordRequestsAResetForTheUserName() throws Exception {
        String userName = loggedOutAccount();
        RwOnboard onboard = onboard(2, userName);
        // The reset takes no password; the name comes from the extra given when onboarding opened.
        click(view(onboard, RwOnboard3Login.class, R.id.btnForgotPass));
        JobTestSupport.idleUntil("reset answered", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(str(R.string.accountReqPassResetSucceeded), message(dialog()));
        // BackendStub records each request as an event. One of type resetPassRequest must carry
        // this name in data.uname, compared ignoring case.
        assertTrue(BackendStub.events().stream().anyMatch(e -> "resetPassRequest".equals(e.get("type"))
                && userName.equalsIgnoreCase(String.valueOf(((java.util.Map<?, ?>) e.get("data")).get("uname")))));
    }

    @Test
    public void j06_contactSupportOpensTheAccountHelpPage() throws Exception {
        JobTestSupport.startBackend();
        // Contact support needs no account, so any name serves here; only the started intent is
        // checked.
        RwOnboard onboard = onboard(2, "someone@example.com");
        click(view(onboard, RwOnboard3Login.class, R.id.btnContactSupport));
        // Robolectric records started activities instead of launching them, so the browser intent
        // is read back and must point at RwConstants.accountUrl.
        Intent browser = shadowOf(onboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(RwConstants.accountUrl, browser.getDataString());
    }

    @Test
    public void j07_locationPrimerAsksForThePermissionAndThenOpensHome() throws Exception {
        JobTestSupport.freshLoggedInUser();
        LocationManager lm = (LocationManager) RwApp.current.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RwOnboard onboard = onboard(4, null);
        click(view(onboard, RwOnboard4Gps.class, R.id.btnAllowGps));
        // The button must ask for fine location; Robolectric records the request and shows no
        // prompt.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(onboard).getLastRequestedPermission().requestedPermissions[0]);

        // No system dialog runs here, so the permission is granted on the shadow and the result is
        // delivered by hand.
        shadowOf(RwApp.current).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onboard.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A finishing activity marks onboarding as complete.
        JobTestSupport.idleUntil("onboarding done", onboard::isFinishing);
        Intent next = shadowOf(onboard).getNextStartedActivity();
        // The home intent may come after intents for other screens, so the queue is drained until
        // an intent names RwHome. Intents with no component are skipped, and running out of
        // intents leaves null.
        while (next != null && !RwHome.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()))
            next = shadowOf(onboard).getNextStartedActivity();
        assertNotNull("home not opened", next);
    }

    @Test
    public void j08_profileShowsTheUserAndAccountType() throws Exception {
        ActivityController<RwHome> home = JobTestSupport.openHomeLoggedIn();
        click(home.get().findViewById(R.id.btnProfile));
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(RwProfileScreen.class.getName(), next.getComponent().getClassName());
        // The user read count taken before the profile opens lets profileRefreshed tell this
        // screen's refresh from earlier ones.
        int reads = JobTestSupport.userReads();
        RwProfileScreen profile = Robolectric.buildActivity(RwProfileScreen.class, next).setup().get();
        TextView type = profile.findViewById(R.id.lblAccountType);
        // The account type label is checked only after that refresh, and it must show the
        // basic-account text.
        JobTestSupport.idleUntil("account type", () -> JobTestSupport.profileRefreshed(profile, reads)
                && str(R.string.helpBasicAccount).contentEquals(type.getText()));
        assertEquals(RwPrefUtils.getUserName(), ((TextView) profile.findViewById(R.id.lblUserName)).getText().toString());
    }

    @Test
    public void j09_logoutFromProfileClearsTheSessionAndReturnsToOnboarding() throws Exception {
        ActivityController<RwHome> home = JobTestSupport.openHomeLoggedIn();
        // The token is kept before logout so the server can later be asked whether it still
        // accepts it.
        String token = RwPrefUtils.getToken();
        int reads = JobTestSupport.userReads();
        RwProfileScreen profile = Robolectric.buildActivity(RwProfileScreen.class).setup().get();
        // a refresh reply applied while logging out would set the user logged in again
        JobTestSupport.idleUntil("profile refreshed", () -> JobTestSupport.profileRefreshed(profile, reads));
        click(profile.findViewById(R.id.btnLogout));
        // Logout asks for confirmation, and the positive button confirms it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginStatus.NOT_LOGGED_IN, status());
        // After logout the stored token reads back as empty.
        assertEquals("", RwPrefUtils.getToken());
        // The onboarding intent is recorded on the home activity, so it is home that starts it.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(RwOnboard.class.getName(), next.getComponent().getClassName());
        // the server session is closed too
        JobTestSupport.idleUntil("session closed", () -> getUserStatus(token) == 401);
    }

    @Test
    public void j10_deleteAccountAsksForThePasswordDeletesAndLogsOut() throws Exception {
        String userName = JobTestSupport.freshLoggedInUser();
        RwHelpScreen help = Robolectric.buildActivity(RwHelpScreen.class).setup().get();
        // The menu item must exist. The first dialog confirms the deletion and the second asks for
        // the password.
        assertTrue(shadowOf(help).clickMenuItem(R.id.menu_delete_account));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog pass = dialog();
        // The password field is found by walking the dialog's view tree and taking its first
        // EditText.
        findEditText(pass.getWindow().getDecorView()).setText(JobTestSupport.PASSWORD);
        press(pass, AlertDialog.BUTTON_POSITIVE);
        // A new dialog replacing the password dialog means the server has answered.
        JobTestSupport.idleUntil("deleted", () -> ShadowDialog.getLatestDialog() != pass);
        AlertDialog done = dialog();
        assertEquals(str(R.string.deleteAccountCompleted), message(done));
        press(done, AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginStatus.NOT_LOGGED_IN, status());
        // The recorded reason is ACCOUNT_DELETED, not a user-initiated logout.
        assertEquals(RwApp.LogoutReason.ACCOUNT_DELETED, RwApp.current.loginStatusManager.getReasonForCurrentLogout());
        // The deleted account's password no longer logs in.
        assertFalse(JobTestSupport.logIn(userName, JobTestSupport.PASSWORD).isSuccess());
    }

    @Test
    public void j11_anExpiredAccessTokenIsRefreshedAndTheRequestRetried() throws Exception {
        JobTestSupport.startBackend();
        // A negative lifetime makes the access token issued at login already expired. The finally
        // block restores 60 * 60 * 1000 = 3,600,000 ms, one hour, even if login throws, so later
        // tests get normal tokens.
        BackendStub.accessTtlMs = -1000;
        try {
            JobTestSupport.freshLoggedInUser();
        } finally {
            BackendStub.accessTtlMs = 60 * 60 * 1000L;
        }
        String expired = RwPrefUtils.getToken();
        AtomicBoolean refreshed = new AtomicBoolean();
        // The refresh goes out with the expired token, so success here means the client obtained a
        // new token and retried.
        refreshUser(refreshed);
        JobTestSupport.idleUntil("user refreshed", refreshed::get);
        // A different stored token shows that a new one was issued.
        assertNotEquals(expired, RwPrefUtils.getToken());
        assertEquals(LoginStatus.LOGGED_IN, status());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void onboardingInputChecksStopBeforeTheServer() throws Exception {
        JobTestSupport.startBackend();
        RwOnboard onboard = onboard(1, null);
        EditText name = (EditText) view(onboard, RwOnboard2Email.class, R.id.txtUserName);
        com.google.android.material.textfield.TextInputLayout nameWrap =
                (com.google.android.material.textfield.TextInputLayout) view(onboard, RwOnboard2Email.class, R.id.txtUserNameWrap);
        // A blank name is refused as required and a non-address as an invalid email. Both checks
        // run locally, and the pager stays on page 1.
        name.setText("   ");
        click(view(onboard, RwOnboard2Email.class, R.id.btnCheckEmail));
        assertEquals(str(R.string.txtRequired), String.valueOf(nameWrap.getError()));
        name.setText("not an address");
        click(view(onboard, RwOnboard2Email.class, R.id.btnCheckEmail));
        assertEquals(str(R.string.login_fail_invalid_email), String.valueOf(nameWrap.getError()));
        assertEquals(1, page(onboard));

        // Setting the name and switching pages directly skips the server name check, so only the
        // local register rules act.
        onboard.userName = JobTestSupport.newUserName();
        onboard.showRegisterFrag();
        ShadowLooper.idleMainLooper();
        ((EditText) view(onboard, RwOnboard3Register.class, R.id.txtPass)).setText("abc");
        click(view(onboard, RwOnboard3Register.class, R.id.btnRegister));
        assertEquals("The password must have at least 4 characters.", String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) view(onboard, RwOnboard3Register.class, R.id.txtPassWrap)).getError()));
        // The refused registration leaves the device logged out.
        assertEquals(LoginStatus.NOT_LOGGED_IN, status());
    }

    @Test
    public void wrongPasswordsOfferResetAndAfterThreeHideTheLogin() throws Exception {
        String userName = loggedOutAccount();
        RwOnboard onboard = onboard(2, userName);
        EditText pass = (EditText) view(onboard, RwOnboard3Login.class, R.id.txtPass);
        TextView message = (TextView) view(onboard, RwOnboard3Login.class, R.id.lblMessage);
        // Each of three wrong passwords must show the combined failure message and keep the reset
        // button visible.
        for (int i = 0; i < 3; i++) {
            pass.setText("wrong-" + i);
            click(view(onboard, RwOnboard3Login.class, R.id.btnLogin));
            // The reply arrives on a network thread, so the wait ends once the message text is
            // filled.
            JobTestSupport.idleUntil("login refused", () -> message.getText().length() > 0);
            assertEquals(str(R.string.login_fail_text_both), message.getText().toString());
            assertTrue(view(onboard, RwOnboard3Login.class, R.id.btnForgotPass).getVisibility() == View.VISIBLE);
            // Advancing the looper clock two seconds runs any delayed main-thread work from this
            // attempt before the next one.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // After the third refusal the password field and the login button are hidden.
        assertEquals(View.GONE, pass.getVisibility());
        assertEquals(View.GONE, view(onboard, RwOnboard3Login.class, R.id.btnLogin).getVisibility());
        assertEquals(LoginStatus.NOT_LOGGED_IN, status());
    }

    @Test
    public void registeringAnExistingNameShowsTheDuplicateMessage() throws Exception {
        String userName = loggedOutAccount();
        RwOnboard onboard = onboard(3, userName);
        ((EditText) view(onboard, RwOnboard3Register.class, R.id.txtPass)).setText("pass1234");
        click(view(onboard, RwOnboard3Register.class, R.id.btnRegister));
        JobTestSupport.idleUntil("refused", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(str(R.string.login_fail_duplicate), message(dialog()));
        assertEquals(LoginStatus.NOT_LOGGED_IN, status());
    }

    @Test
    public void deleteWithAShortPasswordFailsWithoutARequest() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwHelpScreen help = Robolectric.buildActivity(RwHelpScreen.class).setup().get();
        shadowOf(help).clickMenuItem(R.id.menu_delete_account);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog pass = dialog();
        findEditText(pass.getWindow().getDecorView()).setText("abc");
        // A three-character password gets the failure dialog at once, with no wait for a reply,
        // and the session stays logged in.
        press(pass, AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.deleteAccountFailed), message(dialog()));
        assertEquals(LoginStatus.LOGGED_IN, status());
    }

    @Test
    public void a406FromAnAuthorizedRequestLogsOutAsDeviceCountExceeded() throws Exception {
        String userName = JobTestSupport.freshLoggedInUser();
        // the same account logs in on another device and confirms deactivating this one
        assertEquals(200, post("/acct/appLoginWithRefresh", "{\"uname\":\"" + userName + "\",\"upass\":\""
                + JobTestSupport.PASSWORD + "\",\"device\":\"other-device\",\"sc\":true}"));
        // The next authorized request from this device then meets a 406 and is logged out. The
        // flag is not watched here, because the refresh is expected to end in logout.
        refreshUser(new AtomicBoolean());
        JobTestSupport.idleUntil("logged out", () -> status() == LoginStatus.NOT_LOGGED_IN);
        assertEquals(RwApp.LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED,
                RwApp.current.loginStatusManager.getReasonForCurrentLogout());
    }

    // ---------------------------------------------------------------- small utilities

    private static EditText findEditText(View v) {
        // Searches depth first and returns the first EditText found, or null when the tree has
        // none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static int post(String path, String body) throws Exception {
        // Posts raw JSON to the core server with no auth header and returns only the status code;
        // the body is not read.
        HttpURLConnection c = (HttpURLConnection) new URL(RwConstants.coreUri() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /**
     * Calls getUser with only the given token, so the status shows whether the server still
     * accepts it. Any exception returns -1, which never equals 401, so a polling wait keeps
     * trying.
     */
    private static int getUserStatus(String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(RwConstants.coreUri() + "/acct/getUser").openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("authToken", token);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (Exception e) {
            return -1;
        }
    }
}
