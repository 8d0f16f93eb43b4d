/*
 * Callback pair ViewWatcher calls for window root views. register also replays the roots already
 * shown through onViewAdded.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

/**
 * Told by the {@link ViewWatcher} when a window's root view is added or removed.
 */
interface ViewCallback {

    void onViewAdded(View view);

    void onViewRemoved(View view);
}
