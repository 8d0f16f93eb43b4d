/*
 * Runnable posted by removePlainAsync: on the shared background handler thread it deletes one
 * plain key through removePlain, then advances the shared counters.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class RemovePlainTask extends SafeRunnable {
    private KeevaStore store;
    private String key;
    private KeevaStore.ActionCallback callback;

    RemovePlainTask(KeevaStore store, String key) {
        super();
        this.store = store;
        this.key = key;
        this.callback = null;
    }

    @Override
    public final void safeRun() {
        store.removePlain(key);
        KeevaStore.advanceCounters();
    }
}
