/*
 * Foreground listener that, on the next foreground event, unregisters itself and schedules a fresh
 * ValueLoaderTask with the same keys and listener. The cache age check therefore runs again before
 * any new request.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

final class ValueLoaderRetry implements ForegroundListener {
    private final ValueLoaderFetch fetch;
    private final String fullKey;
    private final String cleanKey;
    private final OnValueReceivedListener listener;

    ValueLoaderRetry(ValueLoaderFetch fetch, String fullKey, String cleanKey, OnValueReceivedListener listener) {
        this.fetch = fetch;
        this.fullKey = fullKey;
        this.cleanKey = cleanKey;
        this.listener = listener;
    }

    @Override
    public final void onForeground() {
        ValueLoader loader = this.fetch.callback.task.loader;
        // Removing itself first means one registration yields at most one retry.
        loader.requester.getStore().removeListener(this);
        loader.settings.runWhenReady(new ValueLoaderTask(loader, cleanKey, fullKey, listener), false);
    }

}
