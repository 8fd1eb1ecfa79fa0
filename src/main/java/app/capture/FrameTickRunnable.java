/*
 * Takes ScreenCapture's lock for the whole tick. It returns early when recording has stopped, no
 * timestamp exists, no muxer is open, or a skip flush is pending. Otherwise it encodes the muxer's
 * last frame again at the current time, then writes the fragment's duration into the stored video
 * info under the muxer's output path.
 */
package app.capture;

import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;

import utils.Logger;

/**
 * Runs 1.1 fragment durations after a fragment opened without another one following, which means
 * no frame came in since (a still V2 screen, an idle push host). It extends the open fragment to
 * now by repeating its last frame and records the duration, so the stored video info stays true
 * even if the process dies before stop. The next real frame rolls the fragment.
 */
final class FrameTickRunnable implements Runnable {
    private static final String TAG = "FrameTickRunnable";
    private final ScreenCapture capture;

    /**
     * Only stores the reference: it is built while ScreenCapture's constructor has not yet run.
     */
    FrameTickRunnable(ScreenCapture capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        capture.lock.lock();
        try {
            // A pending skip flush encodes its own frame soon.
            if (!capture.isRunning() || capture.hasNoTimestamp() || capture.muxer == null
                    || capture.frameSkipper.isSkipScheduled()) {
                return;
            }

            long now = System.currentTimeMillis();
            if (capture.muxer.hasLastFrame()) {
                // The encoder time is in microseconds, so ms are multiplied by 1000; 5000 ms
                // becomes 5 000 000.
                capture.muxer.encodeFrame(capture.muxer.getLastFrame(), now * 1000);
            }

            String path = capture.muxer.getOutputPath();
            PersistentCompositeVideoInfo videoInfo = capture.getVideoInfo();
            VideoInfoItem item = path == null || videoInfo == null ? null : videoInfo.get(path);
            if (item != null) {
                // The duration runs from getLastEncodedTimestamp to now; put writes the changed
                // item back so the stored info takes it.
                item.DurationMs = now - capture.getLastEncodedTimestamp();
                videoInfo.put(path, item);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Fragment tick failed", e);
        } finally {
            // The unlock is in finally, so a failure never leaves the lock held.
            capture.lock.unlock();
        }
    }
}
