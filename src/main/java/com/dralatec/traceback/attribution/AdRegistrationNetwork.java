/*
 * Reports one ad network's name and SDK entry class through AdNetwork. getName rebuilds the name
 * on each call with decodeString, which passes the encoded chars and the static key through
 * CharArrayCipher.permute and then XOR-unmixes them. getSdkClass just returns a class literal.
 * Both methods step static counters that stay in 0..127 and are shared by all instances without
 * locking.
 */
package com.dralatec.traceback.attribution;

import com.amazon.device.ads.AdRegistration;

/**
 * An {@link AdNetwork} implementation for Amazon.
 */
public final class AdRegistrationNetwork implements AdNetwork {
    @Override
    public final String getName() {
        int step = flipCounter + 61;
        flipState = step % 128;
        // intern returns the pooled copy, so repeated calls yield the same String instance.
        String name = decodeString("").intern();
        int next = flipState + 77;
        flipCounter = next % 128;
        return name;
    }

    @Override
    public final Class getSdkClass() {
        int step = flipCounter + 41;
        flipState = step % 128;
        Class<AdRegistration> sdkClass = AdRegistration.class;
        // Never taken: the counters keep their parity
        if (step % 2 != 0) {
            int trap = 75 / 0;
        }
        int next = flipCounter + 53;
        flipState = next % 128;
        return sdkClass;
    }

    private static int flipState = 0;
    private static int flipCounter = 1;
    private static long key = 3292536452286252215L;

    private static String decodeString(String encoded) {
        int step = flipCounter + 47;
        flipState = step % 128;
        char[] chars;
        if (encoded != null) {
            int next = flipState + 91;
            flipCounter = next % 128;
            chars = encoded.toCharArray();
        } else {
            chars = null;
        }
        char[] mixed = CharArrayCipher.permute(key, chars);
        // The loop starts at 4, so mixed[index % 4] reads only the first four chars, which the
        // loop never rewrites; at index 5 the char is XORed with mixed[1] and 1 * key, then cut to
        // 16 bits.
        for (int index = 4; index < mixed.length; index++) {
            mixed[index] = (char) (int) (mixed[index] ^ mixed[index % 4] ^ (index - 4) * key);
        }
        return mixed.length < 4 ? "" : new String(mixed, 4, mixed.length - 4);
    }
}
