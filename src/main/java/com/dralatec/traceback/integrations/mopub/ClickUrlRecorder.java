/*
 * Records an ad click. When run, it copies the tracker's click data and adds the click-through URL
 * under the click key. The result goes to the tracker's trackClick. If the put fails, the error is
 * only logged and the click is still tracked without the URL. The private helper builds the log
 * text by running character pairs through XorCipher.
 */
package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.attribution.XorCipher;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickUrlRecorder extends CallbackSafeRunnable {
    /**
     * Reached only through its adTracker, which supplies the click data, the URL, the key and the
     * trackClick target.
     */
    private ClickTracker outer;

    ClickUrlRecorder(ClickTracker outer) {
        this.outer = outer;
    }

    @Override
    public final void safeRun() {
        JSONObject customData = outer.adTracker.getAgent().copyJSONObject(outer.adTracker.clickData);

        try {
            customData.put(outer.adTracker.EVENT_KEY_CLICK_URL, outer.adTracker.clickThroughUrl);
        } catch (JSONException e) {
            // Logging instead of rethrowing keeps the trackClick call below reachable after a
            // failed put.
            LogUtils.LogError($("").intern(), $("").intern() + e.getLocalizedMessage());
        }

        outer.adTracker.trackClick(customData);
    }

    private static char key0 = '\u0657';
    private static char key1 = '\uea3c';
    private static char key2 = '\u938b';
    private static char key3 = '\u903c';

    private static String $(String input) {
        char[] chars = input == null ? null : input.toCharArray();
        if (chars.length == 0) {
            return "";
        }
        char[] resultChars = new char[chars.length];
        char[] decodeChars = new char[2];
        // decoded two characters at a time
        for (int i = 0; i < chars.length; i += 2) {
            decodeChars[0] = chars[i];
            decodeChars[1] = chars[i + 1];
            XorCipher.apply(decodeChars, key0, key1, key2, key3);
            resultChars[i] = decodeChars[0];
            resultChars[i + 1] = decodeChars[1];
        }
        // the first decoded character holds the length of the text that follows
        char padding = resultChars[0];
        // If resultChars[0] decodes to 3, the result is resultChars[1] through resultChars[3], and
        // anything after that is dropped.
        String result = new String(resultChars, 1, padding);
        return result;
    }
}
