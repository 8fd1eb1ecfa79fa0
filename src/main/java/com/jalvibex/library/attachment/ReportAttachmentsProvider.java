/*
 * Declares the single hook through which the app supplies extra files for a report.
 */
package com.jalvibex.library.attachment;

import java.io.File;
import java.util.List;

/**
 * Set by the app; asked once per report for files to attach. Up to 10 readable files are copied.
 */
public interface ReportAttachmentsProvider {
    List<File> getAttachments();
}
