/*
 * apply reads none of its five arguments and returns without any effect.
 */
package com.dralatec.traceback.attribution;

// Two-character block step of the string decoders: leaves the block as it is.
public final class XorCipher {

    public static void apply(char[] block, char a, char b, char c, char d) {
    }
}
