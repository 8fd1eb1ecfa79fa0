/*
 * The ways a report can be started: from code, by shaking the device, or by upload.
 */
package com.jalvibex.library.data;

// toString() is sent as the issue source, so it stays name().
public enum ReportType {
    DialogFromCode, ShakeDevice, Upload
}
