/*
 * Reads one plain store value for a key and passes it to a string callback.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class GetPlainTask extends SafeRunnable {
    private KeevaStore store;
    private String key;
    private KeevaStore.StringCallback callback;

    GetPlainTask(KeevaStore store, String key, KeevaStore.StringCallback callback) {
        super();
        this.store = store;
        this.key = key;
        this.callback = callback;
    }

    /**
     * Runs on the shared store thread; the callback gets the value, or null when there is none,
     * on that thread too.
     */
    @Override
    public final void safeRun() throws Exception {
        // advanceCounters runs only after the callback returns. If the callback throws, safeRun
        // ends before the counters move.
        callback.onString(store.getPlain(key));
        KeevaStore.advanceCounters();
    }
}
