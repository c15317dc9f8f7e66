/*
 * Fills TrackingEvent builders with analytics parameters about request errors, stops, favorite
 * sites, routes and pins, and publishes error events. Each addParamsFor helper for an object does
 * nothing when that object is null and returns the same builder, so the calls chain.
 * addParamsForPin feeds its pin's stop, site and route through the other three helpers. Stop,
 * favorite and route ids are added only when EuUtil.isInEu is false, while names and the other
 * fields are added whenever the object is present.
 */
package com.talmeza.android.tracking

import android.content.res.Resources
import com.solviren.android.common.tracking.EventPublicationService
import com.solviren.android.common.tracking.TrackingEvent
import com.solviren.android.common.util.EuUtil
import com.talmeza.android.RwApp
import com.talmeza.android.model.RwPin
import com.talmeza.android.model.RwRoute
import com.talmeza.android.model.RwSite
import com.talmeza.android.model.RwStop
import com.talmeza.android.network.RequestErrorInfo
import com.talmeza.android.tracking.RwEventData.PinType
import com.talmeza.android.tracking.RwEventData.RequestErrorReason
import com.talmeza.android.tracking.RwEventData.RouteStartType
import com.talmeza.android.tracking.RwEventData.RwEventAction
import com.talmeza.android.tracking.RwEventData.RwEventParam

class EventUtils {
    companion object {
        fun addParamsForError(event: TrackingEvent.Builder, error: RequestErrorInfo) {
            // The reason is mapped through RequestErrorReason.from before being recorded, and the
            // details and HTTP code are optional extras.
            event.data(RwEventParam.REQUEST_FAILURE_REASON, RequestErrorReason.from(error.reason))
            if (error.details.length > 0) {
                event.data(RwEventParam.ERROR_DETAILED_REASON, error.details)
            }
            // httpCode is nullable; when it is present it is converted to Int and stored, and
            // otherwise HTTP_CODE is omitted.
            error.httpCode?.toInt()?.let { event.data(RwEventParam.HTTP_CODE, it) }
        }

        /**
         * resources defaults to the app-wide resources from RwApp.current and is only read for the
         * EU check.
         */
        fun addParamsForFavorite(event: TrackingEvent.Builder, favorite: RwSite?, resources: Resources = RwApp.current.applicationContext.resources): TrackingEvent.Builder {
            favorite?.let {
                if (!EuUtil.isInEu(resources)) {
                    // A null site id becomes an empty string, so the FAVORITE_ID entry is still
                    // present outside the EU.
                    event.data(RwEventParam.FAVORITE_ID, (favorite._siteId ?: "").toString())
                }
                event.data(RwEventParam.FAVORITE_NAME, favorite._name)
            }
            return event
        }

        fun addParamsForPin(event: TrackingEvent.Builder, pin: RwPin?, resources: Resources = RwApp.current.applicationContext.resources): TrackingEvent.Builder {
            pin?.let {
                event.data(RwEventParam.PIN_TYPE, PinType.from(pin.pinType))
                // Chains the stop, site and route helpers on the same builder. Passing 0 as
                // greedyTime means no time-savings value is added for the pin's route.
                return event
                        .let { addParamsForStop(it, pin.stop, resources) }
                        .let { addParamsForFavorite(it, pin.site, resources) }
                        .let { addParamsForRoute(it, pin.route, 0, resources) }
             }
             return event
         }

        fun addParamsForRoute(event: TrackingEvent.Builder, route: RwRoute?, greedyTime: Int, resources: Resources = RwApp.current.applicationContext.resources): TrackingEvent.Builder {
            route?.let {
                if (!EuUtil.isInEu(resources)) {
                    event.data(RwEventParam.ROUTE_ID, (route._routeId ?: "").toString())
                }
                event.data(RwEventParam.ROUTE_NAME, route._name)
                    .data(RwEventParam.NUM_VALID_STOPS, route.validStops.size)
                    .data(RwEventParam.NUM_ACTIVE_STOPS, route.activeStops.size)
                    .data(RwEventParam.DRIVE_TIME_SECONDS, route._timeDrive)
                    .data(RwEventParam.ROUTE_START_TYPE, if (route._isDynPoint) RouteStartType.DYNAMIC_ON_OPTIMIZE else RouteStartType.FIXED)

                // Savings are only recorded for a positive greedy time. For example, greedyTime
                // 900 with _timeDrive 600 records 300 seconds, and a slower route gives a negative
                // value.
                if (greedyTime > 0) {
                    event.data(RwEventParam.TIME_SAVINGS_SECONDS, greedyTime - route._timeDrive)
                }
            }
            return event
        }

        fun addParamsForStop(event: TrackingEvent.Builder, stop: RwStop?, resources: Resources = RwApp.current.applicationContext.resources): TrackingEvent.Builder {
            stop?.let {
                if (!EuUtil.isInEu(resources)) {
                    event.data(RwEventParam.STOP_ID, (stop._stopId ?: "").toString())
                }
                event.data(RwEventParam.STOP_NAME, stop._name)
                event.data(RwEventParam.STOP_ADDRESS, stop._address)
                event.data(RwEventParam.STOP_HAS_POD_REQUIREMENTS, stop.hasPodRequirements())
                event.data(RwEventParam.STOP_LAT, stop._latitude)
                event.data(RwEventParam.STOP_LNG, stop._longitude)
                event.data(RwEventParam.STOP_NAV_LAT, stop._navLat)
                event.data(RwEventParam.STOP_NAV_LNG, stop._navLng)
            }
            return event
        }

        /**
         * Returns the builder unpublished, so callers can add more data before publishing it.
         */
        fun eventWithParamsForRoute(eventAction: RwEventAction, route: RwRoute, greedyTime: Int): TrackingEvent.Builder {
            val event = TrackingEvent.Builder(eventAction)
            return addParamsForRoute(event, route, greedyTime)
        }

        /**
         * Unlike the add helpers, this publishes at once through EventPublicationService and
         * returns nothing.
         */
        fun reportServiceError(eventAction: RwEventAction, error: RequestErrorInfo) {
            val event = TrackingEvent.Builder(eventAction)
            addParamsForError(event, error)
            EventPublicationService.publish(event)
        }
    }
}
