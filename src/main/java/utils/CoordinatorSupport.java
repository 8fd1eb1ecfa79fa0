/*
 * Looks up CoordinatorLayout, its LayoutParams and two getters once, at class load, and answers
 * queries through reflection. Any lookup that fails leaves a null, which turns the matching query
 * into a default answer instead of an exception.
 */
package utils;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * CoordinatorLayout access through reflection, so the SDK does not force a coordinatorlayout
 * dependency on the app.
 */
public final class CoordinatorSupport {
    private static final Class<?> sLayoutClass = load("androidx.coordinatorlayout.widget.CoordinatorLayout");
    /**
     * The nested class name uses $; with no layout class, the params class is null as well.
     */
    private static final Class<?> sParamsClass = sLayoutClass == null ? null : load(sLayoutClass.getName() + "$LayoutParams");
    private static final Method sGetBehavior = method("getBehavior");
    private static final Method sGetAnchorId = method("getAnchorId");

    public static final boolean supported = sLayoutClass != null;

    private CoordinatorSupport() {
    }

    public static boolean isCoordinatorLayout(View view) {
        return supported && sLayoutClass.isInstance(view);
    }

    public static boolean hasBehavior(ViewGroup.LayoutParams lp) {
        // Also false for params of another class or when the getter is missing.
        return call(sGetBehavior, lp) != null;
    }

    // View.NO_ID means no anchor, so it gives the default too.
    public static int getAnchorId(ViewGroup.LayoutParams lp, int defaultId) {
        Object id = call(sGetAnchorId, lp);
        // An anchor id of 42 returns 42; NO_ID, or params that are not CoordinatorLayout params,
        // return defaultId.
        return id instanceof Integer && (Integer) id != View.NO_ID ? (Integer) id : defaultId;
    }

    private static Object call(Method m, Object lp) {
        // sParamsClass is non-null whenever m is, so the isInstance check only runs when it is
        // safe to.
        if (m == null || !sParamsClass.isInstance(lp)) return null;
        try {
            return m.invoke(lp);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recursion stops after one step: the fallback name does not start with "androidx.", so its
     * failure returns null.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            // The legacy support-library class is the fallback.
            return name.startsWith("androidx.") ? load("android.support.design.widget.CoordinatorLayout") : null;
        }
    }

    private static Method method(String name) {
        try {
            return sParamsClass == null ? null : sParamsClass.getMethod(name);
        } catch (Exception e) {
            return null;
        }
    }
}
