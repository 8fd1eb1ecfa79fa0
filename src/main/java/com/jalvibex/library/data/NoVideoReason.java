/*
 * Reasons a recording has no video, each flagged as stable, as initial or as neither; no reason
 * here is both.
 */
package com.jalvibex.library.data;

public enum NoVideoReason {
    /**
     * The first argument is the stable flag, the second the initial flag.
     */
    SdkDisabled(true, false),
    UnsupportedDevice(true, false),
    InstantApp(true, false),
    MediaProjectionUnsupported(true, false),
    /**
     * RecordingNotStarted and Unknown are the only initial reasons.
     */
    RecordingNotStarted(false, true),
    Unknown(false, true),
    // Stable, so restart keeps it; only onLaunchedFromServiceChanged clears it.
    LaunchedFromService(true, false),
    LowDiskMemory(false, false),
    // Not stable, so a later successful projection or encoder start can clear them.
    EncoderFailure(false, false),
    UserDisabled(false, false);

    private final boolean stable;
    private final boolean initial;

    NoVideoReason(boolean stable, boolean initial) {
        this.stable = stable;
        this.initial = initial;
    }

    // Survives restart and cannot be overridden.
    public boolean isStable() {
        return stable;
    }

    // "No failure yet".
    public boolean isInitial() {
        return initial;
    }
}
