/*
 * Hub between the event bus and the registered trackers. After begin, it receives each posted
 * TrackingEvent off the main thread. Each attached CommonParameterInserter then adds shared
 * parameters to a rebuilt copy, and the result goes to every tracker whose tracks returns true.
 * Activity lifecycle calls are forwarded to all trackers, and onStart also remembers the last
 * started activity for the inserters.
 */
package com.solviren.android.common.tracking;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.commoncore.log.ErrorConditionLogger;
import com.solviren.android.commoncore.log.ErrorLoggingException;
import com.solviren.android.commoncore.util.ParamUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Use this to send events to various analytics trackers.
 */
public class EventTrackingService {

    /**
     * Copy-on-write list, so inserters attached while an event is being enriched do not disturb
     * that loop; they run in attach order.
     */
    private final Collection<CommonParameterInserter> mCommonParameterInserters =
            new CopyOnWriteArrayList<>();

    private final Map<String, EventTracker> mEventTrackers = new HashMap<>();

    /**
     * Weak, so the last started activity can still be collected; it starts out empty, so inserters
     * may receive null.
     */
    @NonNull
    private WeakReference<Activity> mLastStartedActivityWeakRef = new WeakReference<>(null);

    public void addTracker(@NonNull String key, @NonNull EventTracker eventTracker) {
        ParamUtil.validateParamsNotNull(key, eventTracker);
        // The first tracker registered under a key stays, and a later add with the same key is
        // ignored; call removeTracker first to replace it.
        if (!mEventTrackers.containsKey(key)) {
            mEventTrackers.put(key, eventTracker);
        }

    }

    public void attachCommonParameterInserter(@NonNull CommonParameterInserter
            commonParameterInserter) {
        ParamUtil.validateParamNotNull(commonParameterInserter);
        mCommonParameterInserters.add(commonParameterInserter);
    }

    /**
     * Trackers get onApplicationCreated only if they were added before this call; registration
     * comes last, so no event arrives before that loop has finished.
     */
    public void begin(@NonNull Application application) {
        ParamUtil.validateParamNotNull(application);
        for (EventTracker eventTracker : mEventTrackers.values()) {
            eventTracker.onApplicationCreated(application);
        }
        EventBus.getDefault().register(this);
    }

    @Nullable
    public EventTracker getTracker(@NonNull String key) {
        ParamUtil.validateParamsNotNull(key);
        return mEventTrackers.get(key);
    }

    /**
     * EventBus finds this method by its name and calls it off the main thread.
     */
    @SuppressWarnings("unused") // called by underlying event bus
    public void onEventBackgroundThread(@NonNull TrackingEvent event) {
        TrackingEvent.Builder enriched = event.buildUpon();
        for (CommonParameterInserter inserter : mCommonParameterInserters) {
            inserter.addCommonParameters(enriched, mLastStartedActivityWeakRef.get());
        }
        // The enriched copy replaces the posted event, so every tracker sees the same common
        // parameters.
        event = enriched.build();
        for (EventTracker eventTracker : mEventTrackers.values()) {
            // Each tracker is isolated: an exception from tracks or track is logged, and the loop
            // moves on to the next tracker.
            try {
                if (eventTracker.tracks(event)) {
                    eventTracker.track(event);
                }
            } catch (Exception e) {
                ErrorConditionLogger.logException(
                        new ErrorLoggingException("event tracker crashed", e));
            }
        }
    }

    /**
     * Unlike event delivery, lifecycle calls have no try/catch, so an exception stops the loop and
     * reaches the caller.
     */
    public void onPause(Activity activity) {
        for (EventTracker eventTracker : mEventTrackers.values()) {
            eventTracker.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        for (EventTracker eventTracker : mEventTrackers.values()) {
            eventTracker.onResume(activity);
        }
    }

    public void onStart(Activity activity) {
        // Recorded before trackers are notified.
        mLastStartedActivityWeakRef = new WeakReference<>(activity);
        for (EventTracker eventTracker : mEventTrackers.values()) {
            eventTracker.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (EventTracker eventTracker : mEventTrackers.values()) {
            eventTracker.onStop(activity);
        }
    }

    /**
     * Removing an unknown key does nothing.
     */
    public void removeTracker(@NonNull String key) {
        ParamUtil.validateParamsNotNull(key);
        mEventTrackers.remove(key);
    }

    /**
     * Undoes the registration made in begin; events posted afterwards are not received.
     */
    public void unregisterForEvents() {
        EventBus.getDefault().unregister(this);
    }

}
