/*
 * Checks three rules of RwApp.current under Robolectric: where the stop limit comes from, how the
 * user type affects delete access, and how confirmDelete passes the user's answer to an
 * RwOnCompleted callback.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.utils.RwPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Rules of the app's core class that its callers rely on: limits, access, and confirmations. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void stopLimitComesFromTheServerValueElseTheDefault() {
        // Before any value is stored through RwPrefUtils the limit reads 120. After
        // setMaxStops(20) it reads 20, so a stored value takes precedence over the default.
        assertEquals(120, RwApp.current.getMaxStops());
        RwPrefUtils.setMaxStops(20);
        assertEquals(20, RwApp.current.getMaxStops());
    }

    @Test
    public void driversHaveNoDeleteAccess() {
        // The default user type has delete access for the first edit type. Setting user type 1
        // makes isDriver true and takes that access away.
        assertTrue(RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.values()[0]));
        RwPrefUtils.setUserType(1);
        assertTrue(RwApp.current.isDriver());
        assertFalse(RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.values()[0]));
    }

    @Test
    public void deleteConfirmationHandsTheAnswerOn() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is applied before setup runs the lifecycle, so views and dialogs built on this
        // activity use RwAppTheme.
        controller.get().setTheme(R.style.RwAppTheme);
        Activity activity = controller.setup().get();
        // Each callback appends one word, so the final string records both which callbacks ran and
        // in what order.
        StringBuilder answers = new StringBuilder();
        RwOnCompleted record = new RwOnCompleted() {
            @Override public void onPositive() { answers.append("yes "); }
            @Override public void onNegative() { answers.append("no "); }
        };
        RwApp.current.confirmDelete(activity, "Delete", "Delete the route?", record);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RwApp.current.confirmDelete(activity, "Delete", "Delete the route?", record);
        // The second dialog is cancelled rather than answered with a button. The expected "no "
        // shows that a cancel is reported through onNegative. Idling lets any posted cancel
        // handling run before the check.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("yes no ", answers.toString());
    }
}
