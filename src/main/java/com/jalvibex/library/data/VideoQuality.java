/*
 * Encoding quality presets offered to the app, from Default to High.
 */
package com.jalvibex.library.data;

// The order is a contract: an Integer option indexes values(), so 0 is the default.
public enum VideoQuality {
    Default, Low, Medium, High
}
