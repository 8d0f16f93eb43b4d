/*
 * SafeRunnable that passes the stored key and value to the listener's onValueReceived. A null
 * listener makes it a no-op. The fetch argument is received but not kept.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

/**
 * Hands a loaded value to its listener; posted to the main thread.
 */
final class ValueLoaderPublish extends SafeRunnable {
    private final OnValueReceivedListener listener;
    private final String key;
    private final String value;

    ValueLoaderPublish(ValueLoaderFetch fetch, OnValueReceivedListener listener, String key, String value) {
        this.listener = listener;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void safeRun() {
        if (listener != null) {
            listener.onValueReceived(key, value);
        }
    }
}
