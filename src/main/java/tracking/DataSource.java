/*
 * Both callbacks default to no-ops, so an implementation overrides only the one it needs.
 */
package tracking;

import monitor.AppStateMonitor;

/**
 * Told by the event log about app state changes and internal trace updates.
 */
public interface DataSource {
    default void onAppStateChanged(AppStateMonitor.AppState appState) {
    }

    default void onTraceUpdated(String type, Object value) {
    }
}
