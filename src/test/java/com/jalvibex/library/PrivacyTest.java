/*
 * Robolectric tests that launch the library against a local report server and check its privacy
 * controls. Registered views, fragments, web views, layout resources, screen rectangles and
 * password fields must come out black in the recorded frame while their neighbours stay red.
 * Secure activities must not be captured or start V2's projection service, device and network
 * names must be redacted from uploads, and view-hierarchy traces must follow their option. Each
 * test gets fresh TestHost state and a new server from setUp, launches through JalvibexInternal
 * with options merged into a map, then polls JalvibexCore's latest screenshot or the stored report
 * until the expected state appears or a timeout fails the assertion.
 */
package com.jalvibex.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.VideoMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    /**
     * Empty activity whose only distinguishing trait is its class name, which the tests register
     * as secure.
     */
    public static class SecureActivity extends Activity {
    }

    /**
     * Its window carries FLAG_SECURE, so it exercises the flag check rather than the list of
     * secure names.
     */
    public static class FlagSecureActivity extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            // Before super.onCreate: capture starts from onActivityCreated, on another thread.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            super.onCreate(state);
        }
    }

    /**
     * Set in setUp and stopped in tearDown; its URL is passed as the ServerUrl option of every
     * launch.
     */
    private ReportServer server;
    /**
     * Set by showIn and read by add and the tests; JUnit builds a new instance per test, so
     * nothing carries over between tests.
     */
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() throws Exception {
        // TestHost state is static and shared by all tests, so it is cleared before the new server
        // starts.
        TestHost.reset();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Options come as alternating key and value pairs, so launch("VideoMode", VideoMode.V2) adds
     * one entry besides ServerUrl. A key given twice keeps the later value, and a ServerUrl pair
     * would override the server's own.
     */
    private void launch(Object... options) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ServerUrl", server.getUrl());
        for (int i = 0; i < options.length; i += 2) map.put((String) options[i], options[i + 1]);
        // Launches on the application rather than an activity, with a fixed token.
        JalvibexInternal.launch(RuntimeEnvironment.getApplication(), "token", map);
    }

    // Launches and shows an activity holding a vertical layout.
    private void show(Object... options) throws Exception {
        launch(options);
        // setup() drives the activity through create, start and resume, so it is in front when the
        // layout is set.
        showIn(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private void showIn(Activity a) {
        activity = a;
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout);
    }

    /**
     * The red background means an unmasked view is never all black. The fixed 100x60 size keeps
     * every target above the 5-pixel minimum that assertFrame accepts.
     */
    private <V extends View> V add(V v) {
        v.setBackgroundColor(Color.RED);
        layout.addView(v, new LinearLayout.LayoutParams(100, 60));
        return v;
    }

    // The first report the stand-in stored.
    private static JSONObject report() throws Exception {
        // Polls for up to 15 s until the first entry that listFiles returns has a report.json
        // file.
        assertTrue(TestHost.waitFor(() -> {
            File[] dirs = TestHost.received.listFiles();
            return dirs.length > 0 && new File(dirs[0], "report.json").isFile();
        }, 15000));
        return TestHost.reports().get(0);
    }

    /**
     * Uses screen coordinates because the frame is screen-sized. For example, a 100x60 view at
     * (0,56) gives Rect(0,56,100,116).
     */
    private static Rect onScreen(View v) {
        int[] p = new int[2];
        v.getLocationOnScreen(p);
        return new Rect(p[0], p[1], p[0] + v.getWidth(), p[1] + v.getHeight());
    }

    // Runs time on until the recorded frame (screen-sized here) shows every target, a View or a screen
    // Rect, all black, or none of them all black.
    private static void assertFrame(boolean black, Object... targets) throws Exception {
        // Frames are produced asynchronously, so this polls for up to 8 s. A null screenshot means
        // no frame yet and counts as a miss.
        boolean ok = TestHost.waitFor(() -> {
            Bitmap frame = JalvibexCore.getInstance().getScreenshot();
            if (frame == null) return false;
            for (Object t : targets) {
                Rect r = t instanceof Rect ? (Rect) t : onScreen((View) t);
                // A target under 5 pixels on either side is treated as not yet laid out and never
                // passes. One mismatched target fails the whole attempt, and the poll tries again.
                if (r.width() < 5 || r.height() < 5 || allBlack(frame, r) != black) return false;
            }
            return true;
        }, 8000);
        // The message names the state that was found, for example "not black: [...]" when black
        // was expected.
        assertTrue((black ? "not black: " : "black: ") + Arrays.toString(targets), ok);
    }

    /**
     * Samples every third pixel and skips a 2-pixel margin inside each edge. For a 100x60 rect at
     * the origin it checks x = 2, 5, … 97 and y = 2, 5, … 56.
     */
    private static boolean allBlack(Bitmap frame, Rect r) {
        for (int y = r.top + 2; y < r.bottom - 2; y += 3)
            for (int x = r.left + 2; x < r.right - 2; x += 3)
                if (frame.getPixel(x, y) != Color.BLACK) return false;
        return true;
    }

    @Test
    public void secureViewIsBlackUntilRemoved() throws Exception {
        show();
        View plain = add(new View(activity));
        View secret = add(new View(activity));
        // Only secret is registered; plain checks that the mask stays limited to the registered
        // view.
        JalvibexInternal.addSecureView(secret);
        assertFrame(true, secret);
        assertFrame(false, plain);
        // After removal the same view must show red again, so the mask does not linger.
        JalvibexInternal.removeSecureView(secret);
        assertFrame(false, secret);
    }

    // The fragment view (a TextView in a red box) is masked, the view beside it is not.
    @Test
    public void secureFragmentIsBlack() throws Exception {
        launch();
        // A FragmentActivity supplies the support FragmentManager that the fragment transaction
        // needs.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        showIn(host);
        View plain = add(new View(host));
        FrameLayout box = add(new FrameLayout(host));
        // The container needs an id for the add transaction to target.
        box.setId(View.generateViewId());
        Fragment fragment = new Fragment(android.R.layout.simple_list_item_1);
        // commitNow creates the fragment's view synchronously, so addSecureView and requireView
        // find it.
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), fragment).commitNow();
        // The fragment is registered together with its host, not by its view.
        JalvibexInternal.addSecureView(fragment, host);
        assertFrame(true, fragment.requireView());
        assertFrame(false, plain);
    }

    @Test
    public void secureWebViewAndLayoutViews() throws Exception {
        show();
        WebView web = add(new WebView(activity) {
            // Robolectric's WebView provider drops the frame; Chromium's passes it on like this.
            @Override
            protected boolean setFrame(int l, int t, int r, int b) {
                return new PrivateAccess().super_setFrame(l, t, r, b);
            }
        });
        // Attaching to layout adds text1 and text2, which are then found through the activity.
        LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, layout, true);
        View text1 = activity.findViewById(android.R.id.text1), text2 = activity.findViewById(android.R.id.text2);
        text1.setBackgroundColor(Color.RED);
        text2.setBackgroundColor(Color.RED);
        // Baseline: nothing is masked before registration, so the later black result comes from
        // the calls below.
        assertFrame(false, web, text1, text2);
        JalvibexInternal.addSecureWebView(web);
        // Registers every view of that layout resource within the activity; the call is expected
        // to return true.
        assertTrue(JalvibexInternal.addSecureViews(android.R.layout.simple_list_item_2, activity));
        assertFrame(true, web, text1, text2);
    }

    @Test
    public void secureRectanglesAreMaskedListedAndRemoved() throws Exception {
        show();
        // Two adjacent 100x60 bands: a ends at y=116, where b starts.
        Rect a = new Rect(0, 56, 100, 116), b = new Rect(0, 116, 100, 176);
        JalvibexInternal.addSecureRectangle(a);
        JalvibexInternal.addSecureRectangle(b);
        assertEquals(Arrays.asList(a, b), JalvibexInternal.getAllSecureRectangles());
        assertFrame(true, a, b);
        // Removing a copy of a shows that removal matches by equal coordinates, not by identity.
        JalvibexInternal.removeSecureRectangle(new Rect(a));
        assertEquals(Collections.singletonList(b), JalvibexInternal.getAllSecureRectangles());
        assertFrame(false, a);
        assertFrame(true, b);
        // Replaces the whole list, so b is dropped and a is masked again.
        JalvibexInternal.setSecureRectsInternal(Collections.singletonList(a));
        assertEquals(Collections.singletonList(a), JalvibexInternal.getAllSecureRectangles());
        assertFrame(true, a);
        assertFrame(false, b);
        JalvibexInternal.removeAllSecureRectangles();
        assertTrue(JalvibexInternal.getAllSecureRectangles().isEmpty());
        assertFrame(false, a);
    }

    @Test
    public void secureActivityIsNotRecorded() throws Exception {
        launch();
        String name = SecureActivity.class.getName();
        // Registered by full class name before the activity is built, so its first frame is
        // already covered.
        JalvibexInternal.addSecureActivity(name);
        assertTrue(JalvibexInternal.isSecureActivity(name));
        Robolectric.buildActivity(SecureActivity.class).setup();
        // After 2 s of idling there is still no screenshot, because only the secure activity has
        // been shown.
        TestHost.idle(2000);
        assertNull(JalvibexCore.getInstance().getScreenshot());
        JalvibexInternal.removeSecureActivity(name);
        assertFalse(JalvibexInternal.isSecureActivity(name));
        // Once unregistered, a frame must appear from the same activity within 5 s.
        assertTrue(TestHost.waitFor(() -> JalvibexCore.getInstance().getScreenshot() != null, 5000));
    }

    // V2 starts its projection service on the first activity that is neither named secure nor FLAG_SECURE.
    @Test
    public void v2DoesNotStartOnSecureActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted at install on a device.
        shadowOf(app).grantPermissions("android.permission.FOREGROUND_SERVICE", "android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION");
        launch("VideoMode", VideoMode.V2);
        // Only the simple name is registered here, unlike the full name used in
        // secureActivityIsNotRecorded; the test still expects no service for it.
        JalvibexInternal.addSecureActivity("SecureActivity");
        Robolectric.buildActivity(SecureActivity.class).setup();
        Robolectric.buildActivity(FlagSecureActivity.class).setup();
        TestHost.idle(500);
        // Neither the named activity nor the flagged one started a service.
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.idle(500);
        // The first plain activity starts exactly one service.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void deviceAndNetworkNamesAreRedacted() throws Exception {
        // The carrier "3" also appears as a word in the summary, so redaction must reach free text
        // as well as the hardware fields.
        TestHost.setCarrierAndWifi("3", "Cafe/Guest");
        launch("CaptureDeviceAndNetworkNames", false);
        JalvibexInternal.upload("3 on Cafe/Guest", "d", IssueSeverity.Low);
        // A name is replaced in string values only, where it stands as a name: the JSON stays valid.
        JSONObject report = report();
        assertEquals("<redacted> on <redacted>", report.getString("summary"));
        JSONObject hw = report.getJSONObject("environment").getJSONObject("hardware");
        assertEquals("<redacted>", hw.getString("name"));
        assertEquals("<redacted>", hw.getString("carrier"));
        assertEquals("<redacted>", hw.getString("network"));
        // Scans the whole report text, with JSON's escaped slashes undone, so the Wi-Fi name
        // cannot survive in any field.
        assertFalse(report.toString().replace("\\/", "/").contains("Cafe/Guest"));
    }

    // The view_hierarchy traces of the first report's events.
    private static int hierarchies() throws Exception {
        JSONArray traces = new JSONObject(TestHost.file(report(), "events.json")).getJSONArray("traces");
        int n = 0;
        for (int i = 0; i < traces.length(); i++) {
            JSONObject t = traces.getJSONObject(i);
            if (!"view_hierarchy".equals(t.getString("name"))) continue;
            n++;
            JSONObject root = new JSONObject(t.getString("value"));
            assertTrue(root.toString().contains("\"id\":\"text1\""));
            assertEquals("Activity", root.getJSONObject("additional_data").getString("screen"));
        }
        return n;
    }

    // One from captureViewHierarchy, one from the Reporting stop that the upload waits for.
    @Test
    public void viewHierarchyGoesWithTheNextReport() throws Exception {
        show();
        LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, layout, true);
        // Maps each activity to its simple class name, which gives "Activity" in every trace.
        JalvibexInternal.setAdditionalDataCapture(a -> Collections.singletonMap("screen", a.getClass().getSimpleName()));
        TestHost.idle(500);
        JalvibexInternal.captureViewHierarchy();
        JalvibexInternal.upload("s", "d", IssueSeverity.Low);
        assertEquals(2, hierarchies());
    }

    @Test
    public void noHierarchyWhenDisabled() throws Exception {
        // With ViewHierarchyEnabled false, neither the explicit capture nor the upload's own
        // capture yields a trace.
        show("ViewHierarchyEnabled", false);
        JalvibexInternal.captureViewHierarchy();
        JalvibexInternal.upload("s", "d", IssueSeverity.Low);
        assertEquals(0, hierarchies());
    }

    @Test
    public void checkHierarchyInternalSecuresPasswordsOfForegroundActivity() throws Exception {
        show();
        EditText password = add(new EditText(activity));
        // The password input type is what makes the hierarchy check mask this field.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertFrame(false, password);
        // The field is unmasked until the hierarchy check runs, which the assertion on the line
        // above proves.
        JalvibexInternal.checkHierarchyInternal();
        assertFrame(true, password);
    }
}
