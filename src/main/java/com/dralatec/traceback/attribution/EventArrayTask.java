/*
 * Builds a base payload through the sender, attaches the event array to it and hands the result to
 * the callback on the main thread. Runs as a SafeRunnable posted to the sender's handler thread.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventArrayTask extends SafeRunnable {
    private static long decodeKey = -9093321585606522023L;

    final EventSender.Callback callback;
    private EventSender sender;
    private JSONArray array;
    /**
     * Passed to buildPayload as its advertising-id argument.
     */
    private boolean flag;

    EventArrayTask(EventSender eventSender, boolean includeIdsAndRef, JSONArray array,
            EventSender.Callback callback) {
        sender = eventSender;
        flag = includeIdsAndRef;
        this.array = array;
        this.callback = callback;
    }

    @Override
    public final void safeRun() throws Exception {
        // A JSONException thrown here escapes safeRun, unlike the one caught below.
        final JSONObject payload = sender.buildPayload(null, flag, false, false);
        try {
            payload.put(decode("").intern(), array);
        } catch (JSONException exception) {
            // The payload is still relayed even if adding the array failed.
            LogUtils.LogError(decode("").intern(),
                    decode("").intern(), exception);
        }

        // Relay result
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onEventGenerated(payload);
            }
        });
    }

    // Decodes an obfuscated string constant; the first four characters are the seed.
    private static String decode(String encoded) {
        char[] input = encoded != null ? encoded.toCharArray() : null;
        if (input.length < 4) {
            return "";
        }
        // After permuting, the first four characters become key material and are left out of the
        // result.
        char[] chars = CharArrayCipher.permute(decodeKey, input);
        for (int i = 4; i < chars.length; i++) {
            // Each later character is XORed with one of the first four, cycling through them, and
            // with its position times decodeKey.
            chars[i] = (char) (int) (chars[i] ^ chars[i % 4] ^ (i - 4) * decodeKey);
        }
        return new String(chars, 4, chars.length - 4);
    }
}
