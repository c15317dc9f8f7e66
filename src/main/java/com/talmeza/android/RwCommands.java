/*
 * Static commands that turn user actions into local database writes, dialogs and outgoing intents
 * for routes, stops, saved sites, schedules and histories. Each entity write takes an RwTxn that
 * decides whether the write only touches the database, also notifies observers, or notifies and
 * syncs. Batch edits write every row DB-only and then call RwTxn.notifyAndSync once on the content
 * URI. Many methods read or change shared state in RwApp.current and RwApp.model.activeRoute, so
 * the app object and usually an active route must be set up first. Confirmation helpers report the
 * user's answer later through RwOnCompleted or RwPromise callbacks, not through their return
 * values.
 */
package com.talmeza.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.common.util.PackageUtil;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.data.RwGeoPort;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.data.RwGeoResults;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.data.RwTaskAssignment;
import com.talmeza.android.data.RwTaskPlaceInfo;
import com.talmeza.android.model.CheckinInfo;
import com.talmeza.android.model.RwAssignment;
import com.talmeza.android.model.RwCoreMedia;
import com.talmeza.android.model.RwEntity;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwRouteEdit;
import com.talmeza.android.ui.RwSiteEdit;
import com.talmeza.android.ui.RwStopEdit;
import com.talmeza.android.ui.account.PaywallScreen;
import com.talmeza.android.ui.checkin.RwCheckinPageFragment;
import com.talmeza.android.ui.pickers.RwGeocodePicker;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.feedback.FeedbackUtils;
import com.talmeza.android.utils.geo.RwGpsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holder for static commands; its only field is the log tag, so calls share no state of their own
 * beyond what RwApp and the preferences hold.
 */
public class RwCommands {

    /**
     * Log tag for most RwLog calls here; a few calls pass their own tag strings instead.
     */
    static final String TAG = "RwCommands";

    /**
     * Saves the stop as a new site and links the stop to it.
     *
     * @param context
     * @param stop    with lat/lan from geocode search
     * @return true
     */
    public static boolean addNewSite(Activity context, RwPin pin, RwStop stop, boolean saveOnly) {

        // The site is built at the stop's coordinates and attached to the pin first, so the pin
        // refers to the same object that is filled in and inserted below.
        RwSite site = new RwSite(stop._latitude, stop._longitude);
        pin.site = site;

        // With no address the name doubles as the address, and the site name is cut to at most 32
        // characters by getPartialName while the address keeps the full name.
        if (stop._address == null) {
            // no address: use the name as the address
            site._name = RwTextUtils.getPartialName(stop._name, 32);
            site._address = stop._name;
        } else {
            site._name = stop._name;
            site._address = stop._address;
        }

        site._nameId = stop._nameId;

        site._portType = stop._portType;
        site._baseColor = stop._baseColor;

        site._note = stop._note;
        site.setSvcTime(stop._svcTime);

        site._phone = stop._phone;
        site._email = stop._email;

        // POST marks the site as a new record for sync; the insert only notifies, and the sync is
        // requested by the stop update that follows it.
        site._txn = RwProvider.HttpMethod.POST;
        site.insertLocal(RwTxn.getTxnNotifyOnly());

        // The stop is linked only after the site insert, so the stop row references a site row
        // that already exists; its notify-and-sync update then requests the sync for both changes.
        stop._siteId = site._siteId;
        stop.site = site;
        stop.updateLocal(RwTxn.getTxnNotifyAndSync());

        // saveOnly just confirms with a toast, while otherwise the site editor opens; both paths
        // return true.
        if (saveOnly) {
            Toast.makeText(context, R.string.txtLocSaved, Toast.LENGTH_LONG).show();
        } else {
            RwSiteEdit.show(context, site);
        }

        return true;
    }

    /**
     * Records a route's accept or reject answer. A route whose _txn is still POST has not been
     * sent yet, so the code is stored locally and the promise gets (true, 200) with no network
     * call. Any other route sends the answer through updateAssignment, and local state changes
     * only when that call succeeds; on failure the promise gets (false, 500) and the stored code
     * is unchanged.
     */
    static void assignResponse(RwRoute route, RwAssignment assignment, final RwPromise promise) {

        if (route._txn == RwProvider.HttpMethod.POST) {
            route._assignCode = assignment.getAssignCode().getCode();
            route.updateLocal(RwTxn.getTxnNotifyAndSync());
            promise.onComplete(true, 200);

        } else {

            RwTaskAssignment.updateAssignment(assignment, (isOk, responseCode) -> {
                if (isOk) {
                    route._assignCode = assignment.getAssignCode().getCode();
                    route.updateLocal(RwTxn.getTxnNotifyAndSync());

                    // A rejected route (assign code -1) that is the one being edited is replaced
                    // by a new default route, saved and opened in its place.
                    final boolean isReject = assignment.getAssignCode().getCode() == -1;
                    final RwRoute editRoute = RwApp.model.activeRoute;

                    // The match is by route id, not by object, so a rejected route is replaced
                    // even when the caller holds a different instance than the active one.
                    if (isReject && editRoute != null && editRoute._routeId.equals(route._routeId)) {
                        // If no default route can be made or no writable database is available,
                        // nothing is replaced, but the promise still reports success below.
                        RwRoute openRoute = RwApp.current.createDefaultRoute(RwPrefUtils.getUserId(), false);
                        if (openRoute != null) {
                            SQLiteDatabase db = RwProvider.getWriteDB();
                            if (db != null) {
                                RwEntity.saveEntity(db, openRoute);
                                RwApp.current.setOpenRouteId(RwHome._current, openRoute._routeId);
                            }
                        }
                    }

                    promise.onComplete(true, 200);
                } else {
                    promise.onComplete(false, 500);
                }
            });
        }
    }

    /**
     * A null or empty number only shows a toast. Otherwise a Phone history is written for the site
     * before the dialer opens, so the history exists even when the launch fails.
     */
    public static void callPhone(Activity context, RwSite site, String phoneNum) {

        if (phoneNum == null || phoneNum.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.err_no_phone), Toast.LENGTH_SHORT).show();
        } else {
            try {
                if (site != null) {
                    createHistory(site, RwHistory.HistTypes.Phone);
                }

                // Create the intent.
                RwApp.current.targetActivity = "RwCommands";
                final String prefix = "tel:";
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call, so no call permission is needed.
                Intent smsIntent = new Intent(Intent.ACTION_DIAL);

                smsIntent.setData(Uri.parse(prefix + phoneNum));
                context.startActivity(smsIntent);
            } catch (Exception e) {
                // Launch failures are logged and swallowed; the caller gets no signal.
                RwLog.log(TAG, "callPhone", e, 0);
            }
        }
    }

    /**
     * True only when an active route exists with a stop list and the added stops still fit the
     * limit. Example with a maximum of 100 and 98 stops: addCount 2 gives 100 ≤ 100, true;
     * addCount 3 gives 101, false. No active route gives false.
     */
    public static boolean canAddToRoute(int addCount) {

        boolean result = false;

        final int max = RwApp.current.getMaxStops();
        RwRoute route = RwApp.model.activeRoute;
        if (route != null) {
            if (route._stops != null && ((route._stops.size() + addCount) <= max)) {
                result = true;
            }
        }

        return result;
    }

    public static void checkInStop(Activity context, RwStop stop) {
        // Check-in needs the home activity, because the check-in page is placed in its fragment
        // frame; any other caller is logged and gets a RuntimeException.
        if (context == RwHome._current) {
            // The page appears when the user asked to be prompted, or when the stop needs proof of
            // delivery and the account has it enabled; camera buttons depend only on the account
            // flag.
            final boolean showCheckInPage = RwPrefUtils.shouldPromptCheckIn()
                    || (stop.hasPodRequirements() && RwApp.current.user.isPodEnabled());

            if (showCheckInPage) {
                // The request id passes to the page as a string; doCheckIn later turns it back
                // into a UUID.
                final String requestId = UUID.randomUUID().toString();
                final boolean enableCameraButtons = RwApp.current.user.isPodEnabled();
                RwCheckinPageFragment fragment = RwCheckinPageFragment.Companion.newInstance(stop, requestId, enableCameraButtons);

                // The page replaces the main content and joins the back stack, so Back returns to
                // the previous screen.
                FragmentTransaction transaction = RwHome._current.getSupportFragmentManager().beginTransaction();
                transaction
                        .replace(R.id.content_frame, fragment, "RwCheckinPage")
                        .addToBackStack(null)
                        .commit();

            } else {
                // Without a page the check-in is saved at once with a fresh request id and no
                // extra info.
                doCheckIn(stop, UUID.randomUUID(), null);
            }
        } else {
            RwLog.log(TAG, "Trying to check-in without RwHome activity", 0);
            throw new RuntimeException("Trying to check-in without RwHome activity");
        }
    }

    /**
     * Creates a check-in history for the stop and marks the stop complete if needed.
     *
     * @param route
     * @param stop
     */
    public static RwHistory checkInStopSilent(RwRoute route, RwStop stop) {

        // Silent check-in with no UI: a fresh random request id and empty notes.
        RwHistory history = new RwHistory(stop, RwHistory.HistTypes.CheckIn, UUID.randomUUID(), "");

        try {
            history.insertLocal(RwTxn.getTxnNotifyOnly());

            // The stop is rewritten only when it was not yet complete, and one sync then covers
            // the history and the stop.
            if (!stop._isComplete) {
                // mark this as complete
                stop._isComplete = true;
                stop.updateLocal(RwTxn.getTxnNotifyOnly());
            }

            RwTxn.sync();
        } catch (SQLiteConstraintException e) {
            // On a constraint failure the stop and site ids are logged, and the history object is
            // still returned although it was not stored.
            String stopName = stop != null && stop._stopId != null ? stop._stopId.toString() : "null";
            String locName = stop != null && stop._siteId != null ? stop._siteId.toString() : "null";

            RwLog.log(TAG, String.format("createHistory fk vio: \nStopId: %1$s \nLocId: %2$s", stopName, locName), e, 0);
        }

        return history;
    }

    /**
     * Every history gets the same color hex from colorIndex. Rows are written DB-only and one
     * notifyAndSync follows, so observers refresh once, even for an empty list.
     */
    public static void colorizeHists(List<RwHistory> histList, int colorIndex) {

        for (RwHistory hist : histList) {
            hist._baseColor = RwImgUtils.getColorHex(colorIndex);
            hist.updateLocal(RwTxn.getTxnDbOnly());
        }

        RwTxn.notifyAndSync(RwHistory.CONTENT_URI);
    }

    public static void colorizeSites(List<RwSite> locList, int colorIndex) {

        for (RwSite loc : locList) {
            loc._baseColor = RwImgUtils.getColorHex(colorIndex);
            loc.updateLocal(RwTxn.getTxnDbOnly());
        }

        RwTxn.notifyAndSync(RwSite.CONTENT_URI);
    }

    /**
     * Null pins and pins without a site are skipped; the rest are colored in one batch by
     * colorizeSites.
     */
    public static void colorizeSitesFromPins(List<RwPin> pins, int colorIndex) {

        List<RwSite> sites = new ArrayList<>();

        for (RwPin pin : pins) {
            if (pin == null) continue;

            if (pin.site != null) {
                sites.add(pin.site);
            }
        }

        RwCommands.colorizeSites(sites, colorIndex);
    }

    /**
     * Same gathering as colorizeSitesFromPins but for the pins' stops, written DB-only with a
     * single notify and sync on the stop URI.
     */
    public static void colorizeStops(List<RwPin> pins, int colorIndex) {

        List<RwStop> stops = new ArrayList<>();

        for (RwPin pin : pins) {
            if (pin == null) continue;

            if (pin.stop != null) {
                stops.add(pin.stop);
            }
        }

        // Update the list
        for (RwStop stop : stops) {
            stop._baseColor = RwImgUtils.getColorHex(colorIndex);
            stop.updateLocal(RwTxn.getTxnDbOnly());
        }

        RwTxn.notifyAndSync(RwStop.CONTENT_URI);
    }

    /**
     * Detect if the address is already a stop on the active route and ask the user to confirm;
     * otherwise call callback.onPositive() without asking.
     * Calls callback.onNegative() when there is no active route or no address.
     */
    public static void confirmAddExistingStop(Context context, String address, final RwOnCompleted callback) {
        // The callback runs later from a button handler, so callers must not expect an answer when
        // this returns. If the dialog is cancelled without a button, neither callback runs.
        RwRoute route = RwApp.model.activeRoute;
        if (route != null && address != null) {
            // Only a duplicate address on the active route asks the user; a new address goes
            // straight to onPositive.
            if (route.isAddressOnRoute(address)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
                alertDialog.setTitle(RwApp.current.getString(R.string.routeConfirmStopDupe));

                alertDialog.setPositiveButton(R.string.txtAnswerYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositive();
                    }
                });

                alertDialog.setNegativeButton(R.string.txtAnswerNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNegative();
                    }
                });

                alertDialog.create();
                alertDialog.show();
            } else {
                callback.onPositive();
            }
        } else {
            callback.onNegative();
        }
    }

    /**
     * Detect if the address is already a saved location and ask the user to confirm;
     * otherwise call callback.onPositive() without asking.
     */
    public static void confirmAddSite(Context context, String address, final RwOnCompleted callback) {
        // The saved-site lookup is by address; an address with no match goes straight to
        // onPositive without a dialog.
        RwSite site = RwSite.getExistingLoc(address);
        if (site != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
            alertDialog.setTitle(RwApp.current.getString(R.string.routeConfirmSiteDupe));

            alertDialog.setPositiveButton(R.string.txtAnswerYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onPositive();
                }
            });

            alertDialog.setNegativeButton(R.string.txtAnswerNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onNegative();
                }
            });

            alertDialog.create();
            alertDialog.show();
        } else {
            callback.onPositive();
        }
    }

    public static void confirmGeocode(Activity context, final RwGeoResults geoResults, final RwGeocodePicker.OnComplete callback) {

        // With no results, an empty status gives the plain "no locations" text, while any status
        // is appended to the API error prefix so the user sees the service's reason.
        if (geoResults.getItems().size() == 0) {
            String msg;
            if (TextUtils.isEmpty(geoResults.getStatus())) {
                msg = RwApp.current.getString(R.string.geoNoLocationsFound);
            } else {
                msg = RwApp.current.getString(R.string.err_google_api_error_) + geoResults.getStatus();
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
            alertDialog.setTitle(R.string.geoLocateResults);
            alertDialog.setMessage(msg);

            alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The callback is optional here; when given, OK reports (false, null) so the
                    // caller knows nothing was picked.
                    if (callback != null) {
                        callback.onComplete(false, null);
                    }
                }
            });

            alertDialog.create();
            alertDialog.show();
        } else {
            // We found something! Show the popup picker.
            RwGeocodePicker.showResults(context, geoResults.getItems(), callback);
        }
    }


    private static void contactSupport(@NonNull final Activity context, @NonNull final String subject) {
        ParamUtil.validateParamNotNull(context);
        ParamUtil.validateParamNotNull(subject);

        // ACTION_SENDTO with a bare mailto: limits the choice to email apps; the recipient,
        // subject and body travel as extras.
        Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
        sendEmail.setData(Uri.parse("mailto:"));
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{RwConstants.SUPPORT_EMAIL});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendEmail.putExtra(Intent.EXTRA_TEXT, formatEmailTextMessage());

        // The missing-email text is handed to PackageUtil as the error message to use when the
        // intent cannot be launched.
        PackageUtil.launchIntentIfSafeWithErrorMessage(context, sendEmail, context.getString(R.string.missingEmailError));
    }

    public static void contactSupportFromHelp(@NonNull final Activity context) {
        ParamUtil.validateParamNotNull(context);
        // The help entry uses a fixed subject rather than a resource string.
        String subject = "Contact TalmeZa Support";
        contactSupport(context, subject);
    }

    public static void contactSupportFromInitialFeedback(@NonNull final Activity context, @StringRes int feedbackTitle) {
        ParamUtil.validateParamNotNull(context);

        // Subject is the feedback title resource, a space, then the chosen feedback item's text.
        String subject = context.getString(R.string.init_feedback_email_title) + " " + context.getString(feedbackTitle);
        contactSupport(context, subject);
    }

    public static void contactSupportFromRouteFeedback(@NonNull final Activity context, @NonNull final String routeName) {
        ParamUtil.validateParamNotNull(context);
        ParamUtil.validateParamNotNull(routeName);

        // The route name is joined to the title with no separator, so any space must come from the
        // resource text.
        String subject = context.getString(R.string.route_feedback_email_title) + routeName;
        contactSupport(context, subject);
    }

    // Copy the route with all stops, open it and show the route editor.
    public static RwRoute copyRoute(Activity context, RwRoute copyRoute) {

        // The copy is stored before it becomes the open route, so the editor opens on a saved
        // record.
        RwRoute route = copyRoute.copyWithAllStops();
        route.insertDeep();

        RwApp.current.setOpenRouteId(context, route._routeId);
        RwRouteEdit.show(context, route);
        return route;
    }

    /**
     * Create a new history for the site
     */
    public static RwHistory createHistory(RwSite site, RwHistory.HistTypes type) {

        // A null site gives null with nothing written.
        RwHistory newHist = null;
        if (site != null) {
            try {
                newHist = new RwHistory(site, type);
                // POST marks the history as new for sync; the history and the site are both
                // written notify-only and then one sync is requested.
                newHist._txn = RwProvider.HttpMethod.POST;
                newHist.insertLocal(RwTxn.getTxnNotifyOnly());

                site.updateLocal(RwTxn.getTxnNotifyOnly());
                RwTxn.sync();
            } catch (SQLiteConstraintException sqlExcpt) {
                String effMsg = "createHistory Constraint Vio: ";
                if (site._siteId != null) {
                    effMsg = "createHistory Constraint Vio:  " + site._siteId.toString();
                }
                RwLog.log(TAG, effMsg, sqlExcpt, 0);

            } catch (Exception ex) {
                RwLog.log(TAG, "createHistory", ex, 0);
            }
        }

        return newHist;
    }

    /**
     * @param context Activity to return to with result
     * @param route   Route object to insert
     * @return boolean success flag
     * Insert the route, open it and show the route editor
     */
    public static boolean createRoute(Activity context, RwRoute route) {

        // Returns false only when an exception is thrown, and the exception is dropped without
        // logging.
        boolean result = false;

        try {
            // The insert is DB-only, so this call neither notifies observers nor syncs; the editor
            // shown next works on the in-memory route.
            route.insertLocal(RwTxn.getTxnDbOnly());
            RwApp.current.setOpenRouteId(context, route._routeId);
            RwRouteEdit.show(context, route);
            result = true;
        } catch (Exception ex) {
            // ignore
        }

        return result;
    }

    /**
     * @param placeInfo create a stand-alone entity_site
     * @return RwSite new location, or null on failure
     */
    public static RwSite createSiteFromPlace(RwGeoResult placeInfo) {

        RwSite newLoc = null;

        try {
            // The site starts at the place's coordinates and takes the other known fields from the
            // geo result.
            RwSite loc = new RwSite(placeInfo.lat, placeInfo.lng);

            // Convert known values from the geo result to RwSite record
            loc.updateFrom(placeInfo);

            RwTxn txn = RwTxn.getTxnNotifyAndSync();
            long locRowId = loc.insertLocal(txn);
            // A new site is returned only when the insert gives a positive row id; otherwise, and
            // on any exception, the result is null.
            if (locRowId > 0) {
                newLoc = loc;
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "createSiteFromPlace", ex, 0);
        }

        return newLoc;
    }

    /**
     * Create & INSERT new stop based on place info
     *
     * @param route
     * @param placeInfo
     * @return RwStop if successful
     */
    public static RwStop createStopFromPlace(RwRoute route, RwGeoResult placeInfo, int nextSeq) {

        RwStop newStop = null;
        // This limit is checked against the given route, not the active one. With a maximum of
        // 100, a route with 100 stops is refused. route._stops must not be null, because the check
        // runs outside the try.
        int max = RwApp.current.getMaxStops();

        if (route == null || (route._stops.size() >= max)) {
            RwLog.log(TAG, "createStopFromPlace route issue: (null || over limit) ", 0);

        } else {
            try {
                LatLng hitLatLng;

                // fix the hit to align to the road
                RwGeoPort roadMatch = placeInfo.getPort(RwStop.PortTypes.Road);

                // A road-matched port wins over the place point, so the stop sits where a vehicle
                // can reach it.
                if (roadMatch != null) {
                    // use road-matched data
                    hitLatLng = new LatLng(roadMatch.lat, roadMatch.lng);
                } else {
                    hitLatLng = new LatLng(placeInfo.lat, placeInfo.lng);
                }

                // latlng, name & address
                RwStop stop = new RwStop(route, hitLatLng, placeInfo.name, placeInfo.address, placeInfo.phone, placeInfo.email);
                // The sequence comes from the caller; this method does not work out the next
                // position.
                stop._sequence = nextSeq;

                stop.updateFrom(placeInfo);

                RwTxn txn = RwTxn.getTxnNotifyAndSync();
                long stopRowId = stop.insertLocal(txn);
                // The stop joins the in-memory route only after a positive row id, which keeps
                // route._stops in step with the database.
                if (stopRowId > 0) {
                    newStop = stop;
                    route.addStop(newStop);
                }
            } catch (Exception e) {
                RwLog.log(TAG, "createStopFromPlace", e, 0);
            }
        }

        return newStop;
    }

    /**
     * Like createStopFromPlace, but from a bare point, and it returns only the new stop's id, or
     * null when the route is missing, full or the insert fails.
     */
    public static UUID createStopFromPoint(RwRoute route, LatLng hitLatLng, String nameText,
                                           String address, String phone, String email, int nextSeq) {

        UUID stopId = null;
        int max = RwApp.current.getMaxStops();

        if (route != null && route._stops.size() < max) {
            try {
                // latlng, name & address
                RwStop newStop = new RwStop(route, hitLatLng, nameText, address, phone, email);
                newStop._sequence = nextSeq;

                RwTxn txn = RwTxn.getTxnNotifyAndSync();
                long rowId = newStop.insertLocal(txn);
                if (rowId > 0) {

                    // Remember as the last stop
                    RwPrefUtils.setLastStop(newStop._stopId);

                    stopId = newStop._stopId;
                    route.addStop(newStop);
                    RwLog.logProgress(RwConstants.RwProgLevel.Searched);
                }
            } catch (Exception e) {
                RwLog.log(TAG, "createStopFromPoint", e, 0);
            }
        }

        return stopId;
    }

    /**
     * Simple Site -> Stop (automatic sequence based on current route)
     *
     * @param siteIn from map tap or clicking a location
     */
    public static RwStop createStopFromSite(RwTxn txn, RwRoute route, final RwSite siteIn) {
        // Delegates with no geo result, so the stop keeps the site's own position and name id.
        return createStopFromSite(txn, route, siteIn, null);
    }

    /**
     * Site -> Stop, optionally with name id and geo port info from a geo result
     *
     * @param inputSite       from map tap or clicking a location
     * @param autoRouteResult if not null, may have more info
     */
    public static RwStop createStopFromSite(RwTxn txn, RwRoute route, final RwSite inputSite, @Nullable RwGeoResult autoRouteResult) {

        RwStop stop = null;
        // The limit is checked on the active route through canAddToRoute, not on the route passed
        // in.
        if (RwCommands.canAddToRoute(1)) {
            // The sequence stays 0 unless the search preference asks to set the next sequence of
            // the given route.
            int sequence = 0;
            if (RwPrefUtils.getSearchPrefSetSequence()) {
                sequence = route.getNextStopSequence();
            }

            stop = new RwStop(route, inputSite);
            stop._sequence = sequence;

            // A geo result adds its name id and, when it has a road port, the port type and nav
            // point, so navigation aims at the road.
            if (autoRouteResult != null) {
                stop._nameId = autoRouteResult.nameId;

                // Copy the road port as the nav point
                RwGeoPort navPort = autoRouteResult.getPort(RwStop.PortTypes.Road);
                if (navPort != null) {
                    stop._portType = navPort.portType;
                    stop._navLat = navPort.lat;
                    stop._navLng = navPort.lng;
                }
            }

            // The caller's txn decides notify and sync; target passes DB-only and notifies
            // afterwards. The stop is returned whenever it was built, and only a positive row id
            // adds it to the route.
            long stopRowId = stop.insertLocal(txn);
            if (stopRowId > 0) {
                route.addStop(stop);
            }
        }

        return stop;
    }

    /**
     * Ask to delete the given histories if the user has delete access
     */
    public static boolean deleteHistory(Activity activity, final List<RwHistory> histList) {

        // The return value is always true and says nothing about deletion, which happens later in
        // the Yes handler, if at all.
        if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.History)) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
            alertDialog.setTitle(R.string.locDeleteSelectActivityTitle);
            alertDialog.setMessage(R.string.locDeleteSelectActivity);
            alertDialog.setNegativeButton(R.string.txtCancel, null);

            alertDialog.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {

                // Null entries are skipped; every other history is deleted DB-only, and one notify
                // and sync follows.
                for (RwHistory hist : histList) {
                    if (hist != null) {
                        hist.deleteLocal(RwTxn.getTxnDbOnly());
                    }
                }

                RwTxn.notifyAndSync(RwHistory.CONTENT_URI);
            });

            alertDialog.create();
            alertDialog.show();
        } else {
            // Without delete access the user only sees an access-denied dialog that points to the
            // dispatcher.
            AlertDialog.Builder alertDialog = RwApp.getSimpleDialogBuilder(activity,
                    RwApp.current.getString(R.string.txtAccessDenied),
                    RwApp.current.getString(R.string.txtContactDispatcher));
            alertDialog.setNeutralButton(R.string.txtGotIt, null);
            alertDialog.create();
            alertDialog.show();
        }

        return true;
    }

    /**
     * Same confirm-then-delete flow as deleteHistory, for routes, with null entries skipped and
     * one notify and sync on the route URI.
     */
    public static boolean deleteRoutes(Activity activity, final List<RwRoute> routeList) {

        if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Route)) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
            alertDialog.setTitle(R.string.locDeleteSelectRoutesTitle);
            alertDialog.setMessage(R.string.locDeleteSelectRoutes);
            alertDialog.setNegativeButton(R.string.txtCancel, null);

            alertDialog.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {

                for (RwRoute route : routeList) {
                    if (route != null) {
                        route.deleteLocal(RwTxn.getTxnDbOnly());
                    }
                }
                RwTxn.notifyAndSync(RwRoute.CONTENT_URI);
            });

            alertDialog.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder alertDialog = RwApp.getSimpleDialogBuilder(activity,
                    RwApp.current.getString(R.string.txtAccessDenied),
                    RwApp.current.getString(R.string.txtContactDispatcher));
            alertDialog.setNeutralButton(R.string.txtGotIt, null);
            alertDialog.create();
            alertDialog.show();
        }

        return true;
    }

    /**
     * Ask to delete the given schedules if the user has delete access
     */
    public static boolean deleteScheds(Activity activity, final List<RwSchedule> shareScheds) {

        if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.SharedSched)) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
            alertDialog.setTitle(R.string.locDeleteSelectScheduleTitle);
            alertDialog.setMessage(R.string.locDeleteSelectSchedule);
            alertDialog.setNegativeButton(R.string.txtCancel, null);

            // Unlike the history and route lists, entries here are not null-checked, so the list
            // must hold no nulls.
            alertDialog.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {

                for (RwSchedule shareSched : shareScheds) {
                    shareSched.deleteLocal(RwTxn.getTxnDbOnly());
                }

                RwTxn.notifyAndSync(RwSchedule.CONTENT_URI);
            });

            alertDialog.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder alertDialog = RwApp.getSimpleDialogBuilder(activity,
                    RwApp.current.getString(R.string.txtAccessDenied),
                    RwApp.current.getString(R.string.txtContactDispatcher));
            alertDialog.setNeutralButton(R.string.txtGotIt, null);
            alertDialog.create();
            alertDialog.show();
        }

        return true;
    }

    /**
     * A null site does nothing; otherwise deleteWithConfirm shows its own confirmation with the
     * delete-warning text and reports through the promise. The method always returns true.
     */
    public static boolean deleteSite(Context context, RwSite site, final RwOnCompleted promise) {

        if (site != null) {
            site.deleteWithConfirm(context,
                    context.getString(R.string.txtConfirmDelete),
                    context.getString(R.string.locDeleteWarning),
                    false, promise);
        }

        return true;
    }

    public static boolean deleteSites(Activity activity, final List<RwSite> deleteSites) {

        if (RwApp.current.hasDeleteAccess(RwConstants.RwEditTypes.Site)) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
            alertDialog.setTitle(R.string.locDeleteSelectLocsTitle);
            alertDialog.setMessage(R.string.locDeleteSelectLocs);
            alertDialog.setNegativeButton(R.string.txtCancel, null);

            // As with schedules, the site list must hold no nulls, since each entry is deleted
            // without a check.
            alertDialog.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {

                for (RwSite site : deleteSites) {
                    site.deleteLocal(RwTxn.getTxnDbOnly());
                }

                RwTxn.notifyAndSync(RwSite.CONTENT_URI);
            });

            alertDialog.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder alertDialog = RwApp.getSimpleDialogBuilder(activity,
                    RwApp.current.getString(R.string.txtAccessDenied),
                    RwApp.current.getString(R.string.txtContactDispatcher));
            alertDialog.setNeutralButton(R.string.txtGotIt, null);
            alertDialog.create();
            alertDialog.show();
        }

        return true;
    }

    /**
     * Shared end of every check-in path: saves the history, refreshes navigation notifications,
     * then shows the next stop or reports a finished route.
     */
    public static void doCheckIn(
            @NonNull final RwStop stopToCheckIn,
            @NonNull final UUID requestId,
            @Nullable final CheckinInfo checkInInfo) {
        ParamUtil.validateParamNotNull(stopToCheckIn);
        ParamUtil.validateParamNotNull(requestId);

        boolean success;
        // Check-in info adds signature and photo media and the user's notes; without it a plain
        // check-in with empty notes is saved.
        if (checkInInfo != null) {
            success = saveCheckInWithCheckinInfo(stopToCheckIn, checkInInfo, requestId.toString());
        } else {
            success = saveCheckIn(stopToCheckIn, requestId, "");
        }

        // Refresh the navigation notification if navigating
        if (RwApp.navigateStop != null) {
            RwGpsListener.updateNotification(stopToCheckIn);

            // The next stop after check-in may be changing too
            RwStop nextStop = RwApp.model.activeRoute.getNextStop(stopToCheckIn);
            if (nextStop != null) {
                RwGpsListener.updateNotification(nextStop);
            }
        }

        // The sequence is read after saving and used to find the next stop still to visit.
        int sequence = stopToCheckIn._sequence;

        // On success, show next stop popup or move camera...
        if (success) {
            RwStop popupStop = RwApp.model.activeRoute.findNextActiveStop(sequence);
            if (popupStop != null) {

                // The popup preference wins over moving the camera; with both off nothing happens.
                if (RwPrefUtils.getPopNextStop()) {
                    RwCommands.firePopNexStop(popupStop);
                } else if (RwPrefUtils.getMoveCameraOnCheckin()) {
                    RwCommands.moveCameraNextStop(popupStop);
                }

            } else if(RwApp.model.activeRoute.isComplete()){
                EventPublicationService.publish(
                        EventUtils.Companion.eventWithParamsForRoute(RwEventData.RwEventAction.ROUTE_COMPLETED,
                                RwApp.model.activeRoute,
                                RwApp.model.greedyTime
                        )
                );
                FeedbackUtils.gatherFeedbackRouteCompletedIfAppropriate(RwHome._current, RwApp.model.activeRoute,
                        RwApp.model.greedyTime);
            }
        } else {
            // A failed save is only logged; the user sees nothing from here.
            RwLog.log(TAG, "Check-in failed", 1);
        }
    }

    public static void editSearchResult(Activity activity, RwGeoResult rwGeoResult) {

        // Nothing opens unless the search preference to open the editor is on and the result has a
        // primary id.
        if (RwPrefUtils.getSearchPrefOpenEdit()) {

            UUID searchId = rwGeoResult.primaryId;
            if (searchId != null) {

                switch (rwGeoResult.getTargetType()) {
                    case StartPoint: {
                        RwRoute route = RwApp.model.activeRoute;
                        break;
                    }
                    // Site results open the site editor only when the saved site is still found;
                    // stops are looked up on the active route. Other target types open nothing.
                    case Site: {
                        RwSite site = RwSite.findSite(searchId);
                        if (site != null) {
                            RwSiteEdit.show(activity, site);
                        }
                        break;
                    }
                    case Stop: {
                        RwRoute route = RwApp.model.activeRoute;
                        if (route != null) {
                            RwStop stop = route.findStop(searchId);
                            if (stop != null) {
                                RwStopEdit.show(activity, stop);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public static void firePopNexStop(RwStop nextStop) {

        if (nextStop != null) {
            // The action string must match the one receivers register with LocalBroadcastManager,
            // since the broadcast stays in-process.
            final String action = "com.talmeza.android.data.RwConstants.ACTION_HighlightStop";

            Intent popup = new Intent(action);
            // A missing stop id is logged, and the broadcast still goes out without the "next"
            // extra.
            if (nextStop._stopId != null) {
                popup.putExtra("next", nextStop._stopId.toString());
            } else {
                RwLog.log(TAG, "nextStop._stopId firePopNexStop is null", 1);
            }
            LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(popup);
        }
    }

    private static String formatEmailTextMessage(){
        // Body lines hold the user id, the device id from the event-tracking provider and the
        // prompt text, each followed by a dashed line and a blank line.
        return "User id: " + RwPrefUtils.getUserId() + "\n------------------\n\n" +
                "Events id: " + RwApp.current.getAmplitudeDeviceIdProvider().getAmplitudeDeviceId() + "\n------------------\n\n" +
                RwApp.current.getString(R.string.enter_feedback_email) + "\n------------------\n\n";
    }

    /**
     * Maps each limit to its tracking value; TotalStops is reported as the optimization quota. A
     * new LimitType constant with no case here throws at runtime.
     */
    private static RwEventData.AccountLimitType getAccountLimitTrackingType(@NonNull final LimitType type) {

        switch (type) {
            case RouteSize:
                return RwEventData.AccountLimitType.ROUTE_MAX_STOPS_REACHED;

            case TotalStops:
                return RwEventData.AccountLimitType.OPTIMIZATION_QUOTA_REACHED;

            case TotalSearches:
                return RwEventData.AccountLimitType.SEARCH_LIMIT_REACHED;

            case DeviceCount:
                return RwEventData.AccountLimitType.LOGGED_IN_DEVICES_LIMIT_REACHED;

            default:
                throw new RuntimeException("failed to account for all enum types");
        }
    }

    /**
     * Ask the user to confirm an optimization when the active route is manually ordered or
     * the user wants to confirm optimizations; otherwise call callback.onPositive().
     * Calls callback.onNegative() when there is no active route.
     *
     * @param context
     * @param callback
     */
    public static void isOptIntended(Context context, final RwOnCompleted callback) {

        RwRoute route = RwApp.model.activeRoute;
        if (route != null) {

            // A manually ordered route always asks, with an explanatory message, because
            // optimizing replaces that order.
            if (route._isManualOrder) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
                alertDialog.setTitle(RwApp.current.getString(R.string.routeOptimizeConfirm));
                String msg = RwApp.current.getString(R.string.routeOptimizeConfirmMsg);

                // Each button publishes its tracking event before the callback runs.
                alertDialog.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {

                    EventPublicationService.publish(RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_MANUAL_ORDER_YES_CLICKED);

                    // The user confirmed, so drop the manual order
                    route._isManualOrder = false;
                    callback.onPositive();
                });

                alertDialog.setNegativeButton(R.string.txtAnswerNo, (dialog, which) -> {
                    EventPublicationService.publish(RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_MANUAL_ORDER_NO_CLICKED);
                    callback.onNegative();
                });

                alertDialog.setMessage(msg);
                alertDialog.create();
                alertDialog.show();

            } else if (RwPrefUtils.getUserConfimOpts()) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
                alertDialog.setTitle(RwApp.current.getString(R.string.routeOptimizeConfirm));

                alertDialog.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {

                    EventPublicationService.publish(RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_OPTIMIZATION_YES_CLICKED);

                    callback.onPositive();
                });

                alertDialog.setNegativeButton(R.string.txtAnswerNo, (dialog, which) -> {
                    EventPublicationService.publish(RwEventData.RwEventAction.ORDER_STOPS_CONFIRM_OPTIMIZATION_NO_CLICKED);
                    callback.onNegative();
                });

                alertDialog.create();
                alertDialog.show();

            } else {
                callback.onPositive();
            }
        } else {
            RwLog.log("BadState", "Optimization clicked with null route", 0);
            // This shouldn't happen, we had a null active route
            callback.onNegative();
        }
    }

    /**
     * Reverts a completed stop: it drops the history link and sets sequence, arrival and departure
     * times and the drive and idle times back to empty or zero, then saves with notify and sync. A
     * null stop gives false.
     */
    public static boolean markIncomplete(RwStop stop) {

        boolean result = false;
        if (stop != null) {
            stop._histId = null;
            stop._isComplete = false;
            stop._sequence = 0;
            stop._timeOfArr = null;
            stop._timeOfDep = null;
            stop._timeToDrive = 0;
            stop._timeToIdle = 0;

            RwTxn txn = RwTxn.getTxnNotifyAndSync();
            stop.updateLocal(txn);

            result = true;
        }

        return result;
    }

    private static void moveCameraNextStop(RwStop nextStop) {
        final String action = "com.talmeza.android.data.RwConstants.ACTION_MoveCameraNextStop";
        Intent moveCamera = new Intent(action);

        // The whole stop object goes into the extra, so RwStop must be a type Intent.putExtra
        // accepts, such as Parcelable or Serializable.
        moveCamera.putExtra("nextStop", nextStop);
        LocalBroadcastManager.getInstance(RwApp.current).sendBroadcast(moveCamera);
    }

    public static void openPlayStore(Activity context) {

        RwApp.current.targetActivity = "RwCommands";
        final String playProductUrl = RwConstants.PLAY_STORE_URL;
        // The store URL is logged before the browser launch.
        RwLog.log("RwCommands.openPlayStore", "URL: " + playProductUrl, 1);

        // Show in browser
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(playProductUrl));
        PackageUtil.launchIntentIfSafeWithErrorMessage(context, browser, context.getString(R.string.missingBrowserError));
    }

    public static void openPlaySubs(Activity context, String sku) {

        RwApp.current.targetActivity = "RwCommands";
        try {
            // For sku "abc" this gives ...subscriptions?sku=abc&package=com.talmeza.android. A
            // null sku is appended as the text "null".
            String playSubsUrl = "https://play.google.com/store/account/subscriptions?sku=";
            playSubsUrl += sku;
            playSubsUrl += "&package=";
            playSubsUrl += "com.talmeza.android";

            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playSubsUrl));
            // Launch errors, such as no activity to handle the URL, are logged under the
            // openPlayStore tag.
            context.startActivity(storeIntent);

        } catch (Exception ex) {
            RwLog.log("RwCommands.openPlayStore", "Unhandled: " + ex.toString(), 0);
        }
    }

    /**
     * Ask the user to accept or reject an assigned route and send the response.
     */
    public static void promptRouteAccept(Context context, RwRoute newRoute, final RwPromise promise) {
        final UUID routeId = newRoute._routeId;
        // The title puts the route name into the assigned-route text with Locale.US.
        final String msg = String.format(Locale.US, RwApp.current.getString(R.string.txtAssignedRoute), newRoute._name);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
        dialog.setTitle(msg);
        dialog.setMessage(R.string.txtAssignRequest);

        dialog.setPositiveButton(R.string.txtAssignAccept, (dialog12, which) -> {
            RwAssignment assign = new RwAssignment(routeId, RwPrefUtils.getUserId(), RwAssignCode.Assigned);

            // The promise reports the user's choice, not the outcome of sending it: Accept always
            // gives (true, 200) and Reject (false, 200), whatever assignResponse returns.
            assignResponse(newRoute, assign, (isOk, httpStat) ->
                    promise.onComplete(true, 200));
        });

        dialog.setNegativeButton(R.string.txtAssignReject, (dialog1, which) -> {
            RwAssignment assign = new RwAssignment(routeId, RwPrefUtils.getUserId(), RwAssignCode.Rejected);
            assignResponse(newRoute, assign, (isOk, httpStat) ->
                    promise.onComplete(false, 200));
        });

        dialog.create();
        dialog.show();
    }

    public static boolean removeSchedule(RwStop stop) {

        boolean result = false;
        if (stop != null) {
            // Delete the schedule when it is a one-time schedule
            if (stop._schedId != null) {
                RwSchedule schedule = stop.getMultiSchedule();
                if (schedule != null && schedule._schedType == RwSchedule.SchedTypes.OneTime) {
                    schedule.deleteLocal(RwTxn.getTxnDbOnly());
                }
            }

            // Priority, the open and close window and the violation count are reset; the route is
            // marked dirty so its order is worked out again.
            stop._priority = 0;
            stop._openTime = 0;
            stop._closeTime = 0;
            stop._schedId = null;
            stop._violations = 0;
            stop.markRouteDirty();

            RwTxn txn = RwTxn.getTxnNotifyAndSync();
            stop.updateLocal(txn);

            result = true;
        }

        return result;
    }


    /**
     * @param stopToRemove
     * @return true if route and stop are not null and delete was successful.
     */
    public static boolean removeStop(RwRoute route, RwStop stopToRemove) {

        boolean result = false;

        if (stopToRemove != null && route != null) {
            // Nothing else changes unless the database reports a deleted row; with zero rows the
            // result is false.
            long rowsAffected = stopToRemove.deleteLocal(RwTxn.getTxnNotifyOnly());
            if (rowsAffected > 0) {

                // The route's path is cleared because it ran through the removed stop.
                route.invalidatePath(RwTxn.getTxnNotifyOnly());

                RwStop nukeStop = null;
                // The in-memory copy is found by id, not by reference, because the list may hold a
                // different instance; every stop in the list must have a non-null id.
                for (RwStop stop : route._stops) {
                    if (stop._stopId.equals(stopToRemove._stopId)) {
                        nukeStop = stop;
                        break;
                    }
                }

                if (nukeStop != null) {
                    route._stops.remove(nukeStop);
                }

                // One sync follows the delete and the path change, both of which were written
                // notify-only.
                RwTxn.sync();

                result = true;
            }
        }

        return result;
    }


    /**
     * Log and track a Google Maps problem and tell the user.
     *
     * @param inputEx
     * @return true
     */
    public static boolean reportNoGmaps(Context context, DialogInterface.OnClickListener callback, final String inputEx) {

        // Logs the problem, tracks it with the caller's detail string and tells the user with a
        // long toast.
        RwLog.log(TAG, "G-Maps Problem ", 1);
        RwApp.current.trackEvent("Problem", "No GMAPS", inputEx, context);

        Toast.makeText(context, RwApp.current.getString(R.string.err_gmaps_problem), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Log and track a Google Play services problem and show it to the user.
     *
     * @param errorCode
     * @param inputEx
     * @return true
     */
    public static boolean reportNoPlay(Context context,
                                       DialogInterface.OnClickListener callback, int errorCode, final String inputEx) {

        String fromCode;
        // The code is turned into a readable name for the log, the tracking event and the dialog;
        // codes not listed become "Unknown Error".
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                fromCode = "SERVICE_MISSING";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                fromCode = "SERVICE_VERSION_UPDATE_REQUIRED";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                fromCode = "SERVICE_DISABLED";
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                fromCode = "SIGN_IN_REQUIRED";
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                fromCode = "INVALID_ACCOUNT";
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                fromCode = "RESOLUTION_REQUIRED";
                break;
            case ConnectionResult.NETWORK_ERROR:
                fromCode = "NETWORK_ERROR";
                break;
            case ConnectionResult.INTERNAL_ERROR:
                fromCode = "INTERNAL_ERROR";
                break;
            case ConnectionResult.SERVICE_INVALID:
                fromCode = "SERVICE_INVALID";
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                fromCode = "DEVELOPER_ERROR";
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                fromCode = "LICENSE_CHECK_FAILED";
                break;
            case 12: // ConnectionResult.DATE_INVALID, which play-services-base no longer declares
                fromCode = "DATE_INVALID";
                break;
            default:
                fromCode = "Unknown Error";
                break;
        }

        RwLog.log(TAG, "G-Play Problem: " + fromCode, 1);

        RwApp.current.trackEvent("Problem", "No GPlay", fromCode, 0L, inputEx, context);

        String localTxt = RwApp.current.getString(R.string.err_gplay_problem);
        // The resource text must hold one format slot for the name, which fills it with the
        // default locale.
        String fullTxt = String.format(Locale.getDefault(), localTxt, fromCode);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
        alertDialog.setTitle(RwApp.current.getString(R.string.errTitle_configErr));
        alertDialog.setIcon(R.drawable.ic_action_warning);
        alertDialog.setNeutralButton(android.R.string.ok, null);

        alertDialog.setMessage(fullTxt);
        alertDialog.create();
        alertDialog.show();

        return true;
    }

    private static boolean saveCheckIn(@NonNull final RwStop checkedInStop, @NonNull final UUID requestId, String notes) {
        ParamUtil.validateParamNotNull(checkedInStop);
        ParamUtil.validateParamNotNull(requestId);

        // The history carries the request id, which links it to any media made for the same
        // check-in.
        RwEntity histEntity = new RwHistory(checkedInStop, RwHistory.HistTypes.CheckIn, requestId, notes);

        boolean success = false;
        try {
            RwProvider.HttpMethod txn = RwProvider.HttpMethod.POST;
            histEntity._txn = txn;

            long rowId = histEntity.insertLocal(RwTxn.getTxnNotifyOnly());
            // A positive row id counts as success; the new history also goes into the in-memory
            // list when that list is loaded, so screens see it before the next reload.
            if (rowId > 0) {
                if (RwApp.model.hists != null) {
                    RwApp.model.hists.add((RwHistory) histEntity);
                }

                success = true;
                RwApp.syncRequest();
                success = true;
            }
        } catch (SQLiteConstraintException sqlExcpt) {
            String stopName = checkedInStop != null && checkedInStop._stopId != null ? checkedInStop._stopId.toString() : "null";
            String locName = checkedInStop != null && checkedInStop._siteId != null ? checkedInStop._siteId.toString() : "null";

            RwLog.log(TAG, String.format("createHistory fk vio: \nStopId: %1$s \nLocId: %2$s", stopName, locName), sqlExcpt, 0);
        }

        return success;
    }

    public static boolean saveCheckInWithCheckinInfo(@NonNull final RwStop checkedInStop, @NonNull final CheckinInfo checkinInfo, @NonNull final String requestId) {
        ParamUtil.validateParamsNotNull(checkedInStop, checkinInfo, requestId);

        // A signature record is made only when there is a signature id; each photo id gets its own
        // record, all tagged with the same request id.
        if(checkinInfo.getSignatureId() != null) {
            RwCoreMedia signature = new RwCoreMedia(checkinInfo.getSignatureId(), RwCoreMedia.ConfType.Signature, requestId, RwCoreMedia.MediaType.Image);
            signature.createCoreMedia();
        }

        for(String photoId : checkinInfo.getPhotosIds()){
            RwCoreMedia photo = new RwCoreMedia(photoId, RwCoreMedia.ConfType.Photo, requestId, RwCoreMedia.MediaType.Image);
            photo.createCoreMedia();
        }

        // The media records are written before the history, and UUID.fromString throws
        // IllegalArgumentException when requestId is not a UUID string.
        return saveCheckIn(checkedInStop, UUID.fromString(requestId), checkinInfo.getNotes());
    }

    /**
     * Share the location through Glympse.
     *
     * @param senderName
     * @param destination
     * @param message
     */
    public static void sendGlympse(Activity context, String senderName, String destination,
                                   Location location, String message) {

        // A null or empty destination only shows a toast.
        if (destination == null || destination.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.err_no_phone), Toast.LENGTH_SHORT).show();
        } else {
            try {

                // Both JSON payloads are formatted with Locale.US, so the %f coordinates use a
                // decimal point and six decimals, whatever the device locale.
                final String recipients = String.format(Locale.US,
                        "{\"type\": \"sms\", \"brand\": \"Road Warrior\", \"address\": \"%1$s\" }",
                        destination);
                final String glympseDest = String.format(Locale.US,
                        "{\"name\": \"%s\", \"latitude\": %f, \"longitude\": %f  }",
                        senderName, location.getLatitude(), location.getLongitude());

                final String actionName = "com.glympse.android.intent.CREATE";
                Intent glympseIntent = new Intent(actionName);

                glympseIntent.putExtra("source", "com.talmeza.android");
                // The share lasts 15 minutes, given as 15 × 60 × 1000 = 900000 milliseconds.
                glympseIntent.putExtra("duration", 15L * 60L * 1000L);
                glympseIntent.putExtra("recipients", recipients);
                glympseIntent.putExtra("message", message);
                // setPackage sends the intent to one app only; if that app is missing,
                // startActivity throws and the error is logged and dropped. The location must not
                // be null.
                glympseIntent.setPackage("com.glympse.android.glympse");

                glympseIntent.putExtra("initial_nickname", "road warrior");
                glympseIntent.putExtra("initial_avatar", "http://assets.example/content/images/rw_logo.png");

                glympseIntent.putExtra("destination", glympseDest);

                context.startActivity(glympseIntent);
            } catch (Exception e) {
                RwLog.log(TAG, "sendText", e, 0);
            }
        }
    }

    public static void sendText(Activity context, RwSite site, String destination) {

        if (destination == null || destination.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.err_no_phone), Toast.LENGTH_SHORT).show();
        } else {
            try {

                // The Text history is written before the permission check, so it is recorded even
                // when no message screen opens.
                if (site != null) {
                    createHistory(site, RwHistory.HistTypes.Text);
                }

                // The messaging screen opens only when checkPermission returns true.
                if (RwAppUtils.checkPermission(context,
                        "android.permission.READ_CONTACTS",
                        1,
                        context.getString(R.string.permExplainContact))) {

                    // Create the intent.
                    RwApp.current.targetActivity = "RwCommands";

                    final String prefix = "sms:";
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + destination));
                    context.startActivity(smsIntent);
                } else {
                    // Otherwise the site id and number are saved in the preferences so they are
                    // kept after this call.
                    if (site != null) {
                        RwPrefUtils.setLastSite(site._siteId);
                        RwPrefUtils.setLastPhoneNumber(destination);
                    }
                }
            } catch (Exception e) {
                RwLog.log(TAG, "sendText", e, 0);
            }
        }
    }

    public static boolean shareRoute(Activity activity, RwRoute route) {

        boolean result = false;
        try {
            // The route is reloaded by id, so the shared text shows the stored data and not
            // unsaved edits; a missing route ends in the catch and gives false.
            RwRoute dbRoute = RwRoute.getRoute(route._routeId);
            String routeName = dbRoute._name;
            String rtText = dbRoute.toShareString();
            RwLog.log("RwCommands.shareRoute", "shareRoute: " + routeName, 2);

            // A plain-text ACTION_SEND with the route name as subject, started directly with no
            // chooser.
            Intent action = new Intent();
            action.setAction(Intent.ACTION_SEND);
            action.putExtra(Intent.EXTRA_REFERRER, "TalmeZa");
            action.putExtra(Intent.EXTRA_SUBJECT, routeName);
            action.putExtra(Intent.EXTRA_TEXT, rtText);
            action.setType("text/plain");
            activity.startActivity(action);

            result = true;
        } catch (Exception intEx) {
            RwLog.log(TAG, "shareRoute failed", intEx, 0);
        }

        return result;
    }

    public static void showBlogAccountHelp(Activity activity) {

        RwApp.current.targetActivity = "RwCommands";
        // The account help page opens through PackageUtil with the missing-browser message.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.accountUrl));
        PackageUtil.launchIntentIfSafeWithErrorMessage(activity, browser, activity.getString(R.string.missingBrowserError));
    }

    /**
     * Logs the problem, then shows the shared limit dialog for the device count.
     */
    public static void showDialogDeviceCountLimit(Activity context) {
        RwLog.log(TAG, "Problem - Exceeded Device Count", 1);
        showDialogLimit(context, LimitType.DeviceCount);
    }

    private static void showDialogLimit(final Activity context, final LimitType limit) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.RwAlertDialogTheme);
        dialog.setTitle(R.string.accountLimitTitle);
        // The message starts as the Pro text and is then chosen by account type and limit.
        int msg = R.string.accountLimitPro;

        // Pro accounts only get OK. Basic accounts get Yes, which opens the paywall tagged as
        // coming from this dialog. Example: a Basic account at its search limit sees the
        // upgrade-confirm text.
        if (RwPrefUtils.getIsPro()) {
            switch (limit) {
                case RouteSize:
                    msg = R.string.accountLimitPro;
                    break;
                case TotalStops:
                    msg = R.string.accountLimitNodesPro;
                    break;
                case TotalSearches:
                    msg = R.string.accountLimitPro;
                    break;
                case DeviceCount:
                    msg = R.string.accountLimitPro;
                    break;
            }
            dialog.setNeutralButton(android.R.string.ok, null);

        } else {
            switch (limit) {
                case RouteSize:
                    msg = R.string.accountLimitBasic;
                    break;
                case TotalStops:
                    msg = R.string.accountLimitNodesBasic;
                    break;
                case TotalSearches:
                    msg = R.string.accountUpgradeConfirm;
                    break;
                case DeviceCount:
                    msg = R.string.accountUpgradeConfirm;
                    break;
            }
            dialog.setPositiveButton(R.string.txtAnswerYes, (dialog1, which) ->
                PaywallScreen.Companion.show(context, RwEventData.UpgradePageSource.ACCOUNT_LIMIT_DIALOG)
            );
            dialog.setNegativeButton(R.string.txtAnswerNo, null);
        }

        String detail;
        // DeviceCount always shows the over-device-limit text, whatever message the switches
        // chose.
        if (limit == LimitType.DeviceCount) {
            detail = RwApp.current.getString(R.string.err_SC_OverDeviceLimit);
        } else {
            detail = RwApp.current.getString(msg);
        }

        dialog.setMessage(detail);
        dialog.create();
        dialog.show();

        // The dialog is tracked with its limit type after it is shown.
        EventPublicationService.publish(
                new TrackingEvent.Builder(RwEventData.RwEventAction.ACCOUNT_LIMIT_DIALOG_SHOWN)
                        .data(RwEventData.RwEventParam.ACCOUNT_LIMIT_TYPE, getAccountLimitTrackingType(limit))
        );
    }

    /**
     * Logs the exceeded route size, then shows the shared limit dialog.
     */
    public static void showDialogRouteSizeLimit(Activity context) {
        RwLog.log(TAG, "Problem - Exceeded Route Size", 1);
        showDialogLimit(context, LimitType.RouteSize);
    }

    public static void showDialogSearchLimit(Activity context) {
        RwLog.log(TAG, "Problem - Exceeded Search Limit", 1);
        showDialogLimit(context, LimitType.TotalSearches);
    }

    public static void showDialogStopsQuotaLimit(Activity context) {
        RwLog.log(TAG, "Problem - Exceeded Stop Limit", 1);
        showDialogLimit(context, LimitType.TotalStops);
    }

    public static void showHelpGuide(Activity context) {

        RwApp.current.targetActivity = "RwCommands";
        // The support guide opens through PackageUtil with the missing-browser message.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.supportRwUrl));

        PackageUtil.launchIntentIfSafeWithErrorMessage(context, browser, context.getString(R.string.missingBrowserError));
    }

    /**
     * Opens the supportAppleUrl page through PackageUtil with the missing-browser message.
     */
    public static void showManageApple(Activity activity) {
        RwApp.current.targetActivity = "RwCommands";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.supportAppleUrl));
        PackageUtil.launchIntentIfSafeWithErrorMessage(activity, intent, activity.getString(R.string.missingBrowserError));
    }

    public static void showNavHelp(Activity activity) {
        RwApp.current.targetActivity = "RwCommands";
        // Opens the navigation help page the same way, with the missing-browser message.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.navigationUrl));
        PackageUtil.launchIntentIfSafeWithErrorMessage(activity, intent, activity.getString(R.string.missingBrowserError));
    }

    /**
     * @param context
     * @param url
     * Open the notification link
     */
    public static void showNotify(Activity context, String url) {

        RwApp.current.targetActivity = "RwCommands";
        // Unlike the PackageUtil launches, this starts the activity directly, so a URL no app can
        // handle throws ActivityNotFoundException to the caller.
        Intent notifyLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(notifyLink);
    }

    public static void showPrivacyPolicy(Activity context) {
        RwApp.current.targetActivity = "RwCommands";
        // Also started directly, so no browser means an exception for the caller.
        Intent wiki = new Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.privacyPolicyUrl));
        context.startActivity(wiki);
    }

    public static void showWhatsNew(Activity context) {
        RwApp.current.targetActivity = "RwCommands";
        // Opens the what's-new page through PackageUtil with the missing-browser message.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(RwConstants.whatsNewUrl));

        PackageUtil.launchIntentIfSafeWithErrorMessage(context, browser, context.getString(R.string.missingBrowserError));
    }

    /**
     * Add the site as a stop on the route, unless it is already a planned stop or the route is full.
     *
     * @param context
     * @param stopLoc site to add
     */
    public static RwStop target(Context context, RwRoute targetRoute, RwSite stopLoc) {

        RwStop targetStop = null;
        // The room check uses the active route, while the stop goes onto targetRoute, so the two
        // are expected to be the same route.
        if (canAddToRoute(1)) {

            // A site that is already a planned stop is refused with an error dialog and the result
            // is null.
            if (targetRoute.isTargeted(stopLoc)) {

                // tell the user why the site was not added
                String msg = RwApp.current.getString(R.string.err_already_a_planned_stop);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.errTitle_route_problem);
                alertDialog.setIcon(R.drawable.icg_location_place);
                alertDialog.setMessage(msg);
                alertDialog.setNeutralButton(android.R.string.ok, null);

                alertDialog.create();
                alertDialog.show();

            } else {

                // The stop is inserted DB-only and observers are notified just once after it,
                // below.
                RwTxn txn = RwTxn.getTxnDbOnly();
                RwStop newStop = createStopFromSite(txn, targetRoute, stopLoc);

                if (newStop != null) {

                    String msg = RwApp.current.getString(R.string.routeStopAdded);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                    // Fetch place details for the stop when the site has a name id
                    if (stopLoc._nameId > 0) {

                        RwGeoResult geoBack = new RwGeoResult();
                        geoBack.nameId = stopLoc._nameId;

                        RwTaskPlaceInfo.getResult(geoBack, (isOk, httpStat, routePlace) -> {

                            if (isOk) {
                                newStop.updateFrom(routePlace);
                                newStop.updateLocal(txn);
                            }
                        });
                    }

                    // Notification and sync happen at once, without waiting for place details.
                    RwTxn.notifyAndSync(newStop.getContentUri());
                    targetStop = newStop;
                }
            }

        } else {
            // When the route is full, the context must be an RwHome, because it is cast before the
            // limit dialog opens.
            RwCommands.showDialogRouteSizeLimit((RwHome) context);
        }

        return targetStop;
    }

    /**
     * Kinds of account limit; each constant needs a case in getAccountLimitTrackingType, and
     * showDialogLimit keeps its default Pro text for any constant it does not list.
     */
    enum LimitType {
        RouteSize,
        TotalStops,
        TotalSearches,
        DeviceCount,
    }
}
