/*
 * Stamped with the current time in milliseconds unless a timestamp is given; withValue sets the
 * value and returns the same instance for chaining.
 */
package com.jalvibex.library.serverapi.data.event;

/**
 * One value of a named trace (network status, app state, capture state, ...) and when it was set.
 */
public class TraceEvent {
    public long timestamp;
    public Object value;

    public TraceEvent() {
        this(System.currentTimeMillis());
    }

    public TraceEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    public TraceEvent withValue(Object value) {
        this.value = value;
        return this;
    }
}
