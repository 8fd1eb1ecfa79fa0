/*
 * Holds one shared limit: 65536 bytes for a recorded HTTP body.
 */
package network;

public final class NetworkDefaults {
    // Byte cap on a recorded HTTP body.
    public static final int BODY_SIZE_LIMIT = 64 * 1024;

    private NetworkDefaults() {
    }
}
