/*
 * Runs the stop jobs end to end under Robolectric against a backend started once for the class,
 * with home opened as a logged-in user before each test. The tests create stops through
 * JobTestSupport and act on them through the stop sheet, the route notification, the Compose
 * check-in page, the filter screens and permission results. They then check the stored rows, the
 * started intents, the notifications and what the backend received. Background work is awaited by
 * looping over JobTestSupport.settle up to 20 times, or with idleUntil, until the expected state
 * shows.
 */
package com.talmeza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talmeza.android.JobTestSupport.addStop;
import static com.talmeza.android.JobTestSupport.clickStopAction;
import static com.talmeza.android.JobTestSupport.field;
import static com.talmeza.android.JobTestSupport.openStopSheet;
import static com.talmeza.android.JobTestSupport.stop;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talmeza.android.data.RwActionType;
import com.talmeza.android.model.RwCoreMedia;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.ui.RwFilter;
import com.talmeza.android.ui.RwFilterSite;
import com.talmeza.android.ui.RwFilterStop;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwPlanner;
import com.talmeza.android.ui.account.RwSettingsApp;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.geo.RwGpsListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.BackendStub;

/** The stop jobs J44–J50: notification controls, check-in, restore, favourite, call/text, ETA, pin filter. */
@RunWith(RobolectricTestRunner.class)
public class StopActionJobsTest {

    /**
     * Prefix shared by the preference keys; a full key is this plus the setting's name.
     */
    private static final String PREF = "com.talmeza.android.data.RwConstants.";

    /**
     * The empty rule launches no activity of its own. It finds Compose nodes in the activities the
     * test builds, such as the check-in page inside home.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Kept so that j45 can recreate home while the camera is in front.
     */
    private ActivityController<RwHome> homeController;
    private RwHome home;

    @BeforeClass
    public static void backend() throws Exception {
        JobTestSupport.startBackend();
    }

    @Before
    public void openPlanner() throws Exception {
        homeController = JobTestSupport.openHomeLoggedIn();
        home = homeController.get();
        // Lets the work started while opening home finish before each test begins.
        JobTestSupport.settle();
    }

    @Test
    public void j44_driveFromTheNavigationNotification() {
        // The route notification appears only after this setting is on, and press() reads its
        // action buttons.
        RwApp.current.setPref(PREF + "USER_ShowRouteNotify", true);
        UUID alpha = addStop("Alpha", 41.50, -81.69, null);
        addStop("Beta", 41.52, -81.71, null);
        // Posts the route notification, id 1, for Alpha. Its title is the current stop's name.
        RwGpsListener.updateNotification(stop(alpha));
        assertEquals("Alpha", title());

        // Next and Previous step the notification through the stops in route order: Alpha, then
        // Beta, then back to Alpha.
        press("Next");
        assertEquals("Beta", title());
        press("Previous");
        assertEquals("Alpha", title());
        press("Nav");
        assertEquals(alpha, RwApp.navigateStop._stopId);
        press("Check");
        // Check completes the stop in the background. The loop settles up to 20 times until the
        // stored row shows it complete, and the notification then moves on to Beta, the next open
        // stop.
        for (int i = 0; i < 20 && !stored(alpha)._isComplete; i++) JobTestSupport.settle();
        assertTrue(stored(alpha)._isComplete);
        assertEquals("Beta", title());
        // Exit must remove notification 1 and clear RwApp.navigateStop.
        press("Exit");
        assertNull(notification());
        assertNull(RwApp.navigateStop);
    }

    @Test
    public void j45_checkInWithANoteAndAPhotoOnTheCheckInPage() throws Exception {
        // the stand-in never enables proof of delivery, and a stop's photo request arrives only by sync
        // (refused on this clock): the account flag and the stop's stored flag are set here
        UUID id = openCheckInAskingForAPhoto();
        // The note field is found as the one node that accepts text input.
        TextActionsKt.performTextInput(compose.onNode(FiltersKt.hasSetTextAction(), false), "Left at the back door");
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Launch Camera", false, false, false));
        compose.waitForIdle();

        // the camera app writes its picture to the file the page's provider Uri names and answers OK (written
        // straight to that file: a provider descriptor cannot be closed here without java.io opened to Robolectric)
        Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera intent must carry an EXTRA_OUTPUT Uri under the app's provider authority.
        assertNotNull("camera not started", camera);
        Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.talmeza.android.provider", picture.getAuthority());
        // The picture is written to a file in the external cache directory, named after the Uri's
        // last path segment, where the page is expected to read it back.
        try (OutputStream out = new FileOutputStream(new File(home.getExternalCacheDir(), picture.getLastPathSegment()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // while the camera app is in front the home screen is recreated (e.g. the system theme changes)
        home = homeController.recreate().get();
        compose.waitForIdle();
        // The result is delivered to the recreated home, matched to the camera intent, so the page
        // must pick it up after the recreation.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        compose.waitForIdle();
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Done", false, false, false));
        compose.waitForIdle();
        // Done stores the check-in in the background. The loop waits up to 20 settles for the
        // history row.
        for (int i = 0; i < 20 && checkIn(id) == null; i++) JobTestSupport.settle();

        RwHistory checkIn = checkIn(id);
        assertNotNull("no check-in stored", checkIn);
        assertEquals("Left at the back door", checkIn._note);
        assertTrue(stored(id)._isComplete);
        assertNull("check-in page still open", checkinPage());
        String checkinId = checkIn._activityId.toString();
        // The upload counts as received once the backend's offset equals its total length. Its
        // metadata must name this stop and its route.
        JobTestSupport.idleUntil("photo received", () -> upload(checkinId) != null
                && ((Number) upload(checkinId).get("offset")).longValue() == ((Number) upload(checkinId).get("length")).longValue());
        @SuppressWarnings("unchecked")
        Map<String, String> meta = (Map<String, String>) upload(checkinId).get("metadata");
        assertEquals(id.toString(), meta.get("stop"));
        assertEquals(stop(id)._routeId.toString(), meta.get("route"));
        assertTrue(((Number) upload(checkinId).get("length")).longValue() > 0);
        // Exactly one media row is kept under the check-in id, and its mediaId is the uploaded
        // file name.
        List<RwCoreMedia> media = RwCoreMedia.getCoreMediaByMediaId(checkinId);
        assertEquals(1, media.size());
        assertEquals(meta.get("filename"), media.get(0).mediaId);
    }

    @Test
    public void aGalleryPictureThatCannotBeReadShowsThePhotoErrorAndAddsNoPhoto() throws Exception {
        openCheckInAskingForAPhoto();
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Browse For Picture", false, false, false));
        compose.waitForIdle();
        Intent gallery = started(Intent.ACTION_GET_CONTENT);
        assertNotNull("gallery not opened", gallery);
        // Returns a content Uri whose file was never written, so reading the picture fails.
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.talmeza.android.provider/pod_temp_images/missing.jpg")));
        // Waits up to five seconds for the error text to appear.
        compose.waitUntil(5000, () -> !FindersKt.onAllNodesWithText(compose, "Failed to get picture, please try again", false, false, false)
                .fetchSemanticsNodes(false, "").isEmpty());
        // Launch Camera is still present, which shows that no photo was added.
        FindersKt.onNodeWithText(compose, "Launch Camera", false, false, false).assertExists("photo card gone: a photo was added");
    }

    @Test
    public void j46_restoreACompletedStop() throws Exception {
        UUID id = addStop("Alpha", 41.50, -81.69, null);
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.StopCheckIn);
        // the sheet offers its actions for the stop of the loaded route, which a model reload replaces
        for (int i = 0; i < 20 && !(stored(id)._isComplete && stop(id)._isComplete); i++) JobTestSupport.settle();
        assertTrue(stored(id)._isComplete);

        openStopSheet(home, id);
        clickStopAction(home, RwActionType.StopRestore);
        // Restore must clear both the completion and the link to the check-in history, _histId.
        for (int i = 0; i < 20 && stored(id)._isComplete; i++) JobTestSupport.settle();
        assertFalse(stored(id)._isComplete);
        assertNull(stored(id)._histId);
    }

    @Test
    public void j47_saveAStopAsAFavourite() throws Exception {
        UUID id = addStop("Corner Shop", 41.50, -81.69, null);
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.StopFavorite);
        // Saving a favourite confirms with the txtLocSaved toast.
        assertEquals(home.getString(R.string.txtLocSaved), ShadowToast.getTextOfLatestToast());

        // The stop is linked to the new site by _siteId. The site must be stored with the stop's
        // name and address.
        UUID siteId = stored(id)._siteId;
        assertNotNull("stop not linked to a favourite", siteId);
        RwSite site = null;
        for (RwSite s : RwSite.getSites()) if (s._siteId.equals(siteId)) site = s;
        assertNotNull("favourite not stored", site);
        assertEquals("Corner Shop", site._name);
        assertEquals("Corner Shop Street", site._address);
    }

    @Test
    public void j48_callOrTextTheStopsContact() throws Exception {
        // Contacts permission is granted first, so call and text need no permission prompt.
        shadowOf((Application) RwApp.current).grantPermissions(Manifest.permission.READ_CONTACTS);
        UUID id = addStop("Florist", 41.50, -81.69, "555-0100");
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.ActionCallPhone);
        // Calling dials the contact with a tel: Uri, and texting opens an sms: Uri.
        assertEquals("tel:555-0100", started(Intent.ACTION_DIAL).getDataString());

        openStopSheet(home, id);
        clickStopAction(home, RwActionType.ActionSendText);
        assertEquals("sms:555-0100", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void j49_shareTheEtaWithGlympse() throws Exception {
        RwSettingsApp settings = Robolectric.buildActivity(RwSettingsApp.class).setup().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
        ((CheckBoxPreference) prefs.findPreference(PREF + "ROUTING_EtaAppEnabled")).setChecked(true);
        // Enabling the ETA app is expected to open the Glympse store page, as the message says.
        ShadowLooper.idleMainLooper();
        assertEquals("Glympse missing: its store page", "market://details?id=com.glympse.android.glympse",
                started(Intent.ACTION_VIEW).getDataString());
        // Closes the settings screen before the test goes back to home.
        settings.finish();

        UUID id = addStop("Florist", 41.50, -81.69, "555-0100");
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.StopGlympse);
        // The Glympse share must target its package. Its recipients include the contact number and
        // its destination includes the stop name.
        Intent share = started("com.glympse.android.intent.CREATE");
        assertEquals("com.glympse.android.glympse", share.getPackage());
        assertTrue(share.getStringExtra("recipients").contains("555-0100"));
        assertTrue(share.getStringExtra("destination").contains("Florist"));
    }

    @Test
    public void j50_filterTheMapPinsByText() throws Exception {
        UUID alpha = addStop("Alpha Bakery", 41.50, -81.69, null);
        addStop("Beta Books", 41.52, -81.71, null);
        // A RoboMenuItem carries the filter menu id into the planner's menu handler.
        RwPlanner.current.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        // Takes whatever start comes next, whatever its action.
        Intent toFilter = started(null);
        assertEquals(RwFilter.class.getName(), toFilter.getComponent().getClassName());
        RwFilter filter = Robolectric.buildActivity(RwFilter.class, toFilter).setup().get();
        filter.findViewById(R.id.btnStopFilter).performClick();
        RwFilterStop stopFilter = Robolectric.buildActivity(RwFilterStop.class, started(null)).setup().get();
        // The text "bakery" must match "Alpha Bakery" and not "Beta Books", so the test expects
        // the match to ignore case.
        stopFilter.findViewById(R.id.rowFilterText).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ((DialogFragment) stopFilter.getFragmentManager().findFragmentByTag("RwTextPicker")).getDialog();
        ((EditText) picker.findViewById(R.id.txtFilter)).setText("bakery");
        ((AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        stopFilter.finish();
        filter.findViewById(R.id.btnSiteFilter).performClick();
        RwFilterSite siteFilter = Robolectric.buildActivity(RwFilterSite.class, started(null)).setup().get();
        siteFilter.findViewById(R.id.rowLastCheckIn).performClick();
        ShadowLooper.idleMainLooper();
        Dialog checkIn = ((DialogFragment) siteFilter.getFragmentManager().findFragmentByTag("RwCheckInFilterPicker")).getDialog();
        ((Spinner) checkIn.findViewById(R.id.dropCheckInFilter)).setSelection(3); // more than N days ago
        ((EditText) checkIn.findViewById(R.id.txtDayCount)).setText("7");
        ((AlertDialog) checkIn).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With 7 days entered, the last check-in label reads " > 7 " followed by the txtDays text.
        assertEquals(" > 7 " + home.getString(R.string.txtDays), ((TextView) siteFilter.findViewById(R.id.lblLastCheckIn)).getText().toString());
        siteFilter.finish();
        filter.finish();
        // Answers the filter request with RESULT_OK on home. The planner must then show only
        // Alpha's pin.
        shadowOf(home).receiveResult(toFilter, Activity.RESULT_OK, null);

        List<RwPin> pins = RwPlanner.getFilteredPins();
        assertEquals(1, pins.size());
        assertEquals(alpha, pins.get(0).stop._stopId);
        // The filter-on menu item is read through JobTestSupport.field and must be visible.
        assertTrue("filter-on icon not shown", ((MenuItem) field(home, "_filterButtonOn")).isVisible());
    }

    // ------------------------------------------------------------------ rules these jobs rest on

    @Test
    public void cancellingACheckInWithANoteAsksFirstAndStoresNothing() throws Exception {
        RwApp.current.setPref(PREF + "USER_PromptCheckIn", true);
        UUID id = addStop("Alpha", 41.50, -81.69, null);
        // With the prompt on, checking in opens the page rather than completing the stop.
        RwCommands.checkInStop(home, stop(id));
        ShadowLooper.idleMainLooper();
        TextActionsKt.performTextInput(compose.onNode(FiltersKt.hasSetTextAction(), false), "half done");

        // Cancel with an unsaved note asks for confirmation first, and Keep Editing leaves the
        // page open.
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Cancel", false, false, false));
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Keep Editing", false, false, false));
        compose.waitForIdle();
        assertNotNull("page closed without asking", checkinPage());
        // the back key asks the same
        home.onBackPressed();
        // Back also asks for confirmation rather than closing the page.
        ShadowLooper.idleMainLooper();
        assertNotNull("back closed the page without asking", checkinPage());
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Keep Editing", false, false, false));
        compose.waitForIdle();

        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Cancel", false, false, false));
        // Confirming closes the page without storing a check-in and without completing the stop.
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Yes, Cancel", false, false, false));
        compose.waitForIdle();
        JobTestSupport.settle();
        assertNull("check-in page still open", checkinPage());
        assertNull(checkIn(id));
        assertFalse(stored(id)._isComplete);
    }

    @Test
    public void textingAFavouriteWithoutContactsPermissionAsksThenSendsOnceGranted() throws Exception {
        UUID id = addStop("Florist", 41.50, -81.69, "555-0100");
        openStopSheet(home, id);
        clickStopAction(home, RwActionType.StopFavorite);
        // once granted, the text goes to the favourite as the reloaded model holds it
        UUID siteId = stored(id)._siteId;
        // Waits until the reloaded model holds the new site, because the text is sent to the
        // favourite as the model holds it.
        for (int i = 0; i < 20 && RwApp.model.getSiteById(siteId) == null; i++) JobTestSupport.settle();

        openStopSheet(home, id);
        clickStopAction(home, RwActionType.ActionSendText);
        // Without contacts permission the text action asks for READ_CONTACTS and starts nothing.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertNull("texted without permission", started(Intent.ACTION_VIEW));

        shadowOf((Application) RwApp.current).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Request code 1 is passed directly. Once the grant arrives the pending text is sent to
        // the same number.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("sms:555-0100", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void theRouteNotificationWarnsWhileLocationIsNotAllowed() {
        RwApp.current.setPref(PREF + "USER_ShowRouteNotify", true);
        UUID alpha = addStop("Alpha", 41.50, -81.69, null);
        // Id 2 holds the location warning, and id 1 holds the route notification.
        NotificationManager nm = (NotificationManager) RwApp.current.getSystemService(Context.NOTIFICATION_SERVICE);

        RwGpsListener.updateNotification(stop(alpha));
        // With no location permission granted, updating the notification posts a warning whose tap
        // opens the app details settings.
        Notification warning = shadowOf(nm).getNotification(2);
        assertNotNull("no location warning", warning);
        assertEquals(RwApp.current.getString(R.string.locationDeniedTitle),
                String.valueOf(warning.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(warning.contentIntent).getSavedIntent().getAction());

        // The warning is cancelled by hand. Coarse location is then granted and GPS enabled, so
        // the next update posts no warning and the route notification shows Alpha.
        nm.cancel(2);
        shadowOf((Application) RwApp.current).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RwApp.current.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RwGpsListener.updateNotification(stop(alpha));
        assertNull(shadowOf(nm).getNotification(2));
        assertEquals("Alpha", title());
    }

    @Test
    public void stopFiltersMatchAllOrAnyHashtagAndCanKeepOnlyActiveStops() {
        UUID both = addStop("Both", 41.50, -81.69, null);
        UUID one = addStop("One", 41.52, -81.71, null);
        UUID done = addStop("Done", 41.54, -81.73, null);
        // The notes are written with a notify-only transaction and then settled, so the filters
        // read the new hashtags.
        stop(both)._note = "#fragile #cold";
        stop(both).updateLocal(RwTxn.getTxnNotifyOnly());
        stop(one)._note = "#fragile";
        stop(one).updateLocal(RwTxn.getTxnNotifyOnly());
        JobTestSupport.settle();

        // With join on, every tag must be present, so only Both matches. With join off, any tag is
        // enough, so One matches too. Done has no tags and never matches.
        RwPrefUtils.setFilterStopHashTags("#fragile #cold");
        RwPrefUtils.setFilterStopHashJoin(true);
        assertEquals(Set.of(both), stopsShown());
        RwPrefUtils.setFilterStopHashJoin(false);
        assertEquals(Set.of(both, one), stopsShown());

        // Clears the tag filters and completes Done. With status filter 1 the completed Done drops
        // out and the other two stay.
        RwPrefUtils.clearStopFilters();
        RwCommands.doCheckIn(stop(done), UUID.randomUUID(), null);
        JobTestSupport.settle();
        RwPrefUtils.setFilterStopStatus(1);
        assertEquals(Set.of(both, one), stopsShown());
    }

    // ------------------------------------------------------------------ helpers

    /** A stop that asks for a photo, of a user with proof of delivery on, opened on its check-in page. */
    private UUID openCheckInAskingForAPhoto() throws Exception {
        // The user is rebuilt with podEnabled on, copying the other fields from the current user.
        RwUser u = RwApp.current.user;
        RwApp.current.user = new RwUser.Builder().userId(u._userId).memberId(u._memberId).accountId(u._accountId)
                .userName(u._userName).name(u._name).isPro(u._isPro).accountType(u._accountType)
                .accessType(u._accessType).userType(u._userType).podEnabled(true).build();
        UUID id = addStop("Alpha", 41.50, -81.69, null);
        // The flag is written with a notify-only transaction and settled. The assertion then
        // confirms it reads back.
        stop(id).podPhoto = true;
        stop(id).updateLocal(RwTxn.getTxnNotifyOnly());
        JobTestSupport.settle();
        assertTrue("photo request not stored", stop(id).podPhoto);
        // Camera permission is granted before the page opens.
        shadowOf((Application) RwApp.current).grantPermissions(Manifest.permission.CAMERA);

        openStopSheet(home, id);
        clickStopAction(home, RwActionType.StopCheckIn);
        // Fails unless the check-in page fragment is attached to home.
        assertTrue(checkinPage() != null && checkinPage().isAdded());
        return id;
    }

    /** The stops among the pins the map shows. */
    private static Set<UUID> stopsShown() {
        Set<UUID> ids = new HashSet<>();
        // Pins without a stop are skipped.
        for (RwPin p : RwPlanner.getFilteredPins()) if (p.stop != null) ids.add(p.stop._stopId);
        return ids;
    }

    /** The stop's stored row. */
    private static RwStop stored(UUID id) {
        // Reads the row from storage by id, so it shows what was written.
        return RwStop.getStopById(id);
    }

    /**
     * Scans all history for this stop's first CheckIn entry, or returns null when there is none.
     */
    private static RwHistory checkIn(UUID stopId) {
        for (RwHistory h : RwHistory.getHistory())
            if (stopId.equals(h._stopId) && h._histType == RwHistory.HistTypes.CheckIn) return h;
        return null;
    }

    private Fragment checkinPage() {
        return home.getSupportFragmentManager().findFragmentByTag("RwCheckinPage");
    }

    /** The upload the stand-in received for this check-in, or null. */
    private static Map<String, Object> upload(String checkinId) {
        // Matches on the check-in id in each upload's metadata. Null means nothing has arrived
        // yet.
        for (Map<String, Object> u : BackendStub.uploads()) {
            @SuppressWarnings("unchecked")
            Map<String, String> meta = (Map<String, String>) u.get("metadata");
            if (checkinId.equals(meta.get("checkin"))) return u;
        }
        return null;
    }

    /** The next activity the app started with this action (any action for null), or null. */
    private Intent started(String action) {
        // Pops recorded starts in order and discards those with other actions. A call therefore
        // uses up every start before the match, and the queue is empty when it returns null.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; )
            if (action == null || action.equals(i.getAction())) return i;
        return null;
    }

    private static Notification notification() {
        // Id 1 is the route notification, and null means it is not posted.
        NotificationManager nm = (NotificationManager) RwApp.current.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    private static String title() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Taps a notification button: its broadcast goes to the receiver it names, as the system delivers it. */
    private static void press(String button) {
        // Finds the button by title and checks that its PendingIntent is a broadcast aimed at
        // RwGpsListener. It then calls onReceive directly with the saved intent and idles, so the
        // result shows before returning.
        for (Notification.Action a : notification().actions)
            if (button.contentEquals(a.title)) {
                PendingIntent pi = a.actionIntent;
                assertTrue(button + " is not a broadcast", shadowOf(pi).isBroadcast());
                Intent intent = shadowOf(pi).getSavedIntent();
                assertEquals(RwGpsListener.class.getName(), intent.getComponent().getClassName());
                new RwGpsListener().onReceive(RwApp.current, intent);
                ShadowLooper.idleMainLooper();
                return;
            }
        // Fails when the notification has no button with this title.
        throw new AssertionError("no " + button + " button on the notification");
    }

}
