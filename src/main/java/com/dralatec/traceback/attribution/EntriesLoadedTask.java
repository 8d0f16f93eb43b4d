/*
 * Passes a loaded entry list, unchanged, to the callback of the LoadEntriesTask that created this
 * task.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.util.List;

// Hands the loaded entries to the callback on the main thread.
final class EntriesLoadedTask extends SafeRunnable {
    private LoadEntriesTask outer;
    private List<ReportEntry> entries;

    EntriesLoadedTask(LoadEntriesTask outer, List<ReportEntry> entries) {
        super();
        this.outer = outer;
        this.entries = entries;
    }

    @Override
    public final void safeRun() {
        // The outer task's callback is read only when this runs, so it must be non-null by then.
        outer.callback.onEntries(entries);
    }
}
