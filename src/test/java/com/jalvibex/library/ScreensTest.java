/*
 * Robolectric tests of the report screen (SendBundleActivity), the screenshot editor and the
 * feedback screen, and of what opens them: direct calls, shaking, a notification tap, or a send
 * with no screen when activities cannot start. setUp resets TestHost, starts a server, registers
 * an accelerometer and collects lifecycle events in order. launch starts the library and an app
 * activity, then waits for the notification that shows recording runs. open takes the intent the
 * library started and brings that screen up over the app activity in the platform's
 * pause/create/stop order, and leave reverses it. Results are read from the server's stored
 * reports.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.ScreenshotStore;
import com.jalvibex.library.send.OnChangeReportFieldsListener;
import com.jalvibex.library.send.ReportFields;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.jalvibex.library.send.SendBundleActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.ReportServer;

/** The report, screenshot-editor and feedback screens and what opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Lifecycle events in arrival order; tests check the tail or membership.
     */
    private final List<Object> events = new ArrayList<>();
    private ReportServer server;
    private Application app;
    private SensorManager sensors;
    private NotificationManager notifications;
    /**
     * Changed before launch to swap the app activity, as the direct-send test does with
     * NoStartActivity.
     */
    private Class<? extends Activity> appType = Activity.class;
    /**
     * The app activity that open pauses and stops and leave brings back.
     */
    private ActivityController<? extends Activity> appActivity;

    /** An app activity from which no other activity can be started. */
    public static class NoStartActivity extends Activity {
        @Override
        public void startActivity(Intent intent) {
            // Every attempt to start a screen from this activity fails, so the library has to act
            // without one.
            throw new ActivityNotFoundException();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        sensors = app.getSystemService(SensorManager.class);
        // The accelerometer the host supplies.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Registered before launch so events from startup onward are collected.
        JalvibexInternal.setLifecycleEventsListener(events::add);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Options are alternating key/value pairs added after ServerUrl; an odd count or a non-String
     * key fails.
     */
    private void launch(Object... options) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ServerUrl", server.getUrl());
        for (int i = 0; i < options.length; i += 2) map.put((String) options[i], options[i + 1]);
        JalvibexInternal.launch(app, "screens-token", map);
        // Kept so open and leave can drive the app activity's lifecycle.
        appActivity = Robolectric.buildActivity(appType).setup();
        // Recording runs once the notification is up.
        assertTrue(TestHost.waitFor(() -> notified(), 10000));
    }

    /** The activity the library asked to start, brought up over the app's activity. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // A one-element array lets the lambda store the intent it polls, since it cannot assign a
        // local variable.
        Intent[] next = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        // Fails if the library started some other activity first.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // Pause before the new screen is created and stop after it is set up, in the order the
        // platform uses when one activity covers another.
        appActivity.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, next[0]).setup();
        appActivity.stop();
        return screen;
    }

    /** The finished screen goes and the app's activity comes back. */
    private void leave(ActivityController<?> screen) {
        screen.pause();
        // The app activity restarts and resumes before the screen is stopped and destroyed,
        // matching the platform's order on return.
        appActivity.restart().resume();
        screen.stop().destroy();
        // Lets the library react to the app activity coming back, for example by restoring the
        // notification.
        TestHost.idle(1000);
    }

    /** The screen's view with this id. */
    private static <T extends View> T find(ActivityController<?> screen, int id) {
        // The return type is inferred at the call site, so asking for the wrong view type fails
        // with ClassCastException in the caller.
        return screen.get().findViewById(id);
    }

    private static EditText field(ActivityController<?> screen, int id) {
        return find(screen, id);
    }

    private static void click(ActivityController<?> screen, int id) {
        find(screen, id).performClick();
        // A short idle lets work posted by the click run before the test continues.
        TestHost.idle(200);
    }

    /** The first report the stand-in stored. */
    private static JSONObject report() throws Exception {
        // Waits up to 20 s for any received directory holding a report.json file, then returns the
        // first report.
        assertTrue(TestHost.waitFor(() -> TestHost.received.listFiles(f -> new File(f, "report.json").isFile()).length > 0, 20000));
        return TestHost.reports().get(0);
    }

    private boolean notified() {
        return !shadowOf(notifications).getAllNotifications().isEmpty();
    }

    /** Half a second of strong acceleration. */
    private void shake() {
        // Ten events 50 ms apart by timestamp (50,000,000 ns steps, 0 to 450 ms), each 20 on every
        // axis, a total of about 34.6.
        for (long t = 0; t < 10; t++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setTimestamp(t * 50_000_000L).setValues(new float[]{20, 20, 20}).build());
        }
    }

    @Test
    public void reportDialogOpensWithValuesAndSendsTypedBug() throws Exception {
        // These options make the labels field and the priority spinner visible.
        launch("ReportLabelsEnabled", true, "JalvibexReportPrioritySelector", true);
        JalvibexInternal.showReportDialog("Checkout broken", "Total is 0", IssueSeverity.Low, new ArrayList<>(List.of("ui", "cart")));
        ActivityController<SendBundleActivity> screen = open(SendBundleActivity.class);
        // Recording stops before the screen appears, so the event list ends with Stopped then
        // BeforeReportShown.
        assertTrue(events.toString().endsWith("Stopped, BeforeReportShown]"));
        // Labels passed to showReportDialog are shown joined by ", ".
        assertEquals("ui, cart", field(screen, R.id.jalvibex_labels).getText().toString());
        field(screen, R.id.jalvibex_labels).setText("ui, checkout");
        assertEquals("Total is 0", field(screen, R.id.jalvibex_description).getText().toString());
        field(screen, R.id.jalvibex_description).setText("Total is 0 for three items");
        Spinner priority = find(screen, R.id.jalvibex_priority);
        assertEquals(IssueSeverity.Low, priority.getSelectedItem());
        // Spinner positions follow IssueSeverity ordinals, so selecting Blocker's ordinal picks
        // Blocker.
        priority.setSelection(IssueSeverity.Blocker.ordinal());
        click(screen, R.id.jalvibex_send);
        JSONObject r = report();
        // One assertion on all sent fields; the edited label text "ui, checkout" is split back
        // into a JSON array.
        assertEquals("Bug Checkout broken|Total is 0 for three items|Blocker [\"ui\",\"checkout\"]", r.get("type") + " "
                + r.get("summary") + "|" + r.get("description") + "|" + r.get("severity") + " " + r.get("labels"));
        // After sending, recording starts again.
        assertEquals(LifecycleEventTypes.Started, events.get(events.size() - 1));
    }

    @Test
    public void cancelAndBackDiscardAndRestart() throws Exception {
        launch();
        // Round 0 leaves by the cancel button and round 1 by back press; both must discard the
        // frame buffer and restart recording.
        for (int i = 0; i < 2; i++) {
            JalvibexInternal.showReportDialog();
            ActivityController<SendBundleActivity> screen = open(SendBundleActivity.class);
            EditText summary = field(screen, R.id.jalvibex_summary);
            // Without preset values the summary is empty and shows only its hint.
            assertEquals("|Summary", summary.getText() + "|" + summary.getHint());
            // Labels and priority stay hidden when their options are not set.
            assertEquals(View.GONE, find(screen, R.id.jalvibex_labels).getVisibility());
            assertEquals(View.GONE, find(screen, R.id.jalvibex_priority).getVisibility());
            ScreenshotStore store = JalvibexCore.getInstance().getScreenshotStore();
            // The current frame buffer's directory, taken while the screen is open, so the discard
            // can be checked.
            File buffer = store.getFrameBufferDir(store.getFrameBufferId());
            assertTrue(buffer.exists());
            if (i == 0) click(screen, R.id.jalvibex_cancel);
            else screen.get().onBackPressed();
            assertFalse(buffer.exists());
            assertEquals(LifecycleEventTypes.Started, events.get(events.size() - 1));
            leave(screen);
        }
        TestHost.idle(1000);
        // Neither way of leaving sends anything.
        assertEquals(0, TestHost.received.list().length);
    }

    @Test
    public void requiredFieldsRefuseEmptyOnes() throws Exception {
        launch("ReportSummaryRequired", true, "ReportDescriptionRequired", true,
                "ReportEmailRequired", true, "ReportLabelsEnabled", true, "ReportLabelsRequired", true);
        JalvibexInternal.showReportDialog();
        ActivityController<SendBundleActivity> screen = open(SendBundleActivity.class);
        // With every field required and empty, one send marks all four with "Required".
        click(screen, R.id.jalvibex_send);
        for (int id : new int[]{R.id.jalvibex_summary, R.id.jalvibex_description, R.id.jalvibex_email, R.id.jalvibex_labels}) {
            assertEquals("Required", "" + field(screen, id).getError());
        }
        // A non-empty email must also be well formed.
        field(screen, R.id.jalvibex_email).setText("not an email");
        click(screen, R.id.jalvibex_send);
        assertEquals("Enter a valid email", "" + field(screen, R.id.jalvibex_email).getError());
        // A failed check keeps the screen open.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void fieldsFilterChangesShownAndSent() throws Exception {
        launch();
        // The filter runs twice. Before the screen is shown, its summary and severity replace what
        // is shown. After the report is created, it appends to what was typed.
        JalvibexInternal.setReportFieldsFilter(new ReportFieldsFilter() {
            public void addFieldsBeforeReportCreated(ReportFields f, OnChangeReportFieldsListener l) {
                l.onChanged(new ReportFields("From the filter", f.getDescription(), f.getLabels(), IssueSeverity.Low));
            }

            public void changeFieldsAfterReportCreated(ReportFields f, OnChangeReportFieldsListener l) {
                l.onChanged(new ReportFields(f.getSummary(), f.getDescription() + " (checked)", f.getLabels(), f.getSeverity()));
            }
        });
        JalvibexInternal.showReportDialog();
        ActivityController<SendBundleActivity> screen = open(SendBundleActivity.class);
        assertEquals("From the filter", field(screen, R.id.jalvibex_summary).getText().toString());
        field(screen, R.id.jalvibex_description).setText("typed");
        click(screen, R.id.jalvibex_send);
        JSONObject r = report();
        assertEquals("From the filter", r.getString("summary"));
        // "typed" comes from the user and " (checked)" from the after-creation hook.
        assertEquals("typed (checked)", r.getString("description"));
        assertEquals("Low", r.getString("severity"));
    }

    @Test
    public void shakeOpensTheReportScreen() throws Exception {
        launch("ShakeToReport", true);
        shake();
        // open fails unless the shake started the report screen.
        open(SendBundleActivity.class);
        assertTrue(events.contains(LifecycleEventTypes.BeforeReportShown));
    }

    @Test
    public void shakeOffOpensNothing() throws Exception {
        launch("ShakeToReport", false);
        shake();
        TestHost.idle(1000);
        // With shaking off, no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationWhileStartedTapOpensReport() throws Exception {
        launch("NotificationBarTrigger", true);
        // The content intent the notification would fire; building the screen from it stands in
        // for a user's tap.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        appActivity.pause();
        ActivityController<SendBundleActivity> screen = Robolectric.buildActivity(SendBundleActivity.class, tap).setup();
        appActivity.stop();
        // While the report screen is open, recording is stopped and the notification removed.
        assertTrue(events.contains(LifecycleEventTypes.Stopped));
        assertFalse(notified());
        click(screen, R.id.jalvibex_cancel);
        leave(screen);
        // The notification comes back once the app activity returns, and goes again when the app
        // activity stops.
        assertTrue(TestHost.waitFor(() -> notified(), 5000));
        appActivity.pause().stop();
        assertFalse(notified());
    }

    @Test
    public void sentDirectlyWhenScreenCannotStart() throws Exception {
        appType = NoStartActivity.class;
        // launch uses appType, so the app activity here refuses every start.
        launch();
        JalvibexInternal.showReportDialog();
        JSONObject r = report();
        assertEquals("Bug", r.getString("type"));
        assertEquals("Medium", r.getString("severity"));
        // With no screen, the report is sent with defaults and a toast says so.
        assertEquals("Sending the report…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedScreenshotIsSent() throws Exception {
        launch();
        // The report screen shows a screenshot once capture has a frame.
        assertTrue(TestHost.waitFor(() -> JalvibexCore.getInstance().getResourceStore().hasLastFrame(), 15000));
        JalvibexInternal.showReportDialog();
        ActivityController<SendBundleActivity> screen = open(SendBundleActivity.class);
        find(screen, R.id.jalvibex_screenshot).performClick();
        // Tapping the screenshot starts the editor for a result; its intent opens the editor here.
        Intent edit = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        ActivityController<EditScreenshotActivity> editor = Robolectric.buildActivity(EditScreenshotActivity.class, edit).setup();
        View canvas = find(editor, R.id.jalvibex_canvas);
        // A drag from the left edge to the right edge across the middle height draws a stroke
        // through the centre pixel.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, canvas.getHeight() / 2f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, canvas.getWidth(), canvas.getHeight() / 2f, 0));
        click(editor, R.id.jalvibex_done);
        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        // The editor's result is handed to the report screen by hand, since the test drives both
        // activities itself.
        shadowOf(screen.get()).receiveResult(edit, Activity.RESULT_OK, null);
        click(screen, R.id.jalvibex_send);
        JSONObject r = report();
        assertTrue(r.getJSONObject("screenshot").getBoolean("edited"));
        // Stored files live at <received>/<report_id>/files/; the centre pixel lies on the drawn
        // stroke and must be red.
        Bitmap sent = BitmapFactory.decodeFile(TestHost.received + "/" + r.getString("report_id") + "/files/screenshot.png");
        assertEquals(Color.RED, sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2));
    }

    @Test
    public void feedbackGreetsSendsTellsListenerAndResumes() throws Exception {
        List<String> heard = new ArrayList<>();
        // Greeting and listener are set before launch, and the screen is expected to use them.
        JalvibexInternal.setDefaultFeedbackGreeting("Hi tester, how is it going?");
        JalvibexInternal.setOnNewFeedbackListener(heard::add);
        launch();
        JalvibexInternal.showFeedbackActivity(appActivity.get());
        assertTrue(events.contains(LifecycleEventTypes.BeforeFeedbackShown));
        ActivityController<FeedbackActivity> screen = open(FeedbackActivity.class);
        assertEquals("Hi tester, how is it going?", ((TextView) find(screen, R.id.jalvibex_greeting)).getText().toString());
        // The notification is hidden while feedback is open.
        assertFalse(notified());
        field(screen, R.id.jalvibex_message).setText("Love the new checkout");
        click(screen, R.id.jalvibex_send);
        // By the time the send click and its idle are done, the listener has already received the
        // message.
        assertEquals(List.of("Love the new checkout"), heard);
        assertEquals("Love the new checkout", report().getString("description"));
        leave(screen);
        // Leaving feedback restores the notification, so recording has resumed.
        assertTrue(TestHost.waitFor(() -> notified(), 5000));
    }
}
