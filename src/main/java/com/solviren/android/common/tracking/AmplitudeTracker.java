/*
 * Turns each TrackingEvent into a named Amplitude event with string properties and keeps Amplitude
 * user properties current. The constructor builds the client once. track first pushes user
 * properties: the subclass's custom ones, then those of each attached UserPropertyProvider. It
 * then takes the event name from the subclass EventMap and builds properties from the ParamNameMap
 * and the ExtraDataHandlers. When a CoarseGrainedGeocoder is attached, sending waits for its
 * callback so country and region can be added to both the user and the event. onResume refreshes
 * user properties without sending an event, and tracks decides whether an event is handled at all.
 */
package com.solviren.android.common.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amplitude.android.Amplitude;
import com.amplitude.android.Configuration;
import com.amplitude.android.DefaultTrackingOptions;
import com.amplitude.android.TrackingOptions;
import com.amplitude.android.utilities.AndroidLoggerProvider;
import com.amplitude.android.utilities.AndroidStorageProvider;
import com.amplitude.core.ServerZone;
import com.solviren.android.common.geocoding.CoarseGrainedGeocoder;
import com.solviren.android.commoncore.log.ErrorConditionLogger;
import com.solviren.android.commoncore.log.ErrorLoggingException;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ParamUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * React to tracking events and send them to Amplitude.
 */
public abstract class AmplitudeTracker implements EventTracker, AmplitudeDeviceIdProvider {

    /**
     * Key used for the country both as a user property and as an event property; REGION_PARAMETER
     * plays the same role for the region.
     */
    private static final String COUNTRY_PARAMETER = "country";

    private static final String REGION_PARAMETER = "region";

    @NonNull
    private final String mKey;

    @NonNull
    private final Context mContext;

    @Nullable
    private CoarseGrainedGeocoder mGeocodeService;

    /**
     * Held in a copy-on-write set, so a provider attached twice is kept once and iteration follows
     * attach order. Attaching or removing a provider during an update does not change the loop
     * already running.
     */
    @NonNull
    private final Collection<UserPropertyProvider> mUserPropertyProviders = new CopyOnWriteArraySet<>();

    /**
     * Filled by subclasses; extra data whose key has no handler here is dropped from events.
     */
    protected final Map<TrackingEvent.ExtraData, ExtraDataHandler> mExtraDataHandlersMap = new HashMap<>();

    /**
     * Set once by the constructor; the methods that send data dereference it without a null check.
     */
    @Nullable
    protected Amplitude mAmplitudeClient;

    public AmplitudeTracker(@NonNull Context context, @NonNull String key) {
        ParamUtil.validateParamsNotNull(context, key);
        mContext = context.getApplicationContext();
        mKey = key;
        // The client is built here, so the overridable amplitudeTrackingSettings runs while a
        // subclass is still being constructed and cannot rely on that subclass's own fields.
        initializeAmplitudeClient();
    }

    private void addLocationProperties(@NonNull Map<String, Object> userProperties,
            @NonNull CoarseGrainedGeocoder.CoarseLocationInfo locationInfo) {
        // Each field is written only when the geocoder supplied it, so a missing value leaves the
        // key absent rather than set to null.
        if (locationInfo.country() != null) {
            userProperties.put(COUNTRY_PARAMETER, locationInfo.country());
        }
        if (locationInfo.region() != null) {
            userProperties.put(REGION_PARAMETER, locationInfo.region());
        }
    }

    private void addPropertiesForAttachedObjects(Map<String, Object> parameters,
            Map<TrackingEvent.ExtraData, Object> extraData) {
        // Each handler turns one attached object into name/value pairs that are written straight
        // into the properties; a later pair with the same name replaces an earlier one.
        for (final Map.Entry<TrackingEvent.ExtraData, Object> entry : extraData.entrySet()) {
            if (!mExtraDataHandlersMap.containsKey(entry.getKey())) {
                continue;
            }
            final List<Pair<String, String>> p =
                    mExtraDataHandlersMap.get(entry.getKey())
                            .getParametersForExtraData(entry.getValue(), mContext);
            for (final Pair<String, String> pair : p) {
                parameters.put(pair.first, pair.second);
            }
        }
    }

    /**
     * Only params that the ParamNameMap names are sent, under that name. A multi-valued param
     * becomes a list holding the string of each simply named element, and other element types are
     * dropped; for example MultiValuedParamValue(BooleanValue.TRUE, CustomValue.fromString("Abc"))
     * gives ["true", "Abc"]. A simply named value becomes one string, and any other ParamValue
     * type is logged and skipped.
     */
    private void addPropertiesForEventParams(Map<String, Object> userProperties,
            Map<TrackingEvent.EventParam, EventData.ParamValue> eventParams) {
        for (final Map.Entry<TrackingEvent.EventParam, EventData.ParamValue> entry : eventParams.entrySet()) {
            if (getParamMap().getNameFor(entry.getKey()) == null) {
                continue;
            }

            final EventData.ParamValue value = entry.getValue();
            // OrderedListParamValue extends MultiValuedParamValue, so ordered lists also take this
            // branch and keep their element order in the resulting list.
            if (value instanceof EventData.MultiValuedParamValue) {
                final EventData.MultiValuedParamValue multiValuedParamValue =
                        (EventData.MultiValuedParamValue) value;
                final List<String> values = new ArrayList<>();
                for (final EventData.ParamValue embeddedValue :
                        multiValuedParamValue.getMultiValues()) {
                    if (embeddedValue instanceof EventData.SimplyNamedParamValue) {
                        values.add(toStringRep(entry.getKey(),
                                (EventData.SimplyNamedParamValue) embeddedValue));
                    }
                }
                userProperties.put(getParamMap().getNameFor(entry.getKey()), values);
            } else if (value instanceof EventData.SimplyNamedParamValue) {
                final String stringValue =
                        toStringRep(entry.getKey(), (EventData.SimplyNamedParamValue) value);
                userProperties.put(getParamMap().getNameFor(entry.getKey()), stringValue);
            } else {
                L.w("unable to record parameter in amplitude, unexpected type for " +
                        entry.getKey());
            }
        }
    }

    @NonNull
    private Map<String, Object> buildEventProperties(TrackingEvent event) {
        Map<String, Object> parameters = new HashMap<>();
        // Event params are written first and extra-data pairs second, so a handler pair whose name
        // equals a mapped param name overwrites that param.
        addPropertiesForEventParams(parameters, new HashMap<>(event.data()));
        addPropertiesForAttachedObjects(parameters, event.extraData());
        return parameters;
    }

    /**
     * Configuration takes its settings by position, so each argument's place must match the
     * constructor's parameter order. The tracking options come from amplitudeTrackingSettings, and
     * automatic default tracking is switched off with DefaultTrackingOptions.NONE.
     */
    private void initializeAmplitudeClient() {
        String apiKey = mKey;
        Context context = mContext;
        AndroidStorageProvider storageProvider = new AndroidStorageProvider();
        AndroidLoggerProvider loggerProvider = new AndroidLoggerProvider();
        ServerZone serverZone = ServerZone.US;
        TrackingOptions trackingOptions = amplitudeTrackingSettings();
        DefaultTrackingOptions defaultTrackingOptions = DefaultTrackingOptions.NONE;
        Configuration configuration = new Configuration(
                apiKey,
                context,
                30,
                30000,
                "$default_instance",
                false,
                storageProvider,
                loggerProvider,
                null,
                null,
                null,
                5,
                false,
                serverZone,
                null,
                null,
                null,
                false,
                false,
                true,
                trackingOptions,
                true,
                false,
                true,
                300000L,
                false,
                defaultTrackingOptions);
        mAmplitudeClient = new Amplitude(configuration);
    }

    /**
     * Builds one merged map: subclass custom properties first, then each provider's properties in
     * attach order, so a provider overrides a custom property or an earlier provider that uses the
     * same key. A provider that throws is logged and skipped; if only getPropertiesToUnset throws,
     * that provider's set properties are already merged. The map is sent even when empty, and keys
     * to clear go out afterwards in a separate Identify, only when there are any.
     */
    private void updateImmediateUserProperties() {
        Map<String, Object> immediateProperties = new HashMap<>(getCustomUserProperties());
        Collection<String> immediatePropertiesToRemove = new ArrayList<>();
        for (UserPropertyProvider provider : mUserPropertyProviders) {
            try {
                immediateProperties.putAll(provider.getPropertiesToSet());
                immediatePropertiesToRemove.addAll(provider.getPropertiesToUnset());
            } catch (Exception e) {
                ErrorConditionLogger.logException(
                        new ErrorLoggingException("property provider generated error", e));
            }
        }

        mAmplitudeClient.identify(immediateProperties);

        if (!immediatePropertiesToRemove.isEmpty()) {
            com.amplitude.android.events.Identify identify = new com.amplitude.android.events.Identify();
            for (String key : immediatePropertiesToRemove) {
                identify.unset(key);
            }
            mAmplitudeClient.identify(identify);
        }
    }

    /**
     * Sends only country and region as user properties; a field the geocoder lacked is left
     * untouched on the user.
     */
    private void updateLocationUserProperties(@NonNull CoarseGrainedGeocoder.CoarseLocationInfo locationInfo) {
        Map<String, Object> properties = new HashMap<>();
        addLocationProperties(properties, locationInfo);
        mAmplitudeClient.identify(properties);
    }

    /**
     * Without a geocoder nothing happens; when no location is available, the earlier country and
     * region stay as they were.
     */
    private void updateUserLocationInfoPropertiesIfPossible() {
        if (mGeocodeService == null) {
            return;
        }

        mGeocodeService.getApproximateLocationInfo(new CoarseGrainedGeocoder.Callbacks() {
            @Override
            public void onLocationInfoAvailable(@NonNull CoarseGrainedGeocoder.CoarseLocationInfo locationInfo) {
                updateLocationUserProperties(locationInfo);
            }

            @Override
            public void onNoLocationInfoAvailable() {
            }
        });
    }

    /**
     * Tells the SDK not to collect advertising id, IP address, coordinates, city, country, DMA or
     * region by itself; country and region are set from the attached geocoder instead. Subclasses
     * may override this to change which fields are collected.
     */
    protected TrackingOptions amplitudeTrackingSettings() {
        return new TrackingOptions()
                .disableAdid()
                .disableCity()
                .disableCountry()
                .disableDma()
                .disableIpAddress()
                .disableLatLng()
                .disableRegion();
    }

    /**
     * A second call replaces the earlier geocoder; only one is used.
     */
    public void attachCoarseGeocoder(@NonNull CoarseGrainedGeocoder geocodeService) {
        ParamUtil.validateParamNotNull(geocodeService);
        mGeocodeService = geocodeService;
    }

    public void attachUserPropertyProvider(@NonNull UserPropertyProvider provider) {
        ParamUtil.validateParamNotNull(provider);
        mUserPropertyProviders.add(provider);
    }

    @Override
    public String getAmplitudeDeviceId() {
        return mAmplitudeClient.getDeviceId();
    }

    /**
     * Supplies event names: track uses it for the name, and tracks asks it whether a name exists.
     */
    protected abstract EventMap getEventMap();

    /**
     * Base layer of user properties sent on every update; provider values override it on equal
     * keys. Returns a fresh empty map by default.
     */
    protected Map<String, String> getCustomUserProperties() {
        return new HashMap<>();
    }

    /**
     * A null name from this map keeps a param out of the event properties.
     */
    protected abstract ParamNameMap getParamMap();

    protected boolean isInitialized() {
        return mAmplitudeClient != null;
    }

    @Override
    public void onApplicationCreated(@NonNull Application app) {
    }

    @Override
    public void onPause(@NonNull Activity activity) {
    }

    /**
     * Each resume re-sends user properties and, if a geocoder is attached, asks it for fresh
     * location data.
     */
    @Override
    public void onResume(@NonNull Activity activity) {
        updateUserPropertiesWithoutEvent();
    }

    @Override
    public void onStart(@NonNull Activity activity) {
    }

    @Override
    public void onStop(@NonNull Activity activity) {
    }

    public void removeUserPropertyProvider(@NonNull UserPropertyProvider provider) {
        ParamUtil.validateParamNotNull(provider);
        mUserPropertyProviders.remove(provider);
    }

    /**
     * Enum values are lower-cased, so BooleanValue.TRUE becomes "true", while a CustomValue keeps
     * its text exactly, so "Abc" stays "Abc". Subclasses can override this to vary the text per
     * param, which is passed in.
     */
    protected String toStringRep(@NonNull TrackingEvent.EventParam eventParam,
            @NonNull EventData.SimplyNamedParamValue value) {
        String name = value.name();
        if (!(value instanceof EventData.CustomValue)) {
            name = name.toLowerCase();
        }
        return name;
    }

    @Override
    public void track(@NonNull TrackingEvent event) {
        // User properties are sent before the event is queued. With a geocoder, the event is sent
        // only from whichever callback the geocoder invokes, possibly later. When a location
        // arrives, country and region are written as user properties and also added to this
        // event's properties.
        updateImmediateUserProperties();
        final String eventName = getEventMap().getEventNameFor(event);
        final Map<String, Object> eventProperties = buildEventProperties(event);
        if (mGeocodeService == null) {
            mAmplitudeClient.track(eventName, eventProperties);
        } else {
            mGeocodeService.getApproximateLocationInfo(new CoarseGrainedGeocoder.Callbacks() {
                @Override
                public void onLocationInfoAvailable(@NonNull CoarseGrainedGeocoder.CoarseLocationInfo locationInfo) {
                    updateLocationUserProperties(locationInfo);
                    addLocationProperties(eventProperties, locationInfo);
                    mAmplitudeClient.track(eventName, eventProperties);
                }

                @Override
                public void onNoLocationInfoAvailable() {
                    mAmplitudeClient.track(eventName, eventProperties);
                }
            });
        }
    }

    @Override
    public boolean tracks(@NonNull TrackingEvent event) {
        // Returns false when the event map has no name for the event; EventTrackingService then
        // never calls track for it.
        return getEventMap().hasEventNameFor(event);
    }

    protected void updateUserPropertiesWithoutEvent() {
        updateImmediateUserProperties();
        updateUserLocationInfoPropertiesIfPossible();
    }

    /**
     * Turns one attached object of type T into name/value event properties; the context passed in
     * is the application context.
     */
    public interface ExtraDataHandler<T> {
        List<Pair<String, String>> getParametersForExtraData(T extraData, Context context);
    }

    /**
     * Maps a param to its property name; null means the param is not sent.
     */
    public interface ParamNameMap {
        @Nullable
        String getNameFor(@NonNull TrackingEvent.EventParam eventParam);
    }
}
