/*
 * Static state shared between a Unity host and the library. The host sets the V4 frame size,
 * pushes named trace values stamped with the current time, and registers a listener that
 * onRecordingStarted notifies. The fields are volatile or concurrent because host and library
 * threads touch them without locks.
 */
package com.jalvibex.library;

import androidx.annotation.Nullable;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import utils.Logger;

/**
 * Bridge to a Unity host. The host (C#) calls these static methods and implements Listener through
 * AndroidJavaProxy, so nothing here refers to Unity classes.
 */
public final class JalvibexUnityAdapter {

    public interface Listener {
        void onRecordingStarted(boolean startedVideo);
    }

    private static final String TAG = JalvibexUnityAdapter.class.getSimpleName();

    private static volatile int sFrameWidth;
    private static volatile int sFrameHeight;
    private static volatile Listener sListener;
    // Read on the logger's thread at every trace merge, written by the host.
    private static final ConcurrentHashMap<String, TraceEvent> sTraces = new ConcurrentHashMap<>();

    private JalvibexUnityAdapter() {
    }

    /** The frame size VideoMode V4 forces; must be set before launch, which reads it. */
    public static void setFrameSize(int width, int height) {
        sFrameWidth = width;
        sFrameHeight = height;
    }

    public static int getFrameWidth() {
        return sFrameWidth;
    }

    public static int getFrameHeight() {
        return sFrameHeight;
    }

    public static void setTrace(String name, Object value) {
        if (name != null) {
            // A later call with the same name replaces the earlier trace, and a null name is
            // ignored.
            sTraces.put(name, new TraceEvent(System.currentTimeMillis()).withValue(value));
        }
    }

    /** A copy of the host's traces, or null when it has pushed none. */
    @Nullable
    public static HashMap<String, TraceEvent> getEventsState() {
        // The copy is a snapshot: later host writes do not change a map already handed out.
        return sTraces.isEmpty() ? null : new HashMap<>(sTraces);
    }

    public static void setListener(@Nullable Listener listener) {
        sListener = listener;
    }

    /** Called on the capture-listener thread after each (re)start. */
    public static void onRecordingStarted(boolean startedVideo) {
        // Read once into a local, so a concurrent setListener(null) cannot clear it between the
        // check and the call.
        Listener listener = sListener;
        if (listener != null) {
            try {
                listener.onRecordingStarted(startedVideo);
            } catch (RuntimeException e) {
                Logger.error(TAG, "Unity listener failed", e);
            }
        }
    }
}
