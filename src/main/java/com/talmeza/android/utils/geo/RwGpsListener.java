/*
 * Drives an ongoing media-style notification that lets the user step through the stops of the
 * active route, and reacts to location provider changes. updateNotification builds the
 * notification for one stop and records it in RwApp.notifyStop. Each button is a broadcast back to
 * this receiver with an action string ("exit", "prev", "check", "nav", "next"). onReceive reads
 * RwApp.notifyStop, picks the stop to show and calls updateNotification again. RwApp.navigateStop,
 * set by "nav" and cleared by cancelNotification, decides whether the third button offers Check or
 * Nav. The notification always uses id 1, so each update replaces the previous one and cancel
 * removes it.
 */
package com.talmeza.android.utils.geo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.model.RwPin;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwNavUtils;
import com.talmeza.android.utils.RwNotificationUtils;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.UUID;

public class RwGpsListener extends BroadcastReceiver {
    /**
     * The same id is passed to createChannel and to the builder, so the notification is posted
     * into the channel created there.
     */
    static final String CHANNEL_ID = "road_warrior_channel";
    static final String TAG = "RwGpsListener";

    /**
     * Resets the projected GPS timeout, removes notification id 1 (the id updateNotification posts
     * with) and clears navigateStop, so a later notification offers Nav instead of Check.
     */
    public static void cancelNotification() {
        RwPrefUtils.projectGpsTimeout(0);
        ((NotificationManager) RwApp.current.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        RwApp.navigateStop = null;
    }

    /**
     * Called on every update on API 26+. Creating a channel that already exists with the same id
     * does not make a second one.
     */
    @RequiresApi(26)
    static void createChannel() {
        NotificationManager notificationManager = (NotificationManager) RwApp.current.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Media playback controls");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Every button uses request code 0, but the intents differ by action, so each action gets its
     * own PendingIntent. From API 31 a mutability flag must be given explicitly, hence
     * FLAG_MUTABLE there and FLAG_UPDATE_CURRENT below it.
     */
    static PendingIntent getBroadcastIntent(String action) {
        Intent intent = new Intent(RwApp.current, RwGpsListener.class);
        intent.setAction(action);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(RwApp.current, 0, intent, flags);
    }

    /**
     * Delegates ordering to the active route and returns null when either the stop or the active
     * route is missing.
     */
    static RwStop getNextStop(RwStop stop) {
        if (stop != null) {
            RwRoute activeRoute = RwApp.model.activeRoute;
            if (activeRoute != null) {
                return activeRoute.getNextStop(stop);
            }
        }
        return null;
    }

    // The stop of the active route with the highest sequence below the given stop's
    static RwStop getPriorStop(RwStop stop) {
        RwStop priorStop = null;
        if (stop != null) {
            // A stop with sequence 0 or below has no prior stop, and the method returns null.
            int sequence = stop._sequence;
            if (sequence > 0) {
                RwRoute activeRoute = RwApp.model.activeRoute;
                if (activeRoute != null && activeRoute._stops.size() > 0) {
                    for (RwStop candidate : activeRoute._stops) {
                        int candidateSequence = candidate._sequence;
                        // Only candidates with a sequence from 1 to 129 that is below the given
                        // stop's are kept, and the highest of them wins. Example: sequences 1, 3
                        // and 5 with a given stop of 5 pick 1, then 3 (3 > 1), and skip 5 (not
                        // below 5), giving 3.
                        if (candidateSequence > 0 && candidateSequence < 130 && candidateSequence < sequence
                                && (priorStop == null || candidateSequence > priorStop._sequence)) {
                            priorStop = candidate;
                        }
                    }
                }
            }
        }
        return priorStop;
    }

    /**
     * Opens the home screen when the notification body is tapped.
     */
    static PendingIntent getRwIntent() {
        Intent intent = new Intent(RwApp.current, RwHome.class);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getActivity(RwApp.current, 0, intent, flags);
    }

    /**
     * Matches by _stopId rather than by reference, so a different RwStop object for the same stop
     * still counts as the navigated stop.
     */
    static boolean isNavStop(RwStop stop) {
        RwStop navigateStop = RwApp.navigateStop;
        return stop != null && navigateStop != null && navigateStop._stopId.equals(stop._stopId);
    }

    // Shows the ongoing notification with exit/previous/check-or-nav/next controls for the stop
    public static void updateNotification(RwStop notifyStop) {
        // When GPS is off or coarse location is not granted, a separate notification is shown, but
        // building the route notification still continues.
        int permission = ContextCompat.checkSelfPermission(RwApp.current,
                "android.permission.ACCESS_COARSE_LOCATION");
        if (!RwLocationService.isGpsEnabled() || permission != PackageManager.PERMISSION_GRANTED) {
            RwNotificationUtils.Companion.showNotification(RwApp.current);
        }
        // When the preference is off or no route is active, nothing is posted and RwApp.notifyStop
        // keeps its old value.
        if (RwPrefUtils.getDisplayRouteNotify()) {
            RwRoute activeRoute = RwApp.model.activeRoute;
            if (activeRoute != null) {
                // Stored before building, because every button handler in onReceive works from
                // this value rather than from data in the intent.
                RwApp.notifyStop = notifyStop;
                RwPin pin = new RwPin(notifyStop);
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.O) {
                    createChannel();
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(RwApp.current, CHANNEL_ID);
                int color;
                Bitmap bmp;
                // From API 26 the primary colour and pin bitmap variant -1 are used, and older
                // versions get gray3 and the default bitmap.
                if (sdkInt >= Build.VERSION_CODES.O) {
                    color = ContextCompat.getColor(RwApp.current, R.color.colorPrimary);
                    bmp = pin.getBmp(-1);
                } else {
                    color = ContextCompat.getColor(RwApp.current, R.color.gray3);
                    bmp = pin.getBmp();
                }
                builder.setColor(color);
                builder.setLargeIcon(bmp);
                builder.setSmallIcon(R.drawable.rw_notify);
                builder.setContentTitle(notifyStop._name);
                builder.setContentText(notifyStop._address);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setShowWhen(true);
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder.setOngoing(true);
                builder.setSubText(activeRoute._name);
                PendingIntent exitIntent = getBroadcastIntent("exit");
                PendingIntent prevIntent = getBroadcastIntent("prev");
                PendingIntent checkIntent = getBroadcastIntent("check");
                // For stops that need proof of delivery, the Check button opens the home screen
                // with the stop as a parcelable extra and a fresh random id, instead of
                // broadcasting "check".
                if (notifyStop.hasPodRequirements() && RwApp.current.user.isPodEnabled()) {
                    // Proof of delivery needs the app, so check-in opens the home screen
                    Intent intent = new Intent(RwApp.current, RwHome.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("EXTRA_LAUNCH_CHECKIN_STOP", notifyStop);
                    intent.putExtra("EXTRA_LAUNCH_CHECKIN_CHECKIN_ID", UUID.randomUUID().toString());
                    intent.putExtras(bundle);
                    checkIntent = PendingIntent.getActivity(RwApp.current, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                PendingIntent navIntent = getBroadcastIntent("nav");
                PendingIntent nextIntent = getBroadcastIntent("next");
                // The action order matters: Exit is index 0, Previous 1, Check or Nav 2 and Next
                // 3.
                builder.addAction(R.drawable.delete, "Exit", exitIntent);
                builder.addAction(android.R.drawable.ic_media_previous, "Previous", prevIntent);
                if (isNavStop(notifyStop)) {
                    builder.addAction(R.drawable.icc_check, "Check", checkIntent);
                } else {
                    builder.addAction(R.drawable.ic_action_navigate, "Nav", navIntent);
                }
                builder.addAction(android.R.drawable.ic_media_next, "Next", nextIntent);
                builder.setContentIntent(getRwIntent());
                androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
                // The compact view shows indexes 1 to 3 (Previous, Check/Nav, Next), so Exit
                // appears only when expanded. Reordering the addAction calls requires changing
                // these indexes.
                style.setShowActionsInCompactView(1, 2, 3);
                builder.setStyle(style);
                ((NotificationManager) RwApp.current.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When the location provider changes and GPS is on, the location service is started, and
        // the final check in this method then skips stopping it.
        if (action.matches("android.location.PROVIDERS_CHANGED") && RwLocationService.isGpsEnabled()) {
            RwLocationService.startLocationService();
        }
        if (action.matches("exit")) {
            EventPublicationService.publish(RwEventData.RwEventAction.NAV_NOTIFICATION_EXIT_CLICKED);
            cancelNotification();
        }
        // At the first stop getPriorStop returns null and the notification is left as it is.
        if (action.matches("prev")) {
            EventPublicationService.publish(RwEventData.RwEventAction.NAV_NOTIFICATION_PREV_CLICKED);
            RwStop notifyStop = RwApp.notifyStop;
            if (notifyStop != null) {
                RwStop priorStop = getPriorStop(notifyStop);
                if (priorStop != null) {
                    updateNotification(priorStop);
                }
            }
        }
        // At the last stop, or without an active route, getNextStop returns null and nothing
        // changes.
        if (action.matches("next")) {
            EventPublicationService.publish(RwEventData.RwEventAction.NAV_NOTIFICATION_NEXT_CLICKED);
            RwStop notifyStop = RwApp.notifyStop;
            if (notifyStop != null) {
                RwStop nextStop = getNextStop(notifyStop);
                if (nextStop != null) {
                    updateNotification(nextStop);
                }
            }
        }
        if (action.matches("check")) {
            // The event is built first and published at the end, so the stop's parameters added in
            // between are included.
            TrackingEvent.Builder builder = new TrackingEvent.Builder(RwEventData.RwEventAction.NAV_NOTIFICATION_CHECK_CLICKED);
            RwStop notifyStop = RwApp.notifyStop;
            if (notifyStop != null) {
                RwRoute activeRoute = RwApp.model.activeRoute;
                EventUtils.Companion.addParamsForStop(builder, notifyStop, context.getResources());
                // With proof of delivery required, the check-in happens in the app, so this only
                // redraws the current stop.
                if (notifyStop.hasPodRequirements() && RwApp.current.user.isPodEnabled()) {
                    updateNotification(notifyStop);
                } else {
                    // Checks the stop in without UI, redraws it, then advances. The next stop is
                    // looked up from RwApp.notifyStop, which the preceding updateNotification has
                    // just set to this stop.
                    RwCommands.checkInStopSilent(activeRoute, notifyStop);
                    updateNotification(notifyStop);
                    RwStop nextStop = getNextStop(RwApp.notifyStop);
                    if (nextStop != null) {
                        updateNotification(nextStop);
                    }
                }
            }
            EventPublicationService.publish(builder.build());
        }
        if (action.matches("nav")) {
            EventPublicationService.publish(RwEventData.RwEventAction.NAV_NOTIFICATION_NAV_CLICKED);
            RwStop notifyStop = RwApp.notifyStop;
            if (notifyStop != null) {
                // Marks this stop as navigated, so the rebuilt notification shows Check in place
                // of Nav.
                RwApp.navigateStop = notifyStop;
                // Projects the GPS timeout from this stop's drive time. cancelNotification resets
                // it to 0.
                RwPrefUtils.projectGpsTimeout(notifyStop.getTimeToDrive());
                updateNotification(notifyStop);
                // Starts navigation to the stop's navigation coordinate. The promise ignores the
                // result, so a failure leaves the notification as it is.
                RwNavUtils.navigateToSilent(notifyStop.getCoordNav(), notifyStop._name, notifyStop._address,
                        new RwPromise() {
                    @Override
                    public void onComplete(boolean success, int code) {}
                });
                // Collapse the notification shade (not allowed from API 31)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                }
            }
        }
        // This runs after every broadcast handled here, except the one that has just started the
        // service above (providers changed with GPS on).
        if (!action.matches("android.location.PROVIDERS_CHANGED") || !RwLocationService.isGpsEnabled()) {
            RwLocationService.stopLocationService();
        }
    }
}
