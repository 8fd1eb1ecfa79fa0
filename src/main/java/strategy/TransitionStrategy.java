/*
 * Measures each frame's distance from the snapshot's activity start time.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips during an activity's enter transition: the 500 ms after it started.
 */
public class TransitionStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // With a start at 2000, frames up to 2499 are skipped and frames from 2500 on are kept.
        return now - snapshot.getActivityStartTime() < 500;
    }

    @Override
    public boolean isLifecycleDependent() {
        return true;
    }
}
