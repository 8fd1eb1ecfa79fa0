/*
 * Stateless Rect helpers: one copies a rect into another, and one tests a rect against an area
 * anchored at the origin.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;

public final class GeometryUtils {
    private GeometryUtils() {
    }

    public static void copy(Rect src, Rect dst) {
        dst.set(src);
    }

    // Overlap with the capture area, not containment: overflow is trimmed later.
    public static boolean intersects(DeviceInfoProvider.DisplaySize area, Rect rect) {
        // The area spans (0,0) to (width,height). Rect.intersects is strict, so a rect that only
        // touches the area's edge gives false.
        return rect.intersects(0, 0, area.width, area.height);
    }
}
