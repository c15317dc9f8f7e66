/*
 * Finds duplicates by copying the items into a HashSet and comparing sizes, so equality follows
 * equals and hashCode. The varargs form wraps the array as a list and delegates.
 */
package com.solviren.android.commoncore.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class CollectionsUtil {
    public static <T> boolean containsDuplicates(Collection<T> items) {
        ParamUtil.validateParamNotNull(items);
        HashSet<T> hashSet = new HashSet<>(items);
        return hashSet.size() != items.size();
    }

    @SafeVarargs
    public static <T> boolean containsDuplicates(T... items) {
        final List<T> list = Arrays.asList(items);
        return containsDuplicates(list);
    }
}
