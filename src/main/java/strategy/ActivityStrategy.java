/*
 * A skip rule that asks the lifecycle provider for the current activity and the core for the block
 * state. A null provider counts as having no activity, so frames are skipped.
 */
package strategy;

import android.app.Activity;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips while the current activity is missing, finishing or destroyed, and while capture is
 * blocked: paused from the API, or a secure activity in front.
 */
public class ActivityStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        Activity activity = lifecycle == null ? null : lifecycle.getCurrentActivity();
        // isCaptureBlocked is read on every call, so a pause takes effect at the next shouldSkip.
        return activity == null || activity.isFinishing() || activity.isDestroyed()
                || JalvibexCore.getInstance().isCaptureBlocked();
    }

    @Override
    public boolean isLifecycleDependent() {
        return true;
    }
}
