/*
 * Skips a frame when there is no lifecycle provider, or when it reports no current activity.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips while no activity of the app is in the foreground.
 */
public class ForegroundStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // Unlike ActivityStrategy, it ignores the finishing state and capture blocking.
        return lifecycle == null || lifecycle.getCurrentActivity() == null;
    }

    @Override
    public boolean isLifecycleDependent() {
        return true;
    }
}
