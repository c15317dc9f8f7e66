/*
 * Holds only a cause, so the message is the cause's toString.
 */
package com.solviren.android.commoncore.marshalling;

/**
 * Thrown when data cannot be unmarshalled; the cause holds the underlying failure.
 */
public class UnmarshallingException extends Exception {

    public UnmarshallingException(Exception cause) {
        super(cause);
    }
}
