/*
 * Robolectric tests of how the library is launched and stopped: with an options map or
 * LaunchOptions, from the application or an activity, refused for an empty token or a child
 * process, in service mode, and through stop, relaunch, pause and resume. Stored email, attributes
 * with their size limits, and the device id are checked too. setUp resets TestHost, starts a
 * report server, adds an accelerometer to the shadow SensorManager and registers a lifecycle
 * listener; tearDown stops the library before clearing the listener. assertRecording is the shared
 * check of a full start, and the other helpers read Robolectric shadows for log output, sensor
 * listeners and notifications.
 */
package com.jalvibex.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The same token is used for every launch, so stopThenRelaunch can check that relaunch kept
     * it.
     */
    private static final String TOKEN = "launch-test-token";
    private ReportServer server;
    private Application app;
    /**
     * Receives every lifecycle event through the listener set in setUp; synchronized, as in the
     * other tests, since tests read it while the library runs.
     */
    private final List<LifecycleEventTypes> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // The host has an accelerometer, so shake detection can start.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        JalvibexInternal.setLifecycleEventsListener(events::add);
    }

    @After
    public void tearDown() {
        JalvibexInternal.stop();
        JalvibexInternal.setLifecycleEventsListener(null);
        server.stop();
    }

    /**
     * Built fresh for each call, so a test may add keys such as ServiceMode or
     * allowChildProcessRun without affecting the others; debug is on in every map.
     */
    private HashMap<String, Object> options() {
        HashMap<String, Object> options = new HashMap<>();
        options.put("ServerUrl", server.getUrl());
        options.put("debug", true);
        return options;
    }

    /**
     * ShadowLog keeps all android.util.Log output of the test; entries with a null message are
     * skipped.
     */
    private boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /**
     * Any listener registered on the shadow SensorManager counts as shake detection running.
     */
    private boolean shakeListening() {
        return !shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty();
    }

    /**
     * The number of notifications currently posted through the shadow NotificationManager.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Launched, Started, the native library in (else UnsupportedDevice), recording up to ScreenCapture.start. */
    private void assertRecording() throws Exception {
        // The log line is waited for up to 10 s, while the Launched and Started events are checked
        // only after it has appeared.
        assertTrue(JalvibexInternal.getLaunched());
        assertTrue(TestHost.waitFor(() -> logged("ScreenCapture.start() method called"), 10000));
        assertTrue(events.contains(LifecycleEventTypes.Launched));
        assertTrue(events.contains(LifecycleEventTypes.Started));
        // A native library that failed to load would show as the UnsupportedDevice no-video
        // reason.
        assertNotEquals(NoVideoReason.UnsupportedDevice, JalvibexCore.getInstance().getNoVideoReason());
    }

    @Test
    public void launchWithOptionsMap() throws Exception {
        JalvibexInternal.launch(app, TOKEN, options());
        assertRecording();
    }

    @Test
    public void launchWithLaunchOptions() throws Exception {
        LaunchOptions options = new LaunchOptions();
        options.ServerUrl = server.getUrl();
        options.debug = true;
        JalvibexInternal.launch(app, TOKEN, options);
        assertRecording();
    }

    @Test
    public void launchFromActivityStartsShakeAndNotification() throws Exception {
        // setup() resumes the activity before launch, and launching with it must start shake
        // detection and post exactly one notification.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvibexInternal.launch(activity, TOKEN, options());
        assertRecording();
        assertTrue(TestHost.waitFor(this::shakeListening, 5000));
        assertEquals(1, notifications());
    }

    @Test
    public void launchFromActivityWithoutOptions() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without an options map there is no ServerUrl or debug flag, so only the launch and the
        // Started event are checked, not the screen capture log line.
        JalvibexInternal.launch(activity, TOKEN);
        assertTrue(JalvibexInternal.getLaunched());
        assertTrue(TestHost.waitFor(() -> events.contains(LifecycleEventTypes.Started), 10000));
    }

    @Test
    public void emptyTokenIsRefused() throws Exception {
        // An empty token must be refused before anything starts: the logged message, no lifecycle
        // events and no device id.
        JalvibexInternal.launch(app, "", options());
        TestHost.idle(500);
        assertTrue(logged("Jalvibex was not launched, because app token is null or empty."));
        assertFalse(JalvibexInternal.getLaunched());
        assertTrue(events.isEmpty());
        assertNull(JalvibexInternal.getDeviceId());
    }

    @Test
    public void childProcessNeedsAllowChildProcessRun() throws Exception {
        // The ":worker" suffix on the package name makes this a child process, which is refused
        // until the same launch is repeated with allowChildProcessRun.
        ShadowApplication.setProcessName(app.getPackageName() + ":worker");
        JalvibexInternal.launch(app, TOKEN, options());
        assertTrue(logged("Jalvibex was not launched in a child process!"));
        assertFalse(JalvibexInternal.getLaunched());
        assertTrue(events.isEmpty());
        assertNull(JalvibexInternal.getDeviceId());

        HashMap<String, Object> options = options();
        options.put("allowChildProcessRun", true);
        JalvibexInternal.launch(app, TOKEN, options);
        assertRecording();
    }

    @Test
    public void serviceModeRunsWithoutVideoAndTriggers() throws Exception {
        HashMap<String, Object> options = options();
        options.put("ServiceMode", true);
        JalvibexInternal.launch(app, TOKEN, options);
        assertTrue(JalvibexInternal.getLaunched());
        // Checked right after launch without waiting, so in service mode Started is expected
        // before launch returns.
        assertTrue(events.contains(LifecycleEventTypes.Started));
        // An activity of the app shows up while the service runs.
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.idle(2000);
        assertFalse(shakeListening());
        assertEquals(0, notifications());

        JalvibexInternal.upload("service", "", IssueSeverity.Low);
        JSONObject report = awaitReport();
        // The report's no_video_reason tells why it carries no video.
        assertEquals("LaunchedFromService", report.getString("no_video_reason"));
    }

    @Test
    public void stopThenRelaunch() throws Exception {
        JalvibexInternal.launch(app, TOKEN, options());
        assertRecording();
        // createReport is expected to give null while the library runs and a report once it has
        // stopped.
        assertNull(JalvibexInternal.createReport());

        JalvibexInternal.stop();
        assertTrue(TestHost.waitFor(() -> events.contains(LifecycleEventTypes.Stopped), 5000));
        assertFalse(JalvibexInternal.getLaunched());
        assertNotNull(JalvibexInternal.createReport());

        // Cleared, so the assertions below see only the events of the relaunch.
        events.clear();
        JalvibexInternal.relaunch();
        assertTrue(JalvibexInternal.getLaunched());
        assertTrue(events.contains(LifecycleEventTypes.Launched));
        assertTrue(events.contains(LifecycleEventTypes.Started));
        // relaunch without arguments reuses the token of the earlier launch.
        assertEquals(TOKEN, JalvibexCore.getInstance().getAppToken());
        assertNull(JalvibexInternal.createReport());
    }

    @Test
    public void pauseAndResume() throws Exception {
        JalvibexInternal.launch(app, TOKEN, options());
        // Both checks run without waiting, so pause and resume report their events and change
        // isResumed before they return.
        JalvibexInternal.pause();
        assertEquals(LifecycleEventTypes.Paused, events.get(events.size() - 1));
        assertFalse(JalvibexInternal.isResumed());
        JalvibexInternal.resume();
        assertEquals(LifecycleEventTypes.Resumed, events.get(events.size() - 1));
        assertTrue(JalvibexInternal.isResumed());
    }

    @Test
    public void emailAndAttributesKeptAndLimited() throws Exception {
        // Set before launch, kept until launch, and readable afterwards from the store launch
        // wrote them to.
        JalvibexInternal.setEmail("early@example.com");
        JalvibexInternal.setAttribute("plan", "free");
        JalvibexInternal.launch(app, TOKEN, options());
        // Read back from the store that launch wrote them to.
        assertEquals("early@example.com", JalvibexInternal.getEmail());
        assertEquals("free", JalvibexInternal.getAttribute("plan"));

        JalvibexInternal.setAttribute("drop", 1);
        JalvibexInternal.clearAttribute("drop");
        // The attribute cleared before the relaunch must stay cleared, while email and plan
        // survive.
        JalvibexInternal.relaunch(options());
        assertEquals("early@example.com", JalvibexInternal.getEmail());
        assertEquals("free", JalvibexInternal.getAttribute("plan"));
        assertNull(JalvibexInternal.getAttribute("drop"));

        // 1025 characters is one over the 1024-byte limit, so the attribute is rejected rather
        // than cut.
        JalvibexInternal.setAttribute("big", repeat('x', 1025));
        assertNull(JalvibexInternal.getAttribute("big"));

        // Beside "plan", 25 values of 1000 bytes fit in 25600 (JSON text); the 26th does not.
        for (int i = 10; i < 36; i++) JalvibexInternal.setAttribute("k" + i, repeat('v', 1000));
        assertNotNull(JalvibexInternal.getAttribute("k34"));
        assertNull(JalvibexInternal.getAttribute("k35"));

        JalvibexInternal.upload("attributes", "", IssueSeverity.Low);
        JSONObject report = awaitReport();
        String events = TestHost.file(report, "events.json");
        // The rejection messages are stored in events.json; in the Java text, \\\" stands for the
        // \" escape inside the JSON string.
        assertTrue(events.contains("Failed to set attribute \\\"big\\\" because it exceeds the limit of 1024 bytes"));
        assertTrue(events.contains("the total size of all attributes exceeds the limit of 25600 bytes"));
        // The email is carried in report.json itself.
        assertEquals("early@example.com", report.getString("email"));

        JalvibexInternal.clearAllAttributes();
        assertNull(JalvibexInternal.getAttribute("plan"));
    }

    @Test
    public void deviceIdStaysAcrossRelaunch() throws Exception {
        JalvibexInternal.launch(app, TOKEN, options());
        // The id must exist after launch and stay the same across relaunch.
        String id = JalvibexInternal.getDeviceId();
        assertNotNull(id);
        JalvibexInternal.relaunch();
        assertEquals(id, JalvibexInternal.getDeviceId());
    }

    /** The one report the server stand-in stored. */
    private JSONObject awaitReport() throws Exception {
        // Waits up to 15000 ms for exactly one report directory that holds report.json; a second
        // directory makes the wait fail.
        assertTrue(TestHost.waitFor(() -> {
            File[] dirs = TestHost.received.listFiles();
            return dirs.length == 1 && new File(dirs[0], "report.json").isFile();
        }, 15000));
        return TestHost.reports().get(0);
    }

    /**
     * String.repeat needs Java 11 or later.
     */
    private static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }
}
