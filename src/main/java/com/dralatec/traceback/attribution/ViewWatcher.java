/*
 * The singleton joins ActivityTracker on first access. hook uses reflection to swap
 * WindowManagerGlobal's mViews for a WatchedList, whose add and remove overrides fan out through
 * notifyAdded and notifyRemoved. register also replays the roots present at that moment, on the
 * main thread. Callbacks are isolated: an exception from one is reported, and the rest still run.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the root views of the app's windows (activities, dialogs, popups) and tells the
 * registered {@link ViewCallback}s when one is added or removed. The window manager's list of
 * root views is replaced by a list that reports its changes; it is hooked again whenever an
 * activity is created, in case the window manager was set up anew.
 */
final class ViewWatcher implements ActivityListener {

    private static ViewWatcher instance;

    /**
     * A CopyOnWriteArrayList lets callbacks register or unregister during a notification loop
     * without a ConcurrentModificationException. The loop sees the list as it was when the loop
     * began.
     */
    private final List<ViewCallback> callbacks = new CopyOnWriteArrayList<ViewCallback>();

    static synchronized ViewWatcher getInstance() {
        if (instance == null) {
            instance = new ViewWatcher();
            // Done inside the synchronized getter, so the watcher is added to ActivityTracker
            // exactly once.
            ActivityTracker.getInstance().addListener(instance);
        }
        return instance;
    }

    private ViewWatcher() {
    }

    /**
     * Registers a callback; it is told at once of the root views already shown.
     */
    void register(final ViewCallback callback) {
        // The callback is added before the replay runs, so a root added in between can reach it
        // twice, once through notifyAdded and once in the replay. Callbacks must therefore
        // tolerate repeats.
        callbacks.add(callback);
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // hook installs the WatchedList if it is missing, so registering alone is enough
                // to start watching.
                List<View> views = hook();
                if (views != null) {
                    // Loops over a copy, so windows added or removed while the callbacks run don't
                    // disturb the loop.
                    for (View view : new ArrayList<View>(views)) {
                        callback.onViewAdded(view);
                    }
                }
            }
        });
    }

    void unregister(ViewCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Cheap when already hooked, because hook leaves an existing WatchedList as it is.
        hook();
    }

    final void notifyAdded(View view) {
        for (ViewCallback callback : callbacks) {
            try {
                callback.onViewAdded(view);
            } catch (Exception e) {
                ErrorReporter.report("ViewWatcher", "view added", e, false);
            }
        }
    }

    final void notifyRemoved(View view) {
        for (ViewCallback callback : callbacks) {
            try {
                callback.onViewRemoved(view);
            } catch (Exception e) {
                ErrorReporter.report("ViewWatcher", "view removed", e, false);
            }
        }
    }

    /**
     * Puts a watched list in place of the window manager's list of root views.
     *
     * @return the root views shown now, or null if the list can't be reached.
     */
    @SuppressWarnings("unchecked")
    private synchronized List<View> hook() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            List<View> views = (List<View>) viewsField.get(global);
            // Wrapping only once matters: a WatchedList wrapped again would report every change
            // twice.
            if (!(views instanceof WatchedList)) {
                // The WatchedList copies the current roots, so those already shown stay in the
                // list the window manager uses from now on.
                views = new WatchedList(this, views);
                viewsField.set(global, views);
            }
            return views;
        } catch (Throwable t) {
            // Any reflection failure is logged. The null return makes register skip its replay.
            LogUtils.LogError("ViewWatcher", "window views can't be watched", t);
            return null;
        }
    }

    /**
     * The window manager's list of root views, telling the watcher of every change.
     */
    static final class WatchedList extends ArrayList<View> {
        /**
         * Only add(View), remove(int) and remove(Object) notify. Other ArrayList mutators, such as
         * add(int, View) or clear, change the list silently.
         */
        private final ViewWatcher watcher;

        WatchedList(ViewWatcher watcher, Collection<View> views) {
            super(views);
            this.watcher = watcher;
        }

        @Override
        public boolean add(View view) {
            // Callbacks run after the change, so a newly added view is already in the list.
            boolean added = super.add(view);
            watcher.notifyAdded(view);
            return added;
        }

        @Override
        public View remove(int index) {
            View view = super.remove(index);
            watcher.notifyRemoved(view);
            return view;
        }

        @Override
        public boolean remove(Object o) {
            boolean removed = super.remove(o);
            // Notifies only when something was actually removed. A removal by index always
            // notifies.
            if (removed && o instanceof View) {
                watcher.notifyRemoved((View) o);
            }
            return removed;
        }
    }
}
