/*
 * Builds and posts a high-priority status notification, optionally with a progress bar, and
 * returns the id it was posted under so a caller can pass that id back to update it in place. On
 * API 26 and later it first registers the channel that the builder below posts to. Ids come from
 * the caller or from a shared counter.
 */
package com.talmeza.android.tus.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talmeza.android.R;

import java.util.concurrent.atomic.AtomicInteger;

public class WorkerUtils {
    public static final String THE_CHANNEL_ID = "the-channel-id";
    /**
     * Shared by every call that passes a null id; getAndIncrement gives each such call a distinct
     * value even across threads, though one may equal an id a caller passed in.
     */
    public static final AtomicInteger ID_GEN = new AtomicInteger(0);

    static int makeStatusNotification(Integer id, String title, String message,
                                       Integer progress, Context context) {

        // Make a channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "Work Manager Test Notifications";
            String description = "This channel sends work manager test notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(THE_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Add the channel
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // If getSystemService returns null, no channel is created, but the notification is
            // still posted below.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Create the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, THE_CHANNEL_ID)
                .setSmallIcon(R.drawable.splash_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[0]);

        // Set the progress bar
        if (progress != null) {
            // The maximum is 100, so progress works as a percentage, and false keeps the bar
            // determinate: progress 40 fills 40 of 100.
            builder.setProgress(100, progress, false);
        }

        // Set the id
        int idVal;
        // Reusing a caller's id replaces the notification already shown under that id.
        if (id != null) {
            idVal = id;
        } else {
            idVal = ID_GEN.getAndIncrement();
        }

        // Issue the notification
        NotificationManagerCompat.from(context).notify(idVal, builder.build());
        return idVal;
    }
}
