/*
 * Tracks ad content shown in WebViews and forwards display, click, custom and error events to the
 * ForwardingAdListener superclass. addWebView wraps each WebView in a WebViewTracker and attaches
 * an anonymous WebViewEventListener that turns JavaScript messages, URL loads and chrome messages
 * into those events. It also registers this object as a layout listener, so a resize triggers
 * another view report. The first tracker added becomes webViewTracker, whose WebView and client
 * wrapper accompany click events. clearTrackers detaches every listener and empties this shared
 * state.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.WebViewClientWrapper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply createAdData, which builds the T payload sent with each forwarded event.
 */
public abstract class WebViewAdListener<T> extends ForwardingAdListener implements View.OnLayoutChangeListener
{
    // Tables and offsets used to decode the encoded strings of this class
    private static short[] shortTable;
    /**
     * The static block fills this with identity values, and shortTable stays null, so
     * decryptString always takes its byteTable branches.
     */
    private static byte[] byteTable = new byte[146];
    static {
        for (int i = 0; i < byteTable.length; i++) {
            byteTable[i] = (byte) i;
        }
    }
    private static int charOffset = -320604572;
    private static int lengthOffset = 82;
    private static int indexOffset = -814950325;

    // Table and key used to decode the encoded strings of the web view listener
    private static char[] listenerTable = new char[136];
    static {
        for (int i = 0; i < listenerTable.length; i++) {
            listenerTable[i] = (char) i;
        }
    }
    private static long listenerKey = -5167266232342713358L;

    /**
     * Keyed weakly by WebView; the containsKey check in addWebView relies on it so that each
     * WebView gets only one tracker.
     */
    private Map<WebView, WebViewTracker> trackers = new WeakHashMap();
    /**
     * Holds every listener created by addWebView, across all WebViews; clearTrackers removes each
     * of them from each tracker.
     */
    private List<WebViewEventListener> listeners = new ArrayList();
    private boolean trackClicks;
    private boolean trackLoads;
    boolean useWhitelist;
    List<String> whitelist;
    private AdSession adSession;
    /**
     * The first tracker registered; it stays null until the first addWebView and after
     * clearTrackers.
     */
    WebViewTracker webViewTracker;
    private String pageUrl;

    @Override
    public void onAdDisplayed(JSONObject attachedState, Object adResult, Object data)
    {
        // The cast throws ClassCastException if adResult is not a WebView. The call routes through
        // putAttachedState so the attached flag is added before the superclass sees the state.
        putAttachedState(attachedState, (WebView) adResult, (T)data);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject extra, Object adResult, Object data) {
        // The internal key is stripped so it is not forwarded with the extra data.
        extra.remove(JsonKeys.EXTRA_INTERNAL);
        super.onAdDisplayedExtra(extra, (WebView) adResult, (T)data);
    }

    final void initialize(String appName, String appId, List<String> whitelist, boolean trackClicks, boolean trackLoads, boolean useWhitelist) {
        this.trackClicks = trackClicks;
        this.trackLoads = trackLoads;
        this.adSession = new AdSession(appId, appName);
        this.useWhitelist = useWhitelist;
        this.whitelist = whitelist;
    }

    public final void clearTrackers()
    {
        // The loop only reads the map; both collections are cleared after it, once every tracker
        // has dropped its listeners.
        for (WebView current : this.trackers.keySet())
        {
            current.removeOnLayoutChangeListener(this);

            WebViewTracker tracker = this.trackers.get(current);
            for (WebViewEventListener listener : this.listeners)
            {
                tracker.removeListener(listener);
            }
        }

        this.listeners.clear();

        // Resetting this lets the next addWebView become the active tracker again.
        this.webViewTracker = null;
        this.trackers.clear();
    }

    public final WebView getWebView()
    {
        return this.webViewTracker != null ? this.webViewTracker.getWebView() : null;
    }

    private WebViewClientWrapper activeClientWrapper()
    {
        return this.webViewTracker != null ? this.webViewTracker.getClientWrapper() : null;
    }

    public final void addWebView(final WebView webView)
    {
        // A null or already-tracked WebView is ignored, so no view gets a second listener or
        // layout registration.
        if ((webView != null) && (!this.trackers.containsKey(webView)))
        {
            final WebViewTracker tracker = WebViewTracker.create(webView, decryptString((byte) -45, -83, 814950325, 320604669, (short) -56).intern(), this.trackLoads);
            // Only the first tracker becomes active; later ones are tracked but not used for
            // getWebView or activeClientWrapper.
            if (this.webViewTracker == null) {
                this.webViewTracker = tracker;
            }
            this.trackers.put(webView, tracker);


            final WebViewEventListener listener = new WebViewEventListener()
            {
                // The message has the form "<event>?<url-encoded json>"
                @Override
                public void onJsMessage(WebView webView, String url, String message) {
                    // The message must contain '?', since otherwise substring(0, -1) throws. For
                    // example "a?Xabc" gives event "a" and json "Xabc".
                    String event = message.substring(0, message.indexOf('?'));
                    String json = message.substring(message.indexOf('?') + 1);
                    JSONObject params;
                    // The event is compared against fixed six-character names at table offsets 0,
                    // 6, 12, 18 and 24; an event matching none of them is ignored.
                    if (event.equals(decryptListenerString(6, '\0', 0).intern())) {
                        reportView(webView);
                    } else if (event.equals(decryptListenerString(6, '\0', 6).intern())) {
                        params = parseEncodedJson(json);

                        putAttachedState(params, webView, createAdData(webView));
                    } else if (event.equals(decryptListenerString(6, '\0', 12).intern())) {
                        params = parseEncodedJson(json);

                        onAdClickedFromJs(params, webView, activeClientWrapper(), createAdData(webView));
                    } else if (event.equals(decryptListenerString(6, '\0', 18).intern())) {
                        params = parseEncodedJson(json);

                        params.remove(JsonKeys.EXTRA_INTERNAL);
                        onCustomEvent(params, webView, createAdData(webView));
                    } else if (event.equals(decryptListenerString(6, '\0', 24).intern())) {
                        JSONObject jsonObject = parseEncodedJson(json);

                        // optString returns an empty string for an absent key, so a partial error
                        // payload is still reported without throwing.
                        ErrorReporter.reportJsEvent(jsonObject.optString(decryptListenerString(6, '\u284d', 30).intern()),
                                jsonObject.optString(decryptListenerString(6, '\0', 36).intern()),
                                jsonObject.optString(decryptListenerString(6, '\0', 42).intern()),
                                jsonObject.optString(decryptListenerString(6, '\u8109', 48).intern()));
                    }
                }

                @Override
                public void onPageChanged(WebView webView)
                {
                    reportView(webView);
                }

                // With a whitelist, only URLs starting with a whitelisted prefix count as clicks
                @Override
                public void onUrlLoading(WebView webView, String url, boolean hasGesture) {
                    if (WebViewAdListener.this.useWhitelist) {
                        if ((WebViewAdListener.this.whitelist != null) && (!WebViewAdListener.this.whitelist.isEmpty())) {
                            for (String currentWhiteListUrl : WebViewAdListener.this.whitelist) {
                                if (url.startsWith(currentWhiteListUrl)) {
                                    sendAdClicked(webView, url, hasGesture);
                                    return;
                                }

                            }

                            return;
                        }
                    }

                    sendAdClicked(webView, url, hasGesture);
                }

                private void sendAdClicked(WebView webView, String url, boolean hasGesture)
                {
                    JSONObject json = new JSONObject();

                    try
                    {
                        json.put(JsonKeys.CLICK_URL, url);
                        json.put(JsonKeys.CLICK_SOURCE, decryptListenerString(3, '\0', 54).intern());
                        json.put(JsonKeys.ORIGINAL_URL, webView.getOriginalUrl());
                        // The gesture key is added only when true, so its absence means no user
                        // gesture.
                        if (hasGesture)
                        {
                            json.put(JsonKeys.USER_GESTURE, true);
                        }

                    }
                    catch (JSONException e)
                    {
                        // On a JSONException the click is still forwarded, carrying whichever keys
                        // were put before the failure.
                        LogUtils.LogError(decryptListenerString(23, '\ubfdb', 57).intern(), new StringBuilder().append(decryptListenerString(27, '\u73c7', 80).intern()).append(e.getLocalizedMessage()).toString());

                        WebViewAdListener.this.onAdClicked(json, webView, activeClientWrapper(), WebViewAdListener.this.createAdData(webView));
                        return;
                    }

                    WebViewAdListener.this.onAdClicked(json, webView, activeClientWrapper(), WebViewAdListener.this.createAdData(webView));
                }

                @Override
                public void onChromeMessage(WebView webView, String message)
                {
                    try
                    {
                        JSONObject obj = new JSONObject();
                        obj.put(JsonKeys.MESSAGE, message);
                        obj.put(JsonKeys.MESSAGE_TYPE, JsonKeys.CHROME_MESSAGE_TYPE);

                        JSONObject params = new JSONObject();
                        params.put(JsonKeys.CHROME_EVENT, obj);
                        // The listener itself is passed as the third argument, in place of a
                        // client wrapper.
                        onWebChromeClientEvent(params, webView, this, createAdData(webView));
                    } catch (Exception e) {
                        // The exception is reported rather than rethrown, so a bad chrome message
                        // does not break the callback.
                        ErrorReporter.report(decryptListenerString(23, '\ubfdb', 57).intern(), decryptListenerString(29, '\u41ab', 107).intern(), e, false);
                    }
                }
            };
            this.listeners.add(listener);
            tracker.addListener(listener);

            // An immediate report counts a view that is already laid out, without waiting for a
            // layout change.
            reportView(webView);
            // This is registered after the tracker is stored, so onLayoutChange's containsKey
            // check passes from the first callback.
            webView.addOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        try
        {
            // Only views in trackers are reported; layout events from any other view are ignored.
            if ((!(v instanceof WebView)) || (!this.trackers.containsKey(v))) {
                return;
            }

            reportView((WebView)v);
        }
        catch (Throwable e)
        {
            // Throwable is caught so that errors never propagate from the layout callback into
            // view handling.
            ErrorReporter.report(decryptString((byte) -20, -83, 814950334, 320604655, (short) -91).intern(), decryptString((byte) -28, -83, 814950357, 320604641, (short) -64).intern(), e, false);
        }
    }

    public final void addWebViews(List<WebView> webViews)
    {
        if (webViews == null) {
            return;
        }

        for (WebView webView : webViews)
            addWebView(webView);
    }

    private void reportView(WebView webView)
    {
        WebViewTracker tracker = this.trackers.get(webView);

        // The session is consulted only when trackClicks is set, and only once the tracker reports
        // it is ready. initialize sets that flag together with adSession.
        if (this.trackClicks)
        {
            if (tracker.isReady()) {
                this.adSession.trackView(webView);
            }
        }
    }

    /**
     * Called once per forwarded event, so each event receives its own payload.
     */
    abstract T createAdData(WebView paramWebView);

    private static JSONObject parseEncodedJson(String json)
    {
        JSONObject reply;
        try
        {
            // Only input starting with a fixed prefix is used; the first character is dropped, and
            // the rest is URL-decoded with a fixed charset name.
            if (json.startsWith(decryptString((byte) 109, -83, 814950380, 320604610, (short) 63).intern())) {
                String params = URLDecoder.decode(json.substring(1), decryptString((byte) 33, -83, 814950381, 320604657, (short) 93).intern());

                if (!TextUtils.isEmpty(params))
                {
                    reply = new JSONObject(params);
                    return reply;
                }
            }
        } catch (Exception e) {
            LogUtils.LogError(decryptString((byte) -20, -83, 814950334, 320604655, (short) -91).intern(), decryptString((byte) 31, -83, 814950386, 320604641, (short) -72).intern(), e);
        }

        // Any failure, or an empty decoded result, yields an empty object, so callers never
        // receive null.
        reply = new JSONObject();
        return reply;
    }

    public final void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /**
     * clickInfo is ignored; the result is the last value passed to setPageUrl, or null if it was
     * never set.
     */
    @Override
    public final String extractId(Object clickInfo) {
        return this.pageUrl;
    }

    public final void putAttachedState(JSONObject attachedState, WebView webView, T adData)
    {
        // A null WebView is forwarded unchanged, without the attached flag.
        if (webView == null)
        {
            super.onAdDisplayed(attachedState, webView, adData);
            return;
        }

        try {
            // getWindowToken is non-null only while the view is attached to a window, so this
            // records whether the ad is currently in a window.
            attachedState.put(JsonKeys.IS_ATTACHED, webView.getWindowToken() != null);
        }
        catch (JSONException e)
        {
            // If the put fails, the state is still forwarded unchanged; each path calls the
            // superclass exactly once.
            super.onAdDisplayed(attachedState, webView, adData);
            return;
        }

        super.onAdDisplayed(attachedState, webView, adData);
    }

    private static String decryptString(byte key, int lengthValue, int index, int first, short shift)
    {
        StringBuilder builder = new StringBuilder();
        // Every caller passes -83, which with lengthOffset gives -1, so the length is always read
        // from the table at indexOffset plus index.
        int length = lengthValue + lengthOffset;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable)
        {
            if (byteTable != null) {
                length = (byte) (byteTable[indexOffset + index] + lengthOffset);
            } else {
                length = (short) (shortTable[indexOffset + index] + lengthOffset);
            }
        }
        if (length > 0)
        {
            // The table is read backwards, starting from the end of this string's slice.
            int position = index + length - 2 + indexOffset + (lengthFromTable ? 1 : 0);
            // The first character comes only from charOffset plus first, truncated to a char; each
            // later character is the previous one plus a table byte that has been shifted and then
            // XORed with key.
            char current = (char) (charOffset + first);
            builder.append(current);
            for (int count = 1; count < length; count++)
            {
                if (byteTable != null) {
                    current = (char) (((byte) (byteTable[position] + shift) ^ key) + current);
                } else {
                    current = (char) (((short) (shortTable[position] + shift) ^ key) + current);
                }
                builder.append(current);
                position--;
            }
        }
        return builder.toString();
    }

    private static String decryptListenerString(int length, char mask, int offset)
    {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
        {
            // The long product i * listenerKey widens the XOR to long, and the cast keeps the low
            // 16 bits; offset plus length must not exceed 136.
            chars[i] = (char) (listenerTable[offset + i] ^ i * listenerKey ^ mask);
        }
        return new String(chars);
    }
}
