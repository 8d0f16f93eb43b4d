/*
 * Joins two MediaPlayer completion listeners so that a single completion event reaches both. The
 * secondary listener runs first inside a try block, and any exception it throws goes to
 * ErrorReporter together with two strings built by decodeString. The primary listener then runs if
 * one is set, so a failing secondary never stops it.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

/**
 * Completion listener that first calls the secondary listener, reporting any exception
 * it throws, and then calls the primary listener if one is set.
 */
public final class ChainedCompletionListener implements MediaPlayer.OnCompletionListener {

    private MediaPlayer.OnCompletionListener primaryListener;
    private MediaPlayer.OnCompletionListener secondaryListener;
    private static long xorKey = 712135613032712890L;
    private static int stateIndex = 0;
    private static int stateCounter = 1;

    public ChainedCompletionListener(MediaPlayer.OnCompletionListener primary, MediaPlayer.OnCompletionListener secondary) {
        this.primaryListener = primary;
        this.secondaryListener = secondary;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        try {
            secondaryListener.onCompletion(mp);
        } catch (Exception ignored) {
            ErrorReporter.report(decodeString("").intern(), decodeString("").intern(), ignored, false);
        }
        if (primaryListener != null) {
            stateCounter = ((stateIndex + 27)) % 128;
            primaryListener.onCompletion(mp);
        }
        stateIndex = ((stateCounter + 81)) % 128;
    }

    // xor-based string decoding
    private static String decodeString(String input) {
        char[] source = null;
        if (input != null) {
            stateIndex = ((stateCounter + 99)) % 128;
            source = input.toCharArray();
        }
        // The source is padded to at least four chars and permuted. The first four permuted chars
        // are then mixed into every later char and left out of the result, so a 10-char input
        // yields 6 chars.
        char[] output = CharArrayCipher.permute(xorKey, java.util.Arrays.copyOf(source, Math.max(4, source.length)));
        for (int i = 4; i < output.length; ++i) {
            stateIndex = ((stateCounter + 43)) % 128;
            // The char cast keeps the low 16 bits of the long product. At i = 6, for example,
            // output[2] and 2 * xorKey are mixed in.
            output[i] = (char)(output[i] ^ output[i % 4] ^ (i - 4) * xorKey);
        }
        return new String(output, 4, output.length - 4);
    }
}
