/*
 * Wraps Android framework calls whose signature or availability changed across API levels. Each
 * method picks the newer or older call from a runtime version check, so callers use one method on
 * every level. Most methods are stateless branches on ApiUtil or Build.VERSION.SDK_INT. The GPS
 * pair shares state: addGpsStatusListener stores the GnssStatus.Callback it creates in the
 * listener's private field, and removeGpsStatusListener reads that field to unregister it, so
 * removal must be given the same listener object that was added.
 */
package com.solviren.android.common.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ApiUtil;
import com.solviren.android.commoncore.util.ParamUtil;

import java.util.List;
import java.util.Locale;

public class DeprecationUtil {

    /**
     * On the newer branch the listener itself is not registered. An adapter callback turns each
     * GnssStatus event into the matching GpsStatus event constant, so a
     * CompatibleGpsStatusListener gets the same onGpsStatusChanged codes on either branch.
     */
    @RequiresPermission( Manifest.permission.ACCESS_FINE_LOCATION )
    public static void addGpsStatusListener( @NonNull LocationManager locationManager,
            @NonNull CompatibleGpsStatusListener gpsStatusListener ) {
        if ( ApiUtil.hasNougat() ) {
            GnssStatus.Callback callback = new GnssStatus.Callback() {
                @Override
                public void onFirstFix( int ttffMilliseconds ) {
                    gpsStatusListener.onGpsStatusChanged( GpsStatus.GPS_EVENT_FIRST_FIX );
                }

                @Override
                public void onSatelliteStatusChanged( @NonNull GnssStatus status ) {
                    gpsStatusListener.onGpsStatusChanged( GpsStatus.GPS_EVENT_SATELLITE_STATUS );
                }

                @Override
                public void onStarted() {
                    gpsStatusListener.onGpsStatusChanged( GpsStatus.GPS_EVENT_STARTED );
                }

                @Override
                public void onStopped() {
                    gpsStatusListener.onGpsStatusChanged( GpsStatus.GPS_EVENT_STOPPED );
                }
            };

            // The callback is stored before registering so that removeGpsStatusListener can find
            // it; adding the same listener twice overwrites the field, leaving only the last
            // callback removable.
            gpsStatusListener.mGnssCallbackIfNougat = callback;

            locationManager.registerGnssStatusCallback( callback );
        }
        else {
            locationManager.addGpsStatusListener( gpsStatusListener );
        }
    }

    /**
     * The method is synchronized on the DeprecationUtil class, so concurrent calls create channels
     * one at a time.
     */
    @TargetApi( Build.VERSION_CODES.O )
    public synchronized static void createLowPriorityNotificationChannel( Context context, String channelId, String title, String description ) {
        // Parameters are checked before the version test, so nulls throw even below O, where
        // nothing else happens.
        ParamUtil.validateParamsNotNull( context, channelId, title, description );
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
        NotificationChannel notificationChannel = new NotificationChannel( channelId, title, NotificationManager.IMPORTANCE_LOW );
        notificationChannel.setDescription( description );
        notificationManager.createNotificationChannel( notificationChannel );
    }

    /**
     * Below M the one-argument form is used; on M and above, passing null as the Theme resolves
     * the colour without theme attributes.
     */
    @TargetApi( Build.VERSION_CODES.M )
    public static int getColor( Resources resources, int id ) {
        if ( ApiUtil.has( Build.VERSION_CODES.M ) ) {
            return resources.getColor( id, null );
        }
        else {
            return resources.getColor( id );
        }
    }

    @TargetApi( Build.VERSION_CODES.LOLLIPOP_MR1 )
    public static Drawable getDrawable( Context context, int id ) {
        if ( ApiUtil.has( Build.VERSION_CODES.LOLLIPOP_MR1 ) ) {
            return context.getDrawable( id );
        }
        else {
            return context.getResources().getDrawable( id );
        }
    }

    /**
     * Reads a Parcelable from a bundle, using the typed lookup on API 33 and above.
     *
     * @param key A String key
     * @return The Parcelable object, or null if the bundle is null or the key is not found
     */
    @SuppressLint( "NewApi" )
    @Nullable
    public static <T> T getParcelable( @Nullable Bundle bundle, @NonNull String key, @NonNull Class<T> clazz ) {
        // A null bundle gives null before any version check.
        if ( bundle == null ) {
            return null;
        }

        // Below API 33 the cast is unchecked, so a stored value of another type shows up as a
        // ClassCastException where the caller uses it, not here.
        if ( ApiUtil.has13() ) {
            return bundle.getParcelable( key, clazz );
        }
        return (T)bundle.getParcelable( key );
    }

    @TargetApi( Build.VERSION_CODES.N )
    public static Locale getPrimaryLocale( @NonNull Resources resources ) {
        ParamUtil.validateParamNotNull( resources );
        // On this branch the resources argument is not read; the first entry of the default
        // LocaleList is used instead.
        if ( ApiUtil.has( Build.VERSION_CODES.N ) ) {
            return LocaleList.getDefault().get( 0 );
        }
        else {
            return resources.getConfiguration().locale;
        }
    }

    /**
     * Returns 0 when the check fails, so callers can OR the result into other flags every time;
     * for example, FLAG_UPDATE_CURRENT | pendingIntentFlagImmutable() gives just
     * FLAG_UPDATE_CURRENT on old levels.
     */
    public static int pendingIntentFlagImmutable() {
        if (ApiUtil.hasMarshmallow()) {
            return PendingIntent.FLAG_IMMUTABLE;
        } else {
            return 0;
        }
    }

    /**
     * Follows the same pattern, but is guarded by ApiUtil.has12() instead of the Marshmallow check
     * used for the immutable flag.
     */
    public static int pendingIntentFlagMutable() {
        if (ApiUtil.has12()) {
            return PendingIntent.FLAG_MUTABLE;
        } else {
            return 0;
        }
    }

    /**
     * Returns what Context.registerReceiver returns, a matching sticky broadcast Intent or null.
     * On 13 and above the receiver is registered RECEIVER_NOT_EXPORTED, so broadcasts from other
     * apps do not reach it.
     */
    @TargetApi( Build.VERSION_CODES.TIRAMISU )
    @SuppressLint( "UnspecifiedRegisterReceiverFlag" )
    public static Intent registerNonSystemBroadcastReceiver( @NonNull Context context, @Nullable BroadcastReceiver receiver, IntentFilter intentFilter ) {
        ParamUtil.validateParamsNotNull( context );
        if (ApiUtil.has13()) {
            return context.registerReceiver( receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );
        } else {
            return context.registerReceiver( receiver, intentFilter );
        }
    }

    /**
     * Registers without an export flag on every level; the lint warning for that is suppressed.
     */
    @SuppressLint( "UnspecifiedRegisterReceiverFlag" )
    public static Intent registerSystemBroadcastReceiver( @NonNull Context context, @Nullable BroadcastReceiver receiver, IntentFilter intentFilter ) {
        ParamUtil.validateParamsNotNull( context );
        return context.registerReceiver( receiver, intentFilter );
    }

    public static void removeGpsStatusListener( @NonNull LocationManager locationManager,
            @NonNull CompatibleGpsStatusListener gpsStatusListener ) {
        if ( ApiUtil.hasNougat() ) {
            // instanceof is false for null, so a listener that was never added, or was already
            // removed, only logs a warning here.
            if ( !(gpsStatusListener.mGnssCallbackIfNougat instanceof GnssStatus.Callback) ) {
                L.w( "attempted to remove a status listener that was not properly added" );
            }
            else {
                locationManager.unregisterGnssStatusCallback( (GnssStatus.Callback)gpsStatusListener.mGnssCallbackIfNougat );
                // Clearing the field makes a second remove call take the warning branch instead of
                // unregistering again.
                gpsStatusListener.mGnssCallbackIfNougat = null;
            }
        }
        else {
            locationManager.removeGpsStatusListener( gpsStatusListener );
        }
    }

    @TargetApi( Build.VERSION_CODES.Q )
    public static void setSystemGestureExclusionRects( @NonNull View view,
            List<Rect> rects ) {
        ParamUtil.validateParamNotNull( view );

        // Below Q the call is skipped and the view is left as it is.
        if ( ApiUtil.has( Build.VERSION_CODES.Q ) ) {
            view.setSystemGestureExclusionRects( rects );
        }
    }

    /**
     * A compatible implementation for a gps status listener.
     */
    public static abstract class CompatibleGpsStatusListener implements GpsStatus.Listener {

        /**
         * Holds the adapter callback created by addGpsStatusListener; it stays null on the older
         * branch, where the listener itself is registered.
         */
        @Nullable
        private Object mGnssCallbackIfNougat;

    }
}
