/*
 * Starts App Center with crash reporting for the given application at most once per process. The
 * static flag is flipped atomically, so repeated or concurrent calls after the first do nothing.
 */
package com.solviren.android.commoncore.appcenter;

import android.app.Application;

import androidx.annotation.NonNull;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppCenterInitializer {
    private static AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    public static void initAppCenter(@NonNull Application application, @NonNull String appsecret){
        if (!mIsInitialized.getAndSet ( true )) {
            AppCenter.start ( application, appsecret,
                    Crashes.class );
        }
    }
}
