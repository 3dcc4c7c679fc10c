/*
 * Null-tolerant emptiness checks: a null collection or array counts as empty, like one with no
 * elements.
 */
package com.ixderex.utils;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return null == collection || collection.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return null == array || array.length == 0;
    }
}
