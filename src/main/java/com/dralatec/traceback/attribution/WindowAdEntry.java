/*
 * Reports the display, clicks and close of an ad that appears in a window other than an activity's
 * own, such as a dialog or popup. WindowAdRegistry passes each window root to onViewAdded, which
 * searches the root's views for one that the AdDefinition matches. A root with a match is recorded
 * in shown, gets a click listener and is reported displayed. A root without one waits in waiting
 * behind a layout listener until the view turns up. onViewRemoved reports a close only for roots
 * in shown, and the destroyed flag silences every callback, including listeners still attached to
 * views.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.WindowViewAdListener;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ad shown in a window of its own (a dialog or popup over an activity): displayed when a
 * window whose views hold the ad's class is shown, clicked through the ad view's click listener,
 * closed when the window is removed.
 */
final class WindowAdEntry implements ViewCallback {
    private AdDefinition definition;
    /**
     * setListener swaps in a new default when given null, so this field is never null and
     * callbacks can call it without a check.
     */
    private IWindowViewAdListener listener = new WindowViewAdListener();
    // window roots showing the ad, with the ad's view
    private final Map<View, View> shown = new WeakHashMap<View, View>();
    // window roots waiting for the ad's view to appear
    private final Map<View, View.OnLayoutChangeListener> waiting = new WeakHashMap<View, View.OnLayoutChangeListener>();
    /**
     * Set once by destroy and never cleared; the posted registration, the layout listeners and the
     * injected click listeners all check it because they can outlive destroy.
     */
    private boolean destroyed;

    WindowAdEntry(String key, JSONObject json) {
        update(key, json);
        // once set up: the entry's listener is set after it is built
        BackgroundExecutor.postToMain(new SafeRunnable() {
            @Override
            public void safeRun() {
                // An entry destroyed before this task runs never joins the registry, so it is
                // never told of any window.
                if (!destroyed) {
                    WindowAdRegistry.get().add(WindowAdEntry.this);
                }
            }
        });
    }

    final void update(String key, JSONObject json) {
        // The key is ignored. Roots already in shown or waiting keep the ad view found under the
        // earlier definition.
        this.definition = new AdDefinition(json);
    }

    final void setKey(String key) {
        // the entry's events carry no key
    }

    final void setListener(IWindowViewAdListener listener) {
        // A null listener gets a fresh default, so events sent after this call still have a
        // receiver.
        this.listener = listener != null ? listener : new WindowViewAdListener();
    }

    final void destroy() {
        destroyed = true;
        // Only the layout listeners can be detached here; click listeners already added to ad
        // views stay and rely on destroyed instead.
        for (Map.Entry<View, View.OnLayoutChangeListener> entry : waiting.entrySet()) {
            entry.getKey().removeOnLayoutChangeListener(entry.getValue());
        }
        waiting.clear();
        shown.clear();
    }

    @Override
    public void onViewAdded(final View root) {
        // A root already tracked is skipped, so a repeated notice for the same window never
        // reports the ad displayed twice.
        if (destroyed || shown.containsKey(root) || waiting.containsKey(root)) {
            return;
        }
        final Activity owner = AdDefinition.findActivity(root);
        // an activity's own window is no window ad
        if (owner != null && owner.getWindow() != null && owner.getWindow().peekDecorView() == root) {
            return;
        }
        if (!checkWindow(root, owner)) {
            // On each layout pass, runs the search again; the listener detaches once the ad view
            // is found or the entry is destroyed.
            View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    if (destroyed || checkWindow(root, owner)) {
                        root.removeOnLayoutChangeListener(this);
                        waiting.remove(root);
                    }
                }
            };
            waiting.put(root, layoutListener);
            root.addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onViewRemoved(View root) {
        // A window removed before its ad view appeared only loses its layout listener and reports
        // nothing.
        View.OnLayoutChangeListener layoutListener = waiting.remove(root);
        if (layoutListener != null) {
            root.removeOnLayoutChangeListener(layoutListener);
        }
        View adView = shown.remove(root);
        // Only windows that reached shown report a close, and the activity is looked up again from
        // the root at this point.
        if (adView != null && !destroyed) {
            listener.onAdClosed(new JSONObject(), adView, AdDefinition.findActivity(root));
        }
    }

    /**
     * Reports the window displayed if it holds the ad's view.
     */
    private boolean checkWindow(View root, final Activity owner) {
        final View adView = findAdView(root);
        if (adView == null) {
            return false;
        }
        // Recording the root before any report means a later onViewRemoved for it reports a close,
        // and onViewAdded ignores it.
        shown.put(root, adView);
        // The click handler reports the activity found when the window was added, not the one in
        // place at click time.
        ListenerInjector.addClickListener(adView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!destroyed) {
                    listener.onAdClicked(new JSONObject(), adView, owner);
                }
            }
        });
        listener.onAdDisplayed(new JSONObject(), adView, owner);
        return true;
    }

    private View findAdView(View view) {
        // Pre-order depth-first search: a root that matches is returned before its children, and
        // the first matching child subtree wins over later siblings.
        if (definition.matches(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findAdView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
