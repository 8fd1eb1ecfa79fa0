/*
 * Computes how long the V1 and V3 chains wait before the next frame, using the recorder's current
 * frame rate.
 */
package app.capture;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.FrameRate;

/**
 * Timing of the V1 and V3 video chains.
 */
final class ScheduleArgs {
    private ScheduleArgs() {
    }

    /**
     * One frame period after lastTimestamp, counted from now. A null lastTimestamp (no frame, or
     * the lock was busy) waits a whole period. The period is the one ScreenCapture throttles to.
     */
    static long getDelay(Long lastTimestamp) {
        long period = FrameRate.getFrameDurationMs(
                JalvibexCore.getInstance().getVideoRecorder().getFrameRate(), 100);
        if (lastTimestamp == null) {
            return period;
        }
        long delay = lastTimestamp + period - System.currentTimeMillis();
        // Clamped to the range 0 to period: with a 40 ms period, a frame 10 ms ago gives 30; a
        // frame 60 ms ago gives -20 and so 0; a timestamp ahead of the clock still waits at most
        // one period.
        return Math.max(0, Math.min(delay, period));
    }
}
