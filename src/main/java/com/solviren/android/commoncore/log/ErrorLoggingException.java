/*
 * Checked exception that carries a message and, optionally, the exception that caused it, so the
 * cause's stack trace is reported along with it.
 */
package com.solviren.android.commoncore.log;

/**
 * An exception created to be reported through {@link ErrorConditionLogger}, not thrown.
 */
public class ErrorLoggingException extends Exception {

    public ErrorLoggingException(String message) {
        super(message);
    }

    public ErrorLoggingException(String message, Exception cause) {
        super(message, cause);
    }
}
