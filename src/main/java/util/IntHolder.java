/*
 * A single public int field, read and written directly.
 */
package util;

// A mutable int passed by reference: the PixelCopy request slot count of a pass.
public final class IntHolder {
    public int value;

    public IntHolder() {
    }
}
