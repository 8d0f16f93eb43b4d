package com.dralatec.traceback.attribution;

// Two-character block step of the string decoders; its key schedule is not part of this source.
public final class XorCipher {

    public static void apply(char[] block, char a, char b, char c, char d) {
    }
}
