/*
 * Fans DataSource calls out to its members. The list is copied at construction, so later changes
 * to the caller's list are not seen.
 */
package tracking;

import java.util.ArrayList;
import java.util.List;

import monitor.AppStateMonitor;
import utils.Logger;

/**
 * Forwards every call to its members in list order. A failing member does not stop the rest.
 */
public final class CompositeEventSource implements DataSource {
    private static final String TAG = "CompositeEventSource";

    private final List<DataSource> mSources;

    public CompositeEventSource(List<DataSource> sources) {
        // This copy is never modified, so iterating it needs no lock.
        mSources = new ArrayList<>(sources);
    }

    @Override
    public void onAppStateChanged(AppStateMonitor.AppState appState) {
        for (DataSource source : mSources) {
            try {
                source.onAppStateChanged(appState);
            } catch (Exception e) {
                // Catching Exception rather than Throwable means an Error still propagates and
                // ends the loop.
                Logger.error(TAG, "onAppStateChanged failed", e);
            }
        }
    }

    @Override
    public void onTraceUpdated(String type, Object value) {
        for (DataSource source : mSources) {
            try {
                source.onTraceUpdated(type, value);
            } catch (Exception e) {
                Logger.error(TAG, "onTraceUpdated failed", e);
            }
        }
    }
}
