package com.dralatec.traceback.attribution;

/**
 * Runs a task again on the main thread after it failed elsewhere; a second failure is reported.
 */
final class RetryPoster implements Runnable {
    private final Runnable task;

    RetryPoster(TouchTracker tracker, Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Exception e) {
            ErrorReporter.report("TouchTracker", "overlay not attached", e, false);
        }
    }
}
