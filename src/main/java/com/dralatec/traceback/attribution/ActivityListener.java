/*
 * The first seven callbacks match Application.ActivityLifecycleCallbacks in name and parameters,
 * and the last two add app-level transitions with the Activity involved; the default methods need
 * Java 8 language support.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;

/**
 * Told of the activities' lifecycle and of the app going to the background
 * and coming back to the foreground. Callbacks not overridden do nothing.
 */
public interface ActivityListener {

    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    default void onActivityDestroyed(Activity activity) {
    }

    default void onAppSentToBackground(Activity activity) {
    }

    default void onAppReturnedToForeground(Activity activity) {
    }
}
