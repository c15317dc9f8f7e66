package com.solviren.android.commoncore.log;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.util.ParamUtil;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.logging.LogLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A simple, static abstraction for capturing and logging errors and/or crashes.  Currently sends
 * information to New Relic.
 */
public class ErrorConditionLogger {

    /**
     * Key for the customMessage overload. A provider returning the same key overwrites it.
     */
    private static final String EXTRA_DETAILS_KEY = "Details";

    private static boolean sEnabled = true;

    /**
     * Copy-on-write, so providers can register or unregister while logException iterates. The loop
     * walks a snapshot and never throws ConcurrentModificationException. Registering an equal
     * provider twice keeps one entry.
     */
    private static final Set<ErrorConditionLogger.ExtraDataProvider> sExtraDataProviders = new CopyOnWriteArraySet<>();

    /**
     * Log this exception if {@link #sEnabled}.
     *
     * @param exception The exception that occurred and is being reported.
     */
    public static void logException(ErrorLoggingException exception) {
        logException(exception, Collections.<String, String>emptyMap());
    }

    /**
     * Log this exception if {@link #sEnabled}, with a custom message as {@link ErrorConditionLogger#EXTRA_DETAILS_KEY}.
     *
     * @param exception     The exception that occurred and is being reported.
     * @param customMessage The custom message to set as value for {@link ErrorConditionLogger#EXTRA_DETAILS_KEY}
     *                      into the map that is sent to New Relic.
     */
    public static void logException(ErrorLoggingException exception, String customMessage) {
        Map<String, String> extraData = new HashMap<>();
        // A null customMessage is stored as a null value. Only the map itself is checked below.
        extraData.put(EXTRA_DETAILS_KEY, customMessage);
        logException(exception, extraData);
    }

    /**
     * Log this exception if {@link #sEnabled}, with custom data.
     *
     * @param exception The exception that occurred and is being reported.
     * @param extraData The extra data {@link Map} to include in the map that is sent to New Relic.
     */
    public static void logException(@NonNull ErrorLoggingException exception, @NonNull Map<String, String> extraData) {
        // Null arguments are rejected before anything is logged, even when disabled.
        ParamUtil.validateParamsNotNull(exception, extraData);

        // Always log exceptions to log cat.
        L.e(exception);
        if (sEnabled) {
            // The providers write into this copy, never the caller's map. The one-argument
            // overload passes an immutable empty map, which could not take the entries.
            Map<String, Object> finalExtraData = new HashMap<>(extraData);
            for (ExtraDataProvider provider : sExtraDataProviders) {
                try {
                    // Later providers overwrite earlier keys and caller keys of the same name. A
                    // provider that throws, or returns null, adds nothing and does not stop the
                    // report.
                    finalExtraData.putAll(provider.getDataForCrashReporting());
                } catch (Exception e) {
                    // Swallow provider failures.
                }
            }
            NewRelic.recordHandledException(exception, finalExtraData);
        }
    }

    /**
     * Logs a message at a certain level in order to provide informational messages to the developer that
     * may assist in determining user actions that lead up to an exception or crash.
     *
     * @param message The message to log.
     * @param level   The level to log the message at.
     */
    public static void logMessage(@NonNull String message, @NonNull Level level) {
        ParamUtil.validateParamsNotNull(message, level);
        if (sEnabled) {
            // Unlike logException, the message is not written to logcat.
            NewRelic.log(Level.convertToNewRelicLogLevel(level), message);
        }
    }

    /**
     * Register a data provider that wishes to expose extra data for crash reporting.
     * <p>
     * <strong>Note: It is the responsibility of the {@link ExtraDataProvider} to unregister itself!</strong>
     *
     * @param provider the provider to register.
     */
    public static void registerExtraDataProvider(@NonNull ExtraDataProvider provider) {
        ParamUtil.validateParamNotNull(provider);
        sExtraDataProviders.add(provider);
    }

    /**
     * Unregister a data provider.
     *
     * @param provider the previously registered provider.
     */
    public static void unregisterExtraDataProvider(@NonNull ExtraDataProvider provider) {
        ParamUtil.validateParamNotNull(provider);
        sExtraDataProviders.remove(provider);
    }

    /**
     * @param enabled If set to false, then no logging will take place.
     */
    public static void setEnabled(boolean enabled) {
        // This flag only gates New Relic. The logcat write in logException is controlled by
        // L.setEnabled.
        sEnabled = enabled;
    }

    /**
     * The level of the message being logged.
     */
    public enum Level {
        ERROR,
        WARN,
        INFO,
        VERBOSE;

        public static LogLevel convertToNewRelicLogLevel(Level level) {
            LogLevel newRelicLogLevel;
            switch (level) {
                case ERROR:
                    newRelicLogLevel = LogLevel.ERROR;
                    break;
                case INFO:
                    newRelicLogLevel = LogLevel.INFO;
                    break;
                case VERBOSE:
                    newRelicLogLevel = LogLevel.VERBOSE;
                    break;
                case WARN:
                    newRelicLogLevel = LogLevel.WARN;
                    break;
                default:
                    // Unreachable for the four constants. A constant added without a case lands
                    // here. A null level throws NullPointerException at the switch instead.
                    throw new IncompatibleClassChangeError();
            }
            return newRelicLogLevel;
        }
    }

    /**
     * Provides extra data for crash reporting.  The data is added to every handled exception
     * that is reported.
     */
    public interface ExtraDataProvider {
        /**
         * Get a {@link Map} of String keys and values to be included in crash reporting to help
         * locate the source of a crash and to provide additional context around it.
         *
         * @return The extra data.
         */
        @NonNull
        Map<String, String> getDataForCrashReporting();
    }

}
