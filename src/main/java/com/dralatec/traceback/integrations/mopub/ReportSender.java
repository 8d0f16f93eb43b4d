/*
 * Calls a ReportCallback's onReport with the stored AdReport when run. The listener is therefore
 * invoked on whichever thread executes this runnable.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.AdReport;
import com.dralatec.traceback.SafeRunnable;

final class ReportSender extends SafeRunnable {

    private MopubAdTracker outer;
    private MopubAdTracker.ReportCallback listener;
    private AdReport report;

    ReportSender(MopubAdTracker adTracker, MopubAdTracker.ReportCallback listener, AdReport adReport) {
        this.outer = adTracker;
        this.listener = listener;
        this.report = adReport;
    }

    @Override
    public final void safeRun() throws Exception {
        this.listener.onReport(this.report);
    }
}
