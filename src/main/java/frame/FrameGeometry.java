/*
 * Holds a frame's pixel size and byte strides; FrameBuffer reads the package-visible strides
 * directly to address pixel rows.
 */
package frame;

/**
 * Size of a frame in pixels, with its strides in bytes. Rows may be padded (V2 images), so the
 * row stride can exceed width * pixelStride.
 */
public final class FrameGeometry {
    private final int width;
    private final int height;
    final int pixelStride;
    final int rowStride;

    public FrameGeometry(int width, int height) {
        // Unpadded four-byte pixels: a width of 320 gives a row stride of 1280.
        this(width, height, 4, width * 4);
    }

    public FrameGeometry(int width, int height, int pixelStride, int rowStride) {
        this.width = width;
        this.height = height;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
