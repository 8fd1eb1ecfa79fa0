/*
 * Lifecycle callbacks flip one volatile flag that shouldSkip reads. Pausing any activity sets it,
 * and resuming any activity clears it.
 */
package strategy;

import android.app.Activity;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;
import tracking.ActivityCallbacks;

/**
 * Skips between one activity's pause and the next one's resume, while the screen changes hands.
 * ScreenCapture registers it with the application.
 */
public class ActivityTrackingStrategy extends ActivityCallbacks implements SkipStrategy {
    /**
     * Starts false, so frames before the first pause are not skipped. It is volatile because the
     * callbacks and shouldSkip run on different threads.
     */
    private volatile boolean mPaused;

    @Override
    public void onActivityPaused(Activity activity) {
        mPaused = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mPaused = false;
    }

    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        return mPaused;
    }

    @Override
    public boolean isLifecycleDependent() {
        return true;
    }
}
