/*
 * Drives the example app end to end under Robolectric against a local report server, then prints
 * what the server stored. host runs once before the test's application is created, so the URL
 * property that ExampleApp reads is set in time. run then walks one long scenario in a fixed
 * order: recording, a shake, log filtering, leaving and returning to the foreground, the app's API
 * calls and network logging, several reports of different kinds, stop, a relaunch with new
 * options, and a final listing. Each step waits on the count of stored report folders, so every
 * later wait assumes the earlier reports all arrived.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.R;
import com.jalvibex.library.TestHost;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendBundleActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.HashMap;

import server.ReportServer;

/**
 * Runs the example app as a host would: the report-server stand-in, the app's log going to the
 * logcat stand-in, an accelerometer, then the app and its activity. Prints what the server stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    /**
     * Shared by host and run; run stops it at its end.
     */
    private static ReportServer server;

    @BeforeClass
    public static void host() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        // This must be set before the application is created, because ExampleApp.onCreate reads
        // this property to find the server.
        System.setProperty("example.serverUrl", server.getUrl());
        System.out.println("server stand-in at " + server.getUrl() + ", storing into " + TestHost.received);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before any shake is simulated; the shake loop below looks
        // it up again through getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A pass-through encoder, so each fragment sample is one YUV frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // Prints the launch state that ExampleApp.onCreate left behind.
        System.out.println("launched: " + JalvibexInternal.getLaunched() + ", device id " + JalvibexInternal.getDeviceId());

        // setup drives the activity through create, start and resume, so its views are laid out
        // and attached before their positions are read.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        TestHost.idle(3000);
        // These are the screen positions of the secure field and the button; a point 10 pixels
        // inside each is sampled from the recorded frames.
        int[] field = new int[2], button = new int[2];
        activity.secret.getLocationOnScreen(field);
        activity.report.getLocationOnScreen(button);
        // The first frames can come before the window is drawn.
        TestHost.waitFor(() -> {
            Bitmap shot = JalvibexCore.getInstance().getScreenshot();
            // A non-zero pixel inside the button means the frame already holds the drawn window;
            // the second argument bounds the wait.
            return shot != null && shot.getPixel(button[0] + 10, button[1] + 10) != 0;
        }, 15000);
        Bitmap frame = JalvibexCore.getInstance().getScreenshot();
        // Prints both sampled pixels as eight hex digits, so the secure field's colour can be
        // compared with the button's.
        System.out.printf("recorded frame: secure field #%08x, button #%08x%n",
                frame.getPixel(field[0] + 10, field[1] + 10), frame.getPixel(button[0] + 10, button[1] + 10));

        // A shake (the host's accelerometer) opens the report screen; this one is cancelled.
        TestHost.idle(500);
        // Sends ten readings 50 ms apart, with timestamps in ns (0, 50 000 000, … 450 000 000).
        // Each reading is 20 on every axis, well above gravity, so the shake detector sees
        // sustained motion.
        for (long t = 0; t < 10; t++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setTimestamp(t * 50_000_000L).setValues(new float[]{20, 20, 20}).build());
        }
        TestHost.idle(500);
        // This is the intent the shake started, or null if none started; the cancel path below
        // runs only when there is one.
        Intent shaken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("shake opened: " + (shaken == null ? null : shaken.getComponent().getShortClassName()));
        if (shaken != null) {
            // Replays the lifecycle order of a real activity switch. The app pauses, the report
            // screen comes up and the app stops. After cancel, the report screen pauses before the
            // app restarts and resumes, and only then is the report screen destroyed.
            controller.pause();
            ActivityController<SendBundleActivity> shakenScreen = Robolectric.buildActivity(SendBundleActivity.class, shaken).setup();
            controller.stop();
            shakenScreen.get().findViewById(R.id.jalvibex_cancel).performClick();
            shakenScreen.pause();
            controller.restart().resume();
            shakenScreen.stop().destroy();
            TestHost.idle(500);
        }

        // From here on, every captured log message has the digits 4111 replaced by four asterisks;
        // the Log.w line below goes through this filter.
        JalvibexInternal.setLogFilter((level, tag, message) -> message.replace("4111", "****"));
        Log.w("ExampleApp", "paid with card 4111, a line the app writes with android.util.Log");
        Thread.sleep(1500); // the logcat stand-in follows the log in real time
        controller.pause().stop(); // the app leaves the foreground
        TestHost.idle(1000);
        controller.restart().resume(); // back within the restart timeout: recording resumes
        TestHost.idle(1000);
        Thread.sleep(600); // the skip after a window starts runs in real time
        TestHost.idle(500);
        // Feeds a log line, an event with one parameter, a trace, the user's email and an
        // attribute to the library before the next upload.
        JalvibexInternal.log("checkout opened");
        HashMap<String, Object> params = new HashMap<>();
        params.put("items", 3);
        JalvibexInternal.event("cart", params);
        JalvibexInternal.trace("screen", "checkout");
        JalvibexInternal.setEmail("tester@example.com");
        JalvibexInternal.setAttribute("plan", "free");
        // Wraps a new OkHttp builder with the library's network logging; the same client is used
        // again after the relaunch for the untyped POST.
        okhttp3.OkHttpClient http = JalvibexInternal.addNetworkLoggingToOkHttpBuilder(new okhttp3.OkHttpClient.Builder()).build();
        // try-with-resources closes the response after its body is printed.
        try (okhttp3.Response r = http.newCall(new okhttp3.Request.Builder().url(server.getUrl() + "/reports/ping").build()).execute()) {
            System.out.println("app's OkHttp call through network logging: HTTP " + r.code() + " " + r.body().string());
        }
        TestHost.idle(2000);

        // The first report is a manual upload with a summary, a description and a severity; the
        // wait counts entries in the received folder.
        JalvibexInternal.upload("Checkout total is wrong", "Shows 0 for three items", IssueSeverity.High);
        TestHost.waitFor(() -> TestHost.received.list().length >= 1, 15000);
        TestHost.idle(2000);
        // The second report is a handled exception.
        JalvibexInternal.logException(new IllegalStateException("payment token missing"));
        TestHost.waitFor(() -> TestHost.received.list().length >= 2, 15000);
        TestHost.idle(1000);

        // An uncaught exception on an app thread: stored as a Crash report, then the previous handler runs.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("checkout crashed");
        }, "app-worker");
        // The worker's exception is uncaught, so it reaches the default handler. join waits for
        // the thread to end before the wait looks for a third stored report.
        worker.start();
        worker.join();
        TestHost.waitFor(() -> TestHost.received.list().length >= 3, 15000);

        // From here on, lifecycle events are printed while the report screen opens and closes.
        JalvibexInternal.setLifecycleEventsListener(e -> System.out.println("lifecycle: " + e));
        // The example's button opens the report screen; a summary is typed there and sent.
        activity.report.performClick();
        TestHost.idle(500);
        // Robolectric doesn't launch started activities, so the intent that the click produced is
        // turned into an activity here by hand.
        ActivityController<SendBundleActivity> screen = Robolectric.buildActivity(SendBundleActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ((EditText) screen.get().findViewById(R.id.jalvibex_summary)).setText("Typed on the report screen");
        screen.get().findViewById(R.id.jalvibex_send).performClick();
        screen.pause().stop().destroy();
        // The typed summary is sent as the fourth report.
        TestHost.waitFor(() -> TestHost.received.list().length >= 4, 15000);

        // The feedback screen: a message typed there goes to the server as its own report.
        JalvibexInternal.showFeedbackActivity(activity);
        // The feedback screen is built by hand the same way; its send produces the fifth report.
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.jalvibex_message)).setText("Love the new checkout");
        feedback.findViewById(R.id.jalvibex_send).performClick();
        TestHost.waitFor(() -> TestHost.received.list().length >= 5, 15000);

        // Saved so it can be compared with the device id after the relaunch.
        String id = JalvibexInternal.getDeviceId();
        JalvibexInternal.stop();
        TestHost.idle(500);
        ExtendedReport manual = JalvibexInternal.createReport();
        // After stop, createReport and two upload calls of the same report still run, and both
        // return values are printed.
        System.out.println("stopped: launched=" + JalvibexInternal.getLaunched() + ", upload(ExtendedReport): "
                + JalvibexInternal.upload(manual) + ", again: " + JalvibexInternal.upload(manual));
        // Counts only folders that already hold report.json, so a report still being written is
        // not counted.
        TestHost.waitFor(() -> TestHost.received.listFiles(f -> new File(f, "report.json").isFile()).length >= 6, 15000);
        // The host's carrier and Wi-Fi; the app relaunches keeping those names private, with no log
        // capture, and recording bodies that have no content type.
        TestHost.setCarrierAndWifi("3", "Cafe/Guest");
        HashMap<String, Object> again = new HashMap<>();
        again.put("ServerUrl", server.getUrl());
        again.put("CaptureLogs", false);
        again.put("CaptureDeviceAndNetworkNames", false);
        again.put("RecordHttpBodyWithoutType", true);
        // Relaunches with a fresh options map; the server URL is passed directly, not through the
        // system property.
        JalvibexInternal.relaunch(again);
        TestHost.idle(1000);
        System.out.println("relaunched: " + JalvibexInternal.getLaunched() + ", same device id " + id.equals(JalvibexInternal.getDeviceId()));
        // The log follower runs in real time, so these pauses let it pick up the line written here
        // and the events around the POST.
        Thread.sleep(1500);
        Log.w("ExampleApp", "a line written after the relaunch");
        try (okhttp3.Response r = http.newCall(new okhttp3.Request.Builder().url(server.getUrl() + "/reports/ping")
                .post(okhttp3.RequestBody.create("untyped body", null)).build()).execute()) {
            System.out.println("untyped POST: HTTP " + r.code());
        }
        Thread.sleep(1500);
        TestHost.idle(1000);
        JalvibexInternal.upload("Sent on 3 over Cafe/Guest", "after the relaunch", IssueSeverity.Low);
        TestHost.waitFor(() -> TestHost.received.listFiles(f -> new File(f, "report.json").isFile()).length >= 7, 15000);
        // The last entry of reports() is taken as the report just uploaded.
        JSONObject last = TestHost.reports().get(TestHost.reports().size() - 1);
        String events = TestHost.file(last, "events.json");
        // Prints the carrier, the network and whether the log line was captured, which shows
        // whether the relaunch options took effect.
        System.out.println("after the relaunch: summary=" + last.optString("summary") + " hardware carrier="
                + last.getJSONObject("environment").getJSONObject("hardware").opt("carrier") + " network="
                + last.getJSONObject("environment").getJSONObject("hardware").opt("network")
                + ", app log line captured: " + events.contains("a line written after the relaunch"));
        // Lists every network_request event in the last report's events.json.
        JSONArray recorded = new JSONObject(events).getJSONArray("events");
        for (int i = 0; i < recorded.length(); i++) {
            if ("network_request".equals(recorded.getJSONObject(i).optString("name")))
                System.out.println("recorded after the relaunch: " + recorded.getJSONObject(i));
        }

        // For each stored report, prints its id, type, summary and file list, and the size of each
        // file in its files folder.
        for (JSONObject report : TestHost.reports()) {
            System.out.println("stored " + report.getString("report_id") + ": type=" + report.optString("type")
                    + " summary=" + report.optString("summary") + " files=" + report.optJSONArray("files"));
            File files = new File(TestHost.received, report.getString("report_id") + "/files");
            for (String name : files.list()) {
                System.out.println("    " + name + " " + new File(files, name).length() + " bytes");
            }
        }
        // Stops the server that host started.
        server.stop();
    }
}
