/*
 * Robolectric tests that drive the library through JalvibexInternal against a local ReportServer,
 * then check the stored report JSON, its files and the on-disk queues. setUp resets TestHost and
 * starts a fresh server before each test, and tearDown stops it. Helpers read state from two
 * places. TestHost.received holds one directory per stored report, each with a report.json. The
 * app's files dir holds pending reports and recording buffers under jalvibex. Timing rests on
 * TestHost.idle and waitFor, plus real sleeps so screen capture gets past its start-up delay.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.data.IssueSeverity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A test that restarts the server assigns the new one here, so tearDown always stops the
     * latest instance.
     */
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Options are alternating key/value pairs, e.g. launch("token", url, "WifiOnlyUpload", true)
     * yields {ServerUrl=url, WifiOnlyUpload=true}. An odd count fails on options[i + 1], and a
     * non-String key fails the cast. ServerUrl goes in first, so a "ServerUrl" pair in options
     * replaces it; a null url is still stored as a value.
     */
    private void launch(String token, String url, Object... options) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ServerUrl", url);
        for (int i = 0; i < options.length; i += 2) map.put((String) options[i], options[i + 1]);
        JalvibexInternal.launch(app, token, map);
    }

    /** Launch plus an activity on screen, so recording and screenshots run. */
    private void launchRecording() throws InterruptedException {
        launch("token", server.getUrl());
        // A set-up activity gives capture a window to record; without it no screenshot or video
        // fragment is made.
        Robolectric.buildActivity(Activity.class).setup();
        record();
    }

    /** The capture skips frames for 500 ms of real time after a window or activity starts. */
    private static void record() throws InterruptedException {
        // Idle, then a 600 ms real sleep that outlasts the 500 ms skip, then idle again, so at
        // least one frame is captured after the skip.
        TestHost.idle(1500);
        Thread.sleep(600);
        TestHost.idle(1500);
    }

    /** The server's reports once there are n of them, after a pause in which no more may come. */
    private static List<JSONObject> await(int n) throws Exception {
        // The result of waitFor is not checked; on a 15 s timeout the size assertion fails
        // instead. The 500 ms idle lets any extra report arrive, so too many reports also fail the
        // assertion.
        TestHost.waitFor(() -> count() >= n, 15000);
        TestHost.idle(500);
        List<JSONObject> reports = TestHost.reports();
        assertEquals(n, reports.size());
        return reports;
    }

    private static int count() {
        // Only subdirectories that already contain report.json are counted, so a report still
        // being written does not count.
        return TestHost.received.list((dir, name) -> new File(dir, name + "/report.json").exists()).length;
    }

    private String[] pending() {
        // Each entry under jalvibex/reports is one queued report; File.list returns null when the
        // directory is missing, which maps to an empty array.
        String[] dirs = new File(app.getFilesDir(), "jalvibex/reports").list();
        return dirs == null ? new String[0] : dirs;
    }

    private File buffers() {
        return new File(app.getFilesDir(), "jalvibex/buffers");
    }

    private int lastBuffer() {
        // Buffer directories are named by integer id; this returns the highest, or -1 when there
        // are none. A non-numeric name throws NumberFormatException.
        return Arrays.stream(buffers().list()).mapToInt(Integer::parseInt).max().orElse(-1);
    }

    private long fragments() throws Exception {
        // Files.walk holds open directory handles, so try-with-resources closes the stream; .mp4
        // files are counted at any depth.
        try (Stream<Path> files = Files.walk(buffers().toPath())) {
            return files.filter(p -> p.toString().endsWith(".mp4")).count();
        }
    }

    private static ArrayList<String> list(String... items) {
        // Copied into an ArrayList so callers get a resizable list rather than the fixed-size view
        // from Arrays.asList.
        return new ArrayList<>(Arrays.asList(items));
    }

    private static List<String> files(JSONObject report) {
        // Turns the JSON array into text, strips brackets and quotes, and splits on commas:
        // ["screenshot.png","video_1.mp4"] becomes [screenshot.png, video_1.mp4]. An empty array
        // yields a single empty string.
        return Arrays.asList(report.optJSONArray("files").toString().replaceAll("[\\[\\]\"]", "").split(","));
    }

    private static boolean hasVideo(JSONObject report) {
        return files(report).stream().anyMatch(f -> f.startsWith("video_") && f.endsWith(".mp4"));
    }

    @Test
    public void uploadSendsBugReportsAndRestartsOnNewBuffer() throws Exception {
        launchRecording();
        JalvibexInternal.setEmail("tester@example.com");
        JalvibexInternal.setAttribute("plan", "free");
        JalvibexInternal.event("cart opened");
        TestHost.idle(500);
        // The buffer id before the upload; a higher id afterwards shows recording moved on to a
        // new buffer.
        int buffer = lastBuffer();

        JalvibexInternal.upload("Total wrong", "Shows 0", IssueSeverity.High, list("checkout", "ui"));
        JSONObject first = await(1).get(0);
        assertEquals("Bug", first.getString("type"));
        assertEquals("Upload", first.getJSONObject("source").getString("type"));
        assertEquals("Total wrong", first.getString("summary"));
        assertEquals("Shows 0", first.getString("description"));
        assertEquals("High", first.getString("severity"));
        assertEquals("[\"checkout\",\"ui\"]", first.getJSONArray("labels").toString());
        assertEquals("tester@example.com", first.getString("email"));
        assertEquals("free", first.getJSONObject("attributes").getString("plan"));
        assertEquals(app.getPackageName(), first.getJSONObject("environment").getJSONObject("app").getString("package_id"));
        assertTrue(TestHost.file(first, "events.json").contains("cart opened"));
        assertTrue(files(first).contains("screenshot.png"));
        assertTrue(hasVideo(first));
        assertTrue(lastBuffer() > buffer);

        TestHost.idle(2000);
        // The five-argument upload with null description, severity and labels and a false last
        // flag; per the assertions below, the result has Blocker severity and no video.
        JalvibexInternal.upload("No video", null, null, null, false);
        JSONObject second = await(2).get(1);
        assertEquals("Blocker", second.getString("severity"));
        assertFalse(hasVideo(second));
        assertFalse(second.has("video"));

        // Recording went on after each upload: the next report has a fragment made after the first one.
        record();
        JalvibexInternal.upload("Again", "d", IssueSeverity.Low);
        JSONObject third = await(3).get(2);
        assertTrue(hasVideo(third));
        // Only the first video entry's timestamp is compared; the third report's must be later, so
        // it cannot reuse the first report's fragment.
        long firstVideo = first.getJSONArray("video").getJSONObject(0).getLong("timestamp");
        assertTrue(third.getJSONArray("video").getJSONObject(0).getLong("timestamp") > firstVideo);
        // Events logged before the first upload are not carried into later reports.
        assertFalse(TestHost.file(third, "events.json").contains("cart opened"));
    }

    @Test
    public void logExceptionSendsErrorReports() throws Exception {
        launchRecording();
        JalvibexInternal.logException(new IllegalStateException("token missing"));
        JSONObject plain = await(1).get(0);
        assertEquals("Error", plain.getString("type"));
        // The default summary is "Handled " plus the exception's class name, and the description
        // is its message.
        assertEquals("Handled java.lang.IllegalStateException", plain.getString("summary"));
        assertEquals("token missing", plain.getString("description"));
        assertEquals("Medium", plain.getString("severity"));
        JSONObject exception = plain.getJSONObject("crash").getJSONObject("exception");
        // The recorded stack must include this test method, the frame where the exception was
        // created.
        assertTrue(exception.getString("stack").contains("ReportsTest.logExceptionSendsErrorReports"));
        assertTrue(hasVideo(plain));

        // Gives capture time to run again after the first report before the next one.
        TestHost.idle(1500);
        ExceptionLoggingOptions options = new ExceptionLoggingOptions();
        options.setLabels(list("payments"));
        options.setIncludeVideo(false);
        options.setExceptionDomain("billing");
        // The options add labels and an exception domain and suppress video, all checked on the
        // second report.
        JalvibexInternal.logException(new java.io.IOException("offline"), options);
        JSONObject withOptions = await(2).get(1);
        assertEquals("Handled java.io.IOException", withOptions.getString("summary"));
        assertEquals("[\"payments\"]", withOptions.getJSONArray("labels").toString());
        assertEquals("billing", withOptions.getJSONObject("crash").getJSONObject("exception").getString("domain"));
        assertFalse(hasVideo(withOptions));
    }

    @Test
    public void stoppedReportIsUploadedOnceAndRecordingStaysOff() throws Exception {
        launchRecording();
        // Stopping before createReport means recording is off while the report exists.
        JalvibexInternal.stop();
        ExtendedReport report = JalvibexInternal.createReport();
        assertNotNull(report.getScreenshot());
        // Painting over the screenshot makes it differ from the capture, and the stored report
        // then marks it edited.
        new Canvas(report.getScreenshot()).drawColor(Color.RED);
        report.setSeverity(IssueSeverity.Medium);

        // The same report object is accepted once; the second call returns false and sends
        // nothing, as await(1) confirms.
        assertTrue(JalvibexInternal.upload(report));
        assertFalse(JalvibexInternal.upload(report));
        JSONObject stored = await(1).get(0);
        assertEquals("Bug", stored.getString("type"));
        assertEquals("Medium", stored.getString("severity"));
        assertTrue(stored.getJSONObject("screenshot").getBoolean("edited"));

        // No restart: nothing new is recorded until relaunch.
        TestHost.idle(3000);
        assertFalse(JalvibexInternal.getLaunched());
        assertEquals(0, fragments());
        // Still exactly one report after the wait, so the rejected second upload never arrived
        // late.
        await(1);
        // Only relaunch turns recording back on.
        JalvibexInternal.relaunch();
        record();
        assertTrue(fragments() > 0);
    }

    @Test
    public void attachmentsProviderFilesArrive() throws Exception {
        // Index 0 is a missing file, so the real files sit at 1..11 and files.get(i + 1) is the
        // one just added. That makes 12 entries; 11 exist, and only 10 of them are copied.
        List<File> files = new ArrayList<>(Arrays.asList(new File(app.getCacheDir(), "missing.txt")));
        for (int i = 0; i < 11; i++) {
            files.add(new File(app.getCacheDir(), "notes " + i + ".txt"));
            Files.write(files.get(i + 1).toPath(), ("note " + i).getBytes());
        }
        launch("token", server.getUrl());
        JalvibexInternal.setReportAttachmentsProvider(() -> files);
        JalvibexInternal.logException(new RuntimeException("x"));
        JSONObject stored = await(1).get(0);
        // The missing file is skipped; at most 10 are copied.
        assertEquals(10, stored.getJSONArray("attachments").length());
        // Copies are named attachment_<index>_<name> with the space replaced by an underscore; the
        // index counts copied files, so the skipped missing file takes no index.
        assertEquals("attachment_0_notes_0.txt", stored.getJSONArray("attachments").getString(0));
        assertEquals("note 9", TestHost.file(stored, "attachment_9_notes_9.txt"));

        // A provider that throws costs the attachments, not the report.
        JalvibexInternal.setReportAttachmentsProvider(() -> {
            throw new IllegalStateException("provider failed");
        });
        JalvibexInternal.logException(new RuntimeException("y"));
        assertEquals(0, await(2).get(1).getJSONArray("attachments").length());
    }

    @Test
    public void unsentReportsWaitOnDiskForTheNextLaunch() throws Exception {
        // With a null server URL nothing can be sent, so the report stays queued on disk.
        launch("token", null);
        JalvibexInternal.upload("No server", "d", IssueSeverity.Low);
        TestHost.idle(2000);
        assertEquals(1, pending().length);

        // Next launch: the server is down.
        String downUrl = server.getUrl();
        server.stop();
        // Both reports stay queued across the reset and relaunch, so the queue is read from disk
        // and not from memory.
        TestHost.reset();
        launch("token", downUrl);
        JalvibexInternal.upload("Server down", "d", IssueSeverity.Low);
        TestHost.idle(3000);
        assertEquals(2, pending().length);

        // A report whose body was never written is dropped.
        assertTrue(new File(app.getFilesDir(), "jalvibex/reports/0-incomplete").mkdirs());
        TestHost.reset();
        server = TestHost.startServer();
        launch("token", server.getUrl());
        // Queued reports are sent oldest first.
        List<JSONObject> reports = await(2);
        assertEquals("No server", reports.get(0).getString("summary"));
        assertEquals("Server down", reports.get(1).getString("summary"));
        TestHost.waitFor(() -> pending().length == 0, 5000);
        assertEquals(0, pending().length);
    }

    @Test
    public void rejectedTokenRefusesTheNextLaunch() throws Exception {
        server.rejectToken("bad-token");
        launch("bad-token", server.getUrl());
        JalvibexInternal.upload("Rejected", "d", IssueSeverity.Low);
        TestHost.idle(1000);
        // A rejected token removes the report from the queue without the server storing it.
        assertTrue(TestHost.waitFor(() -> pending().length == 0, 10000));
        assertEquals(0, count());

        TestHost.reset();
        launch("bad-token", server.getUrl());
        assertFalse(JalvibexInternal.getLaunched());
        // The refused relaunch is reported through the log, which ShadowLog captures.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("App token is invalid")));
    }

    @Test
    public void wifiOnlyUploadWaitsForWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is mobile data, so a Wi-Fi-only launch must hold the report in the
        // queue.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        launch("token", server.getUrl(), "WifiOnlyUpload", true);
        JalvibexInternal.upload("On Wi-Fi", "d", IssueSeverity.Low);
        TestHost.idle(3000);
        assertEquals(0, count());
        assertEquals(1, pending().length);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Switching to Wi-Fi alone is not enough; the connectivity broadcast is what makes the
        // queued report go out.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("On Wi-Fi", await(1).get(0).getString("summary"));
    }
}
