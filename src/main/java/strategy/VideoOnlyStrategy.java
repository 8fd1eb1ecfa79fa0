/*
 * Passes the orientation-change flag straight through and ignores the snapshot, the lifecycle and
 * the time.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips the frame in which the orientation changed, which only a frame sequence has.
 */
public class VideoOnlyStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // The flag already covers the single frame concerned, so this class keeps no timer or
        // state.
        return forced;
    }

    @Override
    public boolean isLifecycleDependent() {
        return false;
    }
}
