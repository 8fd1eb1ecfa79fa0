/*
 * Robolectric tests of crash reporting. Each test launches the library against a ReportServer from
 * TestHost, throws from a worker thread, and checks report folders on disk under
 * files/jalvibex/reports and at the server, along with the lifecycle events the listener collects.
 * nextRun resets the singletons before each test and between simulated runs, and puts appHandler
 * back as the default handler, so the library hands crashes on to it. Together the tests cover
 * handing on to the app, a single relaunch-after-crash event, a launch crash sent during the next
 * launch, one report when the app also forwards, reporting turned off, a native crash marker, and
 * wrapper exceptions.
 */
package com.jalvibex.library;

import static com.jalvibex.library.lifecycle.LifecycleEventTypes.Launched;
import static com.jalvibex.library.lifecycle.LifecycleEventTypes.RelaunchedAfterCrash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nativelib.NdkCrashSupport;
import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private ReportServer server;
    /**
     * Thread-safe lists because handlers and the lifecycle listener write from the crashing thread
     * or library threads while the test thread reads.
     */
    private final List<Throwable> appHandled = new CopyOnWriteArrayList<>();
    private final List<LifecycleEventTypes> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile: written on the crashing thread, read by the test thread after the join.
     */
    private volatile boolean storedWhenAppHandlerRan;
    // The app's own default handler, there before launch: where the process would die.
    private final Thread.UncaughtExceptionHandler appHandler = (t, e) -> {
        // Counts complete reports on disk or at the server at the moment control reaches the app's
        // handler, which shows whether the library stored the crash before passing it on.
        storedWhenAppHandlerRan = count(reportsDir()) + count(TestHost.received) > 0;
        appHandled.add(e);
    };

    @Before
    public void setUp() throws Exception {
        nextRun();
        server = TestHost.startServer();
        // Registered after nextRun, so events from the reset are not collected.
        JalvibexInternal.setLifecycleEventsListener(events::add);
    }

    @After
    public void tearDown() {
        // Cleared so later launches do not add to this instance's list.
        JalvibexInternal.setLifecycleEventsListener(null);
        server.stop();
    }

    @Test
    public void uncaughtCrashIsStoredSentAndHandedOn() throws Exception {
        launch(server.getUrl(), null);
        JalvibexInternal.setEmail("crash@example.com");
        JalvibexInternal.event("checkout");
        // Lets the email and event be taken in before the crash, so they can appear in the report.
        TestHost.idle(300);
        IllegalStateException ex = new IllegalStateException("cart is null");
        // Throws on a new thread and joins it, so both handlers have run before the next line.
        crashOnAppThread(ex);

        assertEquals(Collections.singletonList(ex), appHandled);
        assertTrue(storedWhenAppHandlerRan);
        assertTrue(TestHost.waitFor(() -> count(TestHost.received) == 1, 10000));
        JSONObject report = TestHost.reports().get(0);
        assertEquals("Crash", report.getString("type"));
        assertEquals("Blocker", report.getString("severity"));
        assertEquals("crash@example.com", report.getString("email"));
        JSONObject exception = report.getJSONObject("crash").getJSONObject("exception");
        assertEquals("java.lang.IllegalStateException", exception.getString("name"));
        assertEquals("cart is null", exception.getString("reason"));
        // The exception was built on the test thread, so its stack names this test method and not
        // the worker thread.
        assertTrue(exception.getString("stack").contains("uncaughtCrashIsStoredSentAndHandedOn"));
        assertTrue(TestHost.file(report, "events.json").contains("checkout"));
    }

    @Test
    public void nextLaunchAfterCrashDispatchesRelaunchedAfterCrashOnce() throws Exception {
        launch(server.getUrl(), null);
        crashOnAppThread(new RuntimeException("first run"));
        // The relaunch event belongs to the next launch only, never to the run that crashed.
        assertFalse(events.contains(RelaunchedAfterCrash));
        assertTrue(TestHost.waitFor(() -> count(TestHost.received) == 1, 10000));

        // Stands for a process restart; the next launch can report the crash only because it was
        // kept on disk.
        nextRun();
        events.clear();
        launch(server.getUrl(), null);
        // If RelaunchedAfterCrash is missing, indexOf gives -1, which is never greater than
        // Launched's index of 0 or more, so the check also fails on absence.
        assertTrue(events.indexOf(RelaunchedAfterCrash) > events.indexOf(Launched));

        // The flag is cleared: the run after a clean one is not "after a crash".
        nextRun();
        events.clear();
        launch(server.getUrl(), null);
        assertTrue(events.contains(Launched));
        assertFalse(events.contains(RelaunchedAfterCrash));
    }

    @Test
    public void launchCrashIsSentSynchronouslyFirstByNextLaunch() throws Exception {
        // No ServerUrl in the first two runs: their reports stay on disk.
        launch(null, null);
        // With no server URL the bug report can only be written to disk.
        JalvibexInternal.upload("older bug", "pending", IssueSeverity.Low);
        assertTrue(TestHost.waitFor(() -> count(reportsDir()) == 1, 10000));
        nextRun();
        // DetectAppLaunchCrash on, so a crash right after this launch counts as a launch crash.
        launch(null, true);
        crashOnAppThread(new IllegalArgumentException("bad config"));
        // One folder for the bug, one for the crash.
        assertEquals(2, count(reportsDir()));

        nextRun();
        // DetectAppLaunchCrash is still on, and now a server URL is given.
        launch(server.getUrl(), true);
        // Already at the stand-in when launch returns.
        List<JSONObject> reports = TestHost.reports();
        // The crash must have arrived before launch returned; the bug may not have yet, so only
        // one report is required.
        assertTrue(reports.size() >= 1);
        JSONObject crash = reports.get(reports.size() - 1);
        assertEquals("Crash", crash.getString("type"));
        assertEquals("bad config", crash.getString("description"));
        assertTrue(TestHost.waitFor(() -> count(TestHost.received) == 2, 10000));
        JSONObject bug = TestHost.reports().get(0);
        assertEquals("Bug", bug.getString("type"));
        // The crash's report.json was written no later than the bug's, so the crash was delivered
        // first.
        assertTrue(stored(crash).compareTo(stored(bug)) <= 0);
    }

    @Test
    public void onUncaughtExceptionReportsOnceFromEitherPath() throws Exception {
        // The app's handler forwards to the library; installed before launch both paths fire.
        Thread.setDefaultUncaughtExceptionHandler(forwarding());
        launch(server.getUrl(), null);
        crashOnAppThread(new IllegalStateException("both paths"));
        assertTrue(TestHost.waitFor(() -> count(TestHost.received) == 1, 10000));

        // Installed after launch, only onUncaughtException reaches the library.
        Thread.setDefaultUncaughtExceptionHandler(forwarding());
        // The library's handler is no longer the default, so this crash reaches it only through
        // the forwarding call.
        crashOnAppThread(new UnsupportedOperationException("forwarded"));
        assertTrue(TestHost.waitFor(() -> count(TestHost.received) == 2, 10000));
        TestHost.idle(500);
        // A second report of either crash would be on disk or at the stand-in by now.
        assertEquals(2, count(reportsDir()) + count(TestHost.received));
        // Each crash reached the app's side once, through the forwarding handler.
        assertEquals(2, appHandled.size());
        List<JSONObject> reports = TestHost.reports();
        JSONObject last = reports.get(1);
        assertEquals("Crash", last.getString("type"));
        // The summary is the exception's class name.
        assertEquals("java.lang.UnsupportedOperationException", last.getString("summary"));
        assertEquals("forwarded", last.getJSONObject("crash").getJSONObject("exception").getString("reason"));
    }

    @Test
    public void crashReportOffInstallsNoHandler() throws Exception {
        HashMap<String, Object> options = options(server.getUrl(), null);
        options.put("CrashReport", false);
        JalvibexInternal.launch(RuntimeEnvironment.getApplication(), "token", options);
        // With CrashReport false the default handler is still appHandler, the one nextRun set.
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
        IllegalStateException ex = new IllegalStateException("not reported");
        crashOnAppThread(ex);
        assertEquals(Collections.singletonList(ex), appHandled);
        // Nothing on disk and nothing at the server.
        assertEquals(0, count(reportsDir()) + count(TestHost.received));
    }

    @Test
    public void nativeCrashMarkerIsLeftWhileNdkCrashReportIsForcedOff() throws Exception {
        // A marker of the kind left by a native crash in the previous run.
        File marker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jalvibex/ndk_crash");
        marker.getParentFile().mkdirs();
        assertTrue(marker.createNewFile());
        HashMap<String, Object> options = options(server.getUrl(), null);
        options.put("NdkCrashReport", true);
        JalvibexInternal.launch(RuntimeEnvironment.getApplication(), "token", options);
        // launch writes false back into the caller's options map, so NdkCrashReport was turned off
        // in this environment.
        assertEquals(false, options.get("NdkCrashReport"));
        assertTrue(events.contains(Launched));
        assertFalse(events.contains(RelaunchedAfterCrash));
        // With NDK reporting off the marker is not read, so it stays and no relaunch event fires.
        assertTrue(marker.exists());

        // What launch would run with the intercept library loaded: found once, then consumed.
        assertTrue(NdkCrashSupport.detectPreviousCrash(true, "CrashTest"));
        assertFalse(marker.exists());
        // The first detection deletes the marker, so a second call returns false.
        assertFalse(NdkCrashSupport.detectPreviousCrash(true, "CrashTest"));
        // The native bridge then reports it without the current recording.
        SendBundleInfo info = new SendBundleInfo(null, "SIGSEGV", "native crash", IssueSeverity.Blocker);
        info.Type = IssueType.Crash;
        JalvibexInternal.uploadNativeCrash(info, false);
        assertTrue(TestHost.waitFor(() -> count(TestHost.received) == 1, 10000));
        JSONObject report = TestHost.reports().get(0);
        assertEquals("SIGSEGV", report.getString("summary"));
        // An empty video array shows that no recording was attached.
        assertEquals(0, report.getJSONArray("video").length());
    }

    @Test
    public void unhandledWrapperExceptionIsACrashReport() throws Exception {
        launch(server.getUrl(), null);
        CrashInfo.ExceptionInfo info = new CrashInfo.ExceptionInfo();
        info.name = "System.NullReferenceException";
        info.reason = "player is null";
        info.stack = "at Game.Update()";
        // With both flags false the exception is reported as an unhandled crash, as the type and
        // severity checks below confirm.
        JalvibexInternal.logExceptionInternal(info, false, false, null);
        assertTrue(TestHost.waitFor(() -> count(TestHost.received) == 1, 10000));
        JSONObject report = TestHost.reports().get(0);
        assertEquals("Crash", report.getString("type"));
        assertEquals("Blocker", report.getString("severity"));
        assertEquals("System.NullReferenceException", report.getString("summary"));
        assertEquals("at Game.Update()", report.getJSONObject("crash").getJSONObject("exception").getString("stack"));
    }

    /**
     * Fresh singletons, as after the process died. The old run's capture threads would die with
     * it; here stop() ends them, or their lock, taken from the old core, is released on the new.
     */
    private void nextRun() throws Exception {
        JalvibexInternal.stop();
        TestHost.reset();
        // Reset on every run, so each launch finds appHandler as the handler to hand crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    private Thread.UncaughtExceptionHandler forwarding() {
        return (t, e) -> {
            // The library first, then the app's own record, as an app that forwards before its own
            // handling would do.
            JalvibexInternal.onUncaughtException(t, e);
            appHandled.add(e);
        };
    }

    private static HashMap<String, Object> options(String url, Boolean detectLaunchCrash) {
        HashMap<String, Object> options = new HashMap<>();
        // Keys are left out rather than set to null, so the library's defaults apply.
        if (url != null) options.put("ServerUrl", url);
        if (detectLaunchCrash != null) options.put("DetectAppLaunchCrash", detectLaunchCrash);
        return options;
    }

    private static void launch(String url, Boolean detectLaunchCrash) {
        JalvibexInternal.launch(RuntimeEnvironment.getApplication(), "token", options(url, detectLaunchCrash));
    }

    private static void crashOnAppThread(RuntimeException ex) throws InterruptedException {
        Thread thread = new Thread(() -> {
            // The exception escapes run, so the default uncaught handler receives it on this
            // thread.
            throw ex;
        }, "app-worker");
        thread.start();
        // Waits up to 15 s; the handlers run on the crashing thread before it ends.
        thread.join(15000);
    }

    private static File reportsDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "jalvibex/reports");
    }

    /** Complete reports in a folder of report folders. */
    private static int count(File dir) {
        // Only subfolders holding a report.json count, so a report still being written is not
        // counted. listFiles gives null for a missing folder, which counts as 0.
        File[] done = dir.listFiles(d -> new File(d, "report.json").isFile());
        return done == null ? 0 : done.length;
    }

    private static java.nio.file.attribute.FileTime stored(JSONObject report) throws Exception {
        // Each received report is stored in a folder named by its report_id.
        return Files.getLastModifiedTime(new File(TestHost.received, report.getString("report_id") + "/report.json").toPath());
    }
}
