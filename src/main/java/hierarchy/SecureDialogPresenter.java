/*
 * Builds a JSON tree of an activity's view hierarchy on the main thread and records it through the
 * core logger as a trace, optionally with app-supplied extra data. captureAndRun schedules the
 * work on a main-looper Handler; the task checks the activity is still alive, walks the decor view
 * recursively with describe, merges the extra data under "additional_data", then logs the JSON
 * string. The completion callback always moves to BackgroundRunner, from the task's finally block
 * or at once if posting fails.
 */
package hierarchy;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import utils.BackgroundRunner;
import utils.Logger;

/**
 * Captures the view hierarchy of an activity as JSON and records it as the "view_hierarchy" trace,
 * so the next report's event log carries it. No text is recorded: secure views cannot be told
 * apart here.
 */
public final class SecureDialogPresenter {

    private static final String TAG = SecureDialogPresenter.class.getSimpleName();
    private static final String TRACE_NAME = "view_hierarchy";

    private static final class Holder {
        /**
         * Holder class initialization creates the instance on the first getInstance call, and the
         * JVM's class initialization makes that happen only once.
         */
        static final SecureDialogPresenter INSTANCE = new SecureDialogPresenter();
    }

    /**
     * Bound to the main looper because views are read on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private SecureDialogPresenter() {
    }

    public static SecureDialogPresenter getInstance() {
        return Holder.INSTANCE;
    }

    public void capture(@NonNull Activity activity, @Nullable AdditionalDataCapture additionalDataCapture) {
        // No callback and no delay: the capture is just posted to the main thread.
        captureAndRun(activity, additionalDataCapture, null, 0L);
    }

    /**
     * Posts the capture to the main thread and returns at once: the caller may hold the recorder's
     * state lock, which the main thread also takes. onComplete then runs exactly once on the
     * BackgroundRunner, whatever happened.
     */
    public void captureAndRun(@NonNull final Activity activity, @Nullable final AdditionalDataCapture additionalDataCapture,
                              @Nullable final Runnable onComplete, long delayMillis) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // A finishing or destroyed activity is skipped silently, but onComplete still
                    // runs from finally.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        JSONObject root = describe(activity.getWindow().getDecorView());
                        if (additionalDataCapture != null) {
                            // Extra-data failures are caught separately, so the hierarchy is still
                            // recorded without that data.
                            try {
                                Map<String, Object> data = additionalDataCapture.captureAdditionalData(activity);
                                if (data != null) {
                                    root.put("additional_data", new JSONObject(data));
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, "AdditionalDataCapture failed", e);
                            }
                        }
                        JalvibexCore.getInstance().getLogger().trace(TRACE_NAME,
                                new TraceEvent(System.currentTimeMillis()).withValue(root.toString()));
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "View hierarchy capture failed", e);
                } finally {
                    if (onComplete != null) {
                        BackgroundRunner.post(onComplete);
                    }
                }
            }
        };
        // postDelayed returns false when the main looper is quitting; the task then never runs, so
        // onComplete is posted here instead and still runs once.
        if (!mMainHandler.postDelayed(task, delayMillis) && onComplete != null) {
            BackgroundRunner.post(onComplete);
        }
    }

    /**
     * Recurses once per child, so stack depth follows the hierarchy depth; a JSONException
     * anywhere aborts the whole capture into the task's catch.
     */
    private static JSONObject describe(View view) throws JSONException {
        int[] location = new int[2];
        // The location is in screen coordinates, so x and y include the window's offset on screen
        // rather than the position within the parent.
        view.getLocationOnScreen(location);
        JSONObject node = new JSONObject()
                .put("class", view.getClass().getName())
                .put("x", location[0])
                .put("y", location[1])
                .put("width", view.getWidth())
                .put("height", view.getHeight())
                .put("visibility", view.getVisibility())
                .put("alpha", view.getAlpha());
        // Only views with an assigned id are looked up; views with NO_ID get no "id" key.
        if (view.getId() != View.NO_ID) {
            try {
                node.put("id", view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
                // Generated ids have no name.
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            JSONArray children = new JSONArray();
            for (int i = 0; i < group.getChildCount(); i++) {
                children.put(describe(group.getChildAt(i)));
            }
            node.put("children", children);
        }
        return node;
    }
}
