/*
 * Per-call options for logging an exception: whether video is attached (on by default), the domain
 * reported with it and optional labels. All are plain mutable fields with no checks.
 */
package com.jalvibex.library;

import java.util.ArrayList;

public class ExceptionLoggingOptions {
    private boolean includeVideo = true;
    private String exceptionDomain;
    private ArrayList<String> labels;

    public ExceptionLoggingOptions() {
    }

    public void setIncludeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
    }

    public boolean getIncludeVideo() {
        return includeVideo;
    }

    public void setExceptionDomain(String domain) {
        this.exceptionDomain = domain;
    }

    // Read by CrashInfo, which reports the domain.
    public String getExceptionDomain() {
        return exceptionDomain;
    }

    public void setLabels(ArrayList<String> labels) {
        // Stores the caller's list itself, so later changes to it show through getLabels.
        this.labels = labels;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }
}
