/*
 * Handles uncaught exceptions in four steps: a disk-full toast for SQLite full errors, a published
 * crash tracking event with the stack trace, a crash log entry, and forwarding to the handler that
 * was the default when this one was constructed. Forwarding is attempted from the log callback and
 * again from a delayed post. Both attempts skip forwarding when the saved handler is itself an
 * instance of this class.
 */
package com.talmeza.android.arch;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.widget.Toast;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.tracking.RwEventData;

/**
 * Reports an uncaught exception and passes it on to the previous default handler.
 */
public class RwCrashHandler implements Thread.UncaughtExceptionHandler {
  public static final String TAG = "RwCrashHandler";
  private Context _context;
  private Thread.UncaughtExceptionHandler _defaultHandler;

  public RwCrashHandler(Context context) {
    _context = context;
    // Captured at construction, so it must be created before it is installed as the default
    // handler; if another instance was already installed, the instanceof checks below stop
    // forwarding.
    _defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    if(e != null) {
      if(e instanceof SQLiteFullException) {
        final String ERROR_MESSAGE =
          "Your disk is full. " +
            "Please clear data cache within the TripPlanner app by opening the left side menu and tapping your username at the top. " +
            "Reach support@tripplanner.example with any questions.";
        Toast.makeText(_context, ERROR_MESSAGE, Toast.LENGTH_LONG).show();
      }
    }
    else {
      // A null throwable is only logged; the tracking event and crash log below still run with it.
      RwLog.log(TAG, "Exception null", 0);
    }

    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.APP_CRASHED).
      data(RwEventData.RwEventParam.CRASH_STACK_TRACE, RwLog.getStack(e)));

    RwLog.logCrash(TAG, "Unhandled: ", e, 0, (bSend, n) -> {
      Thread.UncaughtExceptionHandler h = _defaultHandler;
      if (!(h instanceof RwCrashHandler))
        h.uncaughtException(thread, e);
    });

    // A Handler created with no arguments binds to the calling thread's Looper, so this post needs
    // the crashing thread to have one; forwarding runs 500 ms later.
    new Handler().postDelayed(() -> {
      boolean isreported = false; // dont report dupes
      if (!isreported) {
        Thread.UncaughtExceptionHandler h = _defaultHandler;
        if (!(h instanceof RwCrashHandler))
          h.uncaughtException(thread, e);  // bubble this up
      }
    }, 500);
  }
}
