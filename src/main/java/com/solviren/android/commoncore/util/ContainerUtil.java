/*
 * Null and blank checks over collections and varargs, built on Apache Commons helpers. The
 * isNullOr and isOr forms also return true when the container itself is null.
 */
package com.solviren.android.commoncore.util;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ContainerUtil {
    private static final Predicate<CharSequence> IS_BLANK_PREDICATE = new Predicate<CharSequence>() {
        @Override
        public boolean evaluate(CharSequence object) {
            return StringUtils.isBlank(object);
        }
    };

    public static boolean containsBlank(Collection<? extends CharSequence> charSequences) {
        // StringUtils.isBlank counts null, empty and whitespace-only entries as blank.
        return CollectionUtils.exists(charSequences, IS_BLANK_PREDICATE);
    }

    public static boolean containsNull(Object... objects) {
        // Passing null as the value makes ArrayUtils.contains look for a null element; a null
        // array gives false.
        return ArrayUtils.contains(objects, null);
    }

    public static boolean isNullOrContainsBlank(Collection<? extends CharSequence> charSequences) {
        return charSequences == null || containsBlank(charSequences);
    }

    public static boolean isOrContainsNull(Collection<?> collection) {
        return collection == null || collection.contains(null);
    }

    public static boolean isNullOrContainsBlank(String... string) {
        // isAnyBlank also counts null entries as blank; an empty array gives false.
        return StringUtils.isAnyBlank(string);
    }

    public static boolean isOrContainsNull(Object... objects) {
        return objects == null || containsNull(objects);
    }
}
