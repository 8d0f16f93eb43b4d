/*
 * Holds the shared state for one attribution fetch. start posts an AttributionStartRunnable to the
 * main looper. That runnable, its retries and the data runnable then read and update
 * attributionSent, singularReady and retryCount. decodeString builds the error-report labels the
 * runnables use.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Fetches Singular attribution data and hands it to a reporter.
 */
public final class AttributionTracker implements AttributionSource {

    boolean attributionSent = false;
    boolean singularReady = false;
    int retryCount = 0;
    ListenerInjector reflector = new ListenerInjector();

    @Override
    public final void start(Context context, AttributionReporter listener) {
        Handler runnableExecutor = new Handler(Looper.getMainLooper());
        runnableExecutor.post(new AttributionStartRunnable(this, listener));
    }

    /*package*/ static String decodeString(String str0, String str1, char chkKey, int chkOff, String input) {
        char[] data = input != null ? input.toCharArray() : null;
        char[] state = str1 != null ? str1.toCharArray() : null;
        char[] key = str0 != null ? str0.toCharArray() : null;
        // Empty input returns here, before str0 or str1 are used.
        if (data.length == 0) {
            return "";
        }

        key = key.clone();
        state = state.clone();

        // key needs at least four chars, because of the (idx5 + 3) % 4 read below, and state needs
        // at least three.
        key[0] ^= chkKey;
        state[2] += (char) chkOff;

        int len = data.length;
        char[] msg = new char[len];

        for (int idx5 = 0; idx5 < len; idx5++) {
            CharMixer.mix(key, state, idx5);
            // CharMixer.mix updates key for each index before the XOR, and the long result is cut
            // to 16 bits, so only the low bits of cipherSeed affect the output.
            msg[idx5] = (char) (data[idx5] ^ key[(idx5 + 3) % 4] ^ cipherSeed ^ cipherOffset ^ xorXp10);
        }

        return new String(msg);

    }

    private static int cipherOffset = 0;

    private static long cipherSeed = 2684754416333365734L;

    private static char xorXp10 = (char) 0 ;
}
