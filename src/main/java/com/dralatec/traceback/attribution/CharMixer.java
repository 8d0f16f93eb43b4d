package com.dralatec.traceback.attribution;

// Key-stream step of the string decoders; its key schedule is not part of this source.
public final class CharMixer {

    public static void mix(char[] key, char[] state, int index) {
    }
}
