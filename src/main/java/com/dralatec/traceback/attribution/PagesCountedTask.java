package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

// Hands the counted entries to the callback on the main thread.
final class PagesCountedTask extends SafeRunnable {
    private CountPagesTask outer;
    private int count;

    PagesCountedTask(CountPagesTask outer, int count) {
        super();
        this.outer = outer;
        this.count = count;
    }

    @Override
    public final void safeRun() {
        outer.callback.onCount(count);
    }
}
