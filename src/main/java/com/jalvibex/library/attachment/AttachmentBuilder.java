/*
 * Tells whether a report's screenshot has changed since the report copied it, by comparing bitmap
 * generation ids.
 */
package com.jalvibex.library.attachment;

public final class AttachmentBuilder {
    private AttachmentBuilder() {
    }

    public static boolean isScreenshotEdited(ExtendedReport report) {
        return report.getScreenshot() != null
                && report.getScreenshot().getGenerationId() != report.mScreenshotGenerationId;
    }
}
