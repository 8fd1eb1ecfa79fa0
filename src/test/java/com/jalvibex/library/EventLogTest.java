/*
 * Robolectric tests that launch the library against a local report server, feed it logs, events,
 * traces, captured logcat lines and foreground and background moves, then upload a report and read
 * back the events.json the server stored for it. setUp resets TestHost and starts a server for
 * each test. tearDown stops the library and clears the lifecycle listener and log filter, which
 * are set through static JalvibexInternal calls and would otherwise reach the next test. The
 * helpers chain: launch or launchFromActivity start the library, awaitLogcat and awaitCaptured
 * poll the current frame buffer's events file, upload and events wait for the nth stored report
 * and parse it, and find and values pick entries out of its logs, events and traces arrays.
 */
package com.jalvibex.library;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.TextView;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import server.ReportServer;

/** The event log: what the app and the library record, and what a report then carries. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * Started in setUp and stopped in tearDown; its URL is put into every options map, so each
     * test reports to its own server.
     */
    private ReportServer server;
    /**
     * Filled by the listener set in setUp with every lifecycle event the library reports; tests
     * compare snapshots of it or count its Started entries.
     */
    private final List<LifecycleEventTypes> lifecycle = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Reset comes first, so the server started next and the reports it lists belong to this
        // test only.
        TestHost.reset();
        server = TestHost.startServer();
        JalvibexInternal.setLifecycleEventsListener(lifecycle::add);
    }

    @After
    public void tearDown() {
        // The library is stopped before the static hooks are cleared, so no event arrives after
        // the listener has been removed.
        JalvibexInternal.stop();
        JalvibexInternal.setLifecycleEventsListener(null);
        JalvibexInternal.setLogFilter(null);
        server.stop();
    }

    /**
     * Builds launch options from alternating key and value arguments, with ServerUrl always set
     * first; options("CaptureLogs", true) gives {ServerUrl=<server url>, CaptureLogs=true}. A key
     * that is not a String fails the cast, and an odd number of arguments runs past the array end.
     */
    private HashMap<String, Object> options(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ServerUrl", server.getUrl());
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private void launch(Object... pairs) {
        // Launches with the application, not an activity, then idles the main looper for 1000 ms
        // so the start work can run.
        JalvibexInternal.launch(RuntimeEnvironment.getApplication(), "event-log-token", options(pairs));
        TestHost.idle(1000);
    }

    // An app whose activity launches the library; the activity shows a text, so frames are drawn.
    private ActivityController<Activity> launchFromActivity() {
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // before the library launches.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TextView text = new TextView(controller.get());
        text.setText("hello");
        controller.get().setContentView(text);
        JalvibexInternal.launch(controller.get(), "event-log-token", options());
        TestHost.idle(1500);
        return controller;
    }

    // Uploads a bug report and returns the events file the server stored for it.
    private JSONObject upload(int nth) throws Exception {
        // Each call adds one report on the server, so a test's nth call must be paired with
        // events(nth).
        JalvibexInternal.upload("summary", "description", IssueSeverity.High);
        return events(nth);
    }

    // The server stores a report's files before its report.json.
    private static JSONObject events(int nth) throws Exception {
        // Polls up to 15000 ms until the server lists at least nth reports; an exception while
        // reading the list counts as not ready yet rather than failing the test.
        assertTrue(TestHost.waitFor(() -> {
            try {
                return TestHost.reports().size() >= nth;
            } catch (Exception e) {
                return false;
            }
        }, 15000));
        // The list is read again after the wait, and nth - 1 turns the 1-based count into an
        // index.
        return new JSONObject(TestHost.file(TestHost.reports().get(nth - 1), "events.json"));
    }

    // The logcat stand-in starts in real time, and lines before it are not captured: wait until it follows.
    private static void awaitLogcat() throws Exception {
        // Each pass checks the line logged by the previous pass before logging the next one; the
        // first check, for "ready -1", always fails, so at least "ready 0" is logged. The loop
        // ends once a line logged after capture began shows up, and the assert fails the test
        // after 100 passes of about 200 ms each.
        for (int i = 0; !captured("Test: ready " + (i - 1)); i++) {
            Log.e("Test", "ready " + i);
            Thread.sleep(200);
            assertTrue(i < 100);
        }
    }

    // Logs a last line and waits until it is captured (flushed into the frame buffer's events file).
    private static void awaitCaptured(String line) throws Exception {
        // Splits "Shop: done" at the first colon into tag "Shop" and message "done", skipping the
        // colon and space. The line is logged at error level, so it passes a Warning LogLevel
        // option, and tests log it after their own lines so that it is the last one to arrive.
        Log.e(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 2));
        for (int i = 0; !captured(line); i++) {
            Thread.sleep(200);
            assertTrue(i < 100);
        }
    }

    /**
     * Flushes the logger and then reads events.json in the current frame buffer directory. The
     * line must appear as a whole JSON string value, so "Shop: done" matches only the entry "Shop:
     * done" and not a longer message that contains it.
     */
    private static boolean captured(String line) throws Exception {
        TestHost.idle(100);
        JalvibexCore core = JalvibexCore.getInstance();
        core.getLogger().flush();
        File file = new File(core.getScreenshotStore().getFrameBufferDir(core.getScreenshotStore().getFrameBufferId()), "events.json");
        return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"" + line + "\"");
    }

    // The fragment files of a report, by their start times.
    private static List<Long> videoStarts(int nth) throws Exception {
        // Names of the form video_<start>.<ext> are parsed: substring(6) skips "video_" and stops
        // at the first dot, so "video_1234.mp4" gives 1234. A video_ name without a dot makes the
        // parse throw.
        List<Long> starts = new ArrayList<>();
        JSONArray files = TestHost.reports().get(nth - 1).getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            String name = files.getString(i);
            if (name.startsWith("video_")) starts.add(Long.parseLong(name.substring(6, name.indexOf('.'))));
        }
        return starts;
    }

    /**
     * Keeps, in array order, the entries whose key equals the value. opt returns null for a
     * missing key, so those entries never match, and the type must agree: the Integer 5 does not
     * equal the string "5".
     */
    private static List<JSONObject> find(JSONObject events, String list, String key, Object value) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray array = events.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).opt(key))) found.add(array.getJSONObject(i));
        }
        return found;
    }

    // Time in the background runs on the device's clock, which the host cannot move: the pause
    // time the library stored is moved back instead.
    private static void backdate(long ms) {
        // A missing pause time reads as 0. commit writes synchronously, so the moved time is in
        // place before the activity resumes; 61_000 turns a pause taken 1 s ago into one taken 62
        // s ago.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jalvibex_store", Context.MODE_PRIVATE);
        prefs.edit().putLong("LastPauseTime", prefs.getLong("LastPauseTime", 0) - ms).commit();
    }

    @Test
    public void logsEventsAndTracesAreWrittenIntoTheEventsFileOfTheNextReport() throws Exception {
        // The time is read only after launch, so every later log and event timestamp must be at or
        // after it.
        launch();
        long before = System.currentTimeMillis();
        HashMap<String, Object> params = new HashMap<>();
        params.put("items", 3);
        JalvibexInternal.log("checkout opened");
        JalvibexInternal.log("total is zero", JalvibexLogLevel.Warning);
        // The empty log and the empty event are sent so that the assertions below can check they
        // were not recorded.
        JalvibexInternal.log("");
        JalvibexInternal.event("opened");
        JalvibexInternal.event("cart", params);
        // The explicit timestamp 1234 must be stored as given, not replaced with the current time.
        JalvibexInternal.event("earlier", params, 1234L);
        JalvibexInternal.event("");
        JalvibexInternal.trace("screen", "checkout");
        // A name the library traces itself: the app's value is recorded, the library's state wins.
        JalvibexInternal.trace("network", 5);
        // The first report must carry every call made above, each in the list the assertions below
        // read.
        JSONObject events = upload(1);

        JSONObject info = find(events, "logs", "message", "checkout opened").get(0);
        assertEquals("Info", info.getString("level"));
        assertTrue(info.getLong("timestamp") >= before);
        assertEquals("Warning", find(events, "logs", "message", "total is zero").get(0).getString("level"));
        // The empty message and the empty event name must not appear at all.
        assertTrue(find(events, "logs", "message", "").isEmpty());
        assertTrue(find(events, "events", "name", "opened").get(0).getLong("timestamp") >= before);
        assertEquals(3, find(events, "events", "name", "cart").get(0).getJSONObject("params").getInt("items"));
        assertEquals(1234L, find(events, "events", "name", "earlier").get(0).getLong("timestamp"));
        assertTrue(find(events, "events", "name", "").isEmpty());
        assertEquals("checkout", find(events, "traces", "name", "screen").get(0).getString("value"));
        // trace_state holds the latest value for each trace name, while traces holds the history.
        assertEquals("checkout", events.getJSONObject("trace_state").getJSONObject("screen").getString("value"));
        // values uses optString, which turns a numeric 5 into "5" too, so the trace passes whether
        // the app's value was stored as a number or a string.
        assertTrue(values(find(events, "traces", "name", "network")).contains("5"));
        // Robolectric's device is on a mobile network.
        assertEquals("cellular", events.getJSONObject("trace_state").getJSONObject("network").getString("value"));

        // The next report carries what came after the last one, and the latest trace values.
        TestHost.idle(1000);
        JalvibexInternal.log("second report");
        JSONObject second = upload(2);
        // Exactly one entry is expected, and nothing from the first report may come again.
        assertEquals(1, find(second, "logs", "message", "second report").size());
        assertTrue(find(second, "logs", "message", "checkout opened").isEmpty());
        assertTrue(find(second, "events", "name", "cart").isEmpty());
        // trace_state is carried into the next report even though screen was not traced again.
        assertEquals("checkout", second.getJSONObject("trace_state").getJSONObject("screen").getString("value"));
    }

    @Test
    public void logFilterChangesOrDropsCapturedLines() throws Exception {
        // May come before launch.
        JalvibexInternal.setLogFilter((level, tag, message) ->
                tag.equals("Noise") ? null : message.replace("4111", "****"));
        // CaptureLogs turns on logcat capture, which the assertions below read back through the
        // report.
        launch("CaptureLogs", true);
        awaitLogcat();
        // The filtered message is recorded as "Shop: card **** charged", so the tag is put in
        // front after the filter has run.
        Log.i("Shop", "card 4111 charged");
        Log.i("Noise", "tick");
        awaitCaptured("Shop: done");
        JSONObject events = upload(1);
        assertEquals("Info", find(events, "logs", "message", "Shop: card **** charged").get(0).getString("level"));
        // The whole logs array is searched, so the number and the dropped tag's line may appear in
        // no form.
        assertFalse(events.getJSONArray("logs").toString().contains("4111"));
        assertFalse(events.getJSONArray("logs").toString().contains("tick"));
    }

    @Test
    public void capturedLogsStartAtTheLogLevelOption() throws Exception {
        // With LogLevel Warning, only warning and error lines must be kept, each keeping its own
        // level.
        launch("CaptureLogs", true, "LogLevel", JalvibexLogLevel.Warning);
        awaitLogcat();
        Log.d("Shop", "debug line");
        Log.i("Shop", "info line");
        Log.w("Shop", "warn line");
        Log.e("Shop", "error line");
        awaitCaptured("Shop: done");
        JSONObject events = upload(1);
        assertEquals("Warning", find(events, "logs", "message", "Shop: warn line").get(0).getString("level"));
        assertEquals("Error", find(events, "logs", "message", "Shop: error line").get(0).getString("level"));
        // Info and debug lines logged before the marker must be gone, not merely delayed, because
        // the marker line has already been captured.
        assertTrue(find(events, "logs", "message", "Shop: info line").isEmpty());
        assertTrue(find(events, "logs", "message", "Shop: debug line").isEmpty());
    }

    @Test
    public void withCaptureLogsOffNothingIsCaptured() throws Exception {
        // Capture is off, so there is nothing to wait for; the fixed 1500 ms sleep gives a wrongly
        // started capture the time to pick up the line.
        launch("CaptureLogs", false);
        Log.e("Shop", "uncaptured line");
        JalvibexInternal.log("own line");
        Thread.sleep(1500);
        JSONObject events = upload(1);
        // The app's own log call is still recorded exactly once when capture is off.
        assertEquals(1, find(events, "logs", "message", "own line").size());
        assertFalse(events.getJSONArray("logs").toString().contains("uncaptured line"));
    }

    @Test
    public void relaunchWithCaptureLogsOffStopsCapturing() throws Exception {
        launch("CaptureLogs", true);
        awaitLogcat();
        // The relaunch options are built with ServerUrl again, since only CaptureLogs changes.
        JalvibexInternal.relaunch(options("CaptureLogs", false));
        TestHost.idle(1000);
        // Time for a logcat started anew to follow.
        Thread.sleep(1500);
        Log.e("Shop", "uncaptured line");
        Thread.sleep(1500);
        String logs = upload(1).getJSONArray("logs").toString();
        // Passing the logs text as the message shows what was captured if the assertion fails.
        assertFalse(logs, logs.contains("uncaptured line"));
    }

    @Test
    public void backInTheForegroundWithinTheRestartTimeoutRecordingResumes() throws Exception {
        // Launched from an activity, so the library sees the app's foreground and background moves
        // and frames are drawn.
        ActivityController<Activity> activity = launchFromActivity();
        // A snapshot of the events after launch; the assertion further down requires that nothing
        // was added by the configuration change or the short stay in the background.
        List<LifecycleEventTypes> launched = new ArrayList<>(lifecycle);
        draw(activity);
        // A configuration change recreates the activity; the app does not leave the foreground.
        Configuration night = new Configuration(activity.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        activity.configurationChange(night);
        TestHost.idle(500);
        // Taken before the activity is paused, so a fragment starting earlier was recorded before
        // the app left.
        long left = System.currentTimeMillis();
        activity.pause().stop();
        // Only 1000 ms of looper time pass in the background, within the restart timeout, unlike
        // the 61 s backdate in the next test.
        TestHost.idle(1000);
        activity.restart().resume();
        draw(activity);
        assertEquals(launched, lifecycle);
        // Two calls in a row, so the capture trace checked below must show a single Paused, not
        // two.
        JalvibexInternal.pause();
        JalvibexInternal.pause();

        JSONObject events = upload(1);
        // The fragment recorded before leaving is still in the frame buffer the report carries.
        assertTrue(videoStarts(1).stream().anyMatch(start -> start < left));
        List<String> appState = values(find(events, "traces", "name", "app_state"));
        // The last two app_state values are Background then Foreground, and there is only one
        // Background, so the configuration change did not count as leaving the foreground.
        assertEquals(Arrays.asList("Background", "Foreground"), appState.subList(appState.size() - 2, appState.size()));
        assertEquals(1, Collections.frequency(appState, "Background"));
        // Capture is traced on every encoded frame and pause() call; only changes are recorded.
        List<String> capture = values(find(events, "traces", "name", "capture"));
        assertEquals("Paused", capture.get(capture.size() - 1));
        // No two neighbouring capture values are equal, so a repeated state was never traced
        // twice.
        for (int i = 1; i < capture.size(); i++) assertNotEquals(capture.get(i - 1), capture.get(i));
        assertEquals("Normal", find(events, "traces", "name", "disk_memory_level").get(0).getString("value"));
    }

    // Changing content, so frames are encoded.
    private static void draw(ActivityController<Activity> activity) {
        // A new TextView is set as content, and six text changes 250 ms of looper time apart give
        // about 1.5 s of changing frames.
        TextView text = new TextView(activity.get());
        activity.get().setContentView(text);
        for (int i = 0; i < 6; i++) {
            text.setText("frame " + i);
            TestHost.idle(250);
        }
    }

    /**
     * Takes each trace's value in order; optString gives "" where a trace has no value.
     */
    private static List<String> values(List<JSONObject> traces) {
        List<String> values = new ArrayList<>();
        for (JSONObject trace : traces) values.add(trace.optString("value"));
        return values;
    }

    @Test
    public void afterTheRestartTimeoutOrADensityChangeRecordingRestartsOnANewFrameBuffer() throws Exception {
        // Starts counting Started from the events the launch produced.
        ActivityController<Activity> activity = launchFromActivity();
        int started = Collections.frequency(lifecycle, LifecycleEventTypes.Started);
        activity.pause().stop();
        TestHost.idle(1000);
        // The pause time is pushed back 61_000 ms, so on resume the pause looks longer than the
        // restart timeout and one more Started must be reported.
        backdate(61_000);
        activity.restart().resume();
        TestHost.idle(1500);
        assertEquals(started + 1, Collections.frequency(lifecycle, LifecycleEventTypes.Started));

        long left = System.currentTimeMillis();
        activity.pause().stop();
        TestHost.idle(1000);
        // The density changes while the activity is stopped, and this too must start recording
        // again, making the count started + 2.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        activity.restart().resume();
        TestHost.idle(1500);
        assertEquals(started + 2, Collections.frequency(lifecycle, LifecycleEventTypes.Started));
        Thread.sleep(700); // the skip after an activity starts runs in real time
        TestHost.idle(500);

        upload(1);
        // The fragments of the released buffer are not in the report.
        assertFalse(videoStarts(1).isEmpty());
        // Every fragment starts after the second leave, so only the newest frame buffer is in the
        // report and the buffers before it were released.
        assertTrue(videoStarts(1).stream().allMatch(start -> start > left));
    }

    @Test
    public void resourceMonitorTracesWhileRecordingAndStopsWithIt() throws Exception {
        launch();
        // Real-time sleeps, so the resource monitor can trace memory and cpu on its own schedule
        // while recording runs.
        Thread.sleep(2500);
        JalvibexInternal.stop();
        // Logged after stop, so its timestamp marks a point after which no memory trace may
        // appear.
        JalvibexInternal.event("stopped");
        Thread.sleep(2500);
        // After stop, createReport is expected to return a report, which upload sends; events(1)
        // then waits for it, since the upload helper is not used here.
        assertTrue(JalvibexInternal.upload(JalvibexInternal.createReport()));
        JSONObject events = events(1);
        long stopped = find(events, "events", "name", "stopped").get(0).getLong("timestamp");
        List<JSONObject> memory = find(events, "traces", "name", "memory");
        assertFalse(memory.isEmpty());
        // Every memory trace is older than the event logged after stop, so the monitor stops with
        // recording.
        for (JSONObject trace : memory) assertTrue(trace.getLong("timestamp") < stopped);
        assertFalse(find(events, "traces", "name", "cpu").isEmpty());
    }
}
