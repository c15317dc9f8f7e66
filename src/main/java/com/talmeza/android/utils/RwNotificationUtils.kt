/*
 * Posts a single warning notification that asks the user to fix location access. Each call to
 * showNotification makes sure the channel exists on Android 8 and later, picks a settings screen
 * from the permission and GPS state, wraps it in a PendingIntent and posts it under a fixed id.
 */
package com.talmeza.android.utils

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.talmeza.android.R
import com.talmeza.android.utils.geo.RwLocationService

/**
 * The warning shown while the route notification cannot follow the device: location is off or
 * the location permission is missing. Tapping it opens the settings screen that fixes it.
 */
class RwNotificationUtils {

    companion object {
        /**
         * A channel id is permanent once created, and the title string doubles as the channel name
         * users see in system settings.
         */
        private const val CHANNEL_ID = "location_warning_channel"

        /**
         * Route notifications and pushes use id 1, so this one stands beside them.
         */
        private const val NOTIFICATION_ID = 2

        fun showNotification(context: Context) {
            // If the system service is null, the call returns and shows nothing.
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.locationDeniedTitle),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                // Creating a channel that already exists only updates its name, so repeating this
                // on every call is harmless.
                notificationManager.createNotificationChannel(channel)
            }

            // Without the permission the app's own settings page is opened; with it, the
            // location is switched off, so the system location settings are opened.
            val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            val settings = if (permission != PackageManager.PERMISSION_GRANTED || RwLocationService.isGpsEnabled()) {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            } else {
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            }
            // The flag is added because the context passed in need not be an Activity.
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_IMMUTABLE states the mutability that Android 12 requires, and
            // FLAG_UPDATE_CURRENT keeps one PendingIntent per settings intent for request code 0.
            val pending = PendingIntent.getActivity(
                context, 0, settings,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.rw_notify)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(context.getString(R.string.locationDeniedTitle))
                .setContentText(context.getString(R.string.locationDeniedBody))
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.locationDeniedBody)))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pending)
                .setAutoCancel(true)

            // Because the id is fixed, a second call replaces the warning already shown instead of
            // adding another.
            notificationManager.notify(NOTIFICATION_ID, builder.build())
        }
    }
}
