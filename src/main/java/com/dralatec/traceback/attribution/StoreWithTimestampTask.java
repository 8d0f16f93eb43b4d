/*
 * Posted by storeWithTimestampAsync; on the background handler thread safeRun writes the value and
 * its store time through storeWithTimestamp, which isExpired later reads, then advances the
 * counters.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class StoreWithTimestampTask extends SafeRunnable {
    private KeevaStore store;
    private String key;
    private String value;
    private KeevaStore.ActionCallback callback;

    StoreWithTimestampTask(KeevaStore store, String key, String value) {
        super();
        this.store = store;
        this.key = key;
        this.value = value;
        this.callback = null;
    }

    @Override
    public final void safeRun() {
        store.storeWithTimestamp(key, value);
        KeevaStore.advanceCounters();
    }
}
