/*
 * Takes pixel buffers that the host pushes from its render thread and forwards them, one at a
 * time, to the frame callback on handler. isReady gates each push: recording must be on, no frame
 * may be in flight, and a frame period must have passed since the last push. submit copies the
 * pixels into a reused direct buffer, swapping red and blue if asked, then posts the callback.
 * busy stays set until that post finishes, so the copy is not refilled while the callback reads
 * it.
 */
package app.capture;

import android.app.Application;
import android.os.Handler;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;

import frame.FrameGeometry;
import frame.FrameMetadata;
import utils.Logger;

/**
 * UnityOpenGl: the host pushes GL readbacks through ScreenCapture.submitFrame. Frames are accepted
 * from construction; the host asks isReady() first to skip a readback that would be dropped.
 */
class FrameEngine {
    private static final String TAG = "FrameEngine";
    private final FrameCallback callback;
    private final Handler handler;
    private final ScreenCapture capture;
    private final FrameMetadata metadata = new FrameMetadata();
    private ByteBuffer copy;
    /**
     * busy and lastFrameTime are written on the render thread and on handler's thread, hence
     * volatile.
     */
    private volatile boolean busy;
    private volatile long lastFrameTime;

    FrameEngine(FrameCallback callback, Handler handler, ScreenCapture capture) {
        this.callback = callback;
        this.handler = handler;
        this.capture = capture;
    }

    /**
     * Recording, the previous frame handed over, and a frame period passed since it.
     */
    boolean isReady() {
        return capture.isRunning() && !busy
                && System.currentTimeMillis() - lastFrameTime >= ScheduleArgs.getDelay(null);
    }

    /**
     * Runs on the host's render thread. timestamp is epoch ms.
     */
    void submitFrame(ByteBuffer pixels, int width, int height, int pixelStride, long timestamp) {
        submit(pixels, width, height, pixelStride, timestamp, false);
    }

    /**
     * Lets the next push through at once, since a lastFrameTime of 0 makes any frame period count
     * as passed.
     */
    void reset() {
        busy = false;
        lastFrameTime = 0;
    }

    /**
     * The pixels are copied before this returns: the caller keeps its buffer, and onFrame masks
     * the copy in place. swapRedBlue turns BGRA into RGBA.
     */
    final void submit(ByteBuffer pixels, int width, int height, int pixelStride, long timestamp, boolean swapRedBlue) {
        // A height of 0 would divide by zero in the row stride below.
        if (!isReady() || height <= 0) {
            return;
        }
        busy = true;
        // Both are set before the copy starts, so later pushes are refused while this frame is in
        // flight.
        lastFrameTime = System.currentTimeMillis();
        try {
            // The row stride is derived from the buffer: 4 000 000 bytes over 1000 rows gives 4000
            // bytes per row. Integer division drops any bytes past the last full row from size.
            final int rowStride = pixels.capacity() / height;
            int size = rowStride * height;
            if (copy == null || copy.capacity() != size) {
                copy = ByteBuffer.allocateDirect(size);
            }
            // The duplicate shares the bytes but has its own position and limit, so the caller's
            // buffer state is left as it was.
            ByteBuffer src = pixels.duplicate();
            src.clear();
            src.limit(size);
            copy.clear();
            copy.put(src);
            if (swapRedBlue) {
                // Swaps bytes 0 and 2 of each pixel, stepping by pixelStride; with stride 4 it
                // swaps bytes 0 and 2, then 4 and 6, and so on.
                for (int i = 0; i + 2 < size; i += pixelStride) {
                    byte blue = copy.get(i);
                    copy.put(i, copy.get(i + 2));
                    copy.put(i + 2, blue);
                }
            }
            // Moves the position back to 0 so the callback reads from the first byte.
            copy.rewind();

            final ByteBuffer frame = copy;
            final FrameGeometry geometry = new FrameGeometry(width, height, pixelStride, rowStride);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JalvibexCore core = JalvibexCore.getInstance();
                        Application app = core.getApplication();
                        DeviceInfoProvider info = core.getDeviceInfo();
                        metadata.refresh(core);
                        callback.onFrame(frame, geometry, metadata, timestamp, false,
                                info.getDisplayOrientation(app), info.getDisplaySize(app));
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.error(TAG, "Submitted frame failed", e);
                    } finally {
                        // Cleared even when the callback fails; otherwise isReady would refuse
                        // every later frame.
                        busy = false;
                    }
                }
            });
        } catch (RuntimeException e) {
            // The copy or the post failed, so busy is cleared here and pushes can resume.
            busy = false;
            Logger.error(TAG, "submitFrame failed", e);
        }
    }
}
