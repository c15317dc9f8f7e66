/*
 * Guard methods that return normally when the argument passes and throw IllegalArgumentException
 * when it doesn't. The message is either fixed or supplied by the caller. Callers run them at the
 * top of a method, so bad input fails before any work is done.
 */
package com.solviren.android.commoncore.util;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks. Each failed check throws IllegalArgumentException.
 */
public final class ParamUtil {

    private ParamUtil() {
    }

    /**
     * Fixed message, so the caller's stack trace is the only clue to which parameter was null.
     */
    public static void validateParamNotNull(Object param) {
        if (param == null) {
            throw new IllegalArgumentException("parameter must not be null");
        }
    }

    /**
     * @param message the exception message used when param is null
     */
    public static void validateParamNotNull(String message, Object param) {
        if (param == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void validateParamsNotNull(Object... params) {
        // A null array itself is rejected before the elements, as when a single null is passed
        // cast to Object[].
        if (params == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                // The index in the message is zero-based: for (a, null) it names parameter 1.
                throw new IllegalArgumentException("parameter " + i + " must not be null");
            }
        }
    }

    /**
     * Rejects null, empty and whitespace-only strings.
     */
    public static void validateParamNotBlank(String param) {
        // StringUtils.isBlank treats only whitespace characters as blank, so any visible character
        // passes.
        if (StringUtils.isBlank(param)) {
            throw new IllegalArgumentException("parameter must not be blank");
        }
    }

    /**
     * @param message the exception message used when condition is false
     */
    public static void validateParamTrue(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param message the exception message used when the collection is null or empty
     */
    public static void validateNotEmpty(String message, Collection<?> collection) {
        // The null check comes first, so isEmpty is never called on null.
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Rejects two parameters that are equal according to equals.
     */
    public static void validateParamsNotEqual(Object param1, Object param2) {
        // Objects.equals treats two nulls as equal, so (null, null) is rejected while (null, x)
        // passes.
        if (Objects.equals(param1, param2)) {
            throw new IllegalArgumentException("parameters must not be equal");
        }
    }
}
