package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.IAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * ViewAdHandler is a base class for tracking ads
 * inside android views.
 *
 * @param <T> The native object to track the ad.
 */
public abstract class ViewAdHandler<T> extends ForwardingAdListener {

    private Map<T, WebViewAdListener> sessionsByKey = new WeakHashMap<>();
    private WebViewAdListener sharedSession;
    Builder options = new Builder();

    final void setOptions(Builder options) {
        this.options = options;
    }

    final void setPlacement(String placement) {
        options.title = placement;
    }

    /**
     * Tracks an ad with an specific placement id.
     *
     * @param key The key to track the ad.
     * @param placement The placement id to track.
     */
    void showAd(T key, String placement) {
        showAdWithData(new JSONObject(), key, placement);
    }

    @Override
    public void onAdDisplayed(JSONObject ad, Object source, Object key) {
        super.onAdDisplayedExtra(ad, (WebView) source, (T) key);
    }

    @Override
    protected final String extractId(Object key) {
        return (this.options.perView
                ? sessionsByKey.get((T) key)
                : sharedSession).extractId(key);
    }

    /**
     * Creates a webview session.
     * @return A webview session.
     */
    abstract WebViewAdListener createSession();

    /**
     * Creates the listener that is set on new sessions.
     * @return A listener for ViewAds.
     */
    abstract IAdListener<WebView, T> createListener();

    /**
     * Search inside the object for a native view object.
     *
     * @param key The native object to track the ad.
     * @return The native view object if available, null otherwise.
     */
    abstract View findView(T key);

    /**
     * Collects a list of WebView objects from a native object.
     *
     * @param key The native object to track the ad.
     * @param out The list to collect the WebView objects.
     */
    abstract void collectWebViews(T key, List<WebView> out);

    /**
     * Tracks an ad with details and an specific placement id.
     *
     * @param ad Ad details.
     * @param key The key to track the ad.
     * @param placement The placement id to track.
     */
    final void showAdWithData(JSONObject ad, T key, String placement) {
        boolean tracking = options.enabled && !TextUtils.isEmpty(options.subtitle);

        WebViewAdListener handler = this.options.perView
                ? sessionsByKey.get(key)
                : sharedSession;
        if (handler == null) {
            handler = createSession();
            if (this.options.perView) {
                sessionsByKey.put(key, handler);
            }
            else {
                sharedSession = handler;
            }
            handler.setListener(createListener());
        }
        handler.clearTrackers();
        handler.initialize(options.title,
                options.subtitle,
                options.tags,
                tracking,
                options.trackClicks,
                options.animated);
        handler.setPageUrl(placement);

        if (!options.useLayoutListener) {
            super.onAdDisplayed(ad, null, key);
            return;
        }

        // Using layout listener, determines if there is a view available
        // and register a listener for tracking when available.

        List<WebView> views = new ArrayList<>();
        collectWebViews(key, views);
        if (views.size() == 0 || options.forceLayoutListener) {
            View view = findView(key);
            if (view != null) {
                view.addOnLayoutChangeListener(new ViewLayoutListener(this, key));
            }
            if (views.size() == 0) {
                super.onAdDisplayed(ad, null, key);
                return;
            }
        }

        // We can safely assume there is a view at least

        if (!options.runOnUi) {
            setWebViews(key, views);
            super.onAdDisplayed(ad, views.get(0), key);
            return;
        }

        BackgroundExecutor.getMainHandler().post(new ReportTask<>(this, key, views, ad));
    }

    /**
     * Closes an ad with details.
     *
     * @param key The key to track the ad.
     */
    void closeAd(T key) {
        onAdClosed(new JSONObject(),
                (this.options.perView
                ? sessionsByKey.get(key)
                : sharedSession).getWebView(),
                key);
    }

    /**
     * Adds the webviews to the session and reports the ad displayed in the first of them.
     */
    final void reportWebViews(T key, List<WebView> views, JSONObject ad) {
        setWebViews(key, views);
        super.onAdDisplayed(ad, views.get(0), key);
    }

    /**
     * Sets the session webviews for tracking.
     *
     * @param key The key to track the ad.
     * @param views The list of views.
     */
    final void setWebViews(T key, List<WebView> views) {
        (this.options.perView
                ? sessionsByKey.get(key)
                : sharedSession).addWebViews(views);
        if (this.options.tagWebViews) {
            (this.options.perView
                    ? sessionsByKey.get(key)
                    : sharedSession).setPageUrl(Integer.toHexString(views.get(0).hashCode()));
        }
    }
    public class Builder {

        @SuppressWarnings("FieldCanBeLocal")
        private ViewAdHandler host;
        private String title;
        private String subtitle;
        private List<String> tags;
        private boolean tagWebViews;
        private boolean trackClicks;
        private boolean enabled;
        private boolean animated;
        private boolean useLayoutListener;
        boolean forceLayoutListener;
        private boolean perView;
        private boolean runOnUi;

        public Builder(ViewAdHandler host) {
            this.host = host;
        }

        /**
         * Sets the session title.
         *
         * @param title Title of the session
         * @return The builder itself.
         */
        public final Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        /**
         * Establishes the view's subtitle for tracking.
         *
         * @param subtitle Subtitle of the view
         * @return The builder itself.
         */
        public final Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }


        /**
         * Establishes the view's tags for tracking.
         *
         * @param tags Tags of the view
         * @return The builder itself.
         */
        public final Builder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        /**
         * When enabled, the hash of the first webview is set
         * as the session's page url.
         *
         * @param enabled Enables/Disables webview tagging
         * @return The builder itself.
         */
        public final Builder setTagWebViews(boolean enabled) {
            this.tagWebViews = enabled;
            return this;
        }

        /**
         * Enables/Disables click tracking inside views.
         *
         * @param enabled Enables/Disables click tracking
         * @return The builder itself.
         */
        public final Builder setTrackClicks(boolean enabled) {
            this.trackClicks = enabled;
            return this;
        }

        /**
         * Enables/Disables ad tracking.
         *
         * @param enabled Enables/Disables ad tracking
         * @return The builder itself.
         */
        public final Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * When enabled, a layout listener is registered even
         * when webviews were already found.
         *
         * @param enabled Enables/Disables the forced layout listener
         * @return The builder itself.
         */
        public final Builder setForceLayoutListener(boolean enabled) {
            this.forceLayoutListener = enabled;
            return this;
        }

        /**
         * When enabled, the webviews of the native object are
         * collected and a layout listener may be registered.
         * Otherwise the ad is reported right away without webviews.
         * <p/>
         * By default, this is false.
         *
         * @param enabled Enables/Disables automatic layout listener tracking
         * @return The builder itself.
         */
        public final Builder setUseLayoutListener(boolean enabled) {
            this.useLayoutListener = enabled;
            return this;
        }

        /**
         * Enables/Disables animation tracking of views.
         *
         * @param enabled Enables/Disables animation tracking
         * @return The builder itself.
         */
        public final Builder setAnimated(boolean enabled) {
            this.animated = enabled;
            return this;
        }

        /**
         * When set to true, each key will have its own
         * webview handler connection.
         *
         * @param perView Set true for one session per key
         * @return The builder itself.
         */
        public final Builder setPerView(boolean perView) {
            this.perView = perView;
            return this;
        }

        /**
         * When runOnUi is set to true, the collected webviews are
         * reported from a task posted to the main thread handler.
         * Only used when useLayoutListener is set to true.
         *
         * @param runOnUi Set true for reporting on the UI thread
         * @return The builder itself.
         */
        public final Builder setRunOnUi(boolean runOnUi) {
            this.runOnUi = runOnUi;
            return this;
        }

        public Builder() {}
    }
}
