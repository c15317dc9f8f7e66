/*
 * Answers whether GPS or network location can be used by combining three checks: the
 * LocationManager provider flag, the system location mode setting, and, on Fire OS, the app's
 * fine-location app op. Instances come from forContext and hold only the application context, and
 * each public method reads system state afresh on every call.
 */
package com.solviren.android.common.util;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ParamUtil;

public class LocationProviderChecker {

    private Context mContext;

    private LocationProviderChecker( @NonNull Context context ) {
        // Keeping the application context means the checker never holds the Activity or Service
        // that was passed in.
        mContext = context.getApplicationContext();
    }

    public static LocationProviderChecker forContext( @NonNull Context context ) {
        ParamUtil.validateParamNotNull( context );
        return new LocationProviderChecker( context );
    }

    // On Fire OS, the location provider may be enabled while this app is denied
    // fine location access through app ops.
    private boolean isAmazonPerAppLocationDisabled() {
        boolean perAppLocationDisabled = false;

        if ( OsUtil.isFireOs() ) {
            AppOpsManager appOps = (AppOpsManager)mContext.getSystemService( Context.APP_OPS_SERVICE );

            // Binder.getCallingUid() returns this process's own uid outside a binder call; only
            // MODE_IGNORED counts as disabled, and other modes pass.
            if ( appOps != null && appOps.checkOpNoThrow( AppOpsManager.OPSTR_FINE_LOCATION,
                    Binder.getCallingUid(),
                    mContext.getPackageName() ) == AppOpsManager.MODE_IGNORED ) {
                perAppLocationDisabled = true;
            }
        }

        return perAppLocationDisabled;
    }

    private static boolean isLocationModeOff( ContentResolver contentResolver ) {
        try {
            // If the LOCATION_MODE setting is missing, the older provider list is read instead,
            // where an empty string means no provider is allowed.
            int locationMode = Settings.Secure.getInt( contentResolver, Settings.Secure.LOCATION_MODE );
            return locationMode == Settings.Secure.LOCATION_MODE_OFF;
        }
        catch ( Settings.SettingNotFoundException e ) {
            L.e( "Error retrieving LOCATION_MODE", e );
            String locationProviders = Settings.Secure.getString( contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
            return locationProviders.equals( "" );
        }
    }

    public boolean hasGpsEnabled() {
        LocationManager manager = (LocationManager)mContext.getSystemService( Context.LOCATION_SERVICE );
        // All three checks must agree; for example, an enabled GPS provider with location mode off
        // still gives false.
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !isLocationModeOff( mContext.getContentResolver() ) && !isAmazonPerAppLocationDisabled();
    }

    /**
     * Reports only whether the hardware is present, regardless of settings or permissions.
     */
    public boolean hasGpsHardware() {
        return mContext.getPackageManager().hasSystemFeature( PackageManager.FEATURE_LOCATION_GPS );
    }

    public boolean hasNetworkProviderEnabled() {
        LocationManager manager = (LocationManager)mContext.getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) && !isLocationModeOff( mContext.getContentResolver() ) && !isAmazonPerAppLocationDisabled();
    }
}
