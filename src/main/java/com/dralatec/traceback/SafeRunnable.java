/*
 * Catches Throwable, so Errors as well as exceptions stop here; subclasses can override
 * onThrowableCaught, as DralatecConnector does to report a failure to a JsCallback.
 */
package com.dralatec.traceback;

// A Runnable whose work may throw: whatever it throws is handed to onThrowableCaught
// instead of reaching the thread that runs it.
public abstract class SafeRunnable implements Runnable {

    public abstract void safeRun() throws Exception;

    @Override
    public void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            onThrowableCaught(t);
        }
    }

    public void onThrowableCaught(Throwable t) {
        // The default only logs the failure with the runtime class name, so apart from that log
        // entry it is swallowed.
        LogUtils.LogError("SafeRunnable", "Uncaught error in " + getClass().getName(), t);
    }
}
