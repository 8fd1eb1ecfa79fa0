/*
 * Holds the recording settings for one session, filled through the nested Builder, whose build()
 * stamps a random session id and the current wall-clock time onto the single instance it has been
 * writing into. Screen size, orientation and refresh rate are not builder settings:
 * setScreenParameters supplies them later, possibly from another thread, and until then
 * getVideoSize and getScreenOrientation return null and the refresh rate is 0. The getters expose
 * only what the recorder reads back: video modes, scale, session id, start time, fragment length,
 * retention and frame rate.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.VideoQuality;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import common.PixelSize;

/**
 * The recording settings of one initialize. build() fixes the session id and the recording start
 * time.
 */
public final class VideoRecorderConfig {
    public enum Codec { H264 }

    private String fileName;
    private int fps;
    private FrameRate frameRate;
    private int keyFrameInterval;
    private int segmentLength;
    private int maxRecordingTime;
    private int bitrate;
    private Codec codec;
    private AudioSourceType audioSource;
    private InternalVideoMode videoMode;
    private VideoQuality videoQuality;
    private InternalVideoMode fallbackVideoMode;
    /**
     * Stays at 1, meaning no scaling, when setVideoScale is never called.
     */
    private float videoScale = 1.0f;
    private String sessionId;
    /**
     * Wall-clock milliseconds since the epoch, taken in build(); getStartTime converts it to the
     * unit asked for.
     */
    private long startMs;

    // Set after the object is published, so they are volatile.
    private volatile PixelSize videoSize;
    private volatile ScreenOrientation screenOrientation;
    private volatile float refreshRate;

    private VideoRecorderConfig() {
    }

    /**
     * The three values are separate volatile writes, so a reader on another thread may briefly see
     * the new size with the old orientation or refresh rate.
     */
    public void setScreenParameters(PixelSize videoSize, ScreenOrientation orientation, float refreshRate) {
        this.videoSize = videoSize;
        this.screenOrientation = orientation;
        this.refreshRate = refreshRate;
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }

    public InternalVideoMode getFallbackVideoMode() {
        return fallbackVideoMode;
    }

    // Below 1 the engines draw with a filter.
    public float getScaleFactor() {
        return videoScale;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * TimeUnit.convert truncates, so a start of 1700 ms asked for in SECONDS gives 1.
     */
    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMs, TimeUnit.MILLISECONDS);
    }

    // Seconds.
    public int getFragmentDuration() {
        return segmentLength;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    // Seconds of recording kept; older fragments are dropped.
    public int getMaxRecordingTime() {
        return maxRecordingTime;
    }

    public PixelSize getVideoSize() {
        return videoSize;
    }

    public FrameRate getFrameRate() {
        return frameRate;
    }

    public static final class Builder {
        /**
         * Every setter writes straight into this one instance, which build() hands out as it is
         * rather than copying.
         */
        private final VideoRecorderConfig c = new VideoRecorderConfig();

        public Builder() {
        }

        public Builder setFileName(String v) { c.fileName = v; return this; }
        public Builder setFps(int v) { c.fps = v; return this; }
        public Builder setFrameRate(FrameRate v) { c.frameRate = v; return this; }
        public Builder setKeyFrameInterval(int v) { c.keyFrameInterval = v; return this; }
        public Builder setSegmentLength(int seconds) { c.segmentLength = seconds; return this; }
        public Builder setMaxRecordingTime(int seconds) { c.maxRecordingTime = seconds; return this; }
        public Builder setBitrate(int v) { c.bitrate = v; return this; }
        public Builder setCodec(Codec v) { c.codec = v; return this; }
        public Builder setAudioSource(AudioSourceType v) { c.audioSource = v; return this; }
        public Builder setVideoMode(InternalVideoMode v) { c.videoMode = v; return this; }
        public Builder setVideoQuality(VideoQuality v) { c.videoQuality = v; return this; }
        public Builder setFallbackVideoMode(InternalVideoMode v) { c.fallbackVideoMode = v; return this; }
        public Builder setVideoScale(float v) { c.videoScale = v; return this; }

        /**
         * Calling build() again on the same builder re-stamps the config already handed out with a
         * new session id and start time, and later setter calls change it too.
         */
        public VideoRecorderConfig build() {
            c.sessionId = UUID.randomUUID().toString();
            c.startMs = System.currentTimeMillis();
            return c;
        }
    }
}
