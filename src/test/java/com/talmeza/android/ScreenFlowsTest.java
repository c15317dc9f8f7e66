/*
 * Checks under Robolectric that checking in a stop while the check-in prompt preference is on
 * leaves the check-in page fragment attached to the home screen. The backend starts once for the
 * class, and each test opens home as a logged-in user. addStop creates a stop on the active route,
 * waits for the app to settle and then looks the stop up again by its id.
 */
package com.talmeza.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.checkin.RwCheckinPageFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/** The screen the app opens from a stop's check-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFlowsTest {

    private RwHome home;

    @BeforeClass
    public static void startBackend() throws Exception {
        JobTestSupport.startBackend();
    }

    @Before
    public void openPlanner() throws Exception {
        home = JobTestSupport.openHomeLoggedIn().get();
    }

    @Test
    public void checkInWithThePromptOnOpensTheCheckInPage() {
        // This is set before the check-in command runs, so the command sees the prompt setting
        // when it runs.
        RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_PromptCheckIn", true);
        RwStop stop = addStop("Alpha");

        RwCommands.checkInStop(home, stop);
        // Runs the posted fragment transaction, so the page can be found by its tag.
        ShadowLooper.idleMainLooper();

        Fragment page = home.getSupportFragmentManager().findFragmentByTag("RwCheckinPage");
        assertTrue("no check-in page", page instanceof RwCheckinPageFragment);
        assertTrue(page.isAdded());
    }

    /**
     * Fails the test when creation returns no id or when the new id is not on the active route
     * after settling.
     */
    private static RwStop addStop(String name) {
        RwRoute route = RwApp.model.activeRoute;
        UUID id = RwCommands.createStopFromPoint(route, new LatLng(45.5, -73.56), name, name + " Street", null, null,
                route._stops.size() + 1);
        assertNotNull(id);
        // The loop below reads RwApp.model.activeRoute again instead of reusing the route captured
        // above, so it searches the route as it stands after settling.
        JobTestSupport.settle();
        for (RwStop s : RwApp.model.activeRoute._stops) if (s._stopId.equals(id)) return s;
        throw new AssertionError("stop not in the active route");
    }
}
