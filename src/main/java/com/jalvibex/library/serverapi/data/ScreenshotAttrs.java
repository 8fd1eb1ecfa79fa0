/*
 * Records the screenshot's pixel size and whether it was edited, read once in the constructor so
 * that the object holds no bitmap reference.
 */
package com.jalvibex.library.serverapi.data;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * What a report says about its screenshot. The bitmap itself is not kept: the caller recycles it
 * and this must stay Serializable.
 */
public class ScreenshotAttrs implements Serializable {
    public final int width;
    public final int height;
    public final boolean edited;

    public ScreenshotAttrs(Bitmap screenshot, boolean edited) {
        this.width = screenshot.getWidth();
        this.height = screenshot.getHeight();
        this.edited = edited;
    }
}
