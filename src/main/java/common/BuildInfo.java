/*
 * Reads static fields of the app's BuildConfig, found as packageName + ".BuildConfig" through
 * reflection, with a class cache shared across threads. All public getters go through read, which
 * gives null for a missing class, a missing field or any reflection failure.
 */
package common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the host app's BuildConfig by reflection. A missing class (e.g. with an
 * applicationIdSuffix) is cached as a miss.
 */
public final class BuildInfo {
    /**
     * Keyed by class name. A null value marks a failed lookup, so Class.forName is not retried.
     */
    private static final Map<String, Class<?>> sClasses = new HashMap<>();

    private BuildInfo() {
    }

    public static boolean isDebug(Context context) {
        // Only an actual Boolean TRUE counts, so a missing field means false.
        return Boolean.TRUE.equals(read(context, "DEBUG"));
    }

    public static String getBuildType(Context context) {
        Object v = read(context, "BUILD_TYPE");
        return v instanceof String ? (String) v : null;
    }

    public static String getBuildFlavor(Context context) {
        Object v = read(context, "FLAVOR");
        return v instanceof String ? (String) v : null;
    }

    private static Object read(Context context, String field) {
        String name = context.getPackageName() + ".BuildConfig";
        Class<?> cls;
        synchronized (sClasses) {
            // containsKey rather than get, so a cached null is told apart from a name not yet
            // seen.
            if (!sClasses.containsKey(name)) {
                try {
                    sClasses.put(name, Class.forName(name));
                } catch (Throwable e) {
                    sClasses.put(name, null);
                }
            }
            cls = sClasses.get(name);
        }
        try {
            // The null instance argument reads a static field.
            return cls == null ? null : cls.getField(field).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
