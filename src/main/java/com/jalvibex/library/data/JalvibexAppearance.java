/*
 * An empty settings holder with no fields, only a default constructor.
 */
package com.jalvibex.library.data;

public class JalvibexAppearance {
    public JalvibexAppearance() {
    }
}
