/*
 * Keeps the feedback state and turns each submitted message into a report. addFeedback stores the
 * message as the latest trace event, posts a report job without video to the background runner
 * when a screenshot store is set, and posts the listener call to the main thread. getEventsState
 * exposes the stored event under "feedback". The fields are volatile and are copied into locals
 * before use, because setters and callers may run on different threads.
 */
package trace;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.resourcestore.ScreenshotStore;
import com.jalvibex.library.send.ReportSender;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

import tracking.TraceEventSource;
import utils.BackgroundRunner;

/**
 * Holds the feedback state: the greeting the feedback screen shows, the listener told about new
 * messages, and the last message, which shows up in the session's traces.
 */
public class TraceRecorder implements TraceEventSource {

    /**
     * Passed into the report bundle and used as the issue source name.
     */
    private static final String FEEDBACK = "Feedback";

    private volatile ScreenshotStore mScreenshotStore;
    private volatile OnNewFeedbackListener mListener;
    private volatile String mGreeting;
    private volatile TraceEvent mLastFeedback;

    public TraceRecorder() {
    }

    public void setScreenshotStore(@NonNull ScreenshotStore store) {
        mScreenshotStore = store;
    }

    public void setOnNewFeedbackListener(@Nullable OnNewFeedbackListener listener) {
        mListener = listener;
    }

    public void setDefaultGreeting(@Nullable String greeting) {
        mGreeting = greeting;
    }

    /** Null means the screen shows its built-in greeting. */
    @Nullable
    public String getDefaultGreeting() {
        return mGreeting;
    }

    /**
     * Records the message, sends it as a report without video (the path native crashes take
     * without a screenshot, which neither stops nor restarts recording), and tells the listener.
     */
    public void addFeedback(@NonNull final String message) {
        // Stored before anything is sent, so the trace holds the message even when no store or
        // listener is set.
        mLastFeedback = new TraceEvent(System.currentTimeMillis()).withValue(message);

        // Read once into a local so that a concurrent setScreenshotStore cannot swap the store
        // between the null check and the background job.
        final ScreenshotStore store = mScreenshotStore;
        if (store != null) {
            final JalvibexCore core = JalvibexCore.getInstance();
            final SendBundleInfo info = new SendBundleInfo(core.getNoVideoReason(), FEEDBACK, message, null);
            info.Type = IssueType.Bug;
            info.Email = core.getUserEmail();
            info.IssueSource = new CreateIssueRequest.Source(FEEDBACK);
            // An empty video info, matching the no-video reason passed to the bundle.
            info.VideoInfo = new CompositeVideoInfo();
            // Disk and network work stays off the main thread.
            BackgroundRunner.post(new Runnable() {
                @Override
                public void run() {
                    // The frame buffer id is read when the job runs, not when the feedback was
                    // added.
                    final int frameBufferId = store.getFrameBufferId();
                    core.getLogger().flush();
                    ReportSender.getInstance().send(info, frameBufferId);
                }
            });
        }

        final OnNewFeedbackListener listener = mListener;
        if (listener != null) {
            // The listener always runs on the main thread, whichever thread called addFeedback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onNewFeedback(message);
                }
            });
        }
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        TraceEvent last = mLastFeedback;
        // Stays null until the first feedback, so no "feedback" key is reported before then.
        if (last == null) {
            return null;
        }
        HashMap<String, TraceEvent> state = new HashMap<>();
        state.put("feedback", last);
        return state;
    }

    // Feedback does not follow recording.
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
