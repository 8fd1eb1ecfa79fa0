/*
 * Combines the snapshot's active flag with the age of its last scroll event to decide each frame.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips while a scroll is in progress over secure content, because the masks lag the content.
 * Scroll events come every drawn frame, so 150 ms without one ends the scroll.
 */
public class ScrollStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // Both must hold: with active content and a scroll at 1000, a frame at 1149 is skipped and
        // one at 1150 is kept; inactive content always keeps the frame.
        return snapshot.isActive() && now - snapshot.getScrollTime() < 150;
    }

    @Override
    public boolean isLifecycleDependent() {
        return false;
    }
}
