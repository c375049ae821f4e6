/*
 * Equal when both are null, or when a non-null a says it equals b.
 */
package com.dalrovik.harmonize;

/**
 * Null-safe equality.
 */
final class EqualityUtil {

    /**
     * Only static helpers; never instantiated.
     */
    private EqualityUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
