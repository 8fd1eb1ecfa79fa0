/*
 * Gives reflective access to the window lists of WindowManagerGlobal. getGlobalField reads the
 * global out of a WindowManager, and getViews and getRootsField take that global to reach its
 * views and roots. Each Field is looked up and made accessible on first use under the class lock,
 * then reused afterwards, including for later globals.
 */
package reflection;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The window roots the app has added, read from WindowManagerGlobal (non-SDK fields). Fields are
 * looked up once and cached.
 */
public final class WindowManagerReflection {
    private static Field globalField;
    private static Field viewsField;
    private static Field rootsField;

    private WindowManagerReflection() {
    }

    /**
     * WindowManagerImpl.mGlobal; get(windowManager) gives the WindowManagerGlobal.
     */
    public static synchronized Field getGlobalField() throws NoSuchFieldException {
        if (globalField == null) {
            try {
                globalField = Class.forName("android.view.WindowManagerImpl").getDeclaredField("mGlobal");
            } catch (ClassNotFoundException e) {
                // A missing class is reported as NoSuchFieldException, so callers handle a single
                // failure type.
                throw new NoSuchFieldException(e.getMessage());
            }
            globalField.setAccessible(true);
        }
        return globalField;
    }

    /**
     * WindowManagerGlobal.mViews: the root views in the order they were added (the live list).
     */
    public static List<?> getViews(Object global) throws NoSuchFieldException, IllegalAccessException {
        synchronized (WindowManagerReflection.class) {
            if (viewsField == null) {
                viewsField = global.getClass().getDeclaredField("mViews");
                viewsField.setAccessible(true);
            }
        }
        // The lock covers only the lookup; the field is read after the lock is released.
        return (List<?>) viewsField.get(global);
    }

    /**
     * WindowManagerGlobal.mRoots: the ViewRootImpl list, index-aligned with mViews.
     */
    public static synchronized Field getRootsField(Object global) throws NoSuchFieldException {
        if (rootsField == null) {
            rootsField = global.getClass().getDeclaredField("mRoots");
            rootsField.setAccessible(true);
        }
        return rootsField;
    }
}
