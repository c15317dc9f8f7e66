/*
 * Holds one tracked user action: the action key, a map of typed parameter values, a map of
 * arbitrary extra objects and the time the event was made. Callers put an event together with the
 * nested Builder, whose overloads wrap plain booleans, numbers and text into EventData values, and
 * then call build(), which hands the builder's maps and timestamp straight to the private
 * constructor. Readers fetch values by key with data() or extraData(), or with the require
 * variants when a missing value is an error. buildUpon() starts a new builder from this event's
 * action, time and copied entries, so a derived event keeps the original timestamp.
 */
package com.solviren.android.common.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.commoncore.util.ParamUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A TrackingEvent is a message from the client that some user action has taken place.
 * <p/>
 *
 * '''mEventAction:'''
 * The kind of action that has taken place in the app
 *
 * '''mDataMap:'''
 * A map of data points that are relevant to the action being tracked
 *
 * '''mArbitraryObjects:'''
 * Extra objects attached to the event
 */
public class TrackingEvent {

    /**
     * Specifies the kind of action that has taken place.  Should be completely opaque to the
     * tracking package.
     */
    public interface EventAction {
    }

    /**
     * Specifies the key of a data point attached to an event.  Should be completely opaque to the package.
     */
    public interface EventParam {
    }

    /**
     * Specifies the key of an extra object attached to an event.
     */
    public interface ExtraData {
    }

    private final EventAction mEventAction;
    private final Map<EventParam, EventData.ParamValue> mDataMap;
    private final Map<ExtraData, Object> mArbitraryObjects;
    private final Date mCreateTime;

    /**
     * The builder's maps are taken as they are, not copied, so anything added to the same Builder
     * after build() also appears in this event.
     */
    private TrackingEvent(TrackingEvent.Builder builder) {
        mEventAction = builder.mEventAction;
        mDataMap = builder.mDataMap;
        mArbitraryObjects = builder.mArbitraryObjects;
        mCreateTime = builder.mCreateTime;
    }

    /**
     * The cast to T is unchecked, so asking for the wrong ParamValue subtype fails with
     * ClassCastException only where the caller uses the result; an unset key gives null.
     */
    @Nullable
    public <T extends EventData.ParamValue> T data( @NonNull EventParam eventParam ) {
        ParamUtil.validateParamNotNull( eventParam );
        return (T)mDataMap.get( eventParam );
    }

    /**
     * Does the same lookup as data(EventParam), but over the extra-object map; an absent key gives
     * null.
     */
    @Nullable
    public <T> T extraData( @NonNull ExtraData key ) {
        ParamUtil.validateParamNotNull( key );
        return (T)mArbitraryObjects.get( key );
    }

    /**
     * Works like data(EventParam), but Objects.requireNonNull throws NullPointerException when the
     * key holds no value.
     */
    @NonNull
    public <T extends EventData.ParamValue> T requireData( @NonNull EventParam eventParam ) {
        ParamUtil.validateParamNotNull( eventParam );
        return Objects.requireNonNull( (T)mDataMap.get( eventParam ) );
    }

    @NonNull
    public <T> T requireExtraData( @NonNull ExtraData key ) {
        ParamUtil.validateParamNotNull( key );
        return Objects.requireNonNull( (T)mArbitraryObjects.get( key ) );
    }

    /**
     * Creates an event with no data, stamped with the current time by the Builder constructor.
     */
    public TrackingEvent( EventAction event ) {
        this( new Builder( event ) );
    }

    /**
     * Seeds a new Builder with this event's action and original create time rather than the
     * current time, then copies both maps into the builder's own HashMaps; later changes to the
     * returned builder leave this event's maps alone, though the value objects are shared.
     */
    public Builder buildUpon() {
       return new Builder( mEventAction, mCreateTime )
                .data( mDataMap )
                .extraData( mArbitraryObjects );
    }

    /**
     * Returns the live internal map, not a copy, so writing through it changes the event.
     */
    public Map<EventParam, EventData.ParamValue> data() {
        return mDataMap;
    }

    public Map<ExtraData, Object> extraData() {
        return mArbitraryObjects;
    }

    public EventAction action() {
        return mEventAction;
    }

    public Date createTime() {
        return mCreateTime;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append( "ACTION: " ).append( mEventAction )
                .append( ", TIME: " ).append( mCreateTime )
                .append( ", DATA: " ).append( mDataMap )
                .append( ", EXTRA DATA: " ).append( mArbitraryObjects ).toString();
    }

    /**
     * A class which builds a TrackingEvent, with simple overloads for common data types.
     */
    public static class Builder {
        private final EventAction mEventAction;
        /**
         * HashMap lookups rely on the equals and hashCode of the EventParam implementations;
         * putting the same key twice keeps only the last value.
         */
        private final Map<EventParam, EventData.ParamValue> mDataMap = new HashMap<>();
        private final Map<ExtraData, Object> mArbitraryObjects = new HashMap<>();
        private final Date mCreateTime;

        public Builder( @NonNull EventAction event ) {
            ParamUtil.validateParamNotNull( event );
            mEventAction = event;
            // The create time is fixed when the builder is made, not when build() runs.
            mCreateTime = new Date();
        }

        /**
         * Only buildUpon() calls this, to carry an existing event's create time over.
         */
        private Builder( @NonNull EventAction event, @NonNull Date createTime ) {
            ParamUtil.validateParamsNotNull( event, createTime );
            mEventAction = event;
            mCreateTime = createTime;
        }

        public Builder data( @NonNull EventParam eventParam, @NonNull EventData.ParamValue paramValue ) {
            ParamUtil.validateParamsNotNull( eventParam, paramValue );
            mDataMap.put( eventParam, paramValue );
            return this;
        }

        /**
         * Copies every entry of the given map; keys already present take the map's values.
         */
        public Builder data( @NonNull Map<EventParam, EventData.ParamValue> eventDataMap ) {
            ParamUtil.validateParamNotNull( eventDataMap );
            mDataMap.putAll( eventDataMap );
            return this;
        }

        public Builder data( @NonNull EventParam eventParam, boolean value ) {
            ParamUtil.validateParamNotNull( eventParam );
            mDataMap.put( eventParam, EventData.BooleanValue.from( value ) );
            return this;
        }

        /**
         * Unlike the other overloads, value may be null and is passed on to
         * EventData.CustomValue.fromString without a check.
         */
        public Builder data( @NonNull EventParam eventParam, @Nullable CharSequence value ) {
            ParamUtil.validateParamsNotNull( eventParam );
            mDataMap.put( eventParam, EventData.CustomValue.fromString( value ) );
            return this;
        }

        public Builder data( @NonNull EventParam eventParam, double value ) {
            ParamUtil.validateParamsNotNull( eventParam );
            // Doubles go through fromDouble6, a separate factory from the one the float overload
            // below uses.
            mDataMap.put( eventParam, EventData.CustomValue.fromDouble6( value ) );
            return this;
        }

        public Builder data( @NonNull EventParam eventParam, float value ) {
            ParamUtil.validateParamsNotNull( eventParam );
            mDataMap.put( eventParam, EventData.CustomValue.fromFloat( value ) );
            return this;
        }

        public Builder data( @NonNull EventParam eventParam, int value ) {
            ParamUtil.validateParamsNotNull( eventParam );
            mDataMap.put( eventParam, EventData.CustomValue.fromInt( value ) );
            return this;
        }

        public Builder data( @NonNull EventParam eventParam, long value ) {
            ParamUtil.validateParamsNotNull( eventParam );
            mDataMap.put( eventParam, EventData.CustomValue.fromLong( value ) );
            return this;
        }

        /**
         * This private bulk copy serves buildUpon(); public callers add extras one key at a time.
         */
        private Builder extraData( @NonNull Map<ExtraData, Object> arbitraryObjects
        ) {
            ParamUtil.validateParamNotNull( arbitraryObjects );
            mArbitraryObjects.putAll( arbitraryObjects );
            return this;
        }

        public Builder extraData( @NonNull ExtraData key, @NonNull Object value ) {
            ParamUtil.validateParamsNotNull( key, value );
            mArbitraryObjects.put( key, value );
            return this;
        }

        /**
         * Adds a value under a key that can hold several values. Fails if the key already holds
         * a single value.
         */
        public Builder multivaluedData( @NonNull EventParam key, @NonNull EventData.ParamValue multiValue ) {
            ParamUtil.validateParamsNotNull( key, multiValue );

            // There are three cases. An absent key starts a new MultiValuedParamValue holding
            // multiValue. A key that already holds a MultiValuedParamValue is replaced by the
            // result of extend(multiValue). A key set through any data() overload throws. For
            // example, data(K, 1) followed by multivaluedData(K, A) throws IllegalStateException.
            if (mDataMap.containsKey( key )) {
                EventData.ParamValue existingEventData = mDataMap.get( key );
                if (existingEventData instanceof EventData.MultiValuedParamValue) {
                    EventData.MultiValuedParamValue existingMultiEventData = (EventData.MultiValuedParamValue)mDataMap.get( key );
                    // The result of extend is put back, so the map holds whatever extend returns.
                    mDataMap.put( key, existingMultiEventData.extend( multiValue ) );
                }
                else {
                    throw new IllegalStateException( "already added as a single value" );
                }
            }
            else {
                mDataMap.put( key, new EventData.MultiValuedParamValue( multiValue ) );
            }

            return this;
        }

        /**
         * Each call makes a new event that shares this builder's maps, so events built from one
         * builder see each other's later additions.
         */
        public TrackingEvent build() {
            return new TrackingEvent( this );
        }
    }
}
