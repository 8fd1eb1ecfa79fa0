/*
 * Gates network events on three conditions (initialize, start and the current MonitorNetwork
 * setting), then runs each through the optional app filter and appends the result to the event log
 * with addEvent. All state is volatile fields on an eagerly created singleton, so calls from any
 * thread see the latest flags without locking.
 */
package netlog;

import androidx.annotation.Nullable;

import com.jalvibex.library.ConfigOptions;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import tracking.TraceEventSource;
import utils.Logger;

/** Passes network events through the app's filter into the event log while recording. */
public final class NetworkEventFilterRegistry implements TraceEventSource {
    private static final String TAG = "NetworkEventFilter";
    private static final NetworkEventFilterRegistry INSTANCE = new NetworkEventFilterRegistry();

    private volatile NetworkEventFilter mFilter;
    private volatile boolean mInitialized;
    private volatile boolean mStarted;

    private NetworkEventFilterRegistry() {
    }

    public static NetworkEventFilterRegistry getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void initialize() {
        mInitialized = true;
    }

    public void setFilter(@Nullable NetworkEventFilter filter) {
        mFilter = filter;
    }

    @Override
    public void start() {
        // stop clears only this flag; initialization stays, so a later start resumes recording.
        mStarted = true;
    }

    @Override
    public void stop() {
        mStarted = false;
    }

    /** The installers skip all capture work while this is false. */
    public boolean isRecording() {
        if (!mInitialized || !mStarted) {
            return false;
        }
        // A relaunch may have turned MonitorNetwork off after this was initialized.
        ConfigOptions settings = JalvibexCore.getInstance().getSettings();
        // Settings are read on every call, and null settings also stop recording.
        return settings != null && settings.isNetworkMonitoringEnabled();
    }

    public void record(GeneralEvent event) {
        if (!isRecording()) {
            return;
        }
        NetworkEventFilter filter = mFilter;
        GeneralEvent e = event;
        if (filter != null) {
            try {
                // The filter may return a different event or null; null drops it.
                e = filter.filter(event);
            } catch (Exception ex) {
                // A throwing filter drops the event instead of letting the exception reach the
                // network code that called record.
                Logger.error(TAG, "Network event filter failed, event dropped", ex);
                return;
            }
        }
        if (e != null) {
            JalvibexCore.getInstance().getLogger().addEvent(e);
        }
    }
}
