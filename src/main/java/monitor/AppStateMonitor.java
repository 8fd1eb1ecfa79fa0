/*
 * Buffers events, log lines, trace values and video file spans in four capped in-memory lists,
 * plus the newest value per trace name, all guarded by the instance lock. Producers on any thread
 * call log, trace, addTrace, addEvent and the video methods; flush snapshots and empties the lists
 * under the lock, adds the provider's trace state, then merges everything outside the lock into
 * events.json in the current frame buffer directory. addTrace also forwards changed values to the
 * DataSource after releasing the lock. initialize clears the lists but keeps the latest trace
 * values.
 */
package monitor;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.resourcestore.ScreenshotStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import tracking.DataSource;
import tracking.TraceEventProvider;
import utils.Logger;

/**
 * The event log: events, log lines, trace changes and video files since the last flush, plus the
 * latest value of each trace. flush() writes them to the current frame buffer's events.json, which
 * a report carries. Called from many threads; the lists are guarded by this.
 */
public class AppStateMonitor {
    private static final String TAG = "AppStateMonitor";
    // Per list; the oldest entry is dropped, so a log-spamming app cannot exhaust memory.
    private static final int MAX_ENTRIES = 1000;
    /**
     * The constructor, flush and the events.json keys all iterate this array, so a new list must
     * be added here.
     */
    private static final String[] LISTS = {"events", "logs", "traces", "video_files"};

    public enum AppState { Foreground, Background }

    // Values of the "capture" trace.
    public enum State { Active, Paused }

    /**
     * Keys are fixed in the constructor, so mLists.get never returns null for a name in LISTS.
     */
    private final HashMap<String, ArrayList<JSONObject>> mLists = new HashMap<>();
    /**
     * Newest TraceEvent per name, used by addTrace to skip unchanged values and by flush for
     * trace_state; initialize does not clear it.
     */
    private final HashMap<String, TraceEvent> mLatest = new HashMap<>();
    private volatile DataSource mEventSource;
    private volatile TraceEventProvider mTraceProvider;
    /**
     * Set by setForced and consumed by onFragmentStarted, so only the first new encoder after it
     * starts a recording.
     */
    private boolean mForced;

    // Runs inside JalvibexCore's constructor: no JalvibexCore.getInstance() here.
    public AppStateMonitor() {
        for (String name : LISTS) mLists.put(name, new ArrayList<>());
    }

    // A new launch starts a new session; the provider and the source are set again by launch.
    public synchronized void initialize() {
        for (ArrayList<JSONObject> list : mLists.values()) list.clear();
        mForced = false;
    }

    public void log(String message) {
        log(message, JalvibexLogLevel.Info);
    }

    public void log(String message, JalvibexLogLevel level) {
        if (message == null || message.isEmpty()) return;
        // Low disk memory disables logs.
        if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) return;
        add("logs", obj("timestamp", System.currentTimeMillis(),
                "level", level == null ? JalvibexLogLevel.Info : level, "message", message));
    }

    // The app's traces are recorded but not forwarded: the event source casts internal values.
    public void trace(String name, TraceEvent event) {
        // Unlike addTrace, this records every call even when the value repeats.
        if (name == null || name.isEmpty() || event == null) return;
        record(name, event);
    }

    public void addTrace(String name, TraceEvent event) {
        synchronized (this) {
            // The library's traces are states, and "capture" comes with every encoded frame: only
            // changes are recorded, so they cannot crowd other traces out of the capped list.
            TraceEvent latest = mLatest.get(name);
            // Objects.equals also treats two null values as equal, so a repeated null is skipped
            // too.
            if (latest != null && Objects.equals(latest.value, event.value)) return;
            record(name, event);
        }
        // Forwarded outside the lock: the app-state handler takes JalvibexInternal's stateLock,
        // whose holder may be waiting for this lock in addVideoFile.
        DataSource source = mEventSource;
        if (source == null) return;
        source.onTraceUpdated(name, event.value);
        // The value must name an AppState constant exactly, e.g. "Background"; any other string
        // makes valueOf throw IllegalArgumentException to the caller.
        if ("app_state".equals(name) && event.value instanceof String) {
            source.onAppStateChanged(AppState.valueOf((String) event.value));
        }
    }

    /**
     * The lock is re-entrant, since addTrace already holds it when it calls record.
     */
    private synchronized void record(String name, TraceEvent event) {
        mLatest.put(name, event);
        add("traces", obj("timestamp", event.timestamp, "name", name, "value", event.value));
    }

    public void event(GeneralEvent event) {
        if (event != null && event.name != null && !event.name.isEmpty()) addEvent(event);
    }

    public void addEvent(GeneralEvent event) {
        add("events", obj("timestamp", event.timestamp, "name", event.name, "params", event.params));
    }

    public void addVideoFile(String fileName, long timestamp, boolean first) {
        addVideo(fileName, timestamp, first);
    }

    public synchronized void onFragmentStarted(String fileName, long timestamp, boolean newEncoder) {
        // restart() records no start event, so its first new encoder starts the new recording.
        boolean first = mForced && newEncoder;
        if (first) mForced = false;
        addVideo(fileName, timestamp, first);
    }

    // A first file starts a new recording; a known file name updates its entry.
    private synchronized void addVideo(String fileName, long start, boolean first) {
        ArrayList<JSONObject> files = mLists.get("video_files");
        // A new recording discards the previous recording's entries before the lookup, so a first
        // file always gets a fresh entry.
        if (first) files.clear();
        for (JSONObject file : files) {
            // A repeated file name only updates start and first; its end, if set, stays.
            if (fileName.equals(file.optString("file"))) {
                put(file, "start", start);
                put(file, "first", first);
                return;
            }
        }
        // The previous file ends where this one starts.
        onVideoStopped(start);
        add("video_files", obj("file", fileName, "start", start, "first", first));
    }

    public synchronized void onVideoStopped(long timestamp) {
        for (JSONObject file : mLists.get("video_files")) {
            // Entries that already have an end keep it, so repeated stops do not move it.
            if (!file.has("end")) put(file, "end", timestamp);
        }
    }

    public void setTraceProvider(TraceEventProvider provider) {
        mTraceProvider = provider;
    }

    public void setEventSource(DataSource source) {
        mEventSource = source;
    }

    public synchronized void setForced(boolean forced) {
        mForced = forced;
    }

    /**
     * Writes what was recorded since the last flush, and the trace state, into the current frame
     * buffer's events.json (merged with one left there), then empties the lists.
     */
    public void flush() {
        HashMap<String, TraceEvent> state = null;
        TraceEventProvider provider = mTraceProvider;
        try {
            // The sources may be changing during launch.
            if (provider != null) state = provider.getTraceEvents();
        } catch (Exception e) {
            Logger.error(TAG, "Failed to read the trace state", e);
        }
        HashMap<String, TraceEvent> traces;
        HashMap<String, ArrayList<JSONObject>> lists = new HashMap<>();
        synchronized (this) {
            // Copied under the lock so the file work happens without blocking producers; entries
            // added after this go into the next flush.
            traces = new HashMap<>(mLatest);
            for (String name : LISTS) {
                lists.put(name, new ArrayList<>(mLists.get(name)));
                mLists.get(name).clear();
            }
        }
        // Provider values override the recorded latest values for the same name.
        if (state != null) traces.putAll(state);

        JalvibexCore core = JalvibexCore.getInstance();
        ScreenshotStore store = core.getScreenshotStore();
        // With no store or a critical disk the snapshot is already gone from memory, so those
        // entries are dropped.
        if (store == null || core.getDiskMemoryLevel() == DiskMemoryLevel.Critical) return;
        File dir = store.getFrameBufferDir(store.getFrameBufferId());
        dir.mkdirs();
        File file = new File(dir, "events.json");
        try {
            // A file left by an earlier flush into the same frame buffer is read back and appended
            // to, so the lists accumulate per buffer.
            JSONObject out = file.exists() ? new JSONObject(read(file)) : new JSONObject();
            for (String name : LISTS) {
                JSONArray array = out.optJSONArray(name);
                if (array == null) array = new JSONArray();
                for (JSONObject entry : lists.get(name)) array.put(entry);
                out.put(name, array);
            }
            JSONObject traceState = out.optJSONObject("trace_state");
            if (traceState == null) traceState = new JSONObject();
            for (Map.Entry<String, TraceEvent> e : traces.entrySet()) {
                // trace_state keeps one object per name; a later flush overwrites the names it has
                // and keeps the others.
                traceState.put(e.getKey(), obj("timestamp", e.getValue().timestamp, "value", e.getValue().value));
            }
            out.put("trace_state", traceState);
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // A failed write loses this flush's entries, since the lists were already emptied.
            Logger.error(TAG, "Failed to write " + file, e);
        }
    }

    private synchronized void add(String list, JSONObject entry) {
        ArrayList<JSONObject> entries = mLists.get(list);
        // Removing index 0 shifts the whole list, up to 999 moves per add once it is full.
        if (entries.size() >= MAX_ENTRIES) entries.remove(0);
        entries.add(entry);
    }

    private static String read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value; keys must be Strings, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    // Strings, finite numbers and booleans are written as they are, maps as objects, anything
    // else with toString().
    private static void put(JSONObject o, String key, Object value) {
        Object v = value;
        if (v == null) {
            v = JSONObject.NULL;
        } else if (v instanceof Map) {
            JSONObject map = new JSONObject();
            // Nested maps are converted recursively, with keys turned into strings by
            // String.valueOf.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
            v = map;
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // JSONObject rejects NaN and infinities, so they are stored as text such as "NaN".
            if (Double.isNaN(d) || Double.isInfinite(d)) v = v.toString();
        } else if (!(v instanceof String || v instanceof Boolean)) {
            v = v.toString();
        }
        try {
            o.put(key, v);
        } catch (JSONException e) {
            // Not reached: non-finite numbers are written as strings.
        }
    }
}
