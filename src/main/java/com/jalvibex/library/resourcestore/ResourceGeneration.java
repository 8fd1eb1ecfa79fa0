/*
 * Lets screen capture read the current buffer generation and delete that generation's fragments up
 * to a timestamp.
 */
package com.jalvibex.library.resourcestore;

/**
 * The fragment files of the current frame buffer, as screen capture sees them.
 */
public interface ResourceGeneration {
    int getCurrentGeneration();

    /**
     * Deletes the current generation's fragments (.mp4 when video, else .jpg) that start at or
     * before upToTimestamp.
     */
    void removeFragments(String sessionId, long upToTimestamp, boolean video);
}
