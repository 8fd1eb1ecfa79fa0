/*
 * Looks up hidden Android framework members by name through reflection, makes each one accessible
 * on first request and keeps it in a static field so later calls reuse it. The caches are shared
 * by the whole process and are never cleared. Most getters throw the lookup exception and leave
 * their cache null, so a failed lookup is tried again on the next call. The ripple exit getters
 * return null instead of throwing, and the clip drawable getter stops after one attempt. Getters
 * that take an argument use its class only until a lookup succeeds.
 */
package app.capture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewOverlay;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import utils.Logger;
import utils.ReflectHelper;

/**
 * Lazily resolves and caches hidden framework fields and methods, made accessible for reflective use.
 */
class ViewReflection {
    private static final String LOG_TAG = "j";
    private static Field privateFlagsField;
    private static Method dispatchDrawMethod;
    private static Method drawBackgroundMethod;
    private static Method viewRootImplMethod;
    private static Method overlayIsEmptyMethod;
    private static Method overlayViewMethod;
    private static Field rippleField;
    private static Field rippleBackgroundField;
    private static Field rippleActiveField;
    private static Field backgroundActiveField;
    private static Field exitingRipplesCountField;
    private static Field exitingRipplesField;
    private static Field hasFinishedExitField;
    /**
     * Set once the clip drawable lookup has been attempted, whether or not it succeeded, so
     * getClipDrawableWrappedDrawableField does not try again.
     */
    private static boolean drawableFieldResolved;
    /**
     * Shared by getDrawableField and getClipDrawableWrappedDrawableField, so whichever resolves it
     * first fixes the class it came from.
     */
    private static Field drawableField;
    private static Field surfaceField;
    private static Field dependencySortedChildrenField;

    public static Field getDependencySortedChildrenField(View coordinatorLayout) throws NoSuchFieldException {
        // The cached field comes from the class of the first argument that resolved it, and later
        // calls return it even if they pass a different class.
        if (dependencySortedChildrenField == null) {
            // getDeclaredField searches only the runtime class itself, so a subclass that does not
            // redeclare the field makes this throw NoSuchFieldException.
            dependencySortedChildrenField = coordinatorLayout.getClass().getDeclaredField("mDependencySortedChildren");
            dependencySortedChildrenField.setAccessible(true);
        }
        return dependencySortedChildrenField;
    }

    public static Field getSurfaceField(Object viewRoot) throws NoSuchFieldException {
        if (surfaceField == null) {
            // After the first successful lookup the viewRoot argument is no longer read.
            surfaceField = ReflectHelper.getField(viewRoot.getClass(), "mSurface");
            surfaceField.setAccessible(true);
        }
        return surfaceField;
    }

    public static Method getViewRootImplMethod() throws NoSuchMethodException {
        if (viewRootImplMethod == null) {
            // The empty Class array selects the overload that takes no parameters.
            viewRootImplMethod = ReflectHelper.getMethod(View.class, "getViewRootImpl", new Class[0]);
            viewRootImplMethod.setAccessible(true);
        }
        return viewRootImplMethod;
    }

    static Field getPrivateFlagsField() throws NoSuchFieldException {
        if (privateFlagsField == null) {
            privateFlagsField = ReflectHelper.getField(View.class, "mPrivateFlags");
            privateFlagsField.setAccessible(true);
        }
        return privateFlagsField;
    }

    static Method getDispatchDrawMethod() throws NoSuchMethodException {
        if (dispatchDrawMethod == null) {
            // The parameter types must match exactly, so only the single Canvas argument form of
            // dispatchDraw is found.
            dispatchDrawMethod = ReflectHelper.getMethod(View.class, "dispatchDraw", new Class[]{Canvas.class});
            dispatchDrawMethod.setAccessible(true);
        }
        return dispatchDrawMethod;
    }

    static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            drawBackgroundMethod = ReflectHelper.getMethod(View.class, "drawBackground", new Class[]{Canvas.class});
            drawBackgroundMethod.setAccessible(true);
        }
        return drawBackgroundMethod;
    }

    static Method getOverlayIsEmptyMethod() throws NoSuchMethodException {
        if (overlayIsEmptyMethod == null) {
            overlayIsEmptyMethod = ReflectHelper.getMethod(ViewOverlay.class, "isEmpty", new Class[0]);
            overlayIsEmptyMethod.setAccessible(true);
        }
        return overlayIsEmptyMethod;
    }

    static Method getOverlayViewMethod() throws NoSuchMethodException {
        if (overlayViewMethod == null) {
            overlayViewMethod = ReflectHelper.getMethod(ViewOverlay.class, "getOverlayView", new Class[0]);
            overlayViewMethod.setAccessible(true);
        }
        return overlayViewMethod;
    }

    /**
     * The ripple getters from here through the exiting count throw when the field is missing, and
     * the cache stays null so the next call looks it up again.
     */
    static Field getRippleField() throws NoSuchFieldException {
        if (rippleField == null) {
            rippleField = ReflectHelper.getField(RippleDrawable.class, "mRipple");
            rippleField.setAccessible(true);
        }
        return rippleField;
    }

    static Field getRippleBackgroundField() throws NoSuchFieldException {
        if (rippleBackgroundField == null) {
            rippleBackgroundField = ReflectHelper.getField(RippleDrawable.class, "mBackground");
            rippleBackgroundField.setAccessible(true);
        }
        return rippleBackgroundField;
    }

    static Field getRippleActiveField() throws NoSuchFieldException {
        if (rippleActiveField == null) {
            rippleActiveField = ReflectHelper.getField(RippleDrawable.class, "mRippleActive");
            rippleActiveField.setAccessible(true);
        }
        return rippleActiveField;
    }

    static Field getBackgroundActiveField() throws NoSuchFieldException {
        if (backgroundActiveField == null) {
            backgroundActiveField = ReflectHelper.getField(RippleDrawable.class, "mBackgroundActive");
            backgroundActiveField.setAccessible(true);
        }
        return backgroundActiveField;
    }

    static Field getExitingRipplesCountField() throws NoSuchFieldException {
        if (exitingRipplesCountField == null) {
            exitingRipplesCountField = ReflectHelper.getField(RippleDrawable.class, "mExitingRipplesCount");
            exitingRipplesCountField.setAccessible(true);
        }
        return exitingRipplesCountField;
    }

    // Returns null when the field cannot be resolved.
    static Field getExitingRipplesField() {
        if (exitingRipplesField == null) {
            // Any exception is swallowed and the cache stays null, so each later call repeats the
            // lookup until one succeeds.
            try {
                exitingRipplesField = ReflectHelper.getField(RippleDrawable.class, "mExitingRipples");
                exitingRipplesField.setAccessible(true);
            } catch (Exception ignore) {}
        }
        return exitingRipplesField;
    }

    // Returns null when the field cannot be resolved.
    static Field getHasFinishedExitField(@NonNull Object rippleAnimation) {
        if (hasFinishedExitField == null) {
            try {
                // The class comes from the animation object passed when the lookup first succeeds,
                // and later arguments are ignored.
                hasFinishedExitField = ReflectHelper.getField(rippleAnimation.getClass(), "mHasFinishedExit");
                hasFinishedExitField.setAccessible(true);
            } catch (Exception ignore) {}
        }
        return hasFinishedExitField;
    }

    // Attempts the lookup only once; a failure is logged and the result stays null afterwards.
    public static Field getClipDrawableWrappedDrawableField(Class<?> clipStateClass) {
        if (!drawableFieldResolved) {
            try {
                // The result is read from the shared drawableField cache rather than from the
                // return value, so a field already resolved by a direct getDrawableField call is
                // returned without a new lookup.
                getDrawableField(clipStateClass);
            } catch (NoSuchFieldException e) {
                Logger.log(LOG_TAG, "Failed to initialize sClipDrawableWrappedDrawableField", e);
            }
            drawableFieldResolved = true;
        }
        return drawableField;
    }

    public static Field getDrawableField(Class<?> clipDrawableClass) throws NoSuchFieldException {
        if (drawableField == null) {
            // The class's own package is passed along with the class. Unlike the wrapper above, a
            // failure here throws, and a later call tries again.
            drawableField = ReflectHelper.getFieldInPackage(clipDrawableClass.getPackage(), clipDrawableClass, "mDrawable");
            drawableField.setAccessible(true);
        }
        return drawableField;
    }
}
