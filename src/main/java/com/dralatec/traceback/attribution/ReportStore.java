package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The gate in front of every server call: whether the device can reach the network now, and who
 * to tell once it can again. "Foreground" and "available" both mean online here.
 */
public final class ReportStore {

    private static final String TAG = "ReportStore";

    private final Context context;
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    private BroadcastReceiver receiver;
    private boolean stopped = false;

    public ReportStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True when the device has a connected network (or its state cannot be read).
     */
    public boolean isForeground() {
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return true;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown: try the server anyway.
            return true;
        }
    }

    /**
     * Tells listener each time the device comes online (or at once when it already is), until it
     * is removed. Listening
     * starts with the first listener and ends with the last.
     */
    public synchronized void addListener(ForegroundListener listener) {
        if (stopped) {
            LogUtils.LogDebug(TAG, "stopped, listener dropped");
            return;
        }
        listeners.add(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (isForeground()) {
                        for (ForegroundListener l : listeners) {
                            l.onForeground();
                        }
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // It may have come online between the caller's check and now.
        if (isForeground()) {
            BackgroundExecutor.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onForeground();
                    }
                }
            });
        }
    }

    public synchronized void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            unregister();
        }
    }

    /**
     * Stops watching for good (the SDK shuts down): the sends still waiting are dropped, while
     * queued events stay in their own store for the next start.
     */
    public synchronized void persist() {
        stopped = true;
        listeners.clear();
        unregister();
    }

    private void unregister() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // already gone
            }
            receiver = null;
        }
    }
}
