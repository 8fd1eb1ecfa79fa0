/*
 * Carries one mask rectangle, with optional clip edges, from SessionManager.query to
 * ScreenCapture. The constructor copies the four clip edges into the boxed limits, or leaves them
 * all null when there is no clip. topOffset and ignoreLeftLimit are set afterwards by whoever
 * holds the region, and start as null and false.
 */
package privacy;

import android.graphics.Rect;

import androidx.annotation.Nullable;

/**
 * One secure element on screen, in screen pixels. The limits are the visible clip of the element
 * (its scrolling parents, the window); null means no clip. They are boxed because ScreenCapture
 * null-checks them.
 */
public final class PrivacyRegion {
    public final Rect bounds;
    public Integer topLimit;
    public Integer bottomLimit;
    public Integer leftLimit;
    public Integer rightLimit;
    // Moves the top edge and the top limit up by this much; null means 0.
    public Integer topOffset;
    public boolean ignoreLeftLimit;

    public PrivacyRegion(Rect bounds, @Nullable Rect clip) {
        this.bounds = bounds;
        if (clip != null) {
            topLimit = clip.top;
            bottomLimit = clip.bottom;
            leftLimit = clip.left;
            rightLimit = clip.right;
        }
    }
}
