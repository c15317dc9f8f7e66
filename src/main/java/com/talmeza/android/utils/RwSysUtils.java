/*
 * Static accessors for device, locale, timezone and app build details, several of which fill
 * request headers in RwNetUtils. The device id and version lookups read RwApp.current, so that
 * application reference must be set before they are called. The locale methods read the default
 * Locale at each call.
 */
package com.talmeza.android.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.talmeza.android.RwApp;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

// System / device Utils
public class RwSysUtils {
    // Country Code  [US, DE, FR, ...]
    public static String getCountryCode(){
        return Locale.getDefault().getCountry();
    }

    // Device Id
    public static String getDeviceId(){
        return Settings.Secure.getString(RwApp.current.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Device Model
    public static String getDeviceModel(){
        return android.os.Build.MODEL;
    }


    // Locale Lang [en, de, fr, ...]
    public static String getLangCode(){
        return Locale.getDefault().getLanguage();
    }

    // Locale Code
    public static String getLocale(){
        // Joins language and country, e.g. en-US; a locale with no country gives en-.
        return getLangCode() + "-" + getCountryCode();
    }

    // Timezone
    public static long getTzoInMillis(DateTime now){
        // Offset of the default zone at that instant, daylight saving included; e.g. UTC+2 yields
        // 7200000.
        return DateTimeZone.getDefault().getOffset(now.getMillis());
    }

    // AppName - version
    public static String getVersionName(){
        String appName = null;
        try {
            // Returns null if the package lookup throws NameNotFoundException.
            appName = RwApp.current.getPackageManager().getPackageInfo(RwApp.current.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    // AppName - versionCode
    public static int getVersionNumber(){
        int building = 0;
        try {
            // Returns 0 if the lookup fails; versionCode is the integer build number.
            building = RwApp.current.getPackageManager().getPackageInfo(RwApp.current.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return building;
    }


    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // Presence is decided only by whether getPackageInfo throws NameNotFoundException; the
            // activity info requested by GET_ACTIVITIES is discarded.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public static String getPlatform() {
        // RwNetUtils sends this fixed value as the platform header.
        return "Android";
    }

}
