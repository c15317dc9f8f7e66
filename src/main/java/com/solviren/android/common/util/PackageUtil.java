package com.solviren.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.solviren.android.common.constants.MapQuestApp;
import com.solviren.android.commoncore.util.ParamUtil;

/**
 * A utility to fetch information about the current application or packages in general.
 * 
 */
public class PackageUtil {

    /**
     * Simple delegate method that opens the given uri in a new task.
     * 
     * @param context
     * @param url
     * @return True if the url was opened.
     */
    public static boolean deepLinkToApp(Context context, Uri url) {
        // This is the same as openAppToViewUriInNewTask, including returning false when nothing
        // can handle the uri.
        return openAppToViewUriInNewTask(context, url);
    }

    public static PackageInfo getAppPackageInfo(Context context) {
        try {
            return getPackageInfo(context, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is expected to be found, so the checked exception is rethrown
            // as unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the current app version code.
     * 
     * @param context
     * @return Zero if the versionCode is not set.
     */
    public static int getAppVersionCode(Context context) {
        return getAppPackageInfo(context).versionCode;
    }

    /**
     * Returns the current app version name.
     * 
     * @param context
     * @return <code>null</code> if the versionName is not set.
     */
    public static String getAppVersionName(Context context) {
        return getAppPackageInfo(context).versionName;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        // Flags of 0 request no extra detail such as activities or signatures.
        return getPackageInfo(context, packageName, 0 /* flags */);
    }

    public static boolean hasResolvingActivities(@NonNull final Context context,
                                                 @NonNull final Intent intent) {
        ParamUtil.validateParamsNotNull(context, intent);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which is
        // what startActivity resolves for implicit intents.
        return context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static boolean isAppInstalled(Context context, MapQuestApp app) {
        return isAppInstalled(context, app.packageName());
    }

    public static boolean launchApp(Context context, MapQuestApp app) {
        return launchApp(context, app.packageName());
    }

    /**
     * @param context
     * @param intent
     * @return TRUE if the intent was launched.
     */
    public static boolean launchIntentIfSafe(@NonNull final Context context,
                                             @NonNull final Intent intent) {
        ParamUtil.validateParamsNotNull(context, intent);
        try {
            // Only ActivityNotFoundException is caught. A non-Activity context needs
            // FLAG_ACTIVITY_NEW_TASK already set on the intent.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // No activity to handle event.
            return false;
        }
    }

    /**
     * @param context
     * @param intent
     * @param errorMessage to be displayed in toast if there is an error.
     * @return TRUE if the intent was launched.
     */
    public static boolean launchIntentIfSafeWithErrorMessage(@NonNull final Context context,
                                                             @NonNull final Intent intent,
                                                             final String errorMessage) {
        ParamUtil.validateParamsNotNull(context, intent);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // No activity to handle event, show a toast message.
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Open the given url in a new task, starting from this application.
     * 
     * @param context
     * @param uri
     * @return True if the url was opened. False if there was a failure.
     */
    public static boolean openAppToViewUriInNewTask(Context context, Uri uri) {
        // Build the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets this start from any context, including an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launchIntentIfSafe(context, intent);
    }

    /**
     * Open the given url in the current task.
     * 
     * @param activity
     * @param uri
     * @return True if the url was opened. False if there is a failure.
     */
    public static boolean openAppToViewUriInSameTask(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Without NEW_TASK an Activity is required, so the target joins the caller's task.
        return launchIntentIfSafe(activity, intent);
    }

    public static PackageInfo getPackageInfo(Context context, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Determine if this device has a given app installed.
     * 
     * @param context is any valid Android context.
     * @param appPackageName is the fully qualified package name of the app.
     */
    public static boolean isAppInstalled(Context context, String appPackageName) {
        // This starts as true and becomes false only when the package lookup fails.
        boolean appInstalled = true;
        try {
            // The returned info is discarded; only whether the lookup throws matters.
            getPackageInfo(context, appPackageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    public static boolean launchApp(Context context, String appPackageName) {
        // This is null when the package is missing or has no launcher activity, and then false is
        // returned.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (intent != null) {
            // Unlike launchIntentIfSafe, nothing here catches ActivityNotFoundException.
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Only static methods are offered; no instances are made.
     */
    private PackageUtil() {
        // do nothing
    }
}
