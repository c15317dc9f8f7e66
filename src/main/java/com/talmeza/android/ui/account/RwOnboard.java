/*
 * Runs a six-page onboarding flow in a ViewPager: start, email, login, register, GPS primer and
 * push primer. onCreate reads intent extras to pick the first page, or to jump straight to the
 * permission primers, and the page fragments reach back through the static current reference to
 * change pages. The GPS step and then the push step go through runtime permission prompts (request
 * codes 2 and 20) or system settings screens (codes 3 and 4), and every result path ends in
 * showPrimersAfterGps or onComplete. onComplete chooses the exit from the pending-login and
 * pending-register flags: login loads account data before opening RwHome, while register opens
 * RwHome at once.
 */
package com.talmeza.android.ui.account;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ApiUtil;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.util.UUID;

@SuppressWarnings("deprecation")
public class RwOnboard extends AppCompatActivity {
    static final String TAG = "RwOnboard";
    /**
     * STATE_USERNAME and EXTRA_USERNAME share the same string but are read from different places:
     * the first from the saved-state Bundle, the second from the launch Intent.
     */
    private static final String STATE_USERNAME = "userName";
    private static final String EXTRA_USERNAME = "userName";
    private static final String EXTRA_START_INDEX = "idxStart";
    private static final String EXTRA_SHOW_PRIMERS = "showPrimers";
    private static final String EXTRA_OPTIONAL_LOGOUT_REASON = "extra_reason";

    /**
     * Set to the newest instance in onCreate; fragments and onActivityResult call back into the
     * activity through this reference instead of through a passed-in reference.
     */
    public static RwOnboard current;
    public String name;
    /**
     * True between onStart and onStop; showProgress only opens a dialog while this is true.
     */
    static boolean active;
    public boolean showPrimers;

    @Nullable
    public RwApp.LogoutReason previousLogoutReason;
    public UUID userId;
    public String userPass;
    public String userName;

    /**
     * Set in onCreate when primers are shown or the start index is 4. onComplete tests this flag
     * before isPendingRegisterComplete, so if both are set the login path wins.
     */
    public boolean isPendingLoginComplete = false;
    public boolean isPendingRegisterComplete = false;

    ViewPager viewPager;
    RwOnboardPager pagerAdapter;
    RwOnboard1Start onboard1Start;
    RwOnboard2Email onboard2Email;
    RwOnboard3Login onboard3Login;
    RwOnboard3Register onboard3Register;
    RwOnboard4Gps onboard4Gps;
    RwOnboard5Push onboard5Push;
    ProgressDialog progress;
    /**
     * Defaults to 0; onCreate replaces it with the EXTRA_START_INDEX extra, or with 1 when there
     * is no extra and a previous login is recorded.
     */
    public int idxStart = 0;
    /**
     * Kept in step with the visible page by the page-change listener in setupViewPager.
     */
    private int idxPage;

    /**
     * Each page getter creates its fragment on first use and caches it, so the pager adapter and
     * onPageSelected always work on the same instance.
     */
    RwOnboard2Email getEmailFrag() {
        if (onboard2Email == null) {
            onboard2Email = new RwOnboard2Email();
        }
        return onboard2Email;
    }

    RwOnboard4Gps getGpsFrag() {
        if (onboard4Gps == null) {
            onboard4Gps = new RwOnboard4Gps();
        }
        return onboard4Gps;
    }

    public int getIdxPage() {
        return idxPage;
    }

    RwOnboard3Login getLoginFrag() {
        if (onboard3Login == null) {
            onboard3Login = new RwOnboard3Login();
        }
        return onboard3Login;
    }

    RwOnboard5Push getPushFrag() {
        if (onboard5Push == null) {
            onboard5Push = new RwOnboard5Push();
        }

        return onboard5Push;
    }

    RwOnboard3Register getRegisterFrag() {
        if (onboard3Register == null) {
            onboard3Register = new RwOnboard3Register();
        }
        return onboard3Register;
    }

    RwOnboard1Start getStartFrag() {
        if (onboard1Start == null) {
            onboard1Start = new RwOnboard1Start();
        }
        return onboard1Start;
    }

    /**
     * Full-screen flag through the deprecated system-UI API, which the class-level
     * SuppressWarnings covers; showStatusBar undoes it.
     */
    void hideStatusBar() {
        View view = getWindow().getDecorView();
        if (view != null) view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 comes back from either location settings screen; the flow continues only if
        // location is now both on and authorized, otherwise the user stays on the GPS page.
        if (requestCode == 3) {
            if (RwLocationService.isGpsEnabled() && RwLocationService.isGpsAuthorized()) {
                RwLocationService.startLocationService();
                showPrimersAfterGps();
            }
        } else if (requestCode == 4) {
            if (RwOnboard5Push.isPushEnabled()) {
                current.onComplete();
            }
        }
    }

    /**
     * Location off goes to system location settings (code 3); location on but not authorized shows
     * the runtime prompt (code 2); both satisfied moves straight on.
     */
    public void onAllowGpsSelected() {
        if (RwLocationService.isGpsEnabled()) {
            if (RwLocationService.isGpsAuthorized()) {
                showPrimersAfterGps();
            } else {
                showLocationPermissionPrompt();
            }
        } else {
            launchOverallLocationSettings();
        }
    }

    /**
     * Already enabled completes at once; when ApiUtil.has13 holds, the runtime POST_NOTIFICATIONS
     * prompt is used, which needs TIRAMISU; otherwise the app's notification settings open with
     * code 4.
     */
    public void onAllowPushSelected() {
        if (RwOnboard5Push.isPushEnabled()) {
            current.onComplete();
        } else if (ApiUtil.has13()) {
            showNotificationPermissionPrompt();
        } else {
            launchNotificationSettings();
        }
    }

    @Override
    public void onBackPressed() {
        //on the first viewpager page, back button exits the app
        if (viewPager.getCurrentItem() > 0) {
            // Steps one page back without the slide animation.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, false);
        } else {
            finishAffinity();
        }
    }

    /**
     * Picks the exit route in a fixed order: pending login, then pending register, then a driver
     * account, which just closes the activity.
     */
    public void onComplete() {
        if (isPendingLoginComplete) {
            onLoginComplete();
        } else if (isPendingRegisterComplete) {
            onRegisterComplete();
        } else if (RwApp.current.isDriver()) {
            finish();
        } else {
            // Reached when no flag is set and the account is not a driver; the activity stays
            // open.
            RwLog.log(TAG, "onboard onComplete called in bad state", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        current = this;

        Intent intent = getIntent();
        showPrimers = intent.getBooleanExtra(EXTRA_SHOW_PRIMERS, false);
        // Example: no extra and wasLoggedInPreviously true gives 1, so the email page opens
        // instead of the start page.
        idxStart = intent.getIntExtra(
                EXTRA_START_INDEX,
                RwPrefUtils.wasLoggedInPreviously()
                        ? 1
                        : 0
        );
        previousLogoutReason = (RwApp.LogoutReason) intent.getSerializableExtra(EXTRA_OPTIONAL_LOGOUT_REASON);

        // Marking a pending login here makes the onComplete at the end of the primers take the
        // login path and load account data.
        if (showPrimers || idxStart == 4) {
            isPendingLoginComplete = true;
        }

        // Must run before the pages are built so fragments can read userName.
        resolveUserName(savedInstanceState);

        setContentView(R.layout.onboard);
        hideStatusBar();
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        // The primers flag overrides idxStart; an index outside 0 to 5 matches no case and calls
        // no show method.
        if (showPrimers) {
            showPrimers();
        } else {
            switch (idxStart) {
                case 0:
                    showStartFrag();
                    break;
                case 1:
                    showEmailFrag();
                    break;
                case 2:
                    showLoginFrag();
                    break;
                case 3:
                    showRegisterFrag();
                    break;
                case 4:
                    showGpsFrag();
                    break;
                case 5:
                    showPushFrag();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location service that the GPS step may have started.
        RwLocationService.stopLocationService();
    }

    /**
     * The field is cleared only when the dialog was showing; any exception thrown by dismiss is
     * swallowed so closing the dialog never interrupts the caller.
     */
    public void dismissProgressSafely() {
        if (progress == null) return;
        try {
            if (progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Shows a progress dialog, then loads account data through a callback. On success RwHome is
     * replaced with a fresh instance and this activity closes; on failure it falls back to
     * openFromRegister(true), which still opens RwHome.
     */
    private void openFromLogin() {
        L.d(TAG, "openFromLogin");
        showProgress(getString(R.string.txtAcctSetup));
        RwApp.current.loadDataOnLogin(
                (success, code) -> {
                    dismissProgressSafely();
                    if (success) {
                        RwApp.current.initMap();
                        if (RwHome._current != null) {
                            RwHome._current.finish();
                        }
                        RwHome.show(RwOnboard.this, false);
                        RwApp.current.loadEventRouteChanged();
                        finish();
                    } else {
                        // Passing true makes openFromRegister open RwHome with its flag false, as
                        // for a normal login.
                        openFromRegister(true);
                    }
                }
        );
    }

    /**
     * Work runs synchronously, so the progress dialog opens and closes within this call.
     */
    private void openFromRegister(boolean isFromLogin) {
        L.d(TAG, "openFromRegister");
        showProgress(getString(R.string.txtAcctSetup));
        RwApp.current.loadEventRouteChanged();
        RwApp.current.initMap();
        // The flag is true only for a genuine registration, that is openFromRegister(false).
        RwHome.show(RwOnboard.this, !isFromLogin);
        dismissProgressSafely();
        finish();
    }

    public void onLoginComplete() {
        openFromLogin();
    }

    public void onRegisterComplete() {
        // Resets this preference for a new account before RwHome opens.
        RwPrefUtils.setWarriorSkillsComplete(false);
        openFromRegister(false);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the location prompt; the result is judged by RwLocationService.isGpsAuthorized
        // rather than by grantResults.
        if (requestCode == 2) {
            if (RwLocationService.isGpsAuthorized()) {
                RwLocationService.startLocationService();
                showPrimersAfterGps();
            } else {
                showLocationDeniedDialog();
            }
        } else if (requestCode == 20) {
            // Code 20 is the notification prompt; an empty grantResults array, as on a cancelled
            // request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onComplete();
            } else {
                showNotificationDeniedDialog();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Puts a fixed entry in the bundle so it is never empty when saved.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // Read back by resolveUserName when the activity is recreated.
        outState.putString(STATE_USERNAME, userName);
        super.onSaveInstanceState(outState);
    }

    public void onSkipGpsSelected() {
        // Skipping GPS still moves on to the push primer when that is due.
        showPrimersAfterGps();
    }

    public void onSkipPushSelected() {
        onComplete();
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        // Closes any progress dialog when the activity leaves the screen.
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Fallback chain for userName: saved state, then the intent extra, then the stored user name,
     * then the last good login. The first non-empty value wins, and userName can still end up null
     * or empty if every source is.
     */
    public void resolveUserName(Bundle bundle) {
        if (bundle != null) {
            String n = bundle.getString(STATE_USERNAME);
            if (n != null) {
                userName = n;
            }
        }

        if (userName == null || userName.isEmpty()) {
            userName = getIntent().getStringExtra(EXTRA_USERNAME);
        }
        if (userName == null || userName.isEmpty()) {
            userName = RwPrefUtils.getUserName();
        }
        if (userName == null || userName.isEmpty()) {
            userName = RwPrefUtils.getLastGoodLogin();
        }
    }

    private void setupViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Records the page, then lets the selected fragment refresh through onDisplay.
                idxPage = position;
                switch (position) {
                    case 0:
                        getStartFrag().onDisplay();
                        break;
                    case 1:
                        getEmailFrag().onDisplay();
                        break;
                    case 2:
                        getLoginFrag().onDisplay();
                        break;
                    case 3:
                        getRegisterFrag().onDisplay();
                        break;
                    case 4:
                        getGpsFrag().onDisplay();
                        break;
                    case 5:
                        getPushFrag().onDisplay();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // With this behavior only the fragment on the current page reaches the resumed state.
        pagerAdapter = new RwOnboardPager(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Opens onboarding with no start index, so onCreate chooses the page, and with no logout
     * reason.
     */
    public static void show(Activity from) {
        show(from, null, null);
    }

    private void showLocationDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(current, R.style.RwAlertDialogTheme);
        builder.setTitle(RwApp.current.getString(R.string.locationDeniedTitle));
        builder.setMessage(RwApp.current.getString(R.string.locationDeniedBody));

        // Opens the app details screen with code 3, so on return onActivityResult checks location
        // again.
        builder.setPositiveButton(R.string.txtSettings, (dialog, which) -> {
            launchAppSpecificLocationSettings();
        });
        builder.setNegativeButton(R.string.txtCancel, (dialog, which) -> {
            //Do nothing
        });

        builder.create();
        builder.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void showNotificationPermissionPrompt() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 20);
    }

    private void showLocationPermissionPrompt() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }

    /**
     * Opens onboarding straight into the permission primers; CLEAR_TOP brings an existing instance
     * back to the top rather than stacking another above it.
     */
    public static void showPrimers(Activity from) {
        RwApp.current.targetActivity = "RwOnboard";
        Intent intent = new Intent(from, RwOnboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_SHOW_PRIMERS, true);
        from.startActivity(intent);
    }

    private void showNotificationDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(current, R.style.RwAlertDialogTheme);
        builder.setTitle(RwApp.current.getString(R.string.notificationDeniedTitle));
        builder.setMessage(RwApp.current.getString(R.string.notificationDeniedBody));

        builder.setPositiveButton(R.string.txtSettings, (dialog, which) -> {
            launchNotificationSettings();
        });
        builder.setNegativeButton(R.string.txtCancel, (dialog, which) -> {
            //Do nothing
        });

        builder.create();
        builder.show();
    }

    /**
     * After the GPS step: show the push page if it is still needed, otherwise finish onboarding.
     */
    private void showPrimersAfterGps() {
        if (RwOnboard5Push.shouldDisplayForOnboarding()) {
            showPushFrag();
        } else {
            onComplete();
        }
    }

    public void showEmailFrag() {
        viewPager.setCurrentItem(1);
    }

    public void showGpsFrag() {
        EventPublicationService.publish(RwEventData.RwEventAction.ONBOARDING_GPS_FULL_PAGE_SHOWN);
        viewPager.setCurrentItem(4);
    }

    public void showLoginFrag() {
        viewPager.setCurrentItem(2);
    }

    /**
     * The dialog is indeterminate and can be cancelled by the user; if it cannot be shown, the
     * failure is logged at level 1 and nothing else happens.
     */
    public void showProgress(String text) {
        if (active) {
            try {
                progress = ProgressDialog.show(this, null, text, true, true);
            } catch (Exception e) {
                RwLog.log(TAG, "Show progress " + e.getLocalizedMessage(), 1);
            }
        }
    }

    public void showPushFrag() {
        EventPublicationService.publish(RwEventData.RwEventAction.ONBOARDING_PUSH_FULL_PAGE_SHOWN);
        viewPager.setCurrentItem(5);
    }

    public void showRegisterFrag() {
        viewPager.setCurrentItem(3);
    }

    public void showStartFrag() {
        EventPublicationService.publish(RwEventData.RwEventAction.GET_STARTED_PAGE_SHOWN);
        viewPager.setCurrentItem(0);
    }

    void showStatusBar() {
        View view = getWindow().getDecorView();
        if (view != null) view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Logs instead of throwing when the app or the source activity is null. The index extra is
     * added only when given, while the logout reason is always put, possibly null, and read back
     * with getSerializableExtra in onCreate.
     */
    public static void show(Activity from, @Nullable Integer startAtScreenIndex, @Nullable RwApp.LogoutReason optionalLogoutReason) {
        if (RwApp.current != null) {
            RwApp.current.targetActivity = "RwOnboard";
        } else {
            RwLog.log("RwOnboard", "RwApp.current is null", 1);
        }
        if (from != null) {
            Intent intent = new Intent(from, RwOnboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (startAtScreenIndex != null) {
                intent.putExtra(EXTRA_START_INDEX, startAtScreenIndex.intValue());
            }
            intent.putExtra(EXTRA_OPTIONAL_LOGOUT_REASON, optionalLogoutReason);
            from.startActivity(intent);
        } else {
            RwLog.log("RwOnboard", "Activity is null", 1);
        }
    }

    /**
     * Entry to the primers: the GPS page first if it should be shown, otherwise straight to the
     * push check.
     */
    public void showPrimers() {
        if (RwOnboard4Gps.shouldDisplay()) {
            showGpsFrag();
        } else {
            showPrimersAfterGps();
        }
    }

    private void launchAppSpecificLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI aims the details screen at this app.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 3);
    }

    private void launchOverallLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 3);
    }

    /**
     * Both branches use ACTION_APP_NOTIFICATION_SETTINGS; where ApiUtil.hasOreo holds, the package
     * goes in EXTRA_APP_PACKAGE, otherwise in the app_package and app_uid extras. Code 4 routes
     * the return to onActivityResult.
     */
    private void launchNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        if (ApiUtil.hasOreo()) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, RwApp.current.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", RwApp.current.getPackageName());
            intent.putExtra("app_uid", RwApp.current.getApplicationInfo().uid);
        }
        startActivityForResult(intent, 4);
    }

    /**
     * Maps positions 0 to 5 to the cached page fragments; getCount must stay equal to the number
     * of switch cases here and in onPageSelected.
     */
    class RwOnboardPager extends FragmentStatePagerAdapter {
        public RwOnboardPager(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return getStartFrag();
                case 1:
                    return getEmailFrag();
                case 2:
                    return getLoginFrag();
                case 3:
                    return getRegisterFrag();
                case 4:
                    return getGpsFrag();
                case 5:
                    return getPushFrag();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 6;
        }
    }
}
