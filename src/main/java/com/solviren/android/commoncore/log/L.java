/*
 * Sends log lines at six levels (verbose to wtf) to Android logging through one LogX instance per
 * level. Overloads without a tag take the tag and a method/line prefix from the caller's stack
 * frame. Overloads with a tag pass the given text straight through. Both paths check the shared
 * sEnabled flag before doing any work, so disabling logging also skips the stack walk.
 */
package com.solviren.android.commoncore.log;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Date;

public final class L {

    /**
     * One flag for every level and both LogX.log paths; setEnabled(false) also silences
     * breadcrumbs and the logcat copy that ErrorConditionLogger.logException writes through
     * e(Exception).
     */
    private static boolean sEnabled = true;

    static String toNonNullString(CharSequence s) {
        return emptyIfNull(s);
    }

    /**
     * Base for a single log level: prepares tag and message and hands them to the concrete write method.
     */
    private static abstract class LogX {
        /**
         * The index assumes exactly getStackTraceElement, LogX.log and one public L method lie
         * above the caller, with the lower entries taken by the stack-trace call itself. Routing a
         * tag-less call through any extra wrapper shifts the frame and mislabels the output. For
         * example, ErrorConditionLogger calling L.e(exception) is tagged with
         * ErrorConditionLogger's class name, not the code that called it.
         */
        private static final int CALLING_STACK_INDEX = 5;

        public final void log(CharSequence message, Exception ex) {
            if (L.isEnabled()) {
                StackTraceElement traceElement = L.getStackTraceElement(CALLING_STACK_INDEX);
                String preProcessTag = L.getTagFromStack(traceElement);
                String preProcessMsg = L.getMessageFromStack(traceElement, message);
                write(preProcessTag, preProcessMsg, ex);
            }
        }

        /**
         * Explicit-tag path: no stack lookup, so call depth does not matter here, and a null tag
         * or message is written as an empty string.
         */
        public final void log(CharSequence tag, CharSequence message, Exception ex) {
            if (L.isEnabled()) {
                write(L.toNonNullString(tag), L.toNonNullString(message), ex);
            }
        }

        /**
         * Each level's anonymous subclass chooses the output call; tag and msg arrive non-null
         * from both log overloads.
         */
        protected abstract void write(String tag, String msg, Exception ex);
    }

    static boolean isEnabled() {
        return sEnabled;
    }

    private static String emptyIfNull(CharSequence s) {
        return s == null ? "" : s.toString();
    }

    public static String getMessageFromStack(StackTraceElement traceElement, CharSequence message) {
        return traceElement.getMethodName() + "():" + traceElement.getLineNumber() + ": " + emptyIfNull(message);
    }

    // Stack element of the calling code, used to derive tag and message.
    public static StackTraceElement getStackTraceElement(int callingStackIndex) {
        return Thread.currentThread().getStackTrace()[callingStackIndex];
    }

    /**
     * The tag is the fully qualified class name, and it includes a "$" suffix when the caller is
     * an inner or anonymous class.
     */
    public static String getTagFromStack(StackTraceElement traceElement) {
        return traceElement.getClassName();
    }

    /**
     * Logs a verbose breadcrumb with the current time; tag and message are taken from the calling
     * location, i.e. the class, method and line number where the breadcrumb is placed.
     *
     * <pre>{@code
     * L.breadcrumb();
     * }</pre>
     */
    public static void breadcrumb() {
        // Called directly on LOG_V at the same depth as the public level methods, so
        // CALLING_STACK_INDEX still lands on the breadcrumb's caller; the message part is the
        // millisecond count from Date.getTime.
        LOG_V.log(String.valueOf(new Date().getTime()), null);
    }

    public static void d(CharSequence message) {
        LOG_D.log(message, null);
    }

    public static void e(CharSequence message) {
        LOG_E.log(message, null);
    }

    public static void i(CharSequence message) {
        LOG_I.log(message, null);
    }

    public static void v(CharSequence message) {
        LOG_V.log(message, null);
    }

    public static void w(CharSequence message) {
        LOG_W.log(message, null);
    }

    public static void wtf(CharSequence message) {
        LOG_WTF.log(message, null);
    }

    public static void d(Exception ex) {
        // With a null message, the line is only the "method():line: " prefix, followed by the
        // exception's trace from the output call.
        LOG_D.log(null, ex);
    }

    public static void e(Exception ex) {
        LOG_E.log(null, ex);
    }

    public static void i(Exception ex) {
        LOG_I.log(null, ex);
    }

    public static void v(Exception ex) {
        LOG_V.log(null, ex);
    }

    public static void w(Exception ex) {
        LOG_W.log(null, ex);
    }

    public static void wtf(Exception ex) {
        LOG_WTF.log(null, ex);
    }

    public static void d(CharSequence message, Exception ex) {
        LOG_D.log(message, ex);
    }

    public static void e(CharSequence message, Exception ex) {
        LOG_E.log(message, ex);
    }

    public static void i(CharSequence message, Exception ex) {
        LOG_I.log(message, ex);
    }

    public static void v(CharSequence message, Exception ex) {
        LOG_V.log(message, ex);
    }

    public static void w(CharSequence message, Exception ex) {
        LOG_W.log(message, ex);
    }

    public static void wtf(CharSequence message, Exception ex) {
        LOG_WTF.log(message, ex);
    }

    public static void d(CharSequence tag, CharSequence message) {
        // The two-argument tag forms reuse the three-argument ones with a null exception, so they
        // take the explicit-tag path and never read the stack.
        d(tag, message, null);
    }

    public static void e(CharSequence tag, CharSequence msg) {
        e(tag, msg, null);
    }

    public static void i(CharSequence tag, CharSequence msg) {
        i(tag, msg, null);
    }

    public static void v(CharSequence tag, CharSequence msg) {
        v(tag, msg, null);
    }

    public static void w(CharSequence tag, CharSequence msg) {
        w(tag, msg, null);
    }

    public static void wtf(CharSequence tag, CharSequence msg) {
        wtf(tag, msg, null);
    }

    public static void d(CharSequence tag, CharSequence message, Exception ex) {
        LOG_D.log(emptyIfNull(tag), emptyIfNull(message), ex);
    }

    public static void e(CharSequence tag, CharSequence msg, Exception ex) {
        LOG_E.log(emptyIfNull(tag), emptyIfNull(msg), ex);
    }

    public static void i(CharSequence tag, CharSequence msg, Exception ex) {
        LOG_I.log(emptyIfNull(tag), emptyIfNull(msg), ex);
    }

    public static void v(CharSequence tag, CharSequence msg, Exception ex) {
        LOG_V.log(emptyIfNull(tag), emptyIfNull(msg), ex);
    }

    public static void w(CharSequence tag, CharSequence msg, Exception ex) {
        LOG_W.log(emptyIfNull(tag), emptyIfNull(msg), ex);
    }

    public static void wtf(CharSequence tag, CharSequence msg, Exception ex) {
        LOG_WTF.log(emptyIfNull(tag), emptyIfNull(msg), ex);
    }

    private static final LogX LOG_V = new LogX() {
        @Override
        public void write(String tag, String msg, Exception ex) {
            LogInstrumentation.v(tag, msg, ex);
        }
    };
    private static final LogX LOG_D = new LogX() {
        @Override
        public void write(String tag, String msg, Exception ex) {
            LogInstrumentation.d(tag, msg, ex);
        }
    };
    private static final LogX LOG_I = new LogX() {
        @Override
        public void write(String tag, String msg, Exception ex) {
            LogInstrumentation.i(tag, msg, ex);
        }
    };
    private static final LogX LOG_W = new LogX() {
        @Override
        public void write(String tag, String msg, Exception ex) {
            LogInstrumentation.w(tag, msg, ex);
        }
    };
    private static final LogX LOG_E = new LogX() {
        @Override
        public void write(String tag, String msg, Exception ex) {
            LogInstrumentation.e(tag, msg, ex);
        }
    };
    private static final LogX LOG_WTF = new LogX() {
        @Override
        public void write(String tag, String msg, Exception ex) {
            // Unlike the other levels, wtf goes straight to android.util.Log.wtf rather than
            // through LogInstrumentation.
            Log.wtf(tag, msg, ex);
        }
    };

    private L() {
        // Private, for utility class only.
    }

    /**
     * @param enabled If set to false, logging will be ignored.
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }
}
