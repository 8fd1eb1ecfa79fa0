/*
 * A single method that returns a map from trace names to their latest events.
 */
package tracking;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * The trace state a report carries: the sources' latest values merged.
 */
public interface TraceEventProvider {
    HashMap<String, TraceEvent> getTraceEvents();
}
