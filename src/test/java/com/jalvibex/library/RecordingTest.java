/*
 * Robolectric tests of the video path. The library is launched against a local report server,
 * activities filled with one colour are shown, and real time is let pass with the loopers kept in
 * step; the encoded MP4 fragments or the uploaded reports are then read back. setUp registers a
 * pass-through AVC encoder, so each encoded sample is one raw YUV frame, and frames() reduces each
 * to one letter by its centre luma. V2 tests drive MediaProjectionService and
 * RequestPermissionsActivity by hand: the shadow application queues started service and activity
 * intents, and deliverStart, ask, answer and close replay them in the order a device would.
 */
package com.jalvibex.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.resourcestore.ScreenshotStore;
import com.jalvibex.library.screencapture.service.MediaProjectionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import app.capture.ScreenCapture;
import server.ReportServer;
import sun.misc.Unsafe;
import utils.BackgroundRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReportServer server;
    private MediaProjectionService service;
    /**
     * The activity that launch() last showed. ask() pauses it and close() resumes it, so a test
     * must call launch() before either.
     */
    private ActivityController<Activity> shown;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        // The host's part: a pass-through codec (one YUV frame per sample), V2's permissions.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // Created once per test and never started by the system; deliverStart feeds it each START
        // intent.
        service = Robolectric.buildService(MediaProjectionService.class).create().get();
        shadowOf(app).grantPermissions("android.permission.FOREGROUND_SERVICE", "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void v1FragmentsRollEachSegmentAndReachTheReport() throws Exception {
        launch(Color.GREEN);
        // 11.5 s is past one 10 s segment, so a second fragment starts.
        live(11500);
        JalvibexInternal.stop();
        assertTrue(JalvibexInternal.upload(JalvibexInternal.createReport()));
        JSONArray video = report(0).getJSONArray("video");
        assertEquals(2, video.length());
        JSONObject a = video.getJSONObject(0), b = video.getJSONObject(1);
        // The gap between the two starts must equal the first fragment's duration, so segments are
        // contiguous, and it must fall in [10000, 10400) ms.
        long next = b.getLong("timestamp") - a.getLong("timestamp");
        assertEquals(next, a.getLong("duration_ms"));
        assertTrue(next + " ms", next >= 10000 && next < 10400);
        assertTrue(b.getLong("duration_ms") > 0); // stop() closed it
        // Both fragments are joined before matching, so the 30 to 117 green frames are counted
        // across the roll.
        String frames = frames(stored(a), 470, 470) + frames(stored(b), 470, 470);
        // A 470x470 square fits either orientation; FrameRate High: at most 10 a second
        assertTrue(frames, frames.matches("_*g{30,117}"));
    }

    @Test
    public void screenshotIsTheLastFrameCropped() throws Exception {
        launch(Color.GREEN);
        live(1500);
        JalvibexInternal.stop();
        Bitmap shot = JalvibexInternal.createReport().getScreenshot();
        // The square frame is cropped back to the screen size, and pixels at both ends of the
        // middle row must be green.
        assertEquals("320x470", shot.getWidth() + "x" + shot.getHeight());
        assertEquals(Color.GREEN, shot.getPixel(0, 235));
        assertEquals(Color.GREEN, shot.getPixel(319, 235));
    }

    @Test
    public void framesRightAfterARotationAreBlank() throws Exception {
        launch(Color.GREEN);
        live(1200);
        // Switches to landscape mid-recording; a single fragment must show green, then blank
        // frames, then green again.
        RuntimeEnvironment.setQualifiers("+land");
        live(1500);
        JalvibexInternal.stop();
        String frames = frames(fragments()[0], 470, 470);
        assertTrue(frames, frames.matches("_*g+_+g+"));
    }

    @Test
    public void skippedFramesAreHeldThenFlushedPausedOnesBlank() throws Exception {
        launch(Color.GREEN);
        live(1000);
        // A second, magenta activity is shown over the green one.
        show(Color.MAGENTA);
        live(1200);
        JalvibexInternal.pause();
        live(800);
        JalvibexInternal.resume();
        live(800);
        JalvibexInternal.upload("skips", "", IssueSeverity.High);
        JSONObject report = report(0);
        // The new activity's transition is held, then its saved frame is flushed.
        String frames = frames(stored(report.getJSONArray("video").getJSONObject(0)), 470, 470);
        assertTrue(frames, frames.matches("_*g+m+_+m+"));
        // The skip_frame events in order; stop() adds a synthetic End.
        String skips = TestHost.file(report, "events.json").replaceAll("\"type\":\"(Start|End)\"|.", "$1");
        assertTrue(skips, skips.matches("(StartEnd)+End"));
    }

    @Test
    public void unityOpenGlSubmittedFramesAreEncoded() throws Exception {
        launch(Color.GREEN, "VideoMode", VideoMode.UnityOpenGl);
        // 100x60 pixels at 4 bytes each. Absolute putInt leaves the position at 0, so the whole
        // buffer stays readable.
        ByteBuffer green = ByteBuffer.allocateDirect(100 * 60 * 4);
        for (int i = 0; i < 6000; i++) green.putInt(4 * i, 0x00FF00FF);
        // Twelve steps of 120 ms each, about 1.44 s. live() runs as the loop update, after each
        // submission.
        for (int i = 0; i < 12; i++, live(120)) {
            if (ScreenCapture.getInstance().isFrameEngineReady()) { // as a host does, to skip a readback
                ScreenCapture.getInstance().submitFrame(green, 100, 60, 4, System.currentTimeMillis());
            }
        }
        JalvibexInternal.stop();
        String frames = frames(fragments()[0], 100, 60);
        // At most one blank frame first, then at least five green ones.
        assertTrue(frames, frames.matches("_?g{5,}"));
    }

    @Test
    public void v4ImagesAtARawAddressAreEncoded() throws Exception {
        // Set before launch to match the 100x60 images submitted below.
        JalvibexUnityAdapter.setFrameSize(100, 60);
        launch(Color.GREEN, "VideoMode", VideoMode.V4);
        // Unsafe supplies a raw native address, the kind a host engine would pass.
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        long pixels = unsafe.allocateMemory(100 * 60 * 4);
        for (int i = 0; i < 6000; i++) unsafe.putInt(pixels + 4L * i, 0xFF0000FF); // BGRA blue
        for (int i = 0; i < 12; i++, live(120)) ScreenCapture.getInstance().submitImage(pixels, 100, 60, System.currentTimeMillis(), false);
        // Freed after the last submission and before stop().
        unsafe.freeMemory(pixels);
        JalvibexInternal.stop();
        String frames = frames(fragments()[0], 100, 60);
        assertTrue(frames, frames.matches("_?u{5,}"));
    }

    @Test
    public void v2ConsentPutsTheServiceInFrontAndAReportPausesIt() throws Exception {
        launch(Color.GREEN, "ExtendedVideoMode", true); // V2 without a VideoMode
        // ask() delivers START and opens the permission screen. Answering OK with an empty Intent
        // grants consent.
        answer(ask(), Activity.RESULT_OK, new Intent());
        // A second START, with consent now held, puts the service in the foreground, which the
        // notification check confirms.
        deliverStart();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        JalvibexInternal.upload("v2", "", IssueSeverity.High);
        assertEquals("Unknown", report(0).getString("no_video_reason"));
        String actions = "";
        // Drains every queued started-service intent and joins their actions; PAUSE must be among
        // them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) actions += i.getAction();
        assertTrue(actions, actions.contains("PAUSE"));
    }

    @Test
    public void v2DenialIsRememberedUntilResetNoDialogIsUnsupported() throws Exception {
        Object[] v2 = {"VideoMode", VideoMode.V2, "RememberUserDecisionForScreenCapture", true};
        launch(Color.GREEN, v2);
        answer(ask(), Activity.RESULT_CANCELED, null);
        // After a cancel, the service is stopped with an action that ends in STOP.
        assertTrue(shadowOf(app).getNextStoppedService().getAction().endsWith("STOP"));
        JalvibexInternal.upload("denied", "", IssueSeverity.High);
        assertEquals("UserDisabled", report(0).getString("no_video_reason"));
        // With the denial remembered, the permission screen opens but starts no system dialog.
        var again = ask(); // asked again: no dialog now
        assertNull(dialog(again.get()));
        close(again);
        JalvibexInternal.resetVideoCapturePermissionDecision();
        // With activity checking on, an intent that no activity resolves fails, so the
        // screen-capture dialog cannot open.
        shadowOf(app).checkActivities(true); // and this device has no screen-capture dialog
        // After the reset, the question is asked afresh, and the missing dialog is reported as
        // MediaProjectionUnsupported.
        JalvibexInternal.relaunch(options(v2));
        ask();
        JalvibexInternal.upload("unsupported", "", IssueSeverity.High);
        assertEquals("MediaProjectionUnsupported", report(1).getString("no_video_reason"));
    }

    @Test
    public void optionsShapeFramesRateAndWhatIsKept() throws Exception {
        RuntimeEnvironment.setQualifiers("w400dp-h800dp");
        ActivityController<Activity> activity = show(Color.GREEN);
        // Launched with the activity rather than the application, unlike launch(); the options set
        // the scale, rate and kept length checked below.
        JalvibexInternal.launch(activity.get(), "token",
                options("VideoScale", 0.5f, "FrameRate", FrameRate.Low, "MaxRecordingTime", 1));
        live(1500);
        // Backgrounding for 1.5 s ends the first fragment; the second begins on resume.
        activity.pause().stop();
        live(1500);
        activity.start().resume();
        live(2000);
        JalvibexInternal.stop();
        // The first fragment ended over MaxRecordingTime before the second began.
        File[] kept = fragments();
        assertEquals(1, kept.length);
        // VideoScale halves the 800x800 square; FrameRate Low sends 2 frames a second.
        String frames = frames(kept[0], 400, 400);
        assertTrue(frames, frames.matches("_*g{1,6}"));
        // Low quality caps the square at 640: the screenshot is the 320x640 screen.
        JalvibexInternal.relaunch(options("VideoQuality", VideoQuality.Low));
        live(1500);
        JalvibexInternal.stop();
        Bitmap shot = JalvibexInternal.createReport().getScreenshot();
        assertEquals("320x640", shot.getWidth() + "x" + shot.getHeight());
    }

    @Test
    public void noVideoWhenDisabledOrLowOnDisk() throws Exception {
        launch(Color.GREEN, "VideoEnabled", false);
        // Logging still goes on without video, and the line must reach the report's events.
        JalvibexInternal.log("still logging"); // the no-video bookkeeping goes on
        live(500);
        JalvibexInternal.upload("off", "", IssueSeverity.High);
        assertEquals("SdkDisabled", report(0).getString("no_video_reason"));
        assertTrue(TestHost.file(report(0), "events.json").contains("still logging"));
        // The test settings report low disk, so the next relaunch records nothing.
        JalvibexEnvironmentTestSettings low = new JalvibexEnvironmentTestSettings();
        low.DiskMemoryLevel = DiskMemoryLevel.Low;
        JalvibexCore.getInstance().setTestSettings(low);
        JalvibexInternal.relaunch(options());
        live(500);
        JalvibexInternal.upload("low disk", "", IssueSeverity.High);
        assertEquals("LowDiskMemory", report(1).getString("no_video_reason"));
        // Neither report carries any video entry.
        for (JSONObject r : TestHost.reports()) assertEquals(0, r.getJSONArray("video").length());
    }

    /**
     * Alternating key and value pairs over a map that always holds ServerUrl; a later duplicate
     * key wins.
     */
    private HashMap<String, Object> options(Object... pairs) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("ServerUrl", server.getUrl());
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    private ActivityController<Activity> launch(int color, Object... pairs) {
        // Launches on the application, then shows the coloured activity and stores it in shown for
        // the V2 helpers.
        JalvibexInternal.launch(app, "token", options(pairs));
        return shown = show(color);
    }

    /** Shows a new activity filled with color. */
    private static ActivityController<Activity> show(int color) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        View view = new View(controller.get());
        view.setBackgroundColor(color);
        controller.get().setContentView(view);
        return controller;
    }

    /** Lets real time pass with the looper clocks in step, as on a device. */
    private static void live(long ms) throws InterruptedException {
        // Each pass sleeps about 10 ms, then advances the main looper's clock by exactly the wall
        // time since the last pass and runs the background looper's due tasks. Wall-clock
        // timestamps and posted delays thus stay in step: live(1500) makes about 150 passes and
        // advances the main clock by at least 1500 ms.
        long start = System.currentTimeMillis(), done = start;
        while (done - start < ms) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            shadowOf(BackgroundRunner.getHandler().getLooper()).idle();
            done = now;
        }
    }

    /** The n-th report stored, oldest first, once it is there. */
    private static JSONObject report(int n) throws Exception {
        // Waits up to 20 s until more than n received directories hold a report.json file.
        assertTrue(TestHost.waitFor(() -> TestHost.received.listFiles(f -> new File(f, "report.json").isFile()).length > n, 20000));
        return TestHost.reports().get(n);
    }

    /** A video file of the first report. */
    private static File stored(JSONObject video) throws Exception {
        // Always resolves against report 0's id, so it only serves videos from the first report.
        return new File(TestHost.received, report(0).getString("report_id") + "/files/" + video.getString("file"));
    }

    private static File[] fragments() {
        ScreenshotStore store = JalvibexCore.getInstance().getScreenshotStore();
        // The .mp4 files of the current frame buffer, sorted by file name.
        File[] files = store.getFrameBufferDir(store.getFrameBufferId()).listFiles((d, n) -> n.endsWith(".mp4"));
        Arrays.sort(files);
        return files;
    }

    /**
     * One letter per encoded frame, by the luma of its centre: green, magenta, blue (u) or blank
     * (_). Drawn colours have red == blue: the host's Skia keeps bitmaps BGRA, a device RGBA.
     */
    private static String frames(File fragment, int width, int height) throws Exception {
        byte[] bytes = Files.readAllBytes(fragment.toPath());
        // Each sample is a full luma plane plus two quarter-size chroma planes; 470x470 gives
        // 331,350 bytes.
        int size = width * height * 3 / 2;
        // A partial sample fails the test, since every sample must be one whole frame.
        assertEquals(0, bytes.length % size);
        String frames = "";
        for (int i = 0; i < bytes.length; i += size) {
            // Offset of the centre luma byte: for 470x470 it is 235 * 470 + 235 = 110,685 within
            // each sample.
            int y = bytes[i + height / 2 * width + width / 2] & 0xFF;
            // Any other luma becomes '?', which none of the tests' patterns accepts.
            frames += y == 144 ? 'g' : y == 107 ? 'm' : y == 41 ? 'u' : y == 16 ? '_' : '?';
        }
        return frames;
    }

    /** The service gets the next START; without a held consent it opens the permission screen. */
    private ActivityController<RequestPermissionsActivity> ask() {
        // Idles so that the library's START request is queued before it is taken.
        TestHost.idle(300);
        deliverStart();
        Intent screen;
        // Skips other started activities until it reaches the permission screen.
        do screen = shadowOf(app).getNextStartedActivity();
        while (!screen.getComponent().getClassName().endsWith("RequestPermissionsActivity"));
        // The app's activity pauses as the permission screen comes in front, as it would on a
        // device.
        shown.pause();
        return Robolectric.buildActivity(RequestPermissionsActivity.class, screen).setup();
    }

    /** The screen-capture dialog the permission screen asked for, or null. */
    private static Intent dialog(Activity ask) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(ask).getNextStartedActivityForResult()) != null; ) {
            // Entries with a negative request code are skipped; the first with a code of 0 or more
            // is taken as the dialog.
            if (i.requestCode >= 0) return i.intent;
        }
        return null;
    }

    /** The user answers the system dialog. */
    private void answer(ActivityController<RequestPermissionsActivity> ask, int result, Intent data) {
        // Feeds the answer back as the dialog's result; the screen must finish on it, which
        // close() asserts.
        shadowOf(ask.get()).receiveResult(dialog(ask.get()), result, data);
        close(ask);
    }

    /** The finished permission screen goes; the app's activity is back in front. */
    private void close(ActivityController<RequestPermissionsActivity> ask) {
        assertTrue(ask.get().isFinishing());
        // Tears the screen down completely before shown resumes.
        ask.pause().stop().destroy();
        shown.resume();
    }

    private void deliverStart() {
        // Takes the next queued service intent, which must be a START, and hands it to the service
        // as the system would, with startId 1 on every call.
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getAction().endsWith("START"));
        service.onStartCommand(start, 0, 1);
    }
}
