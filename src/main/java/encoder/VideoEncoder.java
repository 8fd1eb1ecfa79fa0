/*
 * Encodes RGBA frames to H.264 and writes them into a sequence of MP4 fragment files. Callers run
 * init, then setOutputFile for each fragment, encodeFrame for each frame, startNextFragment
 * between fragments and finish at the end. Every encode step drains ready output into the current
 * muxer. The codec's output format is kept once reported, so each later muxer adds its track at
 * once, and presentation times rise strictly across all fragments.
 */
package encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;

import com.jalvibex.library.VideoRecorderConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import common.FileUtils;
import utils.Logger;

/**
 * H.264 through MediaCodec, one MP4 file per fragment through MediaMuxer. Frames come in as RGBA
 * rows; timestamps are epoch microseconds, written as microseconds since the recording start.
 * ScreenCapture keeps the object after a failed init, so the codec calls then do nothing; the last
 * frame is still kept for screenshots. All calls come under ScreenCapture's lock.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    // JalvibexCore.initVideoRecorder's builder values: 30 fps, a key frame every 10 (s, one per
    // fragment besides the requested ones), 1000 kbit/s.
    private static final int FPS = 30;
    private static final int KEY_FRAME_INTERVAL = 10;
    private static final int BITRATE = 1000 * 1000;
    /**
     * A 10 ms wait, used for input buffers and for each end-of-stream output poll.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Reused for every output dequeue, and valid only until the next dequeueOutputBuffer.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Null until the codec reports its format. It is kept across fragments.
     */
    private MediaFormat outputFormat;
    /**
     * -1 while the current muxer has no started track; no samples are written then.
     */
    private int track = -1;
    private String outputPath;
    /**
     * Recording start in epoch µs. It is subtracted from frame times to get PTS.
     */
    private long startUs;
    /**
     * Encoded size, rounded down to even in init.
     */
    private int width;
    private int height;
    /**
     * Bytes per input row. This can be more than 4 * width when rows are padded.
     */
    private int rowStride;
    /**
     * Direct copy of the last frame, bufferCapacity bytes long. It stays null before init, so
     * frames that arrive earlier are ignored.
     */
    private ByteBuffer lastFrame;
    private boolean hasLastFrame;
    /**
     * Scratch copy of the current frame that toYuv reads.
     */
    private byte[] rgba;
    /**
     * NV12 output of toYuv, reused for every frame.
     */
    private byte[] yuv;
    /**
     * PTS of the last queued input, -1 before the first one.
     */
    private long lastPts = -1;
    /**
     * PTS of the last sample written to a file, -1 until one is written.
     */
    private long lastWrittenPts = -1;

    public VideoEncoder() {
    }

    /**
     * bufferCapacity is the size of an input frame; its rows are bufferCapacity / height bytes.
     */
    public boolean init(VideoRecorderConfig config, int width, int bufferCapacity, int height) {
        try {
            // Milliseconds become µs, e.g. 2500 ms gives 2500000 µs.
            startUs = config.getStartTime(TimeUnit.MILLISECONDS) * 1000;
            // Example: 720x1280 with bufferCapacity 3686400 gives a rowStride of 2880, which is
            // 720 * 4 bytes with no padding.
            rowStride = bufferCapacity / height;
            lastFrame = ByteBuffer.allocateDirect(bufferCapacity);
            rgba = new byte[bufferCapacity];
            // H.264 needs even sizes; an odd last row or column is left out.
            this.width = width & ~1;
            this.height = height & ~1;
            // NV12 is a full Y plane plus a half-height interleaved UV plane, e.g. 720x1280 needs
            // 1382400 bytes.
            yuv = new byte[this.width * this.height * 3 / 2];

            MediaFormat format = MediaFormat.createVideoFormat(MIME, this.width, this.height);
            // The semi-planar format must match the NV12 layout that toYuv writes.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Encoder init failed", e);
            // Clears codec, so later codec calls do nothing. Buffers allocated before the failure
            // stay for screenshots.
            releaseCodec();
            return false;
        }
    }

    /**
     * Opens the next fragment file. The track starts once the codec has reported its format; for
     * later fragments that format is already known.
     */
    public void setOutputFile(String path) throws IOException {
        // Without a codec no file is opened.
        if (codec == null) {
            return;
        }
        // The previous fragment is finished before a new muxer replaces it.
        closeMuxer();
        if (!FileUtils.createFolders(new File(path), true)) {
            Logger.warn(TAG, "Failed to create folders for [" + path + "]");
        }
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        outputPath = path;
        // For the first fragment the format is not known yet, and drain starts the muxer when
        // INFO_OUTPUT_FORMAT_CHANGED arrives.
        if (outputFormat != null) {
            startMuxer();
        }
    }

    /**
     * The last fragment's path; it stays after finish, for the duration bookkeeping.
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * frame holds RGBA rows; a shorter buffer (the blank frame) is black past its end.
     */
    public void encodeFrame(ByteBuffer frame, long epochUs) {
        // Before init there is no buffer to keep the frame in.
        if (lastFrame == null || frame == null) {
            return;
        }
        // duplicate plus clear reads from 0 to capacity without moving the caller's position or
        // limit.
        ByteBuffer src = frame.duplicate();
        src.clear();
        // At most one frame is copied. Example: a 1000-byte blank buffer fills the first 1000
        // bytes and the rest is zeroed, which toYuv turns into black.
        int n = Math.min(src.remaining(), rgba.length);
        src.get(rgba, 0, n);
        Arrays.fill(rgba, n, rgba.length, (byte) 0);
        // When finish re-encodes lastFrame itself the copy back is skipped, since rgba already
        // holds it.
        if (frame != lastFrame) {
            lastFrame.clear();
            lastFrame.put(rgba);
        }
        lastFrame.rewind();
        // Set even when there is no codec, so the last frame stays available after a failed init.
        hasLastFrame = true;

        if (codec == null) {
            return;
        }
        try {
            // Waits up to TIMEOUT_US for a free input buffer.
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // The codec is behind: this frame is dropped.
                drain(false);
                return;
            }
            // PTS is relative to the start and always at least 1 µs past the previous one.
            // Example: start 5000000, a frame at 5033000 and lastPts 40000 give 40001.
            long pts = Math.max(epochUs - startUs, lastPts + 1);
            toYuv();
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // The frame is truncated if the codec's input buffer is smaller than the NV12 frame.
            int size = Math.min(yuv.length, input.remaining());
            input.put(yuv, 0, size);
            codec.queueInputBuffer(index, 0, size, pts, 0);
            lastPts = pts;
            // Ready output moves into the current file without waiting.
            drain(false);
        } catch (Exception e) {
            Logger.error(TAG, "encodeFrame failed", e);
        }
    }

    public boolean hasLastFrame() {
        return hasLastFrame;
    }

    /**
     * The last input frame, RGBA: it becomes the stored screenshot.
     */
    public ByteBuffer getLastFrame() {
        if (lastFrame != null) {
            // Rewound on every call so readers start at byte 0. The same buffer is returned, so
            // later frames overwrite it.
            lastFrame.rewind();
        }
        return lastFrame;
    }

    /**
     * Closes the current file after asking for a key frame, so the next file starts with one.
     * Takes microseconds since the recording start; returns the next fragment's start in epoch µs.
     */
    public long startNextFragment(long sinceStartUs) {
        if (codec != null) {
            try {
                Bundle params = new Bundle();
                // Asks the codec for a sync frame soon; the value 0 is not used.
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                codec.setParameters(params);
                // Moves what is ready into the file that is about to close.
                drain(false);
            } catch (Exception e) {
                Logger.error(TAG, "startNextFragment failed", e);
            }
        }
        closeMuxer();
        // Never earlier than 1 µs after the last queued frame. Example: start 5000000,
        // sinceStartUs 9990000 and lastPts 10000000 give 15000001.
        return startUs + Math.max(sinceStartUs, lastPts + 1);
    }

    /**
     * Repeats the last frame at sinceStartUs so the file runs to the stop, ends the stream and
     * releases everything. Returns the end of the written video in epoch µs.
     */
    public long finish(long sinceStartUs) {
        if (codec != null) {
            try {
                // The last frame is re-encoded at the stop time so the video reaches it.
                // encodeFrame bumps the PTS if that time is not later.
                if (hasLastFrame) {
                    encodeFrame(lastFrame, startUs + sinceStartUs);
                }
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    // An empty end-of-stream buffer, stamped with the last PTS, or 0 if none was
                    // queued.
                    codec.queueInputBuffer(index, 0, 0, Math.max(lastPts, 0),
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // Waits for the end-of-stream output so the final samples reach the file.
                    drain(true);
                }
            } catch (Exception e) {
                Logger.error(TAG, "finish failed", e);
            }
        }
        // These run even after an exception. Afterwards codec is null and every later encode call
        // only keeps the frame.
        closeMuxer();
        releaseCodec();
        // Falls back to the requested stop time when no sample was written. Example: start 5000000
        // and a last written PTS of 12000000 give 17000000.
        return startUs + (lastWrittenPts < 0 ? sinceStartUs : lastWrittenPts);
    }

    /**
     * Moves encoded samples into the open file. Without endOfStream it takes only what is ready;
     * with it, it waits (bounded) for the end-of-stream buffer.
     */
    private void drain(boolean endOfStream) {
        // Counts empty polls in end-of-stream mode. 50 waits of TIMEOUT_US cap the wait near 0.5
        // s.
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // In normal mode the first empty poll ends the drain.
                if (!endOfStream || ++waits > 50) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Saved so that later fragments can start their track at once.
                outputFormat = codec.getOutputFormat();
                // track < 0 keeps a second track from being added to a muxer that has already
                // started.
                if (muxer != null && track < 0) {
                    startMuxer();
                }
            } else if (index >= 0) {
                ByteBuffer out = codec.getOutputBuffer(index);
                // Codec config data is carried by the track format.
                if (muxer != null && track >= 0 && info.size > 0
                        && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Bounds the buffer to this one sample before writing.
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    muxer.writeSampleData(track, out, info);
                    lastWrittenPts = info.presentationTimeUs;
                }
                // Released in every case. Samples that arrive while no track is started are not
                // written anywhere.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxer() {
        // A muxer takes tracks only before start, so the single video track is added first.
        track = muxer.addTrack(outputFormat);
        muxer.start();
    }

    private void closeMuxer() {
        if (muxer == null) {
            return;
        }
        try {
            // stop is called only on a started muxer; one that never started is just released.
            if (track >= 0) {
                muxer.stop();
            }
        } catch (Exception e) {
            // stop() throws when no sample was written.
            Logger.error(TAG, "Muxer stop failed for [" + outputPath + "]", e);
        }
        muxer.release();
        muxer = null;
        // Reset so that the next muxer adds its track afresh.
        track = -1;
    }

    private void releaseCodec() {
        if (codec == null) {
            return;
        }
        try {
            // release runs even if stop threw. A null codec then disables all later codec calls.
            codec.stop();
        } catch (Exception e) {
            Logger.error(TAG, "Codec stop failed", e);
        }
        codec.release();
        codec = null;
    }

    /**
     * RGBA (rows of rowStride bytes) to NV12 (YUV420 semi-planar), BT.601 limited range.
     */
    private void toYuv() {
        // The UV plane follows straight after the Y plane.
        int uvStart = width * height;
        for (int y = 0; y < height; y++) {
            // Source rows advance by rowStride, skipping padding. Each pixel is 4 bytes and alpha
            // is ignored.
            int row = y * rowStride;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                int r = rgba[p] & 0xFF;
                int g = rgba[p + 1] & 0xFF;
                int b = rgba[p + 2] & 0xFF;
                // Integer BT.601 luma: white (255,255,255) gives ((220*255+128)>>8)+16 = 235, and
                // black gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Each UV row is width bytes holding width/2 U,V pairs. For example, pixel
                    // (4,2) maps to uvStart + 1*width + 4.
                    int i = uvStart + (y >> 1) * width + x;
                    // For gray input chroma comes out as 128, e.g. white gives
                    // ((0*255+128)>>8)+128 = 128.
                    yuv[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
