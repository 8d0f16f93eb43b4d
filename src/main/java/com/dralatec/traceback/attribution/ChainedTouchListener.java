/*
 * Sends one touch event to two View.OnTouchListener instances. The secondary listener runs first,
 * and its return value is ignored; any exception it throws is reported through ErrorReporter with
 * two strings from decodeString. The method's result comes only from the primary listener, so the
 * event counts as unhandled (false) when no primary is set.
 */
package com.dralatec.traceback.attribution;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that first calls the secondary listener, reporting any exception
 * it throws, and then returns the result of the primary listener if one is set.
 */
public final class ChainedTouchListener implements View.OnTouchListener {

    private View.OnTouchListener primaryListener;
    private static int stateCounter = 0;
    private static int stateIndex = 1;
    private View.OnTouchListener secondaryListener;

    private static long xorKey = -6312693134531109032L;

    public ChainedTouchListener(View.OnTouchListener primary, View.OnTouchListener secondary) {
        this.primaryListener = primary;
        this.secondaryListener = secondary;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        stateIndex = ((stateCounter + 43)) % 128;
        // false is what the method returns when there is no primary listener.
        boolean handled = false;
        try {
            // Whatever the secondary returns is dropped, so it cannot mark the event as handled.
            secondaryListener.onTouch(view, event);
        } catch (Exception ignored) {
            ErrorReporter.report(decodeString("").intern(), decodeString("").intern(), ignored, false);
        }
        if (primaryListener != null) {
            // The primary runs outside the try block, so an exception it throws reaches the caller
            // instead of ErrorReporter.
            handled = primaryListener.onTouch(view, event);
            stateCounter = ((stateIndex + 105)) % 128;
        } else {
            stateIndex = ((stateCounter + 73)) % 128;
        }
        return handled;
    }

    // xor-based string decoding
    private static String decodeString(String input) {
        stateCounter = ((stateIndex + 87)) % 128;
        char[] source = null;
        if (input != null) {
            stateCounter = ((stateIndex + 71)) % 128;
            source = input.toCharArray();
        }
        // Padding to at least four chars keeps output[idx % 4] in range. Those first four chars
        // serve as the mixing values and are dropped from the result.
        char[] output = CharArrayCipher.permute(xorKey, java.util.Arrays.copyOf(source, Math.max(4, source.length)));
        stateIndex = ((stateCounter + 123)) % 128;
        int idx = 4;
        while (idx < output.length) {
            // At idx 5, for example, the char is XORed with output[1] and with the low 16 bits of
            // 1 * xorKey.
            output[idx] = (char)(output[idx] ^ output[idx % 4] ^ (idx - 4) * xorKey);
            idx++;
            stateIndex = ((stateCounter + 99)) % 128;
        }
        return new String(output, 4, output.length - 4);
    }
}
