/*
 * Background task that requests the loader's URL, optionally decrypts the body, checks its
 * encoding, stores it with a timestamp and posts it to the listener on the main thread. Whenever
 * the requester's store is not in the foreground, it registers a ValueLoaderRetry instead, which
 * restarts the whole task chain later. Every failure ends in ErrorReporter or silence, and the
 * task always returns null.
 */
package com.dralatec.traceback.attribution;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.nio.charset.Charset;

import org.json.JSONObject;

final class ValueLoaderFetch extends AsyncTask<Object, Object, Object> {
    private static char keyC = '\u1f1b';
    private static long keyB = 0L;
    private static int keyA = 0;

    final ValueLoaderCallback callback;

    ValueLoaderFetch(ValueLoaderCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            // Params arrive as URL, store key, listener; a wrong type throws ClassCastException,
            // which the outer catch reports.
            final String url = (String) params[0];
            final String cleanKey = (String) params[1];
            final OnValueReceivedListener listener = (OnValueReceivedListener) params[2];
            // Checked before any request: while in the background, the work is deferred to a
            // foreground retry rather than attempted.
            if (!this.callback.task.loader.requester.getStore().isForeground()) {
                this.callback.task.loader.requester.getStore().addListener(new ValueLoaderRetry(this, url, cleanKey, listener));
                return null;
            }
            try {
                HttpResponse returnedResponse = HttpClient.request(url);
                // Only a non-null response with status 200 is used; anything else falls through to
                // a retry if backgrounded and is otherwise dropped without a report.
                if (returnedResponse != null && returnedResponse.getStatus().getCode() == 200) {
                    String rawPayload = HttpClient.readBody(returnedResponse);
                    JSONObject json = new JSONObject(rawPayload);
                    String token = json.optString(decode("", "\0\0\0\0", '\udd32', 2104961584, "").intern());
                    // Decryption happens only when a token field is present; otherwise the raw
                    // body is kept as is.
                    if (!TextUtils.isEmpty(token)) {
                        String keyload = json.optString(decode("", "\0\0\0\0", '\u360f', 0, "").intern());
                        String scale = json.optString(decode("", "\0\0\0\0", '\ub823', 0, "").intern());
                        rawPayload = TimeSource.decryptPayload(token, ValueLoader.sharedKey, keyload, scale);
                    }
                    // A payload the charset encoder cannot encode is reported and neither stored
                    // nor delivered.
                    if (!Charset.forName(decode("", "\0\0\0\0", '\0', 0, "").intern()).newEncoder().canEncode(rawPayload)) {
                        ErrorReporter.report(decode("", "\0\0\0\0", '\u9028', -1541541851, "").intern(), decode("", "\0\0\0\0", '\0', 0, "").intern() + url + decode("", "\0\0\0\0", '\0', -1857983139, "").intern(), null, false);
                        return null;
                    }
                    // Storing comes before posting, so the listener runs after the value is
                    // already in the cache; an empty payload is neither stored nor delivered.
                    if (!TextUtils.isEmpty(rawPayload)) {
                        this.callback.task.loader.cache.storeWithTimestamp(cleanKey, rawPayload);
                        BackgroundExecutor.postToMain(new ValueLoaderPublish(this, listener, cleanKey, rawPayload));
                    }
                    return null;
                }
                if (!this.callback.task.loader.requester.getStore().isForeground()) {
                    this.callback.task.loader.requester.getStore().addListener(new ValueLoaderRetry(this, url, cleanKey, listener));
                }
                return null;
            } catch (Exception requestError) {
                if (!this.callback.task.loader.requester.getStore().isForeground()) {
                    this.callback.task.loader.requester.getStore().addListener(new ValueLoaderRetry(this, url, cleanKey, listener));
                    return null;
                }
                ErrorReporter.report(decode("", "\0\0\0\0", '\u9028', -1541541851, "").intern(), decode("", "\0\0\0\0", '\0', -1590454510, "").intern() + url, requestError, false);
                return null;
            }
        } catch (Exception error) {
            ErrorReporter.report(decode("", "\0\0\0\0", '\u9028', -1541541851, "").intern(), decode("", "\0\0\0\0", '\0', 1732205207, "").intern(), error, false);
            return null;
        }
    }

    // Decodes an obfuscated string with a rolling key derived from seed and state.
    private static String decode(String seed, String state, char mask, int shift, String data) {
        // Mixes per-index state through CharMixer and XORs each data char with a rotating slot of
        // the key plus the static keys; for non-empty data, seed needs at least four chars and
        // state at least three.
        char[] dataChars = data != null ? data.toCharArray() : null;
        char[] stateChars = state != null ? state.toCharArray() : null;
        char[] seedChars = seed != null ? seed.toCharArray() : null;
        if (dataChars.length == 0) {
            return "";
        }
        char[] key = seedChars.clone();
        char[] counter = stateChars.clone();
        key[0] ^= mask;
        counter[2] += (char) shift;
        int length = dataChars.length;
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            CharMixer.mix(key, counter, index);
            result[index] = (char) (dataChars[index] ^ key[(index + 3) % 4] ^ keyB ^ keyA ^ keyC);
        }
        return new String(result);
    }

}
