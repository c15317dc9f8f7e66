/*
 * Cancels the push notification when its dismiss action or delete intent arrives. Every push uses
 * one fixed id, so a single cancel removes whichever one is showing.
 */
package com.talmeza.android.utils.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "Dismiss" action and the delete intent of the push notifications that
 * RwPushService posts, and removes the notification. The intent carries no extras.
 */
public class RwPushReceiver extends BroadcastReceiver {

    /**
     * RwPushService posts every push notification with this id.
     */
    static final int PUSH_NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service there is nothing to cancel, so the broadcast is ignored.
        if (notifyMgr != null) {
            notifyMgr.cancel(PUSH_NOTIFICATION_ID);
        }
    }
}
