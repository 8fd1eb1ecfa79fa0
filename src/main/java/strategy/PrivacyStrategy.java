/*
 * Hands the per-frame decision entirely to the snapshot's own unsettled test, passing it the frame
 * time.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips while a secure element is moving or not yet located, so no frame is kept whose masks
 * could be in the wrong place.
 */
public class PrivacyStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // The snapshot judges timing itself, so this strategy keeps no threshold of its own.
        return snapshot.isUnsettled(now);
    }

    @Override
    public boolean isLifecycleDependent() {
        return false;
    }
}
