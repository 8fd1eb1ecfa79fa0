/*
 * Groups native frame helpers as static methods on a class that cannot be instantiated. In
 * maskRegions the row stride is derived, not passed: a 100x50 frame in a 24000-byte buffer has 480
 * bytes per row.
 */
package com.jalvibex.library.encode.mediacodec;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Native helpers in libjalvibex (src/main/c/jalvibex.c), loaded by NativeLibraryLoader. Buffers
 * must be direct. This class uses no Android types, so a test runner can keep it out of the
 * per-sandbox class loaders.
 */
public final class VideoUtilities {
    /**
     * Private, so the class only groups its static natives.
     */
    private VideoUtilities() {
    }

    /**
     * Paints the rects opaque black in place and returns frame, or null when the sizes do not fit.
     * rects holds rectCount rects as left, right, top, bottom in frame pixels (right and bottom
     * exclusive); the row stride is capacity / height.
     */
    public static native ByteBuffer maskRegions(ByteBuffer frame, int capacity, IntBuffer rects,
                                                int rectCount, int width, int height);

    /**
     * A buffer over size bytes of native memory at address, without copying.
     */
    public static native ByteBuffer wrapAddress(long address, int size);
}
