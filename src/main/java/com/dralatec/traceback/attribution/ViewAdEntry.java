/*
 * ViewWatcher hands the entry each window root, and ViewAdOptions walks that root's tree when it
 * is added and on every layout. Each view that matches the AdDefinition, is in a window and passes
 * the filter becomes a TrackedAd. A TrackedAd reports display at once, clicks through an injected
 * listener, and closure when the view detaches. When the definition tracks WebViews, it also opens
 * a WebSession on the WebViews inside the ad view. The destroyed flag gates the deferred
 * registration, every walk and every click report.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewAdListener;
import com.dralatec.traceback.ViewFilter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ad shown in a view of the ad's class, anywhere in the app's windows: displayed when such a
 * view, kept by the filter, is laid out in a window; clicked through its click listener or, for
 * ads in WebViews, by the page's JS messages and the URLs it opens; closed when it leaves the window.
 */
final class ViewAdEntry implements ViewCallback {
    /**
     * Never null, because setListener swaps a null argument for a fresh ViewAdListener.
     */
    private IViewAdListener listener = new ViewAdListener();
    private final ViewAdOptions options = new ViewAdOptions();
    /**
     * Set once by destroy and never cleared.
     */
    private boolean destroyed;

    ViewAdEntry(String key, JSONObject json, ViewFilter filter) {
        update(key, json, filter);
        // once set up: the entry's listener is set after it is built
        BackgroundExecutor.postToMain(new SafeRunnable() {
            @Override
            public void safeRun() {
                // If destroy ran before this posted task, registration is skipped, so the watcher
                // never holds a destroyed entry.
                if (!destroyed) {
                    ViewWatcher.getInstance().register(ViewAdEntry.this);
                }
            }
        });
    }

    final void update(String key, JSONObject json, ViewFilter filter) {
        // A new definition only affects later tree walks; ads already tracked stay tracked.
        options.definition = new AdDefinition(json);
        options.filter = filter;
    }

    final void setKey(String key) {
        // the entry's events carry no key
    }

    final void setListener(IViewAdListener listener) {
        this.listener = listener != null ? listener : new ViewAdListener();
    }

    final void destroy() {
        // Unregistering first stops new roots from arriving. clear then removes the layout
        // listeners and stops the tracked ads without calling onAdClosed.
        destroyed = true;
        ViewWatcher.getInstance().unregister(this);
        options.clear();
    }

    @Override
    public void onViewAdded(View root) {
        if (!destroyed) {
            options.watch(root);
        }
    }

    @Override
    public void onViewRemoved(View root) {
        // Only the layout listener comes off. The tracked ads under this root end through their
        // own detach callbacks.
        root.removeOnLayoutChangeListener(options.layoutListener);
    }

    /**
     * What the entry looks for and the ad views it found.
     */
    final class ViewAdOptions {
        AdDefinition definition;
        ViewFilter filter;
        /**
         * One listener instance is shared by all roots, so watch and clear can remove it by
         * identity.
         */
        final LayoutChangeListener layoutListener = new LayoutChangeListener(this);
        /**
         * Both maps hold their view keys weakly, so a view the app drops can be collected without
         * being removed here.
         */
        private final Map<View, TrackedAd> ads = new WeakHashMap<View, TrackedAd>();
        private final Map<View, Boolean> roots = new WeakHashMap<View, Boolean>();

        /**
         * Looks for the ad in the window's views now and on every layout.
         */
        final void watch(View root) {
            roots.put(root, true);
            // Removing before adding leaves exactly one copy of the listener on a root, even when
            // watch runs again for the same root.
            root.removeOnLayoutChangeListener(layoutListener);
            root.addOnLayoutChangeListener(layoutListener);
            trackView(root);
        }

        /**
         * Starts tracking the ad views found in the view's tree that the filter keeps.
         */
        final void trackView(View view) {
            if (destroyed) {
                return;
            }
            // A matching view ends the walk on that branch; its children are never searched, so an
            // ad nested in an ad is not tracked separately.
            if (definition.matches(view)) {
                // Views not yet in a window are skipped and picked up on a later layout pass. A
                // view already in the map is never tracked twice.
                if (!ads.containsKey(view) && view.getWindowToken() != null
                        && (filter == null || filter.shouldKeep(view))) {
                    TrackedAd ad = new TrackedAd(view);
                    ads.put(view, ad);
                    // The ad is put in the map before start, so the click check made in start
                    // already finds this TrackedAd.
                    ad.start();
                }
                return;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    trackView(group.getChildAt(i));
                }
            }
        }

        final void clear() {
            for (View root : roots.keySet()) {
                root.removeOnLayoutChangeListener(layoutListener);
            }
            roots.clear();
            for (TrackedAd ad : new ArrayList<TrackedAd>(ads.values())) {
                ad.stop();
            }
            ads.clear();
        }
    }

    /**
     * One ad view on screen.
     */
    private final class TrackedAd implements View.OnAttachStateChangeListener {
        private final View view;
        private final Activity activity;
        private WebSession session;

        TrackedAd(View view) {
            this.view = view;
            // The activity is looked up once and reused for every event of this ad.
            this.activity = AdDefinition.findActivity(view);
        }

        void start() {
            view.addOnAttachStateChangeListener(this);
            // A click counts only while the entry is alive and this TrackedAd is still the one
            // mapped to the view. A listener left over from an earlier tracking of the same view
            // therefore reports nothing.
            ListenerInjector.addClickListener(view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!destroyed && options.ads.get(view) == TrackedAd.this) {
                        listener.onAdClicked(new JSONObject(), view, null, activity);
                    }
                }
            });
            listener.onAdDisplayed(new JSONObject(), view, activity);

            AdDefinition definition = options.definition;
            // WebViews are collected once, at start.
            if (definition.trackWebViews) {
                List<WebView> webViews = new ArrayList<WebView>();
                collectWebViews(view, webViews);
                if (!webViews.isEmpty()) {
                    session = new WebSession(activity);
                    session.setListener(listener);
                    session.initialize(definition.name, definition.name, definition.whitelist, false, false, true);
                    // The session's page URL is the first WebView's hash code in hex; for example,
                    // hash 255 gives "ff".
                    session.setPageUrl(Integer.toHexString(webViews.get(0).hashCode()));
                    session.addWebViews(webViews);
                }
            }
        }

        /**
         * Removes only the attach listener and the web trackers. The injected click listener stays
         * on the view, but its map check fails once the ad has left ads.
         */
        void stop() {
            view.removeOnAttachStateChangeListener(this);
            if (session != null) {
                session.clearTrackers();
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // remove returns the mapped value, so only the TrackedAd still registered for the view
            // reports closure, and only once. If the view is attached again, a later layout can
            // track it anew.
            if (options.ads.remove(view) == this) {
                stop();
                listener.onAdClosed(new JSONObject(), view, activity);
            }
        }
    }

    /**
     * Depth-first walk; a WebView's own children are not searched.
     */
    private static void collectWebViews(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWebViews(group.getChildAt(i), out);
            }
        }
    }

    /**
     * The WebView session of an ad view: its events go to the entry's listener with the activity.
     */
    private static final class WebSession extends WebViewAdListener<Activity> {
        /**
         * Every event from this session carries this one activity, whichever WebView it came from.
         */
        private final Activity activity;

        WebSession(Activity activity) {
            this.activity = activity;
        }

        @Override
        Activity createAdData(WebView webView) {
            return activity;
        }
    }
}
