/*
 * create keeps a registry mapping each WebView, held weakly, to one tracker. The first time, it
 * installs a ClientWrapper, a ChromeClientWrapper and a JsBridge that all call back into that
 * tracker. Page finishes, URL loads and console messages are dispatched synchronously on the
 * WebView's callback thread. JS messages arrive on a bridge thread and are reposted to the main
 * thread first. The tracker reaches its WebView only through a WeakReference, so it never keeps
 * the WebView alive.
 */
package com.dralatec.traceback.attribution;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.WebViewClientWrapper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches one WebView: its WebViewClient and WebChromeClient are wrapped (the app's own clients
 * are still called) and a JS bridge is added, and what they see is told to the
 * {@link WebViewEventListener}s. One tracker per WebView.
 */
final class WebViewTracker {

    /**
     * An entry goes away once its WebView is collected. The tracker value holds the WebView only
     * weakly, so it does not pin its own key. The map is used only inside the synchronized create.
     */
    private static final Map<WebView, WebViewTracker> trackers = new WeakHashMap<WebView, WebViewTracker>();

    private final WeakReference<WebView> webView;
    private final boolean trackLoads;
    /**
     * Listeners may be added or removed while a dispatch loop is running; the loop sees the list
     * as it was when it began.
     */
    private final List<WebViewEventListener> listeners = new CopyOnWriteArrayList<WebViewEventListener>();
    private ClientWrapper clientWrapper;
    /**
     * Set at the first onPageFinished and never reset, even when a later page starts loading.
     */
    private boolean pageLoaded;

    private WebViewTracker(WebView webView, boolean trackLoads) {
        this.webView = new WeakReference<WebView>(webView);
        this.trackLoads = trackLoads;
        // A WebView already showing a fully loaded page counts as loaded, so isReady need not wait
        // for another page.
        this.pageLoaded = webView.getUrl() != null && webView.getProgress() >= 100;
    }

    /**
     * Returns the tracker of the WebView, hooking the WebView the first time.
     *
     * @param webView    the WebView to watch
     * @param bridgeName the name of the JS bridge object the page's script posts messages to
     * @param trackLoads when set, the WebView is ready for tracking only once a page has loaded
     */
    static synchronized WebViewTracker create(WebView webView, String bridgeName, boolean trackLoads) {
        // Later calls return the existing tracker and ignore their bridgeName and trackLoads
        // arguments.
        WebViewTracker tracker = trackers.get(webView);
        if (tracker == null) {
            tracker = new WebViewTracker(webView, trackLoads);
            // The WebView's current clients are captured and wrapped, so the app's clients keep
            // receiving their calls. A client the app sets afterwards replaces the wrapper and
            // ends the tracking.
            tracker.clientWrapper = new ClientWrapper(tracker, webView.getWebViewClient());
            webView.setWebViewClient(tracker.clientWrapper);
            webView.setWebChromeClient(new ChromeClientWrapper(tracker, webView.getWebChromeClient()));
            // The object is exposed to page script under bridgeName; WebView makes it visible to
            // pages loaded after this call.
            webView.addJavascriptInterface(new JsBridge(tracker), bridgeName);
            trackers.put(webView, tracker);
        }
        return tracker;
    }

    final WebView getWebView() {
        return webView.get();
    }

    final WebViewClientWrapper getClientWrapper() {
        return clientWrapper;
    }

    /**
     * @return whether the WebView can be tracked: it is alive and, when loads are tracked, a page has loaded.
     */
    final boolean isReady() {
        // False once the WebView has been collected. With trackLoads unset, any live WebView is
        // ready.
        return webView.get() != null && (!trackLoads || pageLoaded);
    }

    final void addListener(WebViewEventListener listener) {
        listeners.add(listener);
    }

    final void removeListener(WebViewEventListener listener) {
        listeners.remove(listener);
    }

    private void dispatchJsMessage(final String message) {
        // Bridge calls arrive on a WebView background thread, so dispatch moves to the main
        // thread. The WebView is read again there, because it may have been collected in the
        // meantime.
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                WebView view = webView.get();
                if (view == null) {
                    return;
                }
                for (WebViewEventListener listener : listeners) {
                    try {
                        // A listener's exception is reported together with the message and does
                        // not stop the other listeners.
                        listener.onJsMessage(view, view.getUrl(), message);
                    } catch (Exception e) {
                        ErrorReporter.report("WebViewTracker", "JS message not handled: " + message, e, false);
                    }
                }
            }
        });
    }

    private void dispatchPageChanged(WebView view) {
        // Set before the listeners run, so a listener calling isReady from onPageChanged already
        // sees true.
        pageLoaded = true;
        // Without a per-listener try, an exception from a listener leaves the loop and reaches the
        // WebView callback that triggered it.
        for (WebViewEventListener listener : listeners) {
            listener.onPageChanged(view);
        }
    }

    private void dispatchUrlLoading(WebView view, String url, boolean hasGesture) {
        for (WebViewEventListener listener : listeners) {
            listener.onUrlLoading(view, url, hasGesture);
        }
    }

    private void dispatchChromeMessage(String message) {
        // Console messages name no WebView, so the tracked one is used. Nothing is dispatched once
        // it has been collected.
        WebView view = webView.get();
        if (view == null) {
            return;
        }
        for (WebViewEventListener listener : listeners) {
            listener.onChromeMessage(view, message);
        }
    }

    /**
     * The object the page's script posts its messages to.
     */
    static final class JsBridge {
        private final WebViewTracker tracker;

        JsBridge(WebViewTracker tracker) {
            this.tracker = tracker;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            // Null messages from page script are dropped before any thread hop.
            if (message != null) {
                tracker.dispatchJsMessage(message);
            }
        }
    }

    /**
     * The SDK's WebViewClient: tells the tracker of URL loads and finished pages, and calls the app's client.
     */
    static final class ClientWrapper extends WebViewClient implements WebViewClientWrapper {
        /**
         * Callbacks not overridden in this class get WebViewClient's default behaviour and never
         * reach the app's client.
         */
        private final WebViewTracker tracker;
        /**
         * The app's client as it was at create time; it may be null. In that case each hook falls
         * back to the default result.
         */
        private final WebViewClient wrapped;

        ClientWrapper(WebViewTracker tracker, WebViewClient wrapped) {
            this.tracker = tracker;
            this.wrapped = wrapped;
        }

        @Override
        public WebViewClient getWrappedWebViewClient() {
            return wrapped;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Listeners are told first, then the app's client decides. This overload has no
            // request, so hasGesture is always false. Without an app client, the load is never
            // overridden.
            tracker.dispatchUrlLoading(view, url, false);
            return wrapped != null && wrapped.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // hasGesture comes from the request in this overload.
            tracker.dispatchUrlLoading(view, request.getUrl().toString(), request.hasGesture());
            return wrapped != null && wrapped.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (wrapped != null) {
                wrapped.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The app's client runs before the tracker marks the page loaded and tells its
            // listeners.
            if (wrapped != null) {
                wrapped.onPageFinished(view, url);
            }
            tracker.dispatchPageChanged(view);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (wrapped != null) {
                wrapped.onLoadResource(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Without an app client, null lets the WebView load the resource itself.
            return wrapped != null ? wrapped.shouldInterceptRequest(view, request) : null;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (wrapped != null) {
                wrapped.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (wrapped != null) {
                wrapped.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (wrapped != null) {
                wrapped.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The only hook that falls back to super when there is no app client. WebViewClient's
            // default cancels the request.
            if (wrapped != null) {
                wrapped.onReceivedSslError(view, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (wrapped != null) {
                wrapped.doUpdateVisitedHistory(view, url, isReload);
            }
        }
    }

    /**
     * The SDK's WebChromeClient: tells the tracker of console messages, and calls the app's client.
     */
    static final class ChromeClientWrapper extends WebChromeClient {
        private final WebViewTracker tracker;
        /**
         * As with ClientWrapper, methods not overridden here get WebChromeClient's defaults and
         * never reach the app's client.
         */
        private final WebChromeClient wrapped;

        ChromeClientWrapper(WebViewTracker tracker, WebChromeClient wrapped) {
            this.tracker = tracker;
            this.wrapped = wrapped;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Listeners receive only the message text, not its level, source or line.
            tracker.dispatchChromeMessage(consoleMessage.message());
            // Returning false keeps the WebView's default console handling unless the app's client
            // claims the message.
            return wrapped != null && wrapped.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (wrapped != null) {
                wrapped.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (wrapped != null) {
                wrapped.onReceivedTitle(view, title);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return wrapped != null && wrapped.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return wrapped != null && wrapped.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return wrapped != null && wrapped.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Without an app client, false means no new window is created.
            return wrapped != null && wrapped.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(WebView window) {
            if (wrapped != null) {
                wrapped.onCloseWindow(window);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (wrapped != null) {
                wrapped.onShowCustomView(view, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            if (wrapped != null) {
                wrapped.onHideCustomView();
            }
        }
    }
}
