/*
 * Three disk-space levels a fragment records, from Normal to Critical.
 */
package com.jalvibex.library.data;

// toString() is the trace value, so it stays name().
public enum DiskMemoryLevel {
    Normal, Low, Critical;

    // Never measured (null) counts as normal.
    public static boolean isNormal(DiskMemoryLevel level) {
        return level == null || level == Normal;
    }
}
