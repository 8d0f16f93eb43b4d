package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

// Loading failed: the callback still runs, with no entries.
final class NoEntriesTask extends SafeRunnable {
    private LoadEntriesTask outer;

    NoEntriesTask(LoadEntriesTask outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void safeRun() {
        outer.callback.onEntries(new ArrayList<ReportEntry>());
    }
}
