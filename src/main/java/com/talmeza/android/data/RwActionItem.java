/*
 * Turns each RwActionType into a menu entry and runs it when it is clicked. getActionItem gives
 * each type an icon and a label. For every type it handles, actionClick first publishes a tracking
 * event for the pin through publishPinEvent, then calls into the pin, RwCommands, a picker or a
 * screen. The active route is read from RwApp.model for the mark, drop and site-add cases. Several
 * cases cast the activity to RwHome, so the menu must be shown from that activity.
 */
package com.talmeza.android.data;

import android.app.Activity;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwTxn;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.RwSearchScreen;
import com.talmeza.android.ui.RwSiteHistList;
import com.talmeza.android.ui.RwSiteHoursList;
import com.talmeza.android.ui.pickers.RwDropPicker;
import com.talmeza.android.ui.pickers.RwLocationPicker;
import com.talmeza.android.ui.pickers.RwSchedPicker;
import com.talmeza.android.utils.RwNavUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RwActionItem {
    static final String TAG = "RwActionItem";

    public RwActionType actType;
    /**
     * Drawable resource id for the menu entry. getActionItem has a case for every RwActionType, so
     * this stays 0 only for None.
     */
    public int imageId = 0;
    /**
     * Menu label. It stays null for None, and for SchedRemove and StopDropStopRemove when no pin
     * is given.
     */
    public String displayText = null;

    /**
     * Runs the action picked from a pin's menu and publishes its tracking event before acting.
     * Types with no case here, None and all the Multi values, publish nothing and do nothing.
     * SiteView and StopView check pin for null before reading it, but many other cases read pin
     * fields directly, so they need a non-null pin.
     */
    public static boolean actionClick(Activity activity, RwActionType actionType, RwPin pin) {
        boolean requiredConfirm = false;

        // Read once at entry and shared by the mark, unmark, drop-remove and site-add cases, so
        // all of them see the same route for the whole click.
        RwRoute route = RwApp.model.activeRoute;

        switch (actionType) {

            // action: site view
            case SiteView:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_VIEW_FAVORITE_CLICKED);
                // The cast runs before any site lookup, so a non-RwHome activity fails here even
                // when no site would have been found.
                RwHome currentActivity = (RwHome)activity;
                UUID siteId = null;
                if (pin != null && pin.hist != null && pin.hist._siteId != null) {
                    siteId = pin.hist._siteId;
                }
                // The stop's site id is checked second, so it wins over the history's. A pin with
                // a history for site A and a stop for site B opens site B.
                if (pin != null && pin.stop != null && pin.stop._siteId != null) {
                    siteId = pin.stop._siteId;
                }
                if (siteId != null) {
                    RwSite site = RwApp.model.getSiteById(siteId);
                    if (site != null) {
                        // Wraps the resolved site in a fresh pin and hands it to the home
                        // activity's displayPinActions with the current active route. The result
                        // is a menu for the site itself, not for the stop or history entry that
                        // was clicked.
                        RwPin p2 = new RwPin(site, null);
                        currentActivity.displayPinActions(p2, RwApp.model.activeRoute, null);
                    }
                }
                break;

            // action: site view history
            case SiteViewHistory:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_VIEW_HISTORY_CLICKED);
                // Only pin.site is null-checked here. When there is no site, nothing is shown
                // after the event has already been published.
                if (pin.site != null)  RwSiteHistList.show(activity, pin.site);
                break;

            // action: site hours view
            case SiteViewAvail:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_MANAGE_HOURS_CLICKED);
                if (pin.site != null)  RwSiteHoursList.show(activity, pin.site);
                break;

            // action: site relocation map pin
            case SiteRelocate:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_VIEW_RELOCATE_MAP_PIN_CLICKED);
                if (pin.site != null) RwLocationPicker.show(activity, pin.site);
                break;

            // action: stop view
            case StopView:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_VIEW_CLICKED);
                // Only a history entry leads to a stop view. Its stop id is resolved through
                // RwStop.getStopById, and if that finds nothing the click does nothing more.
                if (pin != null && pin.hist != null && pin.hist._stopId != null) {
                    RwStop stop = RwStop.getStopById(pin.hist._stopId);
                    if (stop != null) {
                        RwPin p2 = new RwPin(stop, null);
                        ((RwHome) activity).displayPinActions(p2, RwApp.model.activeRoute, null);
                    }
                }
                break;

            // action: save stop as a favorite site
            case StopFavorite:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_ADD_FAVORITE_CLICKED);
                RwCommands.addNewSite(activity, pin, pin.stop, true);
                break;

            // action: stop add schedule
            case SchedAdd:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_ADD_SCHED_CLICKED);
                // The single stop goes into a one-element list stored on
                // RwApp.current.pendingStops before RwSchedPicker.show is called, so the list is
                // in place when the picker opens.
                RwStop stop = pin.stop;
                if (stop != null) {
                    List<RwStop> stops = new ArrayList<RwStop>();
                    stops.add(stop);
                    RwApp.current.pendingStops = stops;
                    RwSchedPicker.show(activity);
                }
                break;

            case SchedRemove:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_REMOVE_SCHED_CLICKED);
                pin.removeSchedule();
                break;

            // action: attach a drop stop
            case StopDropStopAdd:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_DROP_STOP_ADD_CLICKED);
                // Declared final so the picker callback below can capture it.
                final RwStop thisStop = pin.stop;
                if (thisStop != null) {
                    RwRoute r1 = RwApp.model.activeRoute;
                    if (r1 != null) {
                        // Drop candidates come from the active route for this stop's id. The
                        // picker opens only when there is at least one candidate, so an empty or
                        // null list ends the click silently.
                        List<RwStop> stops = r1.getDropCandidates(thisStop._stopId);
                        if (stops != null && stops.size() > 0) {
                            RwDropPicker.show(activity, stops, thisStop, (picker, isBack, stopAttached) -> {
                                // A drop is attached only when the picker reports isBack together
                                // with a chosen stop. addDrop runs before updateLocal so the saved
                                // stop already holds the new drop id, and the transaction from
                                // getTxnNotifyAndSync carries the change.
                                if (stopAttached != null && isBack) {
                                    thisStop.addDrop(stopAttached._stopId.toString());
                                    thisStop.updateLocal(RwTxn.getTxnNotifyAndSync());
                                }
                            });
                        }
                    }
                }
                break;

            case StopDropStopRemove:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_DROP_STOP_REMOVE_CLICKED);
                if (pin.stop != null) {
                    // Without an active route the removal is skipped with no log entry, unlike the
                    // mark cases below.
                    if (route != null)  pin.removeDropStop(route);
                }
                break;

            // action: checkin
            case StopCheckInSpot:
            // StopCheckInSpot and StopCheckIn share one path. The event records the three check-in
            // preferences, and SPOTLIGHT_ENABLED is true only for the Spot variant.
            case StopCheckIn:
                TrackingEvent.Builder builder = new TrackingEvent.Builder(RwEventData.RwEventAction.STOP_ACTION_PICKER_CHECK_IN_CLICKED);
                builder.data(RwEventData.RwEventParam.PROMPT_CHECKIN_ENABLED, RwPrefUtils.shouldPromptCheckIn())
                        .data(RwEventData.RwEventParam.MOVE_CAMERA_NEXT_ENABLED, RwPrefUtils.getMoveCameraOnCheckin())
                        .data(RwEventData.RwEventParam.POP_NEXT_ENABLED, RwPrefUtils.getPopNextStop())
                        .data(RwEventData.RwEventParam.SPOTLIGHT_ENABLED, actionType == RwActionType.StopCheckInSpot);
                publishPinEvent(activity, pin, builder);

                // The event is published before checkIn, so it is sent even when checkIn refuses
                // because there is no active route.
                checkIn(pin, activity);
                break;

            case StopGlympse:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_GLYMPSE_CLICKED);
                pin.sendGlympse(activity);
                break;

            case StopRestore:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_RESTORE_CLICKED);
                pin.markRestore();
                break;

            case StopNavigateSpot:
            // Same pattern as check-in: both navigate types send one event, and SPOTLIGHT_ENABLED
            // is true only for StopNavigateSpot.
            case StopNavigate:
                TrackingEvent.Builder navNextBuilder = new TrackingEvent.Builder(RwEventData.RwEventAction.STOP_ACTION_PICKER_NAVIGATE_CLICKED);
                navNextBuilder.data(RwEventData.RwEventParam.SPOTLIGHT_ENABLED, actionType == RwActionType.StopNavigateSpot);
                publishPinEvent(activity, pin, navNextBuilder);
                pin.navigate(activity);
                break;

            // action: route mark first
            case RouteMarkFirst:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_MARK_FIRST_CLICKED);
                // Marking first needs the active route. Without one, only a log line is written
                // after the event.
                if (route != null) {
                    pin.markFirst(route);
                }
                else {
                    RwLog.log(TAG, "Bad state: Route is null, mark first", 0);
                }
                break;

            // action: unmark first
            case RouteUnMarkFirst:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_UNMARK_FIRST_CLICKED);
                // Unmarking first and unmarking final both fall back to markBasic, which resets
                // the pin on the route whichever mark it had.
                markBasic(pin, route);
                break;

            // action: mark final
            case RouteMarkFinal:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_MARK_FINAL_CLICKED);
                if (route != null) {
                    pin.markFinal(route);
                }
                else {
                    RwLog.log(TAG, "Bad state: Route is null, mark final", 0);
                }
                break;

            // action: clear mark final
            case RouteUnMarkFinal:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_UNMARK_FINAL_CLICKED);
                markBasic(pin, route);
                break;

            // action: share route
            case RouteShare:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_SHARE_CLICKED);
                RwCommands.shareRoute(activity, pin.route);
                break;

            // action: copy route
            case RouteCopy:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_COPY_CLICKED);
                RwCommands.copyRoute(activity, pin.route);
                break;

            // action: copy route and open
            case RouteCopyAndOpen:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_COPY_AND_OPEN_CLICKED);
                RwCommands.copyRoute(activity, pin.route);
                break;

            // action: open route in the planner
            case RouteOpenInPlanner:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_OPEN_IN_PLANNER_CLICKED);
                // Stores pin.route's id as the open route on RwApp.current before switching the
                // home activity to the planner.
                RwApp.current.setOpenRouteId(activity, pin.route._routeId);
                ((RwHome) activity).showPlanner();
                break;

            // action: display active route in the planner
            case RouteDisplay:
                // Unlike RouteOpenInPlanner, this switches to the planner without changing the
                // stored open route id.
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_DISPLAY_CLICKED);
                ((RwHome) activity).showPlanner();
                break;

            // action: change start point
            case RouteUpdateStart:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_UPDATE_START_CLICKED);
                // The pin is used only for the event. The search screen opens in StartPoint mode.
                RwSearchScreen.show(activity, RwConstants.RwSearchTypes.StartPoint);
                break;

            // action: start navigation
            case RouteNavToStart:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.ROUTE_ACTION_PICKER_NAVIGATE_CLICKED);
                // Navigates using pin.route and null as the third argument.
                RwNavUtils.navigateTo(activity, pin.route, null);
                break;

            // action: action phone
            case ActionCallPhone:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_CALL_PHONE_CLICKED);
                pin.callPhone(activity);
                break;

            // action: send text
            case ActionSendText:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.STOP_ACTION_PICKER_SEND_TEXT_CLICKED);
                pin.sendText(activity);
                break;

            // modifying from a site
            case StopFromSiteAdd:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_ADD_TO_ROUTE_CLICKED);
                // Passes the active route as read at entry, which may be null.
                pin.target(activity, route);
                break;
            case StopFromSiteRemove:
                publishPinEvent(activity, pin, RwEventData.RwEventAction.FAVORITE_ACTION_PICKER_REMOVE_FROM_ROUTE_CLICKED);
                pin.removeStop(activity);
                break;
        }
        return requiredConfirm;
    }


    /**
     * Reads RwApp.model.activeRoute again instead of using the value actionClick captured, then
     * checks in only when a route is active.
     */
    private static void checkIn(RwPin pin, Activity activity) {
        if (RwApp.model.activeRoute != null) {
            pin.checkIn(activity);
        } else {
            RwLog.log(TAG, "Bad state: Route is null, check in", 0);
        }
    }

    /**
     * Builds the presentation for one action type. The label is resolved through
     * RwApp.current.getString, so it follows the app's current resources. Only SchedRemove and
     * StopDropStopRemove take their label from the pin, and a null pin leaves their text null. The
     * Spot variants get the same icon and text as their plain types, so only isSpotlight tells
     * them apart.
     */
    public static RwActionItem getActionItem(RwActionType actionType, RwPin pin) {
        RwActionItem ai = new RwActionItem();

        ai.actType = actionType;

        switch (actionType) {
            case None:
                break;

            // action: action phone
            case ActionCallPhone:
                ai.imageId = R.drawable.ic_action_phone;
                ai.displayText = RwApp.current.getString(R.string.locCallPhone);
                break;

            // action: send text
            case ActionSendText:
                ai.imageId = R.drawable.ic_action_sms;
                ai.displayText = RwApp.current.getString(R.string.locSendText);
                break;

            case StopGlympse:
                ai.imageId = R.drawable.paperplane;
                ai.displayText = RwApp.current.getString(R.string.locSendGlympse);
                break;

            // action: route mark first
            case RouteMarkFirst:
                ai.imageId = R.drawable.signal_flag1;
                ai.displayText = RwApp.current.getString(R.string.stopMarkFirst);
                break;

            // action: clear mark first
            case RouteUnMarkFirst:
                ai.imageId = R.drawable.signal_flag1;
                ai.displayText = RwApp.current.getString(R.string.stopUnmarkFirst);
                break;

            // action: mark final
            case RouteMarkFinal:
                ai.imageId = R.drawable.signal_flag_checkered1;
                ai.displayText = RwApp.current.getString(R.string.stopMarkFinal);
                break;

            // action: unmark final
            case RouteUnMarkFinal:
                ai.imageId = R.drawable.signal_flag_checkered1;
                ai.displayText = RwApp.current.getString(R.string.stopUnmarkFinal);
                break;

            // action: save as favorite
            case StopFavorite:
                ai.imageId = R.drawable.ic_action_star_10;
                ai.displayText = RwApp.current.getString(R.string.txtLocSave);
                break;

            // action: add schedule
            case SchedAdd:
                ai.imageId = R.drawable.time_span;
                ai.displayText = RwApp.current.getString(R.string.markPriorityHigh);
                break;

            // action: remove schedule
            case SchedRemove:
                ai.imageId = R.drawable.time_span;
                // The label is the pin's current schedule text, not a fixed string.
                if (pin != null) ai.displayText = pin.getScheduleText();
                break;

            case StopDropStopAdd:
                ai.imageId = R.drawable.box;
                ai.displayText = RwApp.current.getString(R.string.stopDropAdd);
                break;

            case StopDropStopRemove:
                ai.imageId = R.drawable.box;
                // The label is the pin's current drop text, the counterpart of the fixed
                // stopDropAdd label above.
                if (pin != null) ai.displayText = pin.getDropText();
                break;

            // action: checkin
            case StopCheckInSpot:
            case StopCheckIn:
                ai.imageId = R.drawable.icc_check;
                ai.displayText = RwApp.current.getString(R.string.locCheckIn);
                break;

            // action: navigate
            case StopNavigateSpot:
            case StopNavigate:
                ai.imageId = R.drawable.nav;
                ai.displayText = RwApp.current.getString(R.string.locNavigate);
                break;

            // action: restore stop
            case StopRestore:
                ai.imageId = R.drawable.icc_check;
                ai.displayText = RwApp.current.getString(R.string.stopRestore);
                break;

            // action: stop view
            case StopView:
                ai.imageId = R.drawable.icg_location_place;
                ai.displayText = RwApp.current.getString(R.string.stop_view_stop);
                break;

            // action: site view
            case SiteView:
                ai.imageId = R.drawable.ic_action_star_10;
                ai.displayText = RwApp.current.getString(R.string.stop_view_fav);
                break;

            // action: site history view
            case SiteViewHistory:
                ai.imageId = R.drawable.history;
                ai.displayText = RwApp.current.getString(R.string.locViewActs);
                break;

            // action: site hours view
            case SiteViewAvail:
                ai.imageId = R.drawable.time_span;
                ai.displayText = RwApp.current.getString(R.string.locViewAvail);
                break;

            // adjust lat/lng
            case SiteRelocate:
                ai.imageId = R.drawable.icg_device_access_location_searching;
                ai.displayText = RwApp.current.getString(R.string.locAdjustLocationManually);
                break;


            case StopFromSiteAdd:
                ai.imageId = R.drawable.ic_action_add;
                ai.displayText = RwApp.current.getString(R.string.route_add_to_active_route);
                break;

            case StopFromSiteRemove:
                ai.imageId = R.drawable.ic_action_remove;
                ai.displayText = RwApp.current.getString(R.string.route_remove_from_active_route);
                break;

            // route actions
            case RouteOpenInPlanner:
                ai.imageId = R.drawable.map;
                ai.displayText = RwApp.current.getString(R.string.txtOpen);
                break;

            case RouteCopy:
                ai.imageId = R.drawable.ic_action_copy;
                ai.displayText = RwApp.current.getString(R.string.route_copy_route);
                break;

            case RouteShare:
                ai.imageId = R.drawable.ic_action_share;
                ai.displayText = RwApp.current.getString(R.string.routeShare);
                break;

            case RouteCopyAndOpen:
                ai.imageId = R.drawable.ic_action_copy;
                ai.displayText = RwApp.current.getString(R.string.route_copy_route);
                break;

            case RouteDisplay:
                ai.imageId = R.drawable.map;
                ai.displayText = RwApp.current.getString(R.string.txtOpen);
                break;

            case RouteUpdateStart:
                ai.imageId = R.drawable.signal_flag1;
                ai.displayText = RwApp.current.getString(R.string.searchUpStart);
                break;

            case RouteNavToStart:
                ai.imageId = R.drawable.ic_action_navigate;
                ai.displayText = RwApp.current.getString(R.string.txtNavToStart);
                break;


            // multi command actions
            case MultiAddStops:
                ai.imageId = R.drawable.pin_plus;
                ai.displayText = RwApp.current.getString(R.string.route_add_to_active_route);
                break;

            case MultiDelete:
                ai.imageId = R.drawable.trash;
                ai.displayText = RwApp.current.getString(R.string.txtDelete);
                break;

            case MultiColorize:
                ai.imageId = R.drawable.palette;
                ai.displayText = RwApp.current.getString(R.string.txtColorize);
                break;

            case MultiStopsMove:
                ai.imageId = R.drawable.move;
                ai.displayText = RwApp.current.getString(R.string.txtMove);
                break;

            case MultiStopsCopy:
                ai.imageId = R.drawable.ic_action_copy;
                ai.displayText = RwApp.current.getString(R.string.txtCopySuffix);
                break;

            case MultiVisitTime:
                ai.imageId = R.drawable.stopwatch;
                ai.displayText = RwApp.current.getString(R.string.txtVisitTime);
                break;

            case MultiStopsAddSked:
                ai.imageId = R.drawable.time_span;
                ai.displayText = RwApp.current.getString(R.string.txtAddSked);
                break;
        }
        return ai;
    }


    /**
     * Shared by both unmark cases. With a null route it logs instead of calling the pin.
     */
    private static void markBasic(RwPin pin, RwRoute route) {
        if (route != null) {
            pin.markBasic(route);

        }
        else {
            RwLog.log(TAG, "Bad state: Route is null, mark basic", 0);
        }
    }

    /**
     * True only for StopNavigateSpot and StopCheckInSpot, the same two types for which actionClick
     * sets SPOTLIGHT_ENABLED.
     */
    public boolean isSpotlight() {
        return actType == RwActionType.StopNavigateSpot || actType == RwActionType.StopCheckInSpot;
    }

    public static void publishPinEvent(Activity activity, RwPin pin, RwEventData.RwEventAction action) {
        // Wraps a bare action in a new builder so both overloads go through the same parameter
        // step.
        publishPinEvent(activity, pin, new TrackingEvent.Builder(action));
    }

    /**
     * Adds the pin's parameters onto the caller's builder, so extra data, such as the check-in
     * flags, is kept in the event. activity must be non-null because its resources are read here.
     */
    public static void publishPinEvent(Activity activity, RwPin pin, TrackingEvent.Builder builder) {
        EventUtils.Companion.addParamsForPin(builder, pin, activity.getResources());
        EventPublicationService.publish(builder.build());
    }
}
