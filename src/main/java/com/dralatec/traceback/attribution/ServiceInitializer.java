/*
 * Lazily created singleton that reacts to foreground returns only after start has registered it
 * with the ActivityTracker. Until start runs, foreground returns do not reach it.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

// Starts a new session (SessionInitializer) whenever the app returns to the foreground.
final class ServiceInitializer implements ActivityListener {
    private static ServiceInitializer instance;
    private boolean started;

    private ServiceInitializer() {
    }

    static synchronized ServiceInitializer getInstance() {
        if (instance == null) {
            instance = new ServiceInitializer();
        }
        return instance;
    }

    /**
     * The started flag makes repeat calls no-ops. The listener is therefore never added twice, and
     * each foreground return starts exactly one new session.
     */
    final synchronized void start() {
        if (!started) {
            started = true;
            ActivityTracker.getInstance().addListener(this);
        }
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
        SessionInitializer.getInstance().start();
    }
}
