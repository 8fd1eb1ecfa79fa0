/*
 * Compares each frame time with the snapshot's last window-change time.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips while the app's window set is in flux: a window was attached or detached in the last
 * 400 ms, about one window animation.
 */
public class WindowStateStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // With a change at 5000, a frame at 5399 is skipped and one at 5400 is kept.
        return now - snapshot.getWindowChangeTime() < 400;
    }

    @Override
    public boolean isLifecycleDependent() {
        // Lifecycle-dependent, unlike the keyboard, scroll and privacy checks.
        return true;
    }
}
