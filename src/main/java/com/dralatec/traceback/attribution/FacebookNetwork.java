/*
 * Reports one ad network's name and SDK entry class through AdNetwork. getName rebuilds and
 * interns the name with decodeString, which passes the encoded chars and the static key through
 * CharArrayCipher.permute and then XOR-unmixes everything past the first four chars. getSdkClass
 * returns a class literal, and static counters in 0..127 are stepped along the way.
 */
package com.dralatec.traceback.attribution;

import com.facebook.ads.AdSettings;

/**
 * An {@link AdNetwork} implementation for Facebook.
 */
public final class FacebookNetwork implements AdNetwork {

    @Override
    public final String getName() {
        int step = flipCounter + 99;
        flipState = step % 128;
        String name = decodeString("").intern();
        // Never taken: the counters keep their parity
        if (step % 2 == 0) {
            int trap = 72 / 0;
        }
        return name;
    }

    @Override
    public final Class getSdkClass() {
        int step = flipState + 37;
        flipCounter = step % 128;
        Class<AdSettings> sdkClass = AdSettings.class;
        int next = flipState + 97;
        flipCounter = next % 128;
        return sdkClass;
    }

    private static int flipCounter = 0;
    private static int flipState = 1;
    private static long key = 2634441696082722754L;

    private static String decodeString(String encoded) {
        char[] chars;
        if (encoded != null) {
            int step = flipState + 77;
            flipCounter = step % 128;
            chars = encoded.toCharArray();
            if (step % 2 != 0) {
                int trap = ((Object[]) null).length;
            }
        } else {
            chars = null;
        }
        char[] mixed = CharArrayCipher.permute(key, chars);
        // mixed[index % 4] reads only the first four chars, which stay unchanged; at index 6 the
        // char is XORed with mixed[2] and 2 * key, keeping the low 16 bits.
        for (int index = 4; index < mixed.length; index++) {
            mixed[index] = (char) (int) (mixed[index] ^ mixed[index % 4] ^ (index - 4) * key);
        }
        // Fewer than four chars yield an empty result; otherwise the four leading chars are
        // dropped from the output.
        String result = mixed.length < 4 ? "" : new String(mixed, 4, mixed.length - 4);
        int next = flipState + 47;
        flipCounter = next % 128;
        if (next % 2 != 0) {
            int trap = ((Object[]) null).length;
        }
        return result;
    }
}
