/*
 * Tracks MoPub banner ads. It installs view listeners from a JSON config and registers local
 * handlers for display and click events. Each handler finds the ad's AdResponse by reflecting into
 * the MoPub web view, fetches ad data, and passes the result to a display or click result
 * listener. Those listeners share the clickedAdHashes and cachedAds maps held here, keyed by
 * adKey. Config keys, event suffixes and error texts come from decodeString, which XORs slices of
 * a fixed char table with a key.
 */
package com.dralatec.traceback.integrations.mopub;

import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.AdAlertGestureListener;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.ViewGestureDetector;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for tracking MoPub banner ads.
 */
final class MoPubAdTracker extends BaseIntegration {

    // Encoded string data and key used by decodeString.
    private static char[] encodedChars = new char[339];
    static {
        // Each entry holds its own index; the widest slice read by decodeString is offset 299 with
        // length 40, ending at 338, the last of the 339 entries.
        for (int i = 0; i < encodedChars.length; i++) {
            encodedChars[i] = (char) i;
        }
    }
    private static long stringKey = 6248463035894190594L;

    MoPubAdTracker(DralatecConnector agent) {
        super(agent);
    }

    @Override
    public final void setupListeners() {
        // Listeners are set up and removed using freshly built configs with the same contents, so
        // the two paths stay in step.
        setupViewListeners(buildViewConfig());
    }

    @Override
    public final void register() {
        // ad displayed
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString('\0', 0, 1).intern()
                + decodeString('\0', 1, 11).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventParams, Object... args) {
                // The response is looked up when the event fires and may be null for an
                // unsupported view or a reflection failure; it is passed to the listener together
                // with the event parameters.
                final WebView webView = (WebView) getParam(0, args);
                final AdResponse response = getAdResponse(webView);
                fetchAdData(response, new AdDisplayResultListener(MoPubAdTracker.this, response, eventParams, webView));
            }
        });

        // ad clicked
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString('\0', 0, 1).intern()
                + decodeString('\0', 1, 11).intern(), new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventParams, Object... args) {
                WebView webView = (WebView) getParam(0, args);
                // clicked is true only when the MRAID bridge reports a click or the HTML banner
                // reports wasClicked; any other view type gives false.
                boolean clicked = (webView instanceof MraidBridge.MraidWebView)
                                ? TBMraidBridge.isClicked(findMraidBridge(webView)) :
                                (webView instanceof HtmlBannerWebView)
                                        ? ((HtmlBannerWebView) webView).wasClicked() : false;

                // An unsupported view type is only reported as an integration error; clicked is
                // false for it, so no fetch follows.
                if (!(webView instanceof MraidBridge.MraidWebView) && !(webView instanceof HtmlBannerWebView)) {
                    getAgent().sendErrorForIntegration(decodeString('\uf6ab', 98, 26).intern(),
                            decodeString('\0', 164, 56).intern() + webView.getClass(),
                            decodeString('\u84e1', 220, 5).intern(), null);
                }

                // Only a confirmed click is processed.
                if (clicked) {
                    final AdResponse response = getAdResponse(webView);
                    fetchAdData(response, new AdClickResultListener(MoPubAdTracker.this, eventParams, response, webView));
                }
            }
        });
    }

    @Override
    public final void destroy() {
        removeViewListeners(buildViewConfig());
    }

    /**
     * Construct the view config details that will be used to setup listeners on the view.
     * @return the bundle of information
     */
    private JSONObject buildViewConfig() {
        // All puts share one try, so a JSONException stops the remaining puts and logs the error,
        // and the partly filled config is still returned.
        JSONObject config = new JSONObject();
        try {
            config.put(decodeString('\0', 12, 15).intern(), MoPubView.class.getName());
            config.put(decodeString('\uf05c', 27, 13).intern(), decodeString('\u6337', 40, 9).intern());
            config.put(decodeString('\0', 49, 14).intern(), decodeString('\0', 1, 11).intern());
            config.put(decodeString('\0', 63, 16).intern(), true);
            config.put(decodeString('\u5dea', 79, 9).intern(), "");
            config.put(decodeString('\u22e3', 88, 10).intern(), getWebViewJs());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\uf6ab', 98, 26).intern(), decodeString('\u0186', 124, 29).intern() + e
                    + decodeString('\0', 153, 3).intern() + e.getLocalizedMessage());
        }

        return config;
    }

    // Finds the ad response behind the given web view.
    private AdResponse getAdResponse(WebView webView) {
        // Returns null when the view type is unsupported, when no report holder is found, or when
        // any reflective step throws. In the last case the exception message is sent as an
        // integration error.
        AdResponse adResponse = null;
        Object adReportObject = null;
        try {
            if (webView instanceof MraidBridge.MraidWebView) {
                adReportObject = findMraidBridge(webView);
            } else if (webView instanceof HtmlBannerWebView) {
                // For HTML banners the report holder is the AdAlertGestureListener: the gesture
                // detector field is found on BaseHtmlWebView by name prefix, then the listener
                // field by type on the detector instance.
                Field gestureDetectorField = getAgent().getFirstFieldWithPrefix(BaseHtmlWebView.class, ViewGestureDetector.class.getName());
                gestureDetectorField.setAccessible(true);
                ViewGestureDetector gestureDetector = (ViewGestureDetector)gestureDetectorField.get(webView);
                Field gestureListenerField = getAgent().getFirstFieldOfType(gestureDetector, AdAlertGestureListener.class);
                gestureListenerField.setAccessible(true);
                adReportObject = gestureListenerField.get(gestureDetector);
            } else {
                getAgent().sendErrorForIntegration(decodeString('\uf6ab', 98, 26).intern(),
                        decodeString('\u1171', 225, 37).intern() + webView.getClass(),
                        decodeString('\u84e1', 220, 5).intern(), null);
            }

            // A null holder comes from findMraidBridge failing or from an unsupported view type,
            // both already reported.
            if (adReportObject == null) {
                return null;
            }

            Field adReportField = getAgent().getFirstFieldOfType(adReportObject, AdReport.class);
            AdReport adReport = (AdReport)adReportField.get(adReportObject);

            Field adResponseField = getAgent().getFirstFieldOfType(adReport, AdResponse.class);
            adResponseField.setAccessible(true);
            adResponse = (AdResponse)adResponseField.get(adReport);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\uf6ab', 98, 26).intern(),
                    decodeString('\0', 262, 37).intern() + e.getLocalizedMessage(),
                    decodeString('\u84e1', 220, 5).intern(), e);
        }

        return adResponse;
    }

    private MraidBridge findMraidBridge(WebView mraidContainer) {
        MraidBridge mraidBridge;

        try {
            // The bridge is two levels down: a field on MraidWebView found by name prefix, then a
            // field of type MraidBridge on that object. Any failure is reported and yields null,
            // which getAdResponse treats as no ad report.
            Field compField = getAgent().getFirstFieldWithPrefix(MraidBridge.MraidWebView.class, MraidBridge.class.getName());
            compField.setAccessible(true);
            Object comp = compField.get(mraidContainer);
            Field mraidBridgeField = getAgent().getFirstFieldOfType(comp, MraidBridge.class);
            mraidBridgeField.setAccessible(true);
            mraidBridge = (MraidBridge)mraidBridgeField.get(comp);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\uf6ab', 98, 26).intern(),
                    decodeString('\0', 299, 40).intern() + e.getLocalizedMessage(),
                    decodeString('\u84e1', 220, 5).intern(), e);
            return null;
        }

        return mraidBridge;
    }

    /**
     * Per ad key: true after a click with the expected URL prefix, false after a display, absent
     * if neither happened. The click listener reads it to choose between a first click and a
     * click-extra event.
     */
    Map<String, Boolean> clickedAdHashes = new HashMap<String, Boolean>();

    // The resolved click data of each ad, by ad hash.
    Map<String, JSONObject> cachedAds = new HashMap<String, JSONObject>();

    // The key of an ad in clickedAdHashes and cachedAds: its hash, or else its web view's.
    final String adKey(JSONObject eventData, WebView webView) {
        // The web view must not be null, because its hash is computed even when the event has an
        // ad hash. Example: with no ad hash and a view hashCode of 255, the key is "ff".
        return eventData.optString(EVENT_KEY_AD_HASH, Integer.toHexString(webView.hashCode()));
    }

    /**
     * Resolve click data for the given event data.
     * @param response the ad response of the view
     * @param eventData event data to work on
     * @return the resolved data, or null if none could be found
     */
    JSONObject resolveClickData(AdResponse response, JSONObject eventData) {
        // Data that already holds a URL or advertiser id goes through buildFallbackData with no
        // URL resolution.
        if (eventData.has(EVENT_KEY_DESTINATION_URL) || eventData.has(EVENT_KEY_FINAL_URL)
                || eventData.has(EVENT_KEY_SOURCE_URL) || eventData.has(EVENT_KEY_ADVERTISER_ID)) {
            return buildFallbackData(eventData);
        }

        // Try to lookup destination URL from click tracking URL response.
        String destUrl = resolveUrl(eventData.optString(decodeString('\0', 156, 8).intern()));
        if (destUrl == null) {
            destUrl = resolveUrl(response.getClickTrackingUrl());
        }
        if (destUrl != null) {
            return buildClickData(destUrl, response.getClickTrackingUrl());
        }
        if (eventData.has(EVENT_KEY_SOURCE_URL)) {
            try {
                JSONObject newEventData = new JSONObject();
                newEventData.put(EVENT_KEY_SOURCE_URL, eventData.optString(EVENT_KEY_SOURCE_URL));
                return newEventData;
            } catch (Exception ignored) {
            }
        }

        // A null result leaves the display listener with nothing to cache for this ad.
        return null;
    }

    private static String decodeString(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is the table entry at offset + i XORed with i times stringKey and with
            // key, then narrowed to its low 16 bits; a key of '\0' adds nothing to the XOR.
            chars[i] = (char) (encodedChars[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }
}
