/*
 * Reports whether a throwable, or any throwable reached through its cause chain, is an instance of
 * a given type.
 */
package com.jalvibex.library.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    // Walks the cause chain; the identity set stops on cause cycles.
    public static boolean hasSpecificException(Throwable t, Class<? extends Throwable> type) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        // The loop ends at the end of the chain, or when add returns false because this throwable
        // was already visited. A null t gives false.
        for (; t != null && seen.add(t); t = t.getCause()) {
            if (type.isInstance(t)) return true;
        }
        return false;
    }
}
