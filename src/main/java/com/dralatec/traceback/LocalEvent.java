/*
 * registerForEvent takes a LocalEvent; its onEvent gets the event data and any extra arguments.
 */
package com.dralatec.traceback;

import android.content.BroadcastReceiver;

import org.json.JSONObject;

// Receives an in-app event; the receiver that delivers it is kept for unregistering.
public abstract class LocalEvent {
    /**
     * Null until setBroadcastReceiver is called; a later call replaces the stored receiver.
     */
    private BroadcastReceiver broadcastReceiver;

    public abstract void onEvent(JSONObject data, Object... args);

    public void setBroadcastReceiver(BroadcastReceiver receiver) {
        this.broadcastReceiver = receiver;
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }
}
