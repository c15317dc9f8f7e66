/*
 * Looks up, for a tracking event, the name a tracker should record, using the action-keyed table a
 * subclass returns from events(). getEventNameFor and hasEventNameFor each call events() on every
 * lookup, so the table is read afresh each time. addSimpleEvent is the helper a subclass can use
 * to fill that table.
 */
package com.solviren.android.common.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Maps tracked actions to the event names a tracker records. Subclasses supply the table through
 * {@link #events()}.
 */
public abstract class EventMap {

    /**
     * Carries the recorded event name for one action.
     */
    public static class EventQualifier {

        private final String mEventName;

        public EventQualifier(@NonNull String eventName) {
            mEventName = eventName;
        }

        public String getEventName() {
            return mEventName;
        }
    }

    /**
     * Puts an entry whose event name is fixed, whatever data the event carries. A later entry for
     * the same action replaces the earlier one.
     */
    protected static void addSimpleEvent(Map<TrackingEvent.EventAction, EventQualifier> map,
            TrackingEvent.EventAction action, String eventName) {
        map.put(action, new EventQualifier(eventName));
    }

    /**
     * Keyed by action; a subclass may narrow the key type to its own kind of action.
     */
    protected abstract Map<? extends TrackingEvent.EventAction, EventQualifier> events();

    /**
     * @return the name for the event's action, or null if the action has no entry
     */
    @Nullable
    public String getEventNameFor(@NonNull TrackingEvent event) {
        // The event's action is the only key used; nothing else the event carries affects the
        // name.
        EventQualifier qualifier = events().get(event.action());
        return qualifier != null ? qualifier.getEventName() : null;
    }

    /**
     * True for any key present, even one mapped to a null qualifier, where getEventNameFor would
     * return null.
     */
    public boolean hasEventNameFor(@NonNull TrackingEvent event) {
        return events().containsKey(event.action());
    }
}
