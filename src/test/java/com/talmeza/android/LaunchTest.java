/*
 * Checks a launch with no logged-in user. RwHome must start RwOnboard, whose pager must be on its
 * first page with the start button shown. printScreen then walks the onboarding window's views
 * depth first and prints every shown, non-empty text, so the run's output lists the landing
 * screen.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.account.RwOnboard;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from its launcher with the real RwApp, against the backend stand-in, and prints
 * the texts of the screen where it lands (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs before each test's application is created, so HostApp finds the core URI property
        // already set.
        JobTestSupport.startBackend();
    }

    @Test
    public void withNoUserTheLauncherOpensTheOnboardingStartPage() {
        // No user has logged in, so the launcher redirects instead of opening the planner.
        ActivityController<RwHome> home = Robolectric.buildActivity(RwHome.class).setup();
        ShadowLooper.idleMainLooper();
        // The shadow records the start without running the new activity; the test builds it from
        // the captured intent below.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertNotNull("the launcher started no screen", next);
        assertEquals(RwOnboard.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent so any extras the launcher passed reach RwOnboard.
        RwOnboard onboard = Robolectric.buildActivity(RwOnboard.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ViewPager) onboard.findViewById(R.id.viewpager)).getCurrentItem());
        View start = onboard.findViewById(R.id.btnGetStarted);
        assertTrue("the start page is not shown", start != null && start.isShown());
        printScreen(onboard);
    }

    static void printScreen(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        // isShown is false for a view under any hidden ancestor as well, so a hidden view is
        // skipped together with its whole subtree.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
