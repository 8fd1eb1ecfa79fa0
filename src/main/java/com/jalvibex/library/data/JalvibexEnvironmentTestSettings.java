package com.jalvibex.library.data;

// Test hook. Inside this class the simple name DiskMemoryLevel in an expression means the field.
public class JalvibexEnvironmentTestSettings {
    // Non-null overrides the measured disk level.
    public DiskMemoryLevel DiskMemoryLevel;
}
