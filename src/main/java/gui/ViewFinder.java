/*
 * Walks a view's parent chain to find the closest ancestor that scrolls vertically.
 */
package gui;

import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ScrollView;

public final class ViewFinder {
    private ViewFinder() {
    }

    /**
     * The nearest ancestor that scrolls vertically: its top edge clips the view. Null when there
     * is none.
     */
    public static View findAnchorView(View view) {
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            View v = (View) p;
            // Scroll container classes match even when they cannot scroll right now; other views
            // match only while they can still scroll down or up.
            if (v instanceof ScrollView || v instanceof AbsListView
                    || v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                return v;
            }
        }
        return null;
    }
}
