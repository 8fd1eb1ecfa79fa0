package com.jalvibex.library.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

/**
 * Sees each recorded network event before it is logged. HTTP exchanges are named
 * "network_request" with params method, url, status, error, duration_ms, request_headers,
 * response_headers, request_body, response_body; WebSocket events are named "websocket" with
 * params url, type, message, code, reason, error.
 */
public interface NetworkEventFilter {
    /** Returns the event to record (its params may be edited), or null to drop it. */
    @Nullable
    GeneralEvent filter(@NonNull GeneralEvent event);
}
