/*
 * The single sink through which the push engine, the projection engine and the drawing capturers
 * hand over their frames. The callers shown here catch what it throws, including IOException, and
 * log it, so one failed frame doesn't stop capture.
 */
package app.capture;

import com.jalvibex.library.util.DeviceInfoProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

import frame.FrameGeometry;
import frame.FrameMetadata;

/**
 * Receives every frame an engine produces. timestamp is epoch ms, orientation a
 * Configuration.ORIENTATION_* value. shouldSkipChecked true means the buffer holds no new pixels,
 * so the receiver repeats its last frame or the blank frame.
 */
public interface FrameCallback {
    void onFrame(ByteBuffer buffer,
                 FrameGeometry frameSize,
                 FrameMetadata metadata,
                 long timestamp,
                 boolean shouldSkipChecked,
                 int orientation,
                 DeviceInfoProvider.DisplaySize displayMetric) throws IOException;
}
