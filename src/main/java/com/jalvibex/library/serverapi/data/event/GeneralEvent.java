/*
 * An event built fluently. A constructor sets the time, defaulting to now in milliseconds, and
 * withName and withParams fill in the rest, each returning the same instance, e.g. new
 * GeneralEvent().withName(n).withParams(p).
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.HashMap;

/**
 * A named event with optional parameters, as the app, the network interceptors and the screen
 * recorder report them. The event log serializes the public fields.
 */
public class GeneralEvent {
    public long timestamp;
    public String name;
    public HashMap<String, Object> params;

    public GeneralEvent() {
        this(System.currentTimeMillis());
    }

    public GeneralEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    public GeneralEvent withName(String name) {
        this.name = name;
        return this;
    }

    public GeneralEvent withParams(HashMap<String, Object> params) {
        this.params = params;
        return this;
    }
}
