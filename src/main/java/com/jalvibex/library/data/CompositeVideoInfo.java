/*
 * Thread-safe ordered map from fragment path to VideoInfoItem, plus the pixel stride and screen
 * density shared by the recording. Every method locks on the instance and readers get copies
 * rather than the live map; PersistentCompositeVideoInfo overrides the mutators to save after each
 * change.
 */
package com.jalvibex.library.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The fragments of a recording, keyed by absolute fragment path, in the order they were started.
 */
public class CompositeVideoInfo implements Serializable {
    private final LinkedHashMap<String, VideoInfoItem> mEntries = new LinkedHashMap<>();
    private int mPixelStride;
    private Float mScreenDensity;

    public CompositeVideoInfo() {
    }

    /**
     * A deep copy, since recording may go on changing the source.
     */
    public CompositeVideoInfo(CompositeVideoInfo source) {
        synchronized (source) {
            for (Map.Entry<String, VideoInfoItem> entry : source.mEntries.entrySet()) {
                // Each item is cloned, so later DurationMs changes on the source do not reach the
                // copy.
                mEntries.put(entry.getKey(), new VideoInfoItem(entry.getValue()));
            }
            mPixelStride = source.mPixelStride;
            mScreenDensity = source.mScreenDensity;
        }
    }

    /**
     * A snapshot, oldest first.
     */
    public synchronized Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        // The copy lets callers iterate without the lock and without
        // ConcurrentModificationException, but the items themselves are shared, not cloned.
        return new LinkedHashMap<>(mEntries).entrySet();
    }

    public synchronized VideoInfoItem get(String path) {
        return mEntries.get(path);
    }

    public synchronized void put(String path, VideoInfoItem item) {
        // Putting an existing path replaces its item but keeps its original place in the order.
        mEntries.put(path, item);
    }

    /**
     * The density stays: every start sets it again.
     */
    public synchronized void clear() {
        mEntries.clear();
        mPixelStride = 0;
    }

    public synchronized int getPixelStride() {
        return mPixelStride;
    }

    public synchronized void setPixelStride(int value) {
        mPixelStride = value;
    }

    public synchronized Float getScreenDensity() {
        return mScreenDensity;
    }

    public synchronized void setScreenDensity(Float density) {
        mScreenDensity = density;
    }
}
