/*
 * Handles the result of a JS utility call made for a MopubAdTracker. On success it does one of two
 * things: if the result carries an error field, it reports that field to the agent; otherwise it
 * merges the result into the tracker's assets and, if the tracker has no ad unit id yet, takes one
 * from them. Failures and unparsable results are reported to the agent as integration errors. At
 * the end of each path the stored runnable runs, so the tracker's flow goes on whether the call
 * worked or not.
 */
package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.attribution.CharMixer;
import com.dralatec.traceback.JsCallback;

import org.json.JSONObject;

final class UtilsResultCallback implements JsCallback {
    // Parity state driving the guard branches below
    private static int evenState = 0;
    private static int oddState = 1;
    private static int intMask = 0;
    private static long longMask = 0L;
    private static char charMask = '\u2f14';
    private MopubAdTracker owner;
    /**
     * The continuation of the tracker's flow; it runs at the end of onSuccess and of onFail, after
     * the assets are updated or the error is sent.
     */
    private Runnable runnable;

    UtilsResultCallback(MopubAdTracker owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public final void onSuccess(JSONObject result) {
        // The object is turned into text and parsed again by the String overload, so both
        // overloads share one path. Because of this, the remove() call below works on a copy and
        // does not change the caller's object.
        onSuccess(result.toString());
    }

    @Override
    public final void onSuccess(String result) {
        try {
            // Text that is not JSON throws here and lands in the catch below, which reports it and
            // leaves the assets untouched.
            JSONObject resultJson = new JSONObject(result);

            if (resultJson.has(decode('\u9811', "", "\0\0\0\0", "", 154561449).intern())) {
                evenState = (oddState + 67) % 128;
                // The error entry is taken out before the rest of the result is sent along as
                // context, so the message does not appear twice in the report.
                String error = (String) resultJson.remove(decode('\u9811', "", "\0\0\0\0", "",
                        154561449).intern());
                owner.getAgent().sendErrorForIntegration(
                        decode('\0', "", "\0\0\0\0", "", 0).intern(),
                        error,
                        decode('\uba94', "", "\0\0\0\0", "", 1577583540).intern(), null, resultJson);
            } else {
                // Every entry of the result is copied into the tracker's assets object, which the
                // tracker reads later.
                owner.getAgent().copyJSONEntries(
                        owner.assets, resultJson);
                // An ad unit id that is already set, for example by VastReportCallback, is never
                // overwritten; only a missing id is filled in from the assets.
                if (owner.adUnitId == null) {
                    evenState = (oddState + 31) % 128;
                    if (owner.assets.
                            has(
                                    decode('\u81cf', "", "\0\0\0\0", "", 0)
                                            .intern())) {
                        owner.adUnitId = owner.assets
                                        .optString(
                                                decode('\u81cf', "", "\0\0\0\0", "", 0)
                                                        .intern(), null);
                    }
                }
                evenState = (oddState + 13) % 128;
            }
        } catch (Exception e) {
            // Parse failures and failures inside the agent calls are reported with the exception
            // attached, and the runnable below still runs afterwards.
            owner.getAgent().sendErrorForIntegration(
                    decode('\0', "", "\0\0\0\0", "", 0).intern(),
                    decode('\0', "", "\0\0\0\0", "", -280247960).intern(),
                    decode('\uba94', "", "\0\0\0\0", "", 1577583540).intern(), e);
        }
        runnable.run();
        int step = evenState + 9;
        oddState = step % 128;
        if (step % 2 == 0) {
            int trap = 15 / 0;
        }
    }

    @Override
    public final void onFail(String error) {
        evenState = (oddState + 83) % 128;
        // The failure text from the JS side is forwarded as the message; the assets and ad unit id
        // stay as they were.
        owner.getAgent().sendErrorForIntegration(
                decode('\0', "", "\0\0\0\0", "", 0).intern(), error,
                decode('\uba94', "", "\0\0\0\0", "", 1577583540).intern(), null);
        runnable.run();
        int step = oddState + 99;
        evenState = step % 128;
        if (step % 2 != 0) {
            ((UtilsResultCallback) null).superHashCode();
        }
    }

    // Decodes an obfuscated string constant
    private static String decode(char mask, String seedText, String keyText, String cipherText, int offset) {
        int step = evenState + 65;
        oddState = step % 128;
        if (step % 2 == 0) {
            int trap = 88 / 0;
        }
        char[] cipher = cipherText != null ? cipherText.toCharArray() : null;
        if (cipher.length == 0) {
            return "";
        }
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        char[] seed;
        if (seedText != null) {
            int seedStep = evenState + 9;
            oddState = seedStep % 128;
            seed = seedText.toCharArray();
            if (seedStep % 2 == 0) {
                ((UtilsResultCallback) null).superHashCode();
            }
        } else {
            seed = null;
        }
        char[] state = seed.clone();
        char[] key = keyChars.clone();
        state[0] ^= mask;
        key[2] += (char) offset;
        int length = cipher.length;
        char[] plain = new char[length];
        for (int index = 0; index < length; index++) {
            CharMixer.mix(state, key, index);
            plain[index] = (char) (int) (cipher[index] ^ state[(index + 3) % 4] ^ longMask ^ intMask ^ charMask);
        }
        return new String(plain);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
