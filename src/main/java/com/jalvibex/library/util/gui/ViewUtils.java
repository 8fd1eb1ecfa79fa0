/*
 * Static Android view helpers: finding the Activity behind a view by unwrapping ContextWrappers,
 * reading a window frame on screen, querying layout and attach state, checking that an Activity is
 * still usable, judging background opacity and searching a view tree by type. Most of them catch
 * exceptions and return null or a default chosen by the caller instead of throwing.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * On API 24+ a decor view's context is built on the application context, so when its own
     * context holds no Activity the content view (inflated with the Activity) is tried.
     */
    public static Activity findActivity(View view) {
        if (view == null) return null;
        // The view's own context chain is tried first.
        Activity activity = unwrap(view.getContext());
        if (activity == null && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The standard content frame is preferred. When that id is not in this tree, the first
            // child is used.
            View content = group.findViewById(android.R.id.content);
            if (content == null && group.getChildCount() > 0) content = group.getChildAt(0);
            // activity stays null when neither candidate's context chain holds an Activity.
            if (content != null) activity = unwrap(content.getContext());
        }
        return activity;
    }

    private static Activity unwrap(Context context) {
        // Follows getBaseContext until an Activity turns up or the chain leaves ContextWrapper. A
        // wrapper whose base is itself would loop forever, hence the break.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return null;
    }

    // The window frame in screen pixels; only used below API 28.
    public static Rect getDecorViewWinFrame(View decorView) {
        try {
            int[] location = new int[2];
            // location receives the view's top-left corner in screen coordinates. Example:
            // location (0,63) with a 1080x2277 view gives Rect(0,63,1080,2340).
            decorView.getLocationOnScreen(location);
            return new Rect(location[0], location[1],
                    location[0] + decorView.getWidth(), location[1] + decorView.getHeight());
        } catch (Exception e) {
            // Any exception gives null, so callers must handle a missing frame.
            return null;
        }
    }

    public static boolean isLaidOutSafe(View view, boolean defaultValue) {
        // An exception from the view gives defaultValue instead of propagating.
        try {
            return view.isLaidOut();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isAttachedToWindowSafe(View view) {
        try {
            return view.isAttachedToWindow();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean canBeUsed(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    // True for an opaque background; defaultValue when there is none or it can't be judged.
    public static boolean hasSolidBackground(View view, boolean defaultValue) {
        Drawable background = view.getBackground();
        if (background == null) return defaultValue;
        try {
            // A ColorDrawable is judged by its alpha alone, e.g. a color with alpha 0x80 is not
            // solid.
            if (background instanceof ColorDrawable) {
                return ((ColorDrawable) background).getAlpha() == 255;
            }
            // Other drawables use their reported opacity. TRANSLUCENT, TRANSPARENT and UNKNOWN all
            // give false, not defaultValue.
            return background.getOpacity() == PixelFormat.OPAQUE;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // Depth-first, root included.
    public static <T extends View> T getViewOfType(View root, Class<T> type) {
        // Pre-order search: a matching parent wins over its children, the first match in child
        // order is returned, and null means no match.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = getViewOfType(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
