/*
 * Adds to the start/stop pair a state query whose default reports nothing.
 */
package tracking;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * A source of traces that runs while recording. start() and stop() may repeat and come from
 * several threads, so implementations are idempotent and thread-safe.
 */
public interface TraceEventSource extends RecordingListener {

    /** The latest value of each trace this source owns, or null. */
    default HashMap<String, TraceEvent> getEventsState() {
        // No state is reported as null rather than as an empty map, so callers must check for
        // null.
        return null;
    }
}
