package com.jalvibex.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import logcapture.LogCapturer;
import server.ReportServer;
import utils.BackgroundRunner;

/** The host's part for tests: fresh singletons, the server stand-in, the log file, time passing. */
public final class TestHost {
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    private static final String[][] SINGLETONS = {
            {"com.jalvibex.library.JalvibexInternal", "instance"},
            {"com.jalvibex.library.JalvibexCore", "instance"},
            {"app.capture.ScreenCapture", "instance"},
            {"com.jalvibex.library.resourcestore.ResourceStore", "instance"},
            {"com.jalvibex.library.send.ReportSender", "instance"},
            {"logcapture.LogCapturer", "sInstance"},
            {"utils.BackgroundRunner", "sHandler"},
    };

    private TestHost() {
    }

    /** Drops the state an earlier test left in this class loader, and points the app log at the logcat file. */
    public static void reset() throws Exception {
        // An earlier run's capture threads would otherwise go on against the new singletons.
        if (JalvibexInternal.getLaunched()) {
            JalvibexInternal.stop();
            idle(200);
        }
        // As after a process restart: ScreenCapture's thread would run a stale frame task against
        // the fresh singletons.
        Object capture = field("app.capture.ScreenCapture", "instance").get(null);
        if (capture != null) {
            Field handler = capture.getClass().getDeclaredField("handler");
            handler.setAccessible(true);
            Looper looper = ((android.os.Handler) handler.get(capture)).getLooper();
            looper.quitSafely();
            looper.getThread().join(2000);
        }
        // Its timer tasks (the resource monitor) would write into the next run's log.
        Object core = field("com.jalvibex.library.JalvibexCore", "instance").get(null);
        if (core != null) {
            ((JalvibexCore) core).getTimerExecutor().shutdownNow();
        }
        // Its logcat, left running by a stop that came while recording was starting, would feed the next run's log.
        Object capturer = field("logcapture.LogCapturer", "sInstance").get(null);
        if (capturer != null) {
            ((LogCapturer) capturer).stop();
        }
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        for (String[] s : SINGLETONS) {
            Field f = field(s[0], s[1]);
            if (f.getType() == android.os.Handler.class && f.get(null) != null) {
                ((android.os.Handler) f.get(null)).getLooper().quitSafely();
            }
            f.set(null, null);
        }
        // Names registered as sensitive would be redacted from the next tests' reports.
        ((Set<?>) field("session.SensitiveData", "sValues").get(null)).clear();
        File log = new File(System.getenv("JALVIBEX_LOGCAT_FILE"));
        ShadowLog.stream = new PrintStream(new FileOutputStream(log, false), true);
    }

    private static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static File received;

    public static ReportServer startServer() throws Exception {
        received = Files.createTempDirectory("received").toFile();
        return ReportServer.start(received);
    }

    /** The reports the server stand-in stored, oldest first. */
    public static List<JSONObject> reports() throws Exception {
        List<JSONObject> reports = new ArrayList<>();
        File[] dirs = received.listFiles(f -> new File(f, "report.json").isFile());
        Arrays.sort(dirs);
        for (File dir : dirs) {
            reports.add(new JSONObject(new String(Files.readAllBytes(new File(dir, "report.json").toPath()), StandardCharsets.UTF_8)));
        }
        return reports;
    }

    /** A file the server stored for this report, as text. */
    public static String file(JSONObject report, String name) throws Exception {
        return new String(Files.readAllBytes(new File(received, report.getString("report_id") + "/files/" + name).toPath()), StandardCharsets.UTF_8);
    }

    /** The device's carrier, and a Wi-Fi network it is on, with the permissions to read them. */
    public static void setCarrierAndWifi(String carrier, String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName(carrier);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** Lets the main looper's clock run for ms while the background runner works off its queue. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shadowOf(BackgroundRunner.getHandler().getLooper()).idle();
        }
    }

    /** Runs time on until the condition holds; false after timeoutMs of real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
