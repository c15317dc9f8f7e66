/*
 * Every action a pin, route, site or multi-selection menu can offer. RwActionItem turns each value
 * into an icon and label and handles clicks on it. None does nothing in either place, and the
 * Multi values get a label but no click handling.
 */
package com.talmeza.android.data;

public enum RwActionType {
    None,

    // immediate actions
    ActionCallPhone,
    ActionSendText,

    // route actions
    RouteMarkFirst,
    RouteMarkFinal,
    RouteUnMarkFirst,
    RouteUnMarkFinal,
    RouteShare,
    RouteOpenInPlanner,
    RouteCopy,
    RouteCopyAndOpen,
    RouteDisplay,
    RouteUpdateStart,
    RouteNavToStart,

    // site actions
    SiteView,
    SiteViewAvail,
    SiteViewHistory,
    SiteRelocate,
    SchedAdd,
    SchedRemove,

    StopFromSiteAdd,
    StopFromSiteRemove,

    // stop actions
    StopCheckIn,
    StopNavigate,
    StopGlympse,
    StopRestore,
    StopView,
    StopDropStopAdd,
    StopDropStopRemove,
    StopFavorite,

    /**
     * The Spot variants act like StopCheckIn and StopNavigate. They differ only in the tracking
     * spotlight flag and in RwActionItem.isSpotlight.
     */
    StopCheckInSpot,
    StopNavigateSpot,

    // multi item actions
    MultiAddStops,
    MultiDelete,
    MultiColorize,
    MultiStopsCopy,
    MultiStopsMove,
    MultiVisitTime,
    MultiStopsAddSked
}
