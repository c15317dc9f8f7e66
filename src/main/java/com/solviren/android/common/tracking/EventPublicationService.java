/*
 * Posts tracking events on the default EventBus, building a builder or wrapping a bare action
 * first, so subscribers such as a started EventTrackingService receive them.
 */
package com.solviren.android.common.tracking;

import de.greenrobot.event.EventBus;

public final class EventPublicationService {

    public static void publish(TrackingEvent.Builder eventBuilder) {
        publish(eventBuilder.build());
    }

    public static void publish(TrackingEvent.EventAction eventAction) {
        publish(new TrackingEvent(eventAction));
    }

    public static void publish(TrackingEvent event) {
        EventBus.getDefault().post(event);
    }
}
