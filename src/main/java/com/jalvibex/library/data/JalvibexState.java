/*
 * An empty holder with only a no-argument constructor.
 */
package com.jalvibex.library.data;

// What it holds is up to the SessionManager.
public class JalvibexState {
    public JalvibexState() {
    }
}
