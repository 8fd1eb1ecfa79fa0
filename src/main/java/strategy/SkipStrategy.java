package strategy;

import com.jalvibex.library.LifecycleInfoProvider;

import privacy.PrivacySnapshot;

/**
 * One reason to hold video frames back. ScreenCapture's FrameSkipper asks every strategy for each
 * frame, on its handler thread, so a strategy reads cached state only, never live views.
 */
public interface SkipStrategy {
    /**
     * @param fromSubmitFrame no video fragment is open yet
     * @param forced the orientation changed in this frame
     * @param now the frame time in ms
     */
    boolean shouldSkip(PrivacySnapshot snapshot,
                       LifecycleInfoProvider lifecycle,
                       boolean fromSubmitFrame,
                       boolean forced,
                       long now);

    /** True when the verdict can change on an activity resume or stop, which re-checks it. */
    boolean isLifecycleDependent();
}
