package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

public final class BackgroundExecutor {
    private static long decodeKey;
    private static int mixCounter = 0;
    private static int mixIndex = 1;

    static void initDecodeKey() {
        decodeKey = -1827639391397129271L;
    }

    private static Handler mainHandler;
    private static Handler backgroundHandler;

    static {
        // The key must be set before anything calls decodeString, so this runs first in the static
        // initializer.
        initDecodeKey();
        // Bound to the main looper at class load, so posts work from any thread.
        mainHandler = new Handler(Looper.getMainLooper());
        mixCounter = (mixIndex + 103) % 128;
    }

    /**
     * Get main handler.
     */
    public static Handler getMainHandler() {
        mixCounter = (mixIndex + 113) % 128;
        Handler handler = mainHandler;
        if (mixCounter % 2 != 0) {
            int unused = 52 / 0;
        }
        mixIndex = (mixCounter + 83) % 128;
        return handler;

    }

    public static void runOnMainThread(Runnable action) {
        // Already on the main thread: the action runs inline and finishes before this returns.
        // Otherwise it is queued and this returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mixCounter = (mixIndex + 61) % 128;
            action.run();
        } else {
            mainHandler.post(action);
            mixIndex = (mixCounter + 125) % 128;
        }
    }

    /**
     * Asynchronously run the task on main thread.
     *
     * @param action - Runnable to post to the main thread.
     */
    public static void postToMain(Runnable action) {
        mixCounter = (mixIndex + 77) % 128;
        mainHandler.post(action);
        mixIndex = (mixCounter + 57) % 128;
        if (mixIndex % 2 == 0) {
            ((BackgroundExecutor) null).hashCode();
        }

    }

    /**
     * Asynchronously run the task in the main thread with a delay.
     *
     * @param action       - Runnable to post to the main thread.
     * @param delayMillis  - Time delay in milliseconds.
     */
    public static void postToMainDelayed(SafeRunnable action, long delayMillis) {
        mixCounter = (mixIndex + 85) % 128;
        mainHandler.postDelayed(action, delayMillis);
        mixIndex = (mixCounter + 79) % 128;

    }

    /**
     * Asynchronously run the task in a background thread.
     *
     * @param action - Runnable to run asynchronously on the background thread.
     */
    public static void postToBackground(final Runnable action) {
        mixIndex = (mixCounter + 109) % 128;
        if ((mixIndex % 2 == 0 ? true : false))
        {
            getBackgroundHandler().post(action);
            int length = ((Object[]) null).length;
        } else {
            getBackgroundHandler().post(action);
        }

    }

    /**
     * Asynchronously run the task in a background thread with a delay.
     *
     * @param action       - Runnable to run asynchronously on the background thread.
     * @param delayMillis  - Time delay in milliseconds.
     */
    public static void postToBackgroundDelayed(Runnable action, long delayMillis) {
        mixIndex = (mixCounter + 59) % 128;
        getBackgroundHandler().postDelayed(action, delayMillis);
        mixIndex = (mixCounter + 53) % 128;

    }

    /**
     * Lazily creates the handler of a dedicated background thread.
     */
    private static synchronized Handler getBackgroundHandler() {
        mixCounter = (mixIndex + 57) % 128;
        if (mixCounter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        // The method is synchronized, so concurrent first calls create only one HandlerThread. It
        // is never quit and lives for the process.
        if (backgroundHandler == null) {
            HandlerThread handlerThread = new HandlerThread(decodeString("\uf9d2\uf986\u72fa\u2171\u1026\ud982\ub7f6\u229e\ub6a2\u83f4\u4132\u6884\u67fb\ud304").intern());
            // The thread must be started before getLooper, which blocks until the looper is ready.
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
            mixCounter = (mixIndex + 109) % 128;
        }
        Handler handler = backgroundHandler;
        mixIndex = (mixCounter + 95) % 128;
        return handler;

    }

    // Decodes an encoded string; the first four decoded chars serve as the per-string key.
    private static String decodeString(String s) {
        mixIndex = (mixCounter + 61) % 128;
        char[] chars = s != null ? s.toCharArray() : null;
        char[] keyedChars = CharArrayCipher.permute(decodeKey, chars);
        // The first four chars are the key and are never rewritten here, so every position reads
        // the same key chars.
        for (int i = 4; i < keyedChars.length; i++) {
            mixCounter = (mixIndex + 109) % 128;
            keyedChars[i] = (char) (keyedChars[i] ^ keyedChars[i % 4] ^ (i - 4) * decodeKey);
        }
        // The result is four chars shorter than the input, and an input under four chars makes
        // this length negative.
        String decodedString = new String(keyedChars, 4, keyedChars.length - 4);
        mixCounter = (mixIndex + 63) % 128;
        if ((mixCounter % 2 != 0 ? 'b' : ',') != ',')
        {
            ((BackgroundExecutor) null).hashCode();
        }
        return decodedString;

    }
}
