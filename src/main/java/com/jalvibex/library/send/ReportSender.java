/*
 * Turns a SendBundleInfo into a self-contained folder on disk, and uploads such folders later in
 * the background. send moves the buffer's fragments and event log into a new folder, adds the
 * screenshot, attachments and redacted JSON body, then asks for an upload pass. sendPending,
 * onBackupRestored and network changes also ask for one. Every pass runs on one daemon thread,
 * where mPassQueued folds repeated requests into a single waiting pass. mLock keeps saving, buffer
 * release and bulk deletion from interleaving. sendPending or sendAppLaunchCrash must supply the
 * app token before any pass can upload.
 */
package com.jalvibex.library.send;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.resourcestore.ScreenshotStore;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

import org.json.JSONException;
import org.json.JSONObject;

import common.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import session.SensitiveData;
import tracking.DataSource;
import utils.Logger;

/**
 * Saves each report to filesDir/jalvibex/reports/<reportId>/ (its files, then report.json, whose
 * presence marks it complete) and uploads complete reports to the ServerUrl option on one thread:
 * PUT {ServerUrl}/reports/{reportId}/files/{name} for each file, then PUT {ServerUrl}/reports/{reportId}
 * with report.json, all with the X-App-Token header. A report is deleted once the server accepts it,
 * so none is sent twice; 401/403 means the token was rejected.
 */
public class ReportSender {
    private static final String TAG = "ReportSender";
    private static final String BODY = "report.json";
    // The value JalvibexCore passes to setMaxAttachmentCount.
    private static final int MAX_ATTACHMENTS = 10;

    private static volatile ReportSender instance;

    /**
     * Held while a report folder is filled and while folders are deleted in bulk. This way rescan
     * never deletes a folder send is still writing, and a buffer is never released while its files
     * are being moved.
     */
    private final Object mLock = new Object();
    /**
     * One thread, so uploads never run in parallel and report order holds; daemon, so it never
     * keeps the process alive on its own.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "jalvibex-upload");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True while a pass waits to start. A running pass has already cleared it, so a request
     * arriving mid-pass queues exactly one more pass, which sees reports saved after the running
     * pass listed the folder.
     */
    private final AtomicBoolean mPassQueued = new AtomicBoolean();
    // The token is package-private in JalvibexCore; every launch hands it over before any report.
    private volatile String mAppToken;
    /**
     * volatile so a provider set on another thread is seen by send.
     */
    private volatile ReportAttachmentsProvider mAttachmentsProvider;

    // A network change is a chance to send what is still pending.
    private final DataSource mDataSource = new DataSource() {
        @Override
        public void onTraceUpdated(String type, Object value) {
            if ("network".equals(type)) {
                queuePass();
            }
        }
    };

    /**
     * Double-checked locking; the volatile field makes the published instance fully visible to
     * other threads.
     */
    public static ReportSender getInstance() {
        if (instance == null) {
            synchronized (ReportSender.class) {
                if (instance == null) {
                    instance = new ReportSender();
                }
            }
        }
        return instance;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider provider) {
        mAttachmentsProvider = provider;
    }

    /**
     * Everything is on disk when this returns (it runs on the crashing thread too); the upload
     * follows in the background. The buffer's files are moved, not copied: recording may go on
     * into the same buffer.
     */
    public void send(SendBundleInfo info, int frameBufferId) {
        JalvibexCore core = JalvibexCore.getInstance();
        ScreenshotStore store = core.getScreenshotStore();
        synchronized (mLock) {
            // The time prefix keeps reports in the order they were made.
            String reportId = System.currentTimeMillis() + "-" + UUID.randomUUID();
            File dir = new File(reportsDir(), reportId);
            dir.mkdirs();
            CreateIssueRequest body = new CreateIssueRequest();
            body.files = new ArrayList<>();
            try {
                // Fragments move only when the report asks for video and video info was captured.
                // Each moved file is named video_ plus the fragment's own name, so 1234.mp4
                // becomes video_1234.mp4.
                if (info.IncludeVideo && info.VideoInfo != null) {
                    body.video = new ArrayList<>();
                    for (Map.Entry<String, VideoInfoItem> entry : info.VideoInfo.getEntries()) {
                        File fragment = new File(entry.getKey());
                        String name = "video_" + fragment.getName();
                        // A fragment that cannot be moved, for example one already pruned by
                        // createFragment, is left out of both the video list and the file list.
                        if (!fragment.renameTo(new File(dir, name)))
                            continue;
                        VideoInfoItem item = entry.getValue();
                        Map<String, Object> video = new LinkedHashMap<>();
                        video.put("file", name);
                        video.put("timestamp", item.Timestamp);
                        video.put("duration_ms", item.DurationMs);
                        video.put("has_video", item.HasVideo);
                        video.put("orientation", item.Orientation);
                        video.put("disk_level", item.DiskLevel);
                        body.video.add(video);
                        body.files.add(name);
                    }
                }
                // Written by the logger's flush() just before.
                if (new File(store.getFrameBufferDir(frameBufferId), "events.json").renameTo(new File(dir, "events.json")))
                    body.files.add("events.json");
                // The screenshot is copied from the store's last saved image rather than moved,
                // and only when the report carries screenshot attributes. With no readable image,
                // the report goes without one.
                if (info.ScreenshotAttrs != null) {
                    Bitmap screenshot = store.loadScreenshot();
                    if (screenshot != null) {
                        try (OutputStream out = new FileOutputStream(new File(dir, "screenshot.png"))) {
                            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        // Recycled right after writing, since the bitmap is not used again.
                        screenshot.recycle();
                        body.screenshot = info.ScreenshotAttrs;
                        body.files.add("screenshot.png");
                    }
                }
                body.attachments = copyAttachments(dir);
                // Listing the attachments in files is what makes upload send them.
                body.files.addAll(body.attachments);

                body.report_id = reportId;
                body.created_at = System.currentTimeMillis();
                body.type = info.Type;
                // Fields the report leaves null fall back to the core. Severity falls back to the
                // default severity, email to the stored user email, and build_uuid to the core's
                // build uuid unless the crash carries its own.
                body.severity = info.Severity != null ? info.Severity : core.getSettings().getDefaultSeverity();
                body.summary = info.Summary;
                body.description = info.Description;
                body.labels = info.Labels;
                body.email = info.Email != null ? info.Email : core.getUserEmail();
                body.source = info.IssueSource;
                body.no_video_reason = info.NoVideoReason;
                body.include_video = info.IncludeVideo;
                body.crash = info.CrashInfo;
                body.build_uuid = info.CrashInfo != null && info.CrashInfo.uuid != null ? info.CrashInfo.uuid : core.getBuildUuid();
                body.attributes = core.getResourceStore().getAttributes();
                try {
                    body.environment = core.buildEnvironment(core.getApplication());
                } catch (RuntimeException e) {
                    // A report without its environment is better than none.
                    Logger.error(TAG, "Failed to build the environment", e);
                }

                // Written under a temporary name and renamed last, so report.json appears only
                // when every other file and the whole body are in place. A failure before the
                // rename leaves a folder that uploadPending ignores.
                File tmp = new File(dir, BODY + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    // The carrier and network names buildEnvironment registered as sensitive stay here.
                    out.write(SensitiveData.redact(body.toJson()).toString().getBytes("UTF-8"));
                }
                if (!tmp.renameTo(new File(dir, BODY)))
                    throw new IOException("Failed to rename " + tmp);
                Logger.log(TAG, "Report " + reportId + " saved with " + body.files.size() + " files", true);
            } catch (IOException | JSONException | RuntimeException e) {
                // The incomplete folder goes with the next sendPending.
                Logger.error(TAG, "Failed to save report " + reportId, e);
                // No upload pass is queued for a report that failed to save.
                return;
            }
        }
        // Queued after mLock is released; the upload itself runs later on the upload thread.
        queuePass();
    }

    /**
     * Discards a recording.
     */
    public void releaseFrameBuffer(int frameBufferId) {
        // Under mLock, so a buffer cannot be deleted while send is moving files out of it.
        synchronized (mLock) {
            FileUtils.delete(JalvibexCore.getInstance().getScreenshotStore().getFrameBufferDir(frameBufferId));
        }
    }

    /**
     * Called on every fresh launch. lastPauseTime is only logged: every complete report is sent.
     */
    public void sendPending(String appToken, Long lastPauseTime) {
        // The token is stored before rescanning, because a pass without one returns at once.
        mAppToken = appToken;
        Logger.log(TAG, "sendPending(), last pause time " + lastPauseTime, true);
        rescan();
    }

    /**
     * Sends the last run's crash reports, newest first, waiting at most 3 s. Launch may run on the
     * main thread, where network access is not allowed, so the pass runs on the upload thread.
     * What is not sent stays for sendPending.
     */
    public void sendAppLaunchCrash(String appToken) {
        mAppToken = appToken;
        // Submitted directly, outside the mPassQueued coalescing, so this crash pass always runs
        // even when a normal pass is already waiting.
        Future<?> pass = mExecutor.submit(() -> uploadPending(true));
        try {
            // A timeout only ends the wait: the pass keeps running on the upload thread and may
            // still send the reports. A failure inside the pass is likewise only logged.
            pass.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.warn(TAG, "Launch crash report not sent yet: " + e);
        }
    }

    /**
     * A restore may have replaced files.
     */
    public void onBackupRestored() {
        rescan();
    }

    private void rescan() {
        synchronized (mLock) {
            File[] dirs = reportsDir().listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    // A folder without report.json is a save that never finished. It is deleted
                    // under mLock, which send holds for the whole save, so a report still being
                    // written is never caught here.
                    if (!new File(dir, BODY).exists())
                        FileUtils.delete(dir);
                }
            }
        }
        queuePass();
    }

    private void queuePass() {
        if (mPassQueued.compareAndSet(false, true)) {
            mExecutor.execute(() -> {
                // Cleared before uploading, not after, so a request that arrives while this pass
                // runs still gets its own pass.
                mPassQueued.set(false);
                uploadPending(false);
            });
        }
    }

    /**
     * Runs on the upload thread. Complete reports go oldest first (with crashesOnly: crash reports
     * newest first); the pass ends at the first failure, and the report stays for the next one.
     */
    private void uploadPending(boolean crashesOnly) {
        JalvibexCore core = JalvibexCore.getInstance();
        String url = core.getStringOption("ServerUrl", null);
        String token = mAppToken;
        // Without a server URL or token there is nothing to do; pending reports stay on disk for a
        // later pass.
        if (url == null || url.isEmpty() || token == null)
            return;
        // With WifiOnlyUpload set, a pass off Wi-Fi ends without touching any report; the network
        // trace in mDataSource queues another when the connection changes.
        if (core.getBooleanOption("WifiOnlyUpload", false) && !isOnWifi(core.getApplication())) {
            Logger.log(TAG, "Waiting for Wi-Fi to send reports", true);
            return;
        }
        File[] dirs = reportsDir().listFiles(dir -> new File(dir, BODY).exists());
        if (dirs == null)
            return;
        // Files sort by pathname and share one parent, so folders sort by name, and thus by their
        // millisecond prefix while it keeps the same number of digits.
        Arrays.sort(dirs);
        for (int i = 0; i < dirs.length; i++) {
            // Index i walks forward normally and backward with crashesOnly, giving the newest
            // crash first; with three folders, i = 0 reads dirs[2].
            File dir = dirs[crashesOnly ? dirs.length - 1 - i : i];
            try {
                // The type is read from report.json; non-crash reports are skipped here and left
                // for a later normal pass.
                if (crashesOnly && !"Crash".equals(new JSONObject(readText(new File(dir, BODY))).optString("type")))
                    continue;
                // Trailing slashes are stripped so the path has one separator: a ServerUrl ending
                // in /api// gives /api/reports/ plus the folder name.
                int code = upload(url.replaceAll("/+$", "") + "/reports/" + dir.getName(), token, dir);
                // Any 2xx status counts as accepted; 204 / 100 is 2.
                if (code / 100 == 2) {
                    // The body first: a folder without it is never sent again.
                    new File(dir, BODY).delete();
                    // If this deletion stops partway, the leftover folder has no report.json, so
                    // uploadPending skips it and rescan removes it.
                    FileUtils.delete(dir);
                    Logger.log(TAG, "Report " + dir.getName() + " sent", true);
                } else if (code == 401 || code == 403) {
                    Logger.warn(TAG, "The server rejected the app token; pending reports are dropped");
                    // After core.registerAppToken, every pending report is dropped under mLock, so
                    // no report is mid-save at that moment, and the pass ends.
                    core.registerAppToken();
                    synchronized (mLock) {
                        FileUtils.delete(reportsDir());
                    }
                    return;
                } else {
                    Logger.warn(TAG, "Report " + dir.getName() + " not sent: HTTP " + code);
                    // Any other status ends the pass with this report kept; later passes start
                    // again from the oldest report.
                    return;
                }
            } catch (IOException | JSONException e) {
                Logger.error(TAG, "Report " + dir.getName() + " not sent", e);
                // An I/O or JSON failure also ends the pass and keeps the report.
                return;
            }
        }
    }

    private static int upload(String reportUrl, String token, File dir) throws IOException {
        // Every file except report.json goes first, in listFiles order, and the first non-2xx
        // status is returned at once. The body goes last, so the server receives a report only
        // after all its files.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(BODY))
                    continue;
                int code = put(reportUrl + "/files/" + file.getName(), token, file, "application/octet-stream");
                if (code / 100 != 2)
                    return code;
            }
        }
        return put(reportUrl, token, new File(dir, BODY), "application/json");
    }

    // HttpURLConnection keeps the uploads out of the library's own OkHttp network logging.
    private static int put(String url, String token, File file, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // 15 s to connect and 60 s per read; a timeout throws IOException, which ends the
            // pass.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Fixed-length streaming sends the file size as Content-Length and streams the body
            // without holding it all in memory.
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("X-App-Token", token);
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            // The status is read only after the whole file was written and the output stream
            // closed.
            return connection.getResponseCode();
        } finally {
            // Disconnects in every case, including when writing or reading the status throws.
            connection.disconnect();
        }
    }

    /**
     * Up to MAX_ATTACHMENTS readable files from the app's provider, named attachment_<n>_<name>.
     */
    private List<String> copyAttachments(File dir) {
        List<String> names = new ArrayList<>();
        ReportAttachmentsProvider provider = mAttachmentsProvider;
        List<File> files = null;
        try {
            // A provider that throws counts as having no attachments; the report is saved without
            // them.
            files = provider == null ? null : provider.getAttachments();
        } catch (RuntimeException e) {
            Logger.error(TAG, "The attachments provider failed", e);
        }
        if (files == null)
            return names;
        for (File file : files) {
            // Checked before each file, so at most MAX_ATTACHMENTS copies succeed.
            if (names.size() == MAX_ATTACHMENTS)
                break;
            if (file == null || !file.isFile() || !file.canRead())
                continue;
            // Plain names need no escaping in the upload URL.
            String name = "attachment_" + names.size() + "_" + file.getName().replaceAll("[^A-Za-z0-9._-]", "_");
            File target = new File(dir, name);
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
                names.add(name);
            } catch (IOException e) {
                Logger.error(TAG, "Failed to attach " + file, e);
                // A partly written copy is removed, and its index is reused by the next file.
                target.delete();
            }
        }
        return names;
    }

    private static boolean isOnWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // False when there is no connectivity service or no active network, or when it is not
        // connected.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static File reportsDir() {
        // Resolved on every call from the core's application, which must already be set.
        return new File(JalvibexCore.getInstance().getApplication().getFilesDir(), "jalvibex/reports");
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readText(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, bytes);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Copies until end of stream in 8 KB chunks; neither stream is closed here, since the callers'
     * try-with-resources blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
