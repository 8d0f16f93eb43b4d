/*
 * Handles the result of an ad-data fetch for a banner click. It builds event parameters from the
 * click event, the response's ad unit id and the fetched data, then reports either an ad-clicked
 * or a click-extra event through the tracker. It reads and writes the tracker's shared
 * clickedAdHashes and cachedAds maps under the ad key. AdDisplayResultListener resets the click
 * flag for the same key on each display, so whether a click counts as a first click depends on
 * what that listener wrote.
 */
package com.dralatec.traceback.integrations.mopub;

import android.text.TextUtils;
import android.webkit.WebView;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.JsonResultListener;
import com.dralatec.traceback.attribution.CharMixer;

import org.json.JSONObject;

/**
 * Keeps the tracker, the click event data, the ad response and the web view captured when the
 * click was registered, for use once the fetch completes.
 */
final class AdClickResultListener implements JsonResultListener {
    // Key parts used by decodeString.
    private static int cipherOffset = 0;
    private static long cipherKey = -7125870204131807421L;
    private static char cipherMask = '\0';

    private MoPubAdTracker integration;
    private JSONObject eventData;
    private AdResponse response;
    private WebView webView;

    AdClickResultListener(MoPubAdTracker integration, JSONObject eventData,
                          AdResponse response, WebView webView) {
        this.integration = integration;
        this.eventData = eventData;
        this.response = response;
        this.webView = webView;
    }

    @Override
    public void onResult(JSONObject fallbackData) {
        // eventParams is built once before branching, so both event kinds carry the same base
        // parameters; cached ad data is merged in only for ad-clicked events.
        JSONObject eventParams = integration.buildEventData(eventData,
                Advertising.AdType.BANNER, response.getAdUnitId(), fallbackData);

        String clickUrl = eventData.optString(integration.EVENT_KEY_CLICK_URL);
        // Display and click handling compute the key the same way, so one ad's flag and cache
        // entry are shared between them.
        String adKey = integration.adKey(eventData, webView);

        // A click URL with the expected prefix always counts as a new click.
        if (!TextUtils.isEmpty(clickUrl) && clickUrl.startsWith(decodeString("", 0, '\ud462', "", "").intern())) {
            // Flagging the key as clicked makes a later click on this ad without the prefix report
            // a click-extra event instead of a second ad-clicked event.
            integration.clickedAdHashes.put(adKey, true);
            if (integration.cachedAds.get(adKey) != null) {
                integration.getAgent().copyJSONEntries(eventParams, integration.cachedAds.get(adKey));
            }
            integration.sendEvent(integration.EVENT_AD_CLICKED, eventParams);
            return;
        }

        // The flag is null when nothing was recorded for the key and false after a display reset
        // it; both cases fall through to a first-click report.
        if (integration.clickedAdHashes.get(adKey) != null && integration.clickedAdHashes.get(adKey)) {
            integration.sendEvent(integration.EVENT_CLICK_EXTRA, eventParams);
        } else {
            if (integration.cachedAds.get(adKey) != null) {
                integration.getAgent().copyJSONEntries(eventParams, integration.cachedAds.get(adKey));
            }
            integration.sendEvent(integration.EVENT_AD_CLICKED, eventParams);
        }
    }

    /**
     * Returns a string as long as data, XORing each char with one char of a four-char key state
     * that CharMixer.mix advances per index, plus the static key parts. Empty data returns at
     * once, before key or seed are touched; otherwise mask is XORed into key char 0 and shift is
     * added to seed char 2, so seed needs at least three chars.
     */
    private static String decodeString(String seed, int shift, char mask, String key, String data) {
        char[] dataChars = data != null ? data.toCharArray() : null;
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] seedChars = seed != null ? seed.toCharArray() : null;
        if (dataChars.length == 0) {
            return "";
        }
        char[] keyState = keyChars.clone();
        char[] seedState = seedChars.clone();
        keyState[0] ^= mask;
        seedState[2] += (char) shift;
        int length = dataChars.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            CharMixer.mix(keyState, seedState, i);
            // (i + 3) % 4 cycles key-state indices 3, 0, 1, 2, so keyState needs four chars; the
            // cast keeps only the low 16 bits of the long XOR.
            result[i] = (char) (dataChars[i] ^ keyState[(i + 3) % 4] ^ cipherKey ^ cipherOffset ^ cipherMask);
        }
        return new String(result);
    }
}
