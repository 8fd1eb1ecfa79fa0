package com.jalvibex.library.serverapi.data.network;

// Each constant holds the value of the "network" trace.
public enum NetworkStatus {
    None("none"), Wifi("wifi"), Cellular("cellular");

    private final String value;

    NetworkStatus(String value) {
        this.value = value;
    }

    // Null for null or unknown input.
    public static NetworkStatus get(String value) {
        for (NetworkStatus s : values()) {
            // Matches ignoring case, e.g. "WIFI" gives Wifi; a null argument never matches, so the
            // result is null.
            if (s.value.equalsIgnoreCase(value)) return s;
        }
        return null;
    }
}
