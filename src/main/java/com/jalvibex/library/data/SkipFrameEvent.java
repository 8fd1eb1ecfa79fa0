/*
 * A general event named skip_frame whose type param is Start or End.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.util.HashMap;

/**
 * Start or end of an interval of skipped video frames (privacy and other skip strategies).
 */
public class SkipFrameEvent extends GeneralEvent {

    public enum Type { Start, End }

    public SkipFrameEvent(long timestamp, Type type) {
        super(timestamp);
        name = "skip_frame";
        params = new HashMap<>();
        // Type does not override toString, so the param holds the constant name.
        params.put("type", type.toString());
    }

    // A synthetic End is made by the SDK to close an interval left open in the final fragment.
    public SkipFrameEvent withIsSynthetic(boolean synthetic) {
        // Adds a boolean param and returns this, so it chains after the constructor.
        params.put("synthetic", synthetic);
        return this;
    }
}
