package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

// Hands the counted entries to the callback on the main thread.
final class PageRepository$3$1 extends SafeRunnable {
    private PageRepository$3 outer;
    private int count;

    PageRepository$3$1(PageRepository$3 outer, int count) {
        super();
        this.outer = outer;
        this.count = count;
    }

    @Override
    public final void safeRun() {
        outer.callback.onCount(count);
    }
}
