/*
 * Rect helpers: an emptiness test that treats null and inverted rects as empty, and a merge that
 * unions meeting rects until no two meet. mergeRects works on copies and restarts its scan after
 * every union, because a grown rect may now meet rects that were checked earlier.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class RectUtils {
    private RectUtils() {
    }

    public static boolean isEmpty(Rect r) {
        // A zero or negative width or height counts as empty, e.g. (5,5,5,9).
        return r == null || r.width() <= 0 || r.height() <= 0;
    }

    /**
     * Returns a new list in which rects that overlap or touch are replaced by their union, until
     * no two of them meet. The input rects are not changed.
     */
    public static List<Rect> mergeRects(List<Rect> rects) {
        // An empty input gives an empty list.
        List<Rect> result = new ArrayList<>();
        for (Rect r : rects) result.add(new Rect(r));
        boolean merged = true;
        while (merged) {
            merged = false;
            // The !merged test ends the outer loop after one union, so the while loop rescans from
            // i = 0.
            for (int i = 0; i < result.size() && !merged; i++) {
                for (int j = i + 1; j < result.size(); j++) {
                    Rect a = result.get(i);
                    Rect b = result.get(j);
                    // Rect.intersects excludes touching edges, so the check is inclusive here.
                    if (a.left <= b.right && b.left <= a.right && a.top <= b.bottom && b.top <= a.bottom) {
                        // a grows in place inside result and b is then removed, so break stops j
                        // from stepping past a shifted element. Example: (0,0,10,10) and
                        // (10,0,20,10) share an edge and become (0,0,20,10).
                        a.union(b);
                        result.remove(j);
                        merged = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
