/*
 * Wraps android.util.Log with a three-step severity that maps to logcat priorities. It adds two
 * reporting paths: logCrash hands a crash report to RwDataService, and logProgress forwards a new
 * progress step to RwTaskLogProgress. Every log overload funnels into the four-argument log, which
 * fills in a missing tag or message.
 */
package com.talmeza.android.data;

import android.content.Intent;
import android.util.Log;

import com.solviren.android.common.tracking.EventData;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.utils.RwPrefUtils;

/**
 * App-wide logging to logcat.
 *
 * The level is a severity where lower is worse: 0 error, 1 warning, 2 and above information
 * (Log.VERBOSE, which is 2, lands there too).
 */
public class RwLog {
    static final String TAG = "RwLog";

    public static void log(String msg, int level) {
        log(TAG, msg, null, level);
    }

    public static void log(String tag, String msg, int level) {
        log(tag, msg, null, level);
    }

    /**
     * The stack trace, if any, is appended to the message.
     */
    public static void log(String tag, String msg, Throwable ex, int level) {
        // A null message becomes empty text and a null tag falls back to TAG.
        String text = (msg != null) ? msg : "";
        if (ex != null) {
            text += "\n" + Log.getStackTraceString(ex);
        }
        Log.println(priority(level), (tag != null) ? tag : TAG, text);
    }

    /**
     * Logs the crash, hands it to RwDataService to post to /reports/errors, then calls the promise
     * with whether the report was handed over. The service runs on the main thread, so a crash of
     * that thread ends the process before the report is sent.
     */
    public static void logCrash(String tag, String msg, Throwable ex, int level, RwPromise promise) {
        log(tag, msg, ex, level);

        boolean isSent = false;
        try {
            if (RwApp.current != null) {
                Intent report = new Intent(RwApp.current, RwDataService.class);
                report.setAction("com.talmeza.android.data.RwConstants.ACTION_ReportError");
                report.putExtra("source", tag);
                report.putExtra("errText", msg + ((ex != null) ? " " + ex : ""));
                // Log.getStackTraceString returns an empty string for a null throwable, so "stack"
                // is always set.
                report.putExtra("stack", Log.getStackTraceString(ex));
                // startService returns the started component or null when nothing matched;
                // exceptions such as a refused background start are caught below and leave isSent
                // false.
                isSent = RwApp.current.startService(report) != null;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "logCrash: report not sent", e);
        }

        if (promise != null) {
            // The code is always 0; callers learn only whether the report was handed over.
            promise.onComplete(isSent, 0);
        }
    }

    /**
     * The stack trace as a tracking value; a null throwable gives an empty value.
     */
    public static EventData.ParamValue getStack(Throwable ex) {
        return EventData.CustomValue.fromString(Log.getStackTraceString(ex));
    }

    /**
     * Reports a step only when it is beyond the progress already stored.
     */
    public static void logProgress(RwConstants.RwProgLevel progLevel) {
        // Example: with 1 stored, Navigated (2) is sent and Searched (1) is not; a level equal to
        // the stored one is never resent.
        if (progLevel.level > RwPrefUtils.getUserProgress()) {
            RwTaskLogProgress.logProgress(progLevel.level);
        }
    }

    private static int priority(int level) {
        // Any level at or below 0 is an error, so -5 logs as ERROR; 2 and above, including
        // Log.DEBUG, log as INFO.
        if (level <= 0) return Log.ERROR;
        if (level == 1) return Log.WARN;
        return Log.INFO;
    }
}
