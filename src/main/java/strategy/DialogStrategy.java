/*
 * Compares now with the snapshot's focus-change time.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips while a dialog, menu or system window is being shown over the app or dismissed: its
 * window took or gave back the focus in the last 400 ms, about one window animation.
 */
public class DialogStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // Example: if focus changed at 1000 and now is 1300, then 300 < 400 and the frame is
        // skipped. A time of 0 never skips.
        return now - snapshot.getFocusChangeTime() < 400;
    }

    @Override
    public boolean isLifecycleDependent() {
        return true;
    }
}
