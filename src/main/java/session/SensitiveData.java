package session;

import androidx.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Values (carrier and network names) that must not leave the device when the app turned off
 * CaptureDeviceAndNetworkNames. Whatever writes reports and logs passes its text through redact.
 */
public final class SensitiveData {
    private static final String REDACTED = "<redacted>";

    private static final Set<String> sValues = new CopyOnWriteArraySet<>();

    private SensitiveData() {
    }

    public static void register(@Nullable String value) {
        if (value != null && !value.isEmpty()) {
            sValues.add(value);
        }
    }

    /** Returns text with every registered value replaced by REDACTED; null stays null. */
    @Nullable
    public static String redact(@Nullable String text) {
        if (text != null) {
            for (String value : sValues) {
                text = text.replace(value, REDACTED);
            }
        }
        return text;
    }
}
