/*
 * Owns the frame buffer folders and the last screenshot file, and serves as the ResourceGeneration
 * screen capture works against. Construction picks the highest numeric buffer folder as current
 * and clears the rest. nextFrameBuffer advances to a new folder, and createFragment names
 * fragments in the current one while pruning expired ones. The buffer methods share the instance
 * lock, while the screenshot methods lock on the screenshot File, so saving a screenshot never
 * waits on fragment work.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.VideoInfoItem;

import common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import utils.Logger;

/**
 * Files under filesDir/jalvibex: buffers/<id>/ holds one frame buffer (fragments named
 * <timestamp>.mp4, or .jpg without video, and the logger's events.json), screenshot.png the last
 * saved screenshot.
 * reports/ belongs to ReportSender.
 */
public class ScreenshotStore implements ResourceGeneration {
    private static final String TAG = "ScreenshotStore";

    private final File mBuffers;
    private final File mScreenshot;
    private final ResourceStore mResourceStore;
    /**
     * volatile so the unlocked getters see the increment nextFrameBuffer makes under the instance
     * lock.
     */
    private volatile int mFrameBufferId;

    public ScreenshotStore(Context context, ResourceStore resourceStore) {
        File root = new File(context.getFilesDir(), "jalvibex");
        mBuffers = new File(root, "buffers");
        mScreenshot = new File(root, "screenshot.png");
        mResourceStore = resourceStore;

        // Starts at 0 when there are no folders. Non-numeric names are skipped for the maximum but
        // deleted in the second loop: with folders 3, 7 and tmp, id becomes 7 and 3 and tmp are
        // removed.
        int id = 0;
        File[] dirs = mBuffers.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                try {
                    id = Math.max(id, Integer.parseInt(dir.getName()));
                } catch (NumberFormatException ignored) {
                }
            }
            // Older buffers hold only leftovers: a report takes the files it needs with it.
            for (File dir : dirs) {
                if (!dir.getName().equals(String.valueOf(id))) {
                    FileUtils.delete(dir);
                }
            }
        }
        mFrameBufferId = id;
        // Also creates the jalvibex and buffers parents on first run.
        getFrameBufferDir(id).mkdirs();
    }

    public int getFrameBufferId() {
        return mFrameBufferId;
    }

    /**
     * The old buffer stays: it may still be sent or released.
     */
    public synchronized void nextFrameBuffer() {
        // The new id is the old one plus one; the previous folder is deleted by
        // ReportSender.releaseFrameBuffer or emptied by send, not here.
        mFrameBufferId++;
        getFrameBufferDir(mFrameBufferId).mkdirs();
    }

    public File getFrameBufferDir(int frameBufferId) {
        return new File(mBuffers, String.valueOf(frameBufferId));
    }

    public String getVideoFileName(long timestamp, int frameBufferId) {
        return new File(getFrameBufferDir(frameBufferId), timestamp + ".mp4").getAbsolutePath();
    }

    /**
     * Returns the fragment's path; the caller creates the file.
     */
    public synchronized String createFragment(long timestamp, String sessionId, boolean video) {
        int id = mFrameBufferId;
        // Recreated on each call because clear() or releaseFrameBuffer may have removed the
        // current folder.
        getFrameBufferDir(id).mkdirs();
        // Only the last MaxRecordingTime is kept: fragments that ended before it go.
        JalvibexCore core = JalvibexCore.getInstance();
        // With timestamp 100000 and a MaxRecordingTime of 60 s, keepFrom is 40000; a fragment
        // starting at 30000 and lasting 5000 ms ends at 35000 and is deleted.
        long keepFrom = timestamp - core.getVideoRecorder().getMaxRecordingTime() * 1000L;
        for (Map.Entry<String, VideoInfoItem> entry : core.getVideoInfo().getEntries()) {
            VideoInfoItem item = entry.getValue();
            // delete() returns false for a file already gone, so only actual removals are logged;
            // the entries themselves stay in the video info.
            if (item.Timestamp + item.DurationMs < keepFrom && new File(entry.getKey()).delete()) {
                Logger.debug(TAG, "Dropped " + entry.getKey() + ", older than MaxRecordingTime");
            }
        }
        String path = getVideoFileName(timestamp, id);
        // Swaps the last four characters for .jpg, so .../5/1234.mp4 becomes .../5/1234.jpg.
        return video ? path : path.substring(0, path.length() - 4) + ".jpg";
    }

    @Override
    public int getCurrentGeneration() {
        return mFrameBufferId;
    }

    @Override
    public synchronized void removeFragments(String sessionId, long upToTimestamp, boolean video) {
        String ext = video ? ".mp4" : ".jpg";
        // Only the current buffer is searched; fragments in older buffers are left alone.
        File[] files = getFrameBufferDir(mFrameBufferId).listFiles();
        int removed = 0;
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (!name.endsWith(ext))
                    continue;
                try {
                    // The name minus its four-character extension is the start time, so 1234.jpg
                    // parses to 1234 and is removed when upToTimestamp is 1234 or more. Names that
                    // do not parse are skipped.
                    if (Long.parseLong(name.substring(0, name.length() - 4)) <= upToTimestamp && file.delete())
                        removed++;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        Logger.debug(TAG, "Removed " + removed + " fragments of session " + sessionId);
    }

    /**
     * Finishes writing before it returns, since the caller recycles the bitmap next.
     */
    public void saveScreenshot(Bitmap bitmap) {
        // The temporary file sits beside the target so the rename stays within one folder.
        File tmp = new File(mScreenshot.getPath() + ".tmp");
        synchronized (mScreenshot) {
            mScreenshot.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Logger.error(TAG, "Failed to save screenshot", e);
                return;
            }
            // If the rename fails, the previous screenshot stays in place and the temporary file
            // is left behind.
            if (!tmp.renameTo(mScreenshot))
                Logger.warn(TAG, "Failed to save screenshot");
        }
    }

    /**
     * Null when there is no readable file. OutOfMemoryError goes to the caller.
     */
    public Bitmap loadScreenshot() {
        synchronized (mScreenshot) {
            // Holding the same lock as saveScreenshot means a read never overlaps a write;
            // decodeFile returns null for an image it cannot decode.
            return mScreenshot.exists() ? BitmapFactory.decodeFile(mScreenshot.getPath()) : null;
        }
    }

    /**
     * Deletes every buffer, the current one included, then recreates the current folder under the
     * same id so recording can continue. The hasLastFrame flag is cleared so nothing expects a
     * screenshot that is gone.
     */
    public synchronized void clear() {
        File[] dirs = mBuffers.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                FileUtils.delete(dir);
            }
        }
        synchronized (mScreenshot) {
            mScreenshot.delete();
        }
        getFrameBufferDir(mFrameBufferId).mkdirs();
        mResourceStore.setHasLastFrame(false);
    }
}
