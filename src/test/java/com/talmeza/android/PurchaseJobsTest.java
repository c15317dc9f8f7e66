package com.talmeza.android;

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
import androidx.startup.InitializationProvider;

import com.talmeza.android.account.LoginStatusManager;
import com.talmeza.android.model.PriceChangeInfo;
import com.talmeza.android.model.RwPurchase;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.tracking.RwEventData.UpgradePageSource;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.account.RwHelpScreen;
import com.talmeza.android.ui.account.RwProfileScreen;
import com.talmeza.android.ui.account.RwPurchaseScreen;
import com.talmeza.android.utils.RwPrefUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Jobs J12-J16: upgrade prompts, the Play purchase page, restore and manage subscription. No store
 * is reachable here, so every path must end as for an unpaid user.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        JobTestSupport.startBackend();
    }

    /**
     * Robolectric installs no manifest providers; the system would start androidx.startup's at process
     * start, and with it ProcessLifecycleOwner, whose ON_CREATE builds RwBillingNew's Play client.
     */
    @Before
    public void startProcessLifecycle() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.talmeza.android.androidx-startup");
    }

    /** The next started intent for the class (any intent when null), skipping other starts; null when none. */
    private static Intent nextStarted(Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && screen != null
                && (next.getComponent() == null || !screen.getName().equals(next.getComponent().getClassName())));
        return next;
    }

    /** Builds and resumes the next started screen of the class, checking the page source it was given. */
    private static <T extends Activity> T openNext(Class<T> screen, UpgradePageSource source) {
        Intent next = nextStarted(screen);
        assertNotNull(screen.getSimpleName() + " not started", next);
        if (source != null) assertEquals(source, next.getSerializableExtra("Extra_Source_For_Tracking"));
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String message(Dialog dialog) {
        assertNotNull("no dialog", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String str(int id, Object... args) {
        return RwApp.current.getString(id, args);
    }

    @Test
    public void j12_periodicPromptOpensThePurchasePageOnceTheIntervalHasPassed() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwApp.current.user._nextPromptUpgradeInDays = 7;
        RwPrefUtils.setLastProMessageShow(DateTime.now().minusDays(8));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        JobTestSupport.openHome();

        openNext(RwPurchaseScreen.class, UpgradePageSource.PERIODIC);
        assertTrue(RwPrefUtils.getLastProMessageShow().isAfter(DateTime.now().minusMinutes(1)));
        // shown again only after another 7 days
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        JobTestSupport.openHome();
        assertNull(nextStarted(RwPurchaseScreen.class));
    }

    @Test
    public void downgradedUserIsToldThatAnotherAccountHoldsTheStoreSubscription() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwApp.current.user._isEligible = false;
        RwApp.current.user._eligibility = -1;
        RwApp.current.user._altUserName = "other@example.com";
        JobTestSupport.openHome();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(str(R.string.storeAccountExists, "other@example.com"), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void j13_upgradeFromTheDrawerIsRefusedWhileTheStoreIsUnavailable() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwApp.current.user._isEligible = true;
        int maxStops = RwPrefUtils.getMaxStops();
        RwHome home = JobTestSupport.openHome().get();
        View upgrade = home.findViewById(R.id.btnUpgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        upgrade.performClick();
        RwPurchaseScreen purchase = openNext(RwPurchaseScreen.class, UpgradePageSource.MENU_UPGRADE_BUTTON);

        Dialog unavailable = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.storeConnectError), message(unavailable));
        unavailable.dismiss();
        int shown = ShadowDialog.getShownDialogs().size();
        purchase.findViewById(R.id.btn_upgrade).performClick();
        ShadowLooper.idleMainLooper();
        // the refusal, then the page's refresh warns again that the store is unavailable
        assertEquals(str(R.string.accountUpgradeFailed), message(ShadowDialog.getShownDialogs().get(shown)));
        assertFalse(RwPrefUtils.getIsPro());
        assertEquals(maxStops, RwPrefUtils.getMaxStops());
    }

    @Test
    public void registrationOffersThePurchasePageAndClosingItGoesHome() throws Exception {
        JobTestSupport.freshLoggedInUser();
        Activity onboarding = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RwHome.show(onboarding, true);
        RwPurchaseScreen purchase = openNext(RwPurchaseScreen.class, UpgradePageSource.ONBOARDING);

        purchase.findViewById(R.id.btn_close).performClick();
        assertTrue(purchase.isFinishing());
        assertNotNull("home not opened", nextStarted(RwHome.class));
        assertFalse(RwPrefUtils.getIsPro());
    }

    @Test
    public void priceChangeNoticeForAPlaySubscriberLeadsToManageSubscription() throws Exception {
        JobTestSupport.freshLoggedInUser();
        RwUser u = RwApp.current.user;
        // this test makes the user a paying subscriber with an announced price change
        RwApp.current.user = new RwUser.Builder().userId(u._userId).memberId(u._memberId).accountId(u._accountId)
                .userName(u._userName).name(u._name).isPro(true)
                .activeSub(new RwPurchase.Builder().sku("android.pro.monthly.discount").isActive(true).build())
                .priceChangeInfo(new PriceChangeInfo(1990000, 2490000, "USD", DateTime.now().plusMonths(1).getMillis()))
                .build();
        RwPrefUtils.setIsPro(true);
        JobTestSupport.openHome();

        AlertDialog notice = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && message(d).contains("$2.49")) notice = (AlertDialog) d;
        assertNotNull("no price-change notice", notice);
        assertTrue(message(notice).contains("$1.99"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=android.pro.monthly.discount&package=com.talmeza.android",
                nextStarted(null).getDataString());
    }

    @Test
    public void accountLimitPaywallIsRefusedOfflineWithTheInternetWarning() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RwCommands.showDialogRouteSizeLimit(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.accountCannotShowPaywallInternet), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void upgradeButtonsFollowTheAccount() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        // not eligible (the stand-in's account): the profile explains instead of selling
        RwProfileScreen profile = Robolectric.buildActivity(RwProfileScreen.class).setup().get();
        Button upgrade = profile.findViewById(R.id.btnUpgradeAccount);
        assertEquals(str(R.string.txtUpgradeInformation), upgrade.getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        upgrade.performClick();
        assertEquals(str(R.string.expiredSubMessage), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a pro account (set by this test, once the profile's refresh has applied the server's basic user)
        // finds the purchase page locked
        AtomicBoolean refreshed = new AtomicBoolean();
        RwApp.current.loginStatusManager.refreshUserData(new LoginStatusManager.UserRefreshCallback() {
            @Override public void onSuccessfullyRefreshed() { refreshed.set(true); }
            @Override public void onUnableToRefreshNoFault(boolean offline) { refreshed.set(true); }
            @Override public void onLogout() { refreshed.set(true); }
        });
        JobTestSupport.idleUntil("user refreshed", refreshed::get);
        RwPrefUtils.setIsPro(true);
        RwPurchaseScreen purchase = Robolectric.buildActivity(RwPurchaseScreen.class).setup().get();
        assertFalse(purchase.findViewById(R.id.btn_upgrade).isEnabled());
        assertFalse(purchase.findViewById(R.id.monthly_btn).isEnabled());
    }

    @Test
    public void j15_refreshReceiptWithoutTheStoreFailsAndLeavesTheUserBasic() throws Exception {
        RwHome home = JobTestSupport.openHomeLoggedIn().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.findViewById(R.id.btnProfile).performClick();
        RwProfileScreen profile = openNext(RwProfileScreen.class, null);
        View refresh = profile.findViewById(R.id.btnRefreshReceipt);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(str(R.string.refreshReceiptFailedGeneric), ShadowToast.getTextOfLatestToast());
        assertFalse(RwPrefUtils.getIsPro());
    }

    @Test
    public void j16_manageSubscriptionOpensThePlaySubscriptionsPage() throws Exception {
        JobTestSupport.openHomeLoggedIn();
        RwPrefUtils.setIsPro(true);
        RwHelpScreen help = Robolectric.buildActivity(RwHelpScreen.class).setup().get();
        View manage = help.findViewById(R.id.btnManage);
        assertEquals(View.VISIBLE, manage.getVisibility());

        // no Play subscription on the account
        manage.performClick();
        assertEquals("Play Store Subscription not found", ShadowToast.getTextOfLatestToast());

        RwApp.current.user.activeSub = new RwPurchase.Builder().sku("android.pro.yearly.discount").build();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        manage.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=android.pro.yearly.discount&package=com.talmeza.android",
                store.getDataString());
    }
}
