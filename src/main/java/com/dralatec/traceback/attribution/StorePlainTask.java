/*
 * Carries a key and value from storePlainAsync to the background handler thread, where safeRun
 * writes them with the blocking storePlain call and then advances the shared counters.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class StorePlainTask extends SafeRunnable {
    private KeevaStore store;
    private String key;
    private String value;
    private KeevaStore.ActionCallback callback;

    StorePlainTask(KeevaStore store, String key, String value) {
        super();
        this.store = store;
        this.key = key;
        this.value = value;
        this.callback = null;
    }

    @Override
    public final void safeRun() {
        store.storePlain(key, value);
        KeevaStore.advanceCounters();
    }
}
