/*
 * Decides for each frame, from cached snapshot fields only, whether keyboard state rules the frame
 * out.
 */
package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * Skips while the soft keyboard is shown for a secure field, and while it animates away: key
 * previews would show the input, above all in a screen projection.
 */
public class KeyboardStrategy implements SkipStrategy {
    @Override
    public boolean shouldSkip(PrivacySnapshot snapshot, LifecycleInfoProvider lifecycle,
                              boolean fromSubmitFrame, boolean forced, long now) {
        // Either condition skips: with a keyboard time of 1000, a frame at 1399 gives 399, which
        // is under 400, so it is skipped; a frame at 1400 is kept.
        return snapshot.isKeyboardOverSecure() || now - snapshot.getKeyboardTime() < 400;
    }

    @Override
    public boolean isLifecycleDependent() {
        return false;
    }
}
