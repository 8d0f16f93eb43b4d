package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

// Loading failed: the callback still runs, with no entries.
final class PageRepository$1$1 extends SafeRunnable {
    private PageRepository$1 outer;

    PageRepository$1$1(PageRepository$1 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void safeRun() {
        outer.callback.onEntries(new ArrayList<ReportEntry>());
    }
}
