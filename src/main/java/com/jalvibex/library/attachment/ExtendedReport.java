/*
 * Holds a report's issue type, changeable severity and a private mutable copy of its screenshot.
 * The generation id taken right after copying is the baseline that
 * AttachmentBuilder.isScreenshotEdited compares against.
 */
package com.jalvibex.library.attachment;

import android.graphics.Bitmap;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.IssueType;

/**
 * A report made after stop() that the app may change (severity, drawing on the screenshot)
 * before upload(ExtendedReport).
 */
public class ExtendedReport {
    private final IssueType mType;
    private IssueSeverity mSeverity;
    private final Bitmap mScreenshot;
    // Bitmap.getGenerationId changes with every edit; AttachmentBuilder compares against it.
    final int mScreenshotGenerationId;

    /**
     * The screenshot is copied: the given one may be capture's cached frame, recycled on the next
     * start.
     */
    public ExtendedReport(IssueType type, IssueSeverity severity, Bitmap screenshot) {
        mType = type;
        mSeverity = severity;
        // Mutable, so the app can draw on getScreenshot() directly before upload.
        mScreenshot = screenshot == null ? null : screenshot.copy(Bitmap.Config.ARGB_8888, true);
        // A null screenshot gives baseline 0, and isScreenshotEdited then answers false, because
        // it checks for null first.
        mScreenshotGenerationId = mScreenshot == null ? 0 : mScreenshot.getGenerationId();
    }

    public IssueSeverity getSeverity() {
        return mSeverity;
    }

    public void setSeverity(IssueSeverity severity) {
        mSeverity = severity;
    }

    public Bitmap getScreenshot() {
        return mScreenshot;
    }
}
