/*
 * Keeps a "network" trace current while started. start registers one connectivity receiver and
 * reads the state at once. Each broadcast, and that first read, goes through update, which maps
 * the active network to a status string and adds a trace to the logger only when the string has
 * changed. stop unregisters the receiver, and the last trace stays readable through
 * getEventsState.
 */
package tracking;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

import utils.Logger;

/**
 * The "network" trace: "wifi", "cellular" or "none" (NetworkStatus's strings), pushed when it
 * changes while started. JalvibexCore's trace callback and the report sender read it.
 */
public class AppInfoSource implements TraceEventSource {
    private static final String TAG = "AppInfoSource";

    private final Application mApp;
    private BroadcastReceiver mReceiver;
    private volatile TraceEvent mNetwork;

    public AppInfoSource(Application app) {
        mApp = app;
    }

    @Override
    public void start() {
        synchronized (this) {
            // A second start finds the receiver already set and returns, so only one registration
            // exists.
            if (mReceiver != null) return;
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    update();
                }
            };
            // A failed registration is logged and still lets start read the current state.
            try {
                mApp.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {
                Logger.error(TAG, "Failed to follow connectivity changes", e);
            }
        }
        // Called outside the lock: update takes the lock itself and then adds the trace without
        // holding it.
        update();
    }

    @Override
    public synchronized void stop() {
        if (mReceiver == null) return;
        try {
            mApp.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to unregister", e);
        }
        // Cleared even when unregistering failed, so a later start registers again.
        mReceiver = null;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        TraceEvent network = mNetwork;
        if (network == null) return null;
        HashMap<String, TraceEvent> state = new HashMap<>();
        state.put("network", network);
        return state;
    }

    private void update() {
        String status;
        try {
            ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, gives "none"; Wi-Fi gives "wifi";
            // any other type, such as ethernet, gives "cellular".
            status = info == null || !info.isConnected() ? "none"
                    : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
        } catch (SecurityException e) {
            // No ACCESS_NETWORK_STATE: nothing is known.
            return;
        }
        TraceEvent trace;
        synchronized (this) {
            // An unchanged status returns early, so repeated broadcasts add no duplicate trace.
            if (mNetwork != null && status.equals(mNetwork.value)) return;
            trace = mNetwork = new TraceEvent().withValue(status);
        }
        JalvibexCore.getInstance().getLogger().addTrace("network", trace);
    }
}
