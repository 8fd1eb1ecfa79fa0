/*
 * Kinds of audio source; Mixed is the only one defined.
 */
package com.jalvibex.library;

public enum AudioSourceType {
    Mixed
}
