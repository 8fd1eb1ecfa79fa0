/*
 * Immutable pixel width and height. Nothing is checked, so zero or negative values are kept as
 * given.
 */
package common;

public final class PixelSize {
    private final int width;
    private final int height;

    public PixelSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
