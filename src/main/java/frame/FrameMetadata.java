/*
 * Samples the core's disk level and capture block together in refresh, then answers from those
 * cached values whether the frame's pixels are copied, so both answers come from the same moment.
 */
package frame;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DiskMemoryLevel;

/**
 * State sampled at the start of each capture. It decides whether pixels are captured at all.
 */
public class FrameMetadata {
    /**
     * Nothing is encoded unless this is Normal; null counts as not Normal.
     */
    public DiskMemoryLevel diskMemoryLevel;
    /**
     * Capture is blocked (paused or a secure activity): the blank frame is encoded instead.
     */
    public boolean forced;

    public void refresh(JalvibexCore core) {
        diskMemoryLevel = core.getDiskMemoryLevel();
        // isCaptureBlocked, not isPausedOrBlocked: the latter reads ScreenCapture's blank-frame
        // flag, which only a real frame clears, so it would latch.
        forced = core.isCaptureBlocked();
    }

    /**
     * True when this frame's pixels are to be captured.
     */
    public boolean usesPixelCopy() {
        // Reads the fields set by the last refresh; before any refresh diskMemoryLevel is null and
        // forced is false, so this returns false.
        return !forced && diskMemoryLevel == DiskMemoryLevel.Normal;
    }
}
