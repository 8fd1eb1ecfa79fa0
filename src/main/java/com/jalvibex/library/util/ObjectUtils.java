/*
 * Static helpers that build an identity string for an object and compare two values for equality
 * while allowing nulls.
 */
package com.jalvibex.library.util;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    // Identity key of an instance; the lifecycle tracker keys its activity timestamps with it.
    public static String getInstanceKey(Object o) {
        // The key is the class name plus the identity hash in hex, e.g. "Foo@1a2b". It ignores any
        // overridden hashCode or toString.
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal. A null a against a non-null b gives false without calling equals.
        return a == null ? b == null : a.equals(b);
    }
}
