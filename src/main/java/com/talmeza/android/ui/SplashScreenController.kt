package com.talmeza.android.ui

import android.app.Activity
import androidx.core.splashscreen.SplashScreen
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Provides a single place where responsibility for controlling the display of the splash screen is
 * handled.
 * Exposes the current splashShowing state. The only valid transition is from true -> false.
 *
 * Note, this class is thread safe.
 */
class SplashScreenController {

    /**
     * Only ever moves from false to true; nothing resets it, so the splash cannot reappear once
     * cleared.
     */
    private val mSplashCleared = AtomicBoolean(false)


    fun clearSplashScreen() {
        mSplashCleared.set(true)
    }

    fun installSplashScreen(activity: Activity) {
        with(SplashScreen) { activity.installSplashScreen() }.setKeepOnScreenCondition(object : SplashScreen.KeepOnScreenCondition {
            override fun shouldKeepOnScreen(): Boolean {
                // Re-checked by the splash screen library until it returns false, so the splash
                // stays up until clearSplashScreen is called from any thread.
                return splashShowing();
            }

        })
    }

    /**
     * Thread safe
     */
    fun splashShowing(): Boolean {
        return !mSplashCleared.get()
    }
}
