/*
 * Runnable that puts an overlay into a view group and registers the layout listener on that group.
 * It can run repeatedly: the overlay is added only when it has no parent, and the listener is
 * removed before it is added, so it is never registered twice.
 */
package com.dralatec.traceback.attribution;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Adds a touch overlay over the whole of a view group and the layout listener that puts
 * it back when the group is laid out without it.
 */
final class AttachTask implements Runnable {
    private final ViewGroup group;
    private final RelativeLayout overlay;
    private final View.OnLayoutChangeListener layoutListener;

    AttachTask(TouchTracker tracker, ViewGroup group, RelativeLayout overlay, View.OnLayoutChangeListener layoutListener) {
        this.group = group;
        this.overlay = overlay;
        this.layoutListener = layoutListener;
    }

    @Override
    public void run() {
        if (overlay.getParent() == null) {
            // addView throws for a view that already has a parent, which the check above prevents;
            // MATCH_PARENT on both axes makes the overlay cover the whole group.
            group.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        group.removeOnLayoutChangeListener(layoutListener);
        group.addOnLayoutChangeListener(layoutListener);
    }
}
