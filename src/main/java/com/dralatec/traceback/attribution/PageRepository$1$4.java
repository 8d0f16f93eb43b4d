package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.util.List;

// Hands the loaded entries to the callback on the main thread.
final class PageRepository$1$4 extends SafeRunnable {
    private PageRepository$1 outer;
    private List<ReportEntry> entries;

    PageRepository$1$4(PageRepository$1 outer, List<ReportEntry> entries) {
        super();
        this.outer = outer;
        this.entries = entries;
    }

    @Override
    public final void safeRun() {
        outer.callback.onEntries(entries);
    }
}
