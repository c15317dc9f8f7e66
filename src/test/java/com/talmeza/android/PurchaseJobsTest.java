/*
 * Drives the upgrade paths J12 to J16 and related cases. These are the periodic and registration
 * prompts, the drawer and profile buttons, the limit dialog's paywall, a paid purchase the backend
 * refuses, restore, the price-change notice and manage subscription. Each screen is opened from
 * the intent the app starts, captured on the application's shadow, checked for the tracking source
 * it carries and then built by Robolectric; nextStarted and openNext keep that step the same
 * everywhere. Store and backend outcomes come from PlayStoreStub and BackendStub, and the tests
 * end by checking that the user is still not pro.
 */
package com.talmeza.android;

import static com.talmeza.android.JobTestSupport.idleUntil;
import static com.talmeza.android.billing.RevCatHandlerKt.isRevCatReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivity;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;
import com.talmeza.android.billing.BillingPurchaseManager;
import com.talmeza.android.model.PriceChangeInfo;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.tracking.RwEventData.UpgradePageSource;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.account.PaywallScreen;
import com.talmeza.android.ui.account.RwHelpScreen;
import com.talmeza.android.ui.account.RwProfileScreen;
import com.talmeza.android.ui.account.RwPurchaseScreen;
import com.talmeza.android.utils.RwPrefUtils;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.BackendStub;
import stubs.PlayStoreStub;

/**
 * Jobs J12-J16: upgrade prompts, the Play purchase page, the paywall, restore and manage subscription,
 * against the Play Store stand-in (stubs/PlayStoreStub) and the backend stand-in. Neither makes
 * anyone paid, so every path ends as for an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs before each test's application is created, so HostApp finds the core URI.
        JobTestSupport.startBackend();
    }

    /** The next started intent for the class (any intent when null), skipping other starts; null when none. */
    private static Intent nextStarted(Class<?> screen) {
        // Takes intents off the queue until one names the screen, discarding earlier ones and
        // those without a component; a null screen takes the first intent, and an empty queue
        // gives null.
        Intent next;
        do {
            // The application's shadow records starts from every activity, not only from one
            // screen.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && screen != null
                && (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName())));
        return next;
    }

    /** Builds and resumes the next started screen of the class, checking the page source it was given. */
    private static <T extends Activity> T openNext(Class<T> screen, UpgradePageSource source) {
        Intent next = nextStarted(screen);
        assertNotNull(screen.getSimpleName() + " not started", next);
        // The source extra must equal the expected UpgradePageSource, so a page opened from the
        // wrong place fails here.
        if (source != null) assertEquals(source, next.getSerializableExtra("Extra_Source_For_Tracking"));
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        // Runs what the new screen posted while being set up.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String message(Dialog dialog) {
        assertNotNull("no dialog", dialog);
        // android.R.id.message is the platform's message view in alert dialogs.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String str(int id, Object... args) {
        // Formats the app's string with args, so expected texts follow the same resources the app
        // uses.
        return RwApp.current.getString(id, args);
    }

    @Test
    public void j12_periodicPromptOpensThePurchasePageOnceTheIntervalHasPassed() throws Exception {
        JobTestSupport.freshLoggedInUser();
        // A seven-day interval with the last prompt eight days ago: 8 is more than 7, so the
        // prompt is due when home opens.
        RwApp.current.user._nextPromptUpgradeInDays = 7;
        RwPrefUtils.setLastProMessageShow(DateTime.now().minusDays(8));
        // Clears the starts made during login, so openNext finds the prompt's start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        JobTestSupport.openHome();

        openNext(RwPurchaseScreen.class, UpgradePageSource.PERIODIC);
        // Showing the page records the current time, so the next interval is measured from now.
        assertTrue(RwPrefUtils.getLastProMessageShow().isAfter(DateTime.now().minusMinutes(1)));
        // shown again only after another 7 days
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A second open within the interval must start no purchase page.
        JobTestSupport.openHome();
        assertNull(nextStarted(RwPurchaseScreen.class));
    }

    @Test
    public void downgradedUserIsToldThatAnotherAccountHoldsTheStoreSubscription() throws Exception {
        JobTestSupport.freshLoggedInUser();
        // These three values describe an account whose store subscription is held by another user
        // name.
        RwApp.current.user._isEligible = false;
        RwApp.current.user._eligibility = -1;
        RwApp.current.user._altUserName = "other@example.com";
        JobTestSupport.openHome();
        // Six seconds of looper time lets delayed work behind the dialog run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(str(R.string.storeAccountExists, "other@example.com"), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void j13_theDrawerOpensThePurchasePageWithBothPricesAndTheSheetEndsUnpaid() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        // Remembered so the end can check that the stop limit did not change.
        int maxStops = RwPrefUtils.getMaxStops();
        // a basic account with no purchase is offered the upgrade
        View upgrade = home.findViewById(R.id.btnUpgrade);
        // A basic account with no purchase sees the upgrade button.
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        upgrade.performClick();
        RwPurchaseScreen purchase = openNext(RwPurchaseScreen.class, UpgradePageSource.MENU_UPGRADE_BUTTON);
        // Each button's text must end with the price, '/' and the localized period word.
        assertTrue(text(purchase, R.id.monthly_btn).endsWith("$4.99/" + str(R.string.month)));
        assertTrue(text(purchase, R.id.yearly_btn).endsWith("$39.99/" + str(R.string.year)));

        // the user backs out of the store's purchase sheet
        int shown = ShadowDialog.getShownDialogs().size();
        // The shown-dialog count taken just before lets the wait notice the new dialog however
        // long the store takes.
        purchase.findViewById(R.id.btn_upgrade).performClick();
        JobTestSupport.idleUntil("purchase answered", () -> ShadowDialog.getShownDialogs().size() > shown);
        // Backing out is reported as a failed upgrade, and both pro and the stop limit stay as
        // before.
        assertEquals(str(R.string.accountUpgradeFailed), message(ShadowDialog.getLatestDialog()));
        assertFalse(RwPrefUtils.getIsPro());
        assertEquals(maxStops, RwPrefUtils.getMaxStops());
    }

    @Test
    public void aPaidPurchaseThatTheBackendRefusesShowsTheFailureAndLeavesTheUserBasic() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        RwPurchaseScreen purchase = Robolectric.buildActivity(RwPurchaseScreen.class).setup().get();
        // The next purchase is paid on the store side, and the backend is then expected to refuse
        // it.
        PlayStoreStub.payNextPurchase();
        int shown = ShadowDialog.getShownDialogs().size();
        // Monthly is chosen before upgrading, which the sku check below relies on.
        purchase.findViewById(R.id.monthly_btn).performClick();
        purchase.findViewById(R.id.btn_upgrade).performClick();
        JobTestSupport.idleUntil("upgrade answered", () -> ShadowDialog.getShownDialogs().size() > shown);

        assertEquals(str(R.string.accountUpgradeFailed), message(ShadowDialog.getLatestDialog()));
        boolean sent = false;
        // Scans every event the backend recorded; the last upgradeRefused event for this user
        // decides, and it must carry the monthly sku.
        for (Map<String, Object> e : BackendStub.events())
            if ("upgradeRefused".equals(e.get("type")) && RwApp.current.user._userId.toString().equals(e.get("uid")))
                sent = "android.pro.monthly.discount".equals(((Map<?, ?>) e.get("data")).get("sku"));
        assertTrue("the purchase did not reach the backend", sent);
        assertFalse(RwPrefUtils.getIsPro());
    }

    @Test
    public void j14_theLimitDialogOpensThePaywallWhichHandlesItsClosingAndItsErrors() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        // Waits for both RevenueCat and the billing manager to report ready before the paywall is
        // opened.
        idleUntil("store ready", () -> isRevCatReady() && BillingPurchaseManager.Companion.getINSTANCE().isBillingReady());

        // the user closes the paywall
        PaywallScreen paywall = openPaywallFromTheLimitDialog(home);
        // A RESULT_CANCELED with no data is the user closing the paywall; the screen must finish.
        shadowOf(paywall).receiveResult(paywallIntent(paywall), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(paywall.isFinishing());

        // the paywall ends with an error
        paywall = openPaywallFromTheLimitDialog(home);
        // An OK result carrying a network error must show the offline message and keep the screen
        // open until the dialog's neutral button is pressed.
        Intent error = new Intent().putExtra("paywall_result",
                new PaywallResult.Error(new PurchasesError(PurchasesErrorCode.NetworkError, "offline")));
        shadowOf(paywall).receiveResult(paywallIntent(paywall), Activity.RESULT_OK, error);
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.upgradeFailedOffline), message(ShadowDialog.getLatestDialog()));
        assertFalse(paywall.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(paywall.isFinishing());
        assertFalse(RwPrefUtils.getIsPro());
    }

    private static PaywallScreen openPaywallFromTheLimitDialog(RwHome home) {
        // Cleared first, so openNext sees only the start made by this dialog.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RwCommands.showDialogRouteSizeLimit(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return openNext(PaywallScreen.class, UpgradePageSource.ACCOUNT_LIMIT_DIALOG);
    }

    /** The paywall the screen launched, RevenueCat's own activity. */
    private static Intent paywallIntent(PaywallScreen paywall) {
        // Taking the launched intent consumes it, so each opened PaywallScreen is read once.
        ShadowActivity.IntentForResult launched = shadowOf(paywall).getNextStartedActivityForResult();
        assertNotNull("no paywall launched", launched);
        assertEquals(PaywallActivity.class.getName(), launched.intent.getComponent().getClassName());
        return launched.intent;
    }

    @Test
    public void registrationOffersThePurchasePageAndClosingItGoesHome() throws Exception {
        JobTestSupport.freshLoggedInUser();
        // RwHome.show needs only a starting Activity, so a plain one is built.
        Activity onboarding = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With true, RwHome.show opens the purchase page with the source ONBOARDING, as the check
        // below requires.
        RwHome.show(onboarding, true);
        RwPurchaseScreen purchase = openNext(RwPurchaseScreen.class, UpgradePageSource.ONBOARDING);

        purchase.findViewById(R.id.btn_close).performClick();
        // Closing finishes the page and starts RwHome.
        assertTrue(purchase.isFinishing());
        assertNotNull("home not opened", nextStarted(RwHome.class));
        assertFalse(RwPrefUtils.getIsPro());
    }

    @Test
    public void priceChangeNoticeForAPlaySubscriberLeadsToManageSubscription() throws Exception {
        JobTestSupport.freshLoggedInUser();
        // The logged-in user is replaced by one with the same ids plus pro, an active monthly sub
        // and a price change one month ahead; the notice must show 1990000 and 2490000 as $1.99
        // and $2.49, so the amounts are in millionths of a dollar.
        RwUser u = RwApp.current.user;
        // this test makes the user a paying subscriber with an announced price change
        RwApp.current.user = new RwUser.Builder().userId(u._userId).memberId(u._memberId).accountId(u._accountId)
                .userName(u._userName).name(u._name).isPro(true)
                .activeSub(new RwPurchase.Builder().sku("android.pro.monthly.discount").isActive(true).build())
                .priceChangeInfo(new PriceChangeInfo(1990000, 2490000, "USD", DateTime.now().plusMonths(1).getMillis()))
                .build();
        // The stored pro flag is set to match the rebuilt user.
        RwPrefUtils.setIsPro(true);
        JobTestSupport.openHome();

        AlertDialog notice = null;
        // The notice is found among all shown dialogs by the new price, since other dialogs may
        // open with home.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && message(d).contains("$2.49")) notice = (AlertDialog) d;
        assertNotNull("no price-change notice", notice);
        assertTrue(message(notice).contains("$1.99"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The negative button starts a view intent for the Play subscriptions page with the sub's
        // sku and the package.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=android.pro.monthly.discount&package=com.talmeza.android",
                nextStarted(null).getDataString());
    }

    @Test
    public void accountLimitPaywallIsRefusedOfflineWithTheInternetWarning() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        // With no active network, the limit dialog's paywall must be refused.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RwCommands.showDialogRouteSizeLimit(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.accountCannotShowPaywallInternet), message(ShadowDialog.getLatestDialog()));
        // Nothing was started from home.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void upgradeButtonsFollowTheAccount() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        // a pro account (set by this test, while no user refresh is under way) finds the purchase page locked
        RwPrefUtils.setIsPro(true);
        RwPurchaseScreen locked = Robolectric.buildActivity(RwPurchaseScreen.class).setup().get();
        assertFalse(locked.findViewById(R.id.btn_upgrade).isEnabled());
        assertFalse(locked.findViewById(R.id.monthly_btn).isEnabled());

        // the profile's refresh applies the server's user, a basic account with no purchase: the
        // profile sells Pro on the purchase page
        int reads = JobTestSupport.userReads();
        RwProfileScreen profile = Robolectric.buildActivity(RwProfileScreen.class).setup().get();
        idleUntil("profile refreshed", () -> JobTestSupport.profileRefreshed(profile, reads));
        assertFalse(RwPrefUtils.getIsPro());
        Button upgrade = profile.findViewById(R.id.btnUpgradeAccount);
        // After the refresh applies the server's basic user, the button offers the upgrade.
        assertEquals(str(R.string.txtUpgradeToPro), upgrade.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        upgrade.performClick();
        openNext(RwPurchaseScreen.class, UpgradePageSource.PROFILE_UPGRADE_BUTTON);
    }

    @Test
    public void j15_refreshReceiptFindsNoPurchaseAndSaysSo() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Counted before the profile opens, for the same reason as in
        // upgradeButtonsFollowTheAccount.
        int reads = JobTestSupport.userReads();
        home.findViewById(R.id.btnProfile).performClick();
        // A null source skips the tracking-source check.
        RwProfileScreen profile = openNext(RwProfileScreen.class, null);
        idleUntil("profile refreshed", () -> JobTestSupport.profileRefreshed(profile, reads));
        View refresh = profile.findViewById(R.id.btnRefreshReceipt);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        // Three seconds of looper time for the restore's delayed steps, then polling until the
        // dialog shows the not-pro message.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        idleUntil("restore answered", () -> str(R.string.refreshReceiptCompleteNotPro)
                .equals(message(ShadowDialog.getLatestDialog())));
        assertFalse(RwPrefUtils.getIsPro());
    }

    @Test
    public void j16_manageSubscriptionOpensThePlaySubscriptionsPage() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        // The stored pro flag makes the help screen show the manage button.
        RwPrefUtils.setIsPro(true);
        RwHelpScreen help = Robolectric.buildActivity(RwHelpScreen.class).setup().get();
        View manage = help.findViewById(R.id.btnManage);
        assertEquals(View.VISIBLE, manage.getVisibility());

        // no Play subscription on the account
        manage.performClick();
        // With no subscription on the user, the app shows this toast instead of opening the store.
        assertEquals("Play Store Subscription not found", ShadowToast.getTextOfLatestToast());

        // Once the user has a sub, the same button opens the Play subscriptions page for that
        // sub's sku.
        RwApp.current.user.activeSub = new RwPurchase.Builder().sku("android.pro.yearly.discount").build();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        manage.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=android.pro.yearly.discount&package=com.talmeza.android",
                store.getDataString());
    }
}
