package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

// The SDK's in-app broadcasts, through the app's LocalBroadcastManager.
final class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private final Context context;
    private LocalBroadcastManager manager;

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    // Binds to the app's LocalBroadcastManager (done at start; the other calls do it when needed)
    final synchronized LocalBroadcastManager init() {
        if (manager == null) {
            manager = LocalBroadcastManager.getInstance(context);
        }
        return manager;
    }

    final boolean sendBroadcast(Intent intent) {
        return init().sendBroadcast(intent);
    }

    final void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        init().registerReceiver(receiver, filter);
    }

    final void unregisterReceiver(BroadcastReceiver receiver) {
        init().unregisterReceiver(receiver);
    }
}
