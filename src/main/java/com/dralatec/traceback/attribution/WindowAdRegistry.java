/*
 * Keeps one shared list of window ad entries and passes every window root that ViewWatcher shows
 * or removes to each of them. It registers with ViewWatcher only on the first add and keeps the
 * roots it has seen, so entries added later can be shown windows already on screen.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The window ad entries, told of every window root view shown and removed. Main thread only.
 */
final class WindowAdRegistry implements ViewCallback {
    private static WindowAdRegistry instance;

    /**
     * A copy-on-write list lets an entry be added or removed while a notice is being passed to the
     * entries, without breaking the loop.
     */
    private final List<WindowAdEntry> entries = new CopyOnWriteArrayList<WindowAdEntry>();
    /**
     * Roots are weak keys, so a window that is dropped without a removal notice does not stay
     * referenced here.
     */
    private final Map<View, Boolean> roots = new WeakHashMap<View, Boolean>();
    private boolean watching;

    static synchronized WindowAdRegistry get() {
        if (instance == null) {
            instance = new WindowAdRegistry();
        }
        return instance;
    }

    private WindowAdRegistry() {
    }

    /**
     * Adds an entry and shows it the windows already on screen.
     */
    final void add(WindowAdEntry entry) {
        entries.add(entry);
        // On the first add nothing has registered with ViewWatcher yet, so roots is still empty
        // and there is nothing to replay.
        if (!watching) {
            watching = true;
            ViewWatcher.getInstance().register(this);
        } else {
            // Replays every known root to the new entry only; entries already added skip roots
            // they are tracking.
            for (View root : new ArrayList<View>(roots.keySet())) {
                entry.onViewAdded(root);
            }
        }
    }

    final void remove(WindowAdEntry entry) {
        entries.remove(entry);
        // Taking the entry out of the list first means no further window notices reach it while it
        // is destroyed.
        entry.destroy();
    }

    @Override
    public void onViewAdded(View view) {
        roots.put(view, true);
        for (WindowAdEntry entry : entries) {
            entry.onViewAdded(view);
        }
    }

    @Override
    public void onViewRemoved(View view) {
        roots.remove(view);
        for (WindowAdEntry entry : entries) {
            entry.onViewRemoved(view);
        }
    }
}
