/*
 * Describes one fragment by start timestamp, video presence, orientation, length and disk level,
 * and converts to and from the JSON that PersistentCompositeVideoInfo stores.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.ScreenOrientation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One video fragment of the current recording.
 */
public class VideoInfoItem implements Serializable {
    public long Timestamp;
    public boolean HasVideo;
    public ScreenOrientation Orientation;
    public long DurationMs;
    public DiskMemoryLevel DiskLevel;

    /**
     * DurationMs is not a constructor argument and stays 0 until set.
     */
    public VideoInfoItem(long timestamp, boolean hasVideo, ScreenOrientation orientation, DiskMemoryLevel diskMemoryLevel) {
        Timestamp = timestamp;
        HasVideo = hasVideo;
        Orientation = orientation;
        DiskLevel = diskMemoryLevel;
    }

    VideoInfoItem(VideoInfoItem source) {
        this(source.Timestamp, source.HasVideo, source.Orientation, source.DiskLevel);
        DurationMs = source.DurationMs;
    }

    JSONObject toJson() throws JSONException {
        // putOpt skips null values, so a missing orientation or disk level leaves its key out
        // rather than writing null.
        return new JSONObject().put("timestamp", Timestamp).put("has_video", HasVideo)
                .putOpt("orientation", Orientation == null ? null : Orientation.name())
                .put("duration_ms", DurationMs)
                .putOpt("disk_level", DiskLevel == null ? null : DiskLevel.name());
    }

    static VideoInfoItem fromJson(JSONObject json) throws JSONException {
        // An absent key gives the null fallback, matching what toJson leaves out.
        String orientation = json.optString("orientation", null);
        String diskLevel = json.optString("disk_level", null);
        // valueOf throws IllegalArgumentException on an unknown name, which the loader catches.
        VideoInfoItem item = new VideoInfoItem(json.getLong("timestamp"), json.getBoolean("has_video"),
                orientation == null ? null : ScreenOrientation.valueOf(orientation),
                diskLevel == null ? null : DiskMemoryLevel.valueOf(diskLevel));
        // An entry without duration_ms reads as 0.
        item.DurationMs = json.optLong("duration_ms");
        return item;
    }
}
