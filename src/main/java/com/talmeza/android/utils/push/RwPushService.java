/*
 * Receives Firebase data messages for the signed-in user and turns each into a dialog, a system
 * notification, a route deletion or a logout. onMessageReceived checks that the payload carries a
 * message id and a target user id equal to the stored user id, records delivery through logPush,
 * then maps the "action" field to one private handler. The assignment, update and upload handlers
 * branch on RwApp.isAppForeground. In the foreground they synchronize and then show a dialog on
 * RwHome._current. In the background they post notification id 1 on the "teamRtDefault" channel,
 * which createChannel must register first. onNewToken stores a refreshed token and clears the
 * registered flag that RwPushUtils checks.
 */
package com.talmeza.android.utils.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwPushResp;
import com.talmeza.android.RwPushStatus;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwTaskLogPush;
import com.talmeza.android.data.RwTaskPush;
import com.talmeza.android.data.RwTaskSynchronize;
import com.talmeza.android.model.RwPushLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The platform runs this service to deliver FCM messages and token refreshes, so onMessageReceived
 * and onNewToken are its entry points. Every other method except createChannel is a private helper
 * called from onMessageReceived.
 */
@Instrumented
public class RwPushService extends FirebaseMessagingService {

    private static final String TAG = "RwPushService";

    /**
     * Handles the "logout" action. It writes a log entry, then ends the session through the login
     * status manager with the device-count-exceeded reason, whatever title or body the push
     * carries.
     */
    private void LogoutAction(String title, String body) {
        boolean isPro = RwPrefUtils.getIsPro();

        RwLog.log("Logout", "RwPushService LogoutAction", 2);

        RwApp.current.loginStatusManager.logoutUser(RwApp.LogoutReason.LOGGED_IN_DEVICE_COUNT_EXCEEDED);
    }

    /**
     * Handles the "assignment" action, but only for pro users and only when a route id is present.
     * In the foreground it prompts inside the app. In the background it posts a notification whose
     * tap opens RwHome with the route id.
     */
    private void RouteAssigned(String title, String body, String iconType, String routeIdAsStr) {
        boolean isPro = RwPrefUtils.getIsPro();
        boolean isOnForeground = RwApp.isAppForeground;
        boolean hasId = !TextUtils.isEmpty(routeIdAsStr);

        // With no pro flag or no route id, nothing is shown, not even a notification.
        if (!isPro) return;
        if (!hasId) return;

        if (isOnForeground) {
            // do not show push
            final UUID rtId = UUID.fromString(routeIdAsStr);
            // Synchronizing first is what brings the new route into local storage, so the lookup
            // below can find it.
            RwTaskSynchronize.synchronize(((success, code) -> {

                // after a successful sync, prompt for an un-accepted route

                if (!success) return;

                RwRoute route = RwRoute.getRoute(rtId);
                // If the route is still not stored after a successful sync, the push produces no
                // visible result.
                if (route != null) {
                    // Formats the assignment title with the route name. Only the accepted-route
                    // dialog below uses it.
                    String prompt = String.format(Locale.US, RwApp.current.getString(R.string.txtAssignedRoute), route._name);

                    // route accept prompt
                    if (!route.isAccepted()) {

                        // A route that has not been accepted goes through the accept prompt, and
                        // the route is opened only if the user accepts.
                        RwCommands.promptRouteAccept(RwHome._current, route, (success2, cancelType) -> {
                            // on accept, open route
                            if (success2) RwApp.current.setOpenRouteId(RwHome._current, rtId);
                        });
                    } else {
                        // An already accepted route only needs a yes/no dialog asking whether to
                        // open it now.
                        AlertDialog.Builder dlgPrompt = new AlertDialog.Builder(RwHome._current, R.style.RwAlertDialogTheme);
                        dlgPrompt.setTitle(prompt);

                        dlgPrompt.setMessage(R.string.txtOpenRouteNow);
                        dlgPrompt.setNegativeButton(R.string.txtAnswerNo, null);
                        dlgPrompt.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {
                            RwApp.current.setOpenRouteId(RwHome._current, rtId);
                        });

                        dlgPrompt.create();
                        dlgPrompt.show();
                    }
                }
            }));
        }
        else {
            // The icon defaults to the green flag, and only the "dynLoc" icon type switches to the
            // round-trip flag. The null check keeps a missing icontype on the default.
            int imgId = R.drawable.icc_pin_flag_green;
            // compare iconType
            if (iconType != null && iconType.equals("dynLoc")) imgId = R.drawable.icc_pin_flag_rt;

            Bitmap largBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), imgId);
            // The channel is registered before the builder refers to "teamRtDefault". From API 26
            // a notification posted to an unknown channel is not shown.
            createChannel(this);

            // deliver push notification
            Intent intent = new Intent(this, RwHome.class);
            // RwHome reads the "rtid" extra to decide which route to open when the notification is
            // tapped.
            if ((routeIdAsStr != null) && (routeIdAsStr != ""))
                intent.putExtra("rtid", routeIdAsStr);

            // back stack for deep linking
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // addParentStack inserts the parent activities declared for RwHome in the manifest, so
            // Back from the deep link walks up that chain instead of leaving the app.
            stackBuilder.addParentStack(RwHome.class);
            stackBuilder.addNextIntent(intent);

            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
            // From Android 12 (S) the platform requires an explicit mutability flag and throws
            // without one.
            int targetFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                targetFlags |= PendingIntent.FLAG_MUTABLE;

            // Request code 0 is shared by every notification this service posts, so with
            // FLAG_UPDATE_CURRENT the newest "rtid" replaces the one in any earlier pending
            // intent.
            PendingIntent pending = stackBuilder.getPendingIntent(0, targetFlags);
            // The same broadcast to RwPushReceiver serves as both the "Dismiss" action and the
            // delete intent below, so swiping the notification away and pressing Dismiss reach the
            // receiver the same way.
            PendingIntent intentDismiss = PendingIntent.getBroadcast( this, 0,
                    new Intent(this, RwPushReceiver.class), targetFlags);

            NotificationCompat.Builder notifyBuilder;
            notifyBuilder = new NotificationCompat.Builder(this, "teamRtDefault")
                    .setSmallIcon(R.drawable.rw_notify)
                    .setLargeIcon(largBitmap)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .addAction(R.drawable.ic_action_cancel, "Dismiss", intentDismiss)
                    .addAction(R.drawable.map9, "View Route", pending)
                    ;

            // Auto-cancel removes the notification when its content is tapped, and the content tap
            // uses the same deep-link intent as the "View Route" action.
            notifyBuilder.setAutoCancel(true);
            notifyBuilder.setContentIntent(pending);
            notifyBuilder.setDeleteIntent(intentDismiss);

            NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1 is reused by every handler, so a newer push replaces the one
            // already on screen rather than stacking.
            notifyMgr.notify(1, notifyBuilder.build());
        }
    }

    /**
     * Handles the "reassigned" action for pro users. The route is deleted from the device whether
     * or not the app is in the foreground, and only the foreground case also shows an
     * informational dialog.
     */
    private void RouteReassigned(Context ctx, String routeId) {
        boolean isPro = RwPrefUtils.getIsPro();
        boolean isOnForeground= RwApp.isAppForeground;
        boolean hasId = !TextUtils.isEmpty(routeId);

        if (isPro && hasId) {

            // if route not on device, then nothing to do
            UUID routeId2 = UUID.fromString(routeId);
            RwRoute route = RwRoute.getRoute(routeId2);
            // A route that was never stored locally needs no dialog and no deletion.
            if (route == null) return;

            if (isOnForeground) {

                // The dialog is posted to the main looper because onMessageReceived runs on a
                // background thread and dialogs must be built on the UI thread. The lambda reads
                // route._name from the object loaded above.
                new Handler(ctx.getMainLooper()).post(() -> {
                    String prompt = "Route Reassigned: " + route._name;

                    AlertDialog.Builder dlgPrompt = new AlertDialog.Builder(RwHome._current, R.style.RwAlertDialogTheme);
                    dlgPrompt.setTitle(prompt);
                    dlgPrompt.setNeutralButton(R.string.txtGotIt, null);

                    dlgPrompt.create();
                    dlgPrompt.show();

                });
            }

            // The id of the currently active route, or null when none is active, is passed along
            // with the id to delete.
            RwRoute activeRoute = RwApp.model.activeRoute;
            RwRoute.deleteHard(routeId2, activeRoute != null ? activeRoute._routeId : null);
        }
    }

    /**
     * Handles the "routeupdated" action with the same pro and route-id gates as RouteAssigned. In
     * the foreground it syncs and then notifies in the app. Otherwise it posts a notification that
     * deep-links to the route.
     */
    private void RouteUpdatedAction(String title, String body, String iconType, String rtId) {
        boolean isPro = RwPrefUtils.getIsPro();
        boolean isAppForeground = RwApp.isAppForeground;
        boolean hasId = !TextUtils.isEmpty(rtId);

        if (!isPro) return;
        if (!hasId) return;

        if (isAppForeground) {
            final UUID routeId = UUID.fromString(rtId);
            RwTaskSynchronize.synchronize(((success, code) -> {
                if (!success) return;

                RwRoute route = RwRoute.getRoute(routeId);
                if (route != null) {

                    // case 1: active route
                    if (route.isActiveRoute()) {
                        Toast.makeText(RwHome._current, "Dispatcher Updated Route", Toast.LENGTH_SHORT).show();
                    }
                    // case 2: inactive route = prompt
                    else {
                        // For any other updated route the user is asked whether to open it now,
                        // and Yes sets it as the route to open.
                        String prompt = String.format(Locale.US, RwApp.current.getString(R.string.txtUpdatedRoute), route._name);

                        AlertDialog.Builder dlgPrompt = new AlertDialog.Builder(RwHome._current, R.style.RwAlertDialogTheme);
                        dlgPrompt.setTitle(prompt);
                        dlgPrompt.setMessage(R.string.txtOpenRouteNow);
                        dlgPrompt.setNegativeButton(R.string.txtCancel, null);
                        dlgPrompt.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {
                            RwApp.current.setOpenRouteId(RwHome._current, routeId);
                        });

                        dlgPrompt.create();
                        dlgPrompt.show();
                    }
                }

            }));
        }
        else {
            // routeupdated icons
            int imgId;
            // Maps the icon type to the large icon. "dynLoc" gives the start ring, "fixRndTrip"
            // gives the round-trip flag, and anything else, null included, gives the green flag.
            // Calling equals on the literal keeps null safe.
            if ("dynLoc".equals(iconType))
                imgId = R.drawable.start_ring;
            else if ("fixRndTrip".equals(iconType))
                imgId = R.drawable.icc_pin_flag_rt;
            else imgId = R.drawable.icc_pin_flag_green;

            Bitmap largBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), imgId);
            createChannel(this);

            // deliver push notification
            Intent intent = new Intent(this, RwHome.class);
            // From here the pending intents and the notification are built exactly as in
            // RouteAssigned, with the same request code 0, flags, channel and id 1.
            if ((rtId != null) && (rtId != ""))
                intent.putExtra("rtid", rtId);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(RwHome.class);
            stackBuilder.addNextIntent(intent);

            int targetFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                targetFlags |= PendingIntent.FLAG_MUTABLE;

            PendingIntent pending = stackBuilder.getPendingIntent(0, targetFlags);
            PendingIntent intentDismiss = PendingIntent.getBroadcast( this, 0,
                    new Intent(this, RwPushReceiver.class), targetFlags);

            NotificationCompat.Builder notifyBuilder;
            notifyBuilder = new NotificationCompat.Builder(this, "teamRtDefault")
                    .setSmallIcon(R.drawable.rw_notify)
                    .setLargeIcon(largBitmap)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .addAction(R.drawable.ic_action_cancel, "Dismiss", intentDismiss)
                    .addAction(R.drawable.map9, "View Route", pending);

            notifyBuilder.setAutoCancel(true);
            notifyBuilder.setContentIntent(pending);
            notifyBuilder.setDeleteIntent(intentDismiss);

            NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyMgr.notify(1, notifyBuilder.build());
        }
    }

    /**
     * Handles the "uploadRoute" (isRoute true) and "uploadFavorites" (isRoute false) actions for
     * pro users. A route upload can point at one route. A favorites upload opens the favorites
     * screen instead.
     */
    private void RouteUploadAction(String title, String body, Boolean isRoute, String routeId) {
        boolean isPro = RwPrefUtils.getIsPro();
        boolean isAppForeground = RwApp.isAppForeground;

        if (!isPro) return;
        boolean hasId = !TextUtils.isEmpty(routeId);
        // rtId is set only for a route upload that carries an id. A favorites upload, or a route
        // upload without an id, leaves it null.
        final UUID rtId = (isRoute && hasId) ? UUID.fromString(routeId) : null;

        if (isAppForeground) {
            RwTaskSynchronize.synchronize ((success, code) -> {
                if (success) {
                    // For a route upload the dialog appears only if the route exists after
                    // synchronizing. Yes opens that route.
                    if (isRoute) {
                        RwRoute route = RwRoute.getRoute(rtId);
                        if (route != null) {
                            String prompt = String.format(Locale.US, RwApp.current.getString(R.string.txtUploadedRoute), route._name);

                            AlertDialog.Builder dlgPrompt = new AlertDialog.Builder(RwHome._current, R.style.RwAlertDialogTheme);
                            dlgPrompt.setTitle(prompt);
                            dlgPrompt.setNegativeButton(R.string.txtCancel, null);
                            dlgPrompt.setMessage(R.string.txtOpenRouteNow);
                            dlgPrompt.setPositiveButton(R.string.txtAnswerYes, (dialog, which) -> {
                                RwApp.current.setOpenRouteId(RwHome._current, rtId);
                            });

                            dlgPrompt.create();
                            dlgPrompt.show();
                        }
                    }
                    else {
                        // For a favorites upload the dialog has no name to format. Yes calls
                        // openFavorites.
                        String prompt = String.format(Locale.US, RwApp.current.getString(R.string.txtUploadedFavs));

                        AlertDialog.Builder dlgPrompt = new AlertDialog.Builder(RwHome._current, R.style.RwAlertDialogTheme);
                        dlgPrompt.setTitle(prompt);
                        dlgPrompt.setNegativeButton(R.string.txtCancel, null);
                        dlgPrompt.setMessage(R.string.txtOpenFavsNow);
                        dlgPrompt.setPositiveButton(R.string.txtAnswerYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RwApp.current.openFavorites();
                            }
                        });

                        dlgPrompt.create();
                        dlgPrompt.show();
                    }
                }

            });
        }
        else {
            // Every upload notification uses the same upload icon, whatever the icon type.
            int imgId = R.drawable.upload;

            Bitmap largBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), imgId);
            createChannel(this);

            // deliver push notification
            Intent intent = new Intent(this, RwHome.class);
            // A route upload deep-links with "rtid". A favorites upload sets the "openFavorites"
            // flag for RwHome instead, and the action label below follows the same choice.
            if (isRoute) {
                if ((routeId != null) && (routeId != ""))
                    intent.putExtra("rtid", routeId);
            }
            else {
                intent.putExtra("openFavorites", true);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(RwHome.class);
            stackBuilder.addNextIntent(intent);

            int targetFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                targetFlags |= PendingIntent.FLAG_MUTABLE;

            PendingIntent pending = stackBuilder.getPendingIntent(0, targetFlags);
            PendingIntent intentDismiss = PendingIntent.getBroadcast( this, 0,
                    new Intent(this, RwPushReceiver.class), targetFlags);

            NotificationCompat.Builder notifyBuilder;
            // Builds the same notification as the other handlers, except that the second action
            // reads "View Favorites" when isRoute is false.
            notifyBuilder = new NotificationCompat.Builder(this, "teamRtDefault")
                    .setSmallIcon(R.drawable.rw_notify)
                    .setLargeIcon(largBitmap)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .addAction(R.drawable.ic_action_cancel, "Dismiss", intentDismiss)
                    .addAction(R.drawable.map9, (isRoute) ? "View Route" : "View Favorites", pending)
                    ;

            notifyBuilder.setAutoCancel(true);
            notifyBuilder.setContentIntent(pending);
            notifyBuilder.setDeleteIntent(intentDismiss);

            NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyMgr.notify(1, notifyBuilder.build());
        }
    }

    /**
     * Records a push outcome for the target user and message with the device position. A null
     * message id records nothing.
     */
    private void logPush(String msgId, UUID targetUserId, RwPushStatus status, RwPushResp resp, Map<String, String> pkg) {
        if (msgId == null) return;

        // Coordinates stay 0.0 when no usable location is available.
        Double lat=0.0, lon=0.0;
        // For a push meant for another user (Gone) the location is not read at all, so it is
        // logged as 0.0, 0.0.
        if (status!=RwPushStatus.Gone) {
            Location loc = RwLocationService.userLocation;
            // A fix with either coordinate exactly 0 counts as unusable and leaves both values at
            // 0.0.
            if ((loc != null) && (loc.getLatitude() != 0) && (loc.getLongitude() != 0)) {
                // Rounds to four decimal places, for example 37.774929 becomes 37.7749.
                lat = RwTextUtils.round(loc.getLatitude(), 4);
                lon = RwTextUtils.round(loc.getLongitude(), 4);
            }
        }

        // The message map passed in is not stored in the log entry; only the ids, status, response
        // and coordinates are.
        RwPushLog pushLog = new RwPushLog( targetUserId,msgId, status, resp, lat, lon);
        RwTaskLogPush.Companion.logPush(pushLog);
     }

    /**
     * Registers the "teamRtDefault" channel that every notification here posts to. It is called
     * before each notification, and re-creating a channel that already exists does not add a
     * second one.
     */
    public void createChannel(Context ctx) {
        // Create channel to show notifications.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;

        // This runs only on API 26 and up, because the check above returns early on older
        // releases, which have no channels.
        NotificationManager notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 the channel importance decides how intrusive a notification is. The
        // builders' PRIORITY_MAX only takes effect on older releases.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(
                "teamRtDefault",
                "Route Assignments",
                importance
        );

        notificationChannel.setDescription("Team route assignments");

        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);

        notificationChannel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds, starting with a wait: wait
        // 100, vibrate 200, pause 300, vibrate 400, and so on.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notifyMgr.createNotificationChannel(notificationChannel);
    }

    //region Firebase (push)

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // read data payload
        UUID pushTargetId = null;
        // Handles an incoming message using only its data map. Title, body and icontype are read
        // up front and may be null.
        Map<String, String> data = msg.getData();
        String title = data.get("title");
        String body = data.get("body");
        String iconType = data.get("icontype");
        String routeIdAsStr = null;
        // A "msgId" key in the data takes priority over the FCM message id. A message with neither
        // is logged and dropped before any other check.
        String msgId = data.containsKey("msgId") ? data.get("msgId") : msg.getMessageId();

        //region verify presence of msgId and UID

        if (msgId==null) {
            String errPayload = "missing MsgId, \n" + data;
            RwLog.log("RwPushService.onMessageReceived", errPayload,0);
            return;
        }

        // Without a "uid" key the push cannot be matched to a user, so it is logged and dropped.
        if (!data.containsKey("uid")) {
            String errPayload = "missing UID, \n" + data;
            RwLog.log("RwPushService.onMessageReceived", errPayload,0);
            return;
        }
        // A malformed uid makes UUID.fromString throw IllegalArgumentException, because there is
        // no catch around this parse.
        pushTargetId = UUID.fromString(data.get("uid"));

        //endregion

        //region verify push target matches the current user

        UUID curUserId = RwPrefUtils.getUserId();
        // A null stored user id means no one is signed in, so the push is logged as a warning and
        // ignored.
        if (curUserId==null || pushTargetId==null) {
            String warn = "UID:" + curUserId+", pushTargetId" +pushTargetId+"\n\n"+data;
            RwLog.log("RwPushService.onMessageReceived", warn,1);
            return;
        }

        // abort w/ telemetry when (pushTargetId != currentUserId)
        if (!pushTargetId.equals(curUserId)) {
            String warn = "UID != targetId: " + curUserId+" != " +pushTargetId+"\n\n"+data;
            RwLog.log("RwPushService.onMessageReceived", warn,1);
            logPush(msgId, pushTargetId, RwPushStatus.Gone, RwPushResp.None, data);
            return;
        }

        //endregion

        // log delivery of push
        logPush(msgId, pushTargetId, RwPushStatus.Delivered, RwPushResp.None, data);

        // Delivery is recorded before dispatch, so it is logged even when the action is missing or
        // unrecognized.
        if (data.containsKey("rtid")) routeIdAsStr = data.get("rtid");

        String actionStr = null;
        if (data.containsKey("action")) actionStr = data.get("action");

        // State -1 means no handler. An unknown action string leaves it at -1, so the second
        // switch does nothing.
        int state;
        state = -1;

        if (actionStr != null) {
            // Maps the action string to a state number, for example "uploadRoute" maps to 4, which
            // the next switch turns into RouteUploadAction with isRoute true.
            switch (actionStr) {
                case "assignment":
                    state = 0;
                    break;
                case "routeupdated":
                    state = 1;
                    break;
                case "logout":
                    state = 2;
                    break;
                case "uploadFavorites":
                    state = 3;
                    break;
                case "uploadRoute":
                    state = 4;
                    break;
                case "reassigned":
                    state = 5;
                    break;
            }

            switch (state) {
                case 0:
                    RouteAssigned(title, body, iconType, routeIdAsStr);
                    break;
                case 1:
                    RouteUpdatedAction(title, body, iconType, routeIdAsStr);
                    break;
                case 2:
                    LogoutAction(title, body);
                    break;
                case 3:
                    // A favorites upload has no route, so an empty id is passed and isRoute is
                    // false.
                    RouteUploadAction(title, body, false, ""); // false - isRoute
                    break;
                case 4:
                    RouteUploadAction(title, body, true, routeIdAsStr); //true - isRoute
                    break;
                case 5:
                    // RwHome._current serves as the context whose main looper shows the
                    // reassignment dialog.
                    RouteReassigned(RwHome._current, routeIdAsStr);
                    break;
            }
        }
    }

    /**
     * Runs when FCM issues a new token. The token is saved and marked unregistered, then for pro
     * users it is sent at once with no completion callback.
     */
    @Override
    public void onNewToken(String token) {
        // Clearing the registered flag lets RwPushUtils.registerPushToken run again, since it
        // returns early while the flag is set.
        RwPrefUtils.setIsPushTokenRegistered(false);
        RwPrefUtils.setPushToken(token);
        boolean isPro = RwPrefUtils.getIsPro();

        // Non-pro users keep the stored token without sending it. A later registerPushToken call
        // also returns early for them.
        if (token != null && isPro) RwTaskPush.updateFirebaseToken(false, null);
    }

    //endregion
}
