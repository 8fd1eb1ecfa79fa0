/*
 * Pairs a caller's ByteBuffer with the byte strides needed to address its pixels, taken either
 * from a FrameGeometry or assumed as four bytes per pixel.
 */
package frame;

import java.nio.ByteBuffer;

/**
 * A stored frame: the caller's buffer (kept, not copied) with its strides in bytes. A pixel
 * stride of 4 is ARGB_8888; anything else is read as RGB_565.
 */
public final class FrameBuffer {
    public final ByteBuffer buffer;
    public final int rowStride;
    public final int pixelStride;

    public FrameBuffer(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.pixelStride = 4;
        // The row stride is the capacity split evenly over the rows, e.g. 4000 bytes over 10 rows
        // gives 400.
        this.rowStride = buffer.capacity() / height;
    }

    public FrameBuffer(ByteBuffer buffer, FrameGeometry g) {
        this.buffer = buffer;
        this.pixelStride = g.pixelStride;
        this.rowStride = g.rowStride;
    }
}
