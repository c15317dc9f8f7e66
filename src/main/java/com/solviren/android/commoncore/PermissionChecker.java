/*
 * Answers whether the app currently holds a runtime permission. A checker is made through
 * forContext, and every query, including the two fixed-name shortcuts, ends in hasPermission,
 * which compares ContextCompat.checkSelfPermission against PERMISSION_GRANTED.
 */
package com.solviren.android.commoncore;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solviren.android.commoncore.util.ParamUtil;

/**
 * Utility class for checking whether the app has required permissions.
 */
public class PermissionChecker {
    private Context mContext;

    private PermissionChecker(@NonNull Context context) {
        ParamUtil.validateParamNotNull(context);
        // Only the application context is kept, so a checker that outlives an activity does not
        // hold on to it.
        mContext = context.getApplicationContext();
    }

    public static PermissionChecker forContext(@NonNull Context context) {
        return new PermissionChecker(context);
    }

    public boolean hasContactsPermission() {
        return hasPermission("android.permission.READ_CONTACTS");
    }

    public boolean hasLocationPermission() {
        return hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    public boolean hasPermission(@NonNull String permission) {
        // Blank names are rejected by ParamUtil before the platform is asked.
        ParamUtil.validateParamNotBlank(permission);
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
