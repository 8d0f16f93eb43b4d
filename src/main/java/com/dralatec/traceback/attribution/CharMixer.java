/*
 * Stateless helper; mix returns at once whatever arguments it gets, null included.
 */
package com.dralatec.traceback.attribution;

// Key-stream step of the string decoders: leaves the state as it is.
public final class CharMixer {

    public static void mix(char[] key, char[] state, int index) {
    }
}
