/*
 * Plain serializable carrier for one report: public fields filled by the constructors or set
 * directly. The four-argument constructor delegates with null labels, and the ExtendedReport
 * constructor copies only the severity and fixes the type to Bug, leaving summary, description and
 * the rest unset.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Everything one report carries until ReportSender writes it to disk. Travels through an Intent
 * to the report screen and back, so it holds no Bitmap, Thread or Context.
 */
public class SendBundleInfo implements Serializable {
    public IssueType Type;
    public String Summary;
    public String Description;
    public ArrayList<String> Labels;
    public IssueSeverity Severity;
    public String Email;
    public CreateIssueRequest.Source IssueSource;
    // Crash reports never set it, and they should carry video.
    public boolean IncludeVideo = true;
    public CrashInfo CrashInfo;
    public ScreenshotAttrs ScreenshotAttrs;
    /**
     * Serializable through its LinkedHashMap of serializable items, so the fragment list survives
     * the Intent round trip.
     */
    public CompositeVideoInfo VideoInfo;
    public NoVideoReason NoVideoReason;

    public SendBundleInfo() {
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity) {
        this(noVideoReason, summary, description, severity, null);
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        NoVideoReason = noVideoReason;
        Summary = summary;
        Description = description;
        Severity = severity;
        // May be null; the four-argument constructor always leaves it so.
        Labels = labels;
    }

    /**
     * The report's screenshot is attached by the caller.
     */
    public SendBundleInfo(NoVideoReason noVideoReason, ExtendedReport report) {
        NoVideoReason = noVideoReason;
        Severity = report.getSeverity();
        Type = IssueType.Bug;
    }
}
