/*
 * Reports one ad network's name and SDK entry class through AdNetwork. getName rebuilds and
 * interns the name with decodeString, which passes the encoded chars and the static key through
 * CharArrayCipher.permute and then XOR-unmixes everything past the first four chars. getSdkClass
 * returns a class literal. Static counters kept in 0..127 are shared by all instances.
 */
package com.dralatec.traceback.attribution;

import com.upsight.mediation.FuseSDK;

/**
 * An {@link AdNetwork} implementation for Fuse.
 */
public final class FuseNetwork implements AdNetwork {
    @Override
    public final String getName() {
        int step = flipCounter + 61;
        flipState = step % 128;
        String name = decodeString("").intern();
        // Never taken: the counters keep their parity
        if (step % 2 == 0) {
            int trap = ((Object[]) null).length;
        }
        return name;
    }

    @Override
    public final Class getSdkClass() {
        int step = flipState + 33;
        flipCounter = step % 128;
        Class<FuseSDK> sdkClass = FuseSDK.class;
        if (step % 2 != 0) {
            ((FuseNetwork) null).baseHashCode();
        }
        int next = flipState + 27;
        flipCounter = next % 128;
        return sdkClass;
    }

    private static int flipCounter = 0;
    private static int flipState = 1;
    private static long key = -8729967474739678383L;

    private static String decodeString(String encoded) {
        int step = flipCounter + 123;
        flipState = step % 128;
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char[] mixed = CharArrayCipher.permute(key, chars);
        // Only the first four chars, which the loop leaves untouched, feed mixed[index % 4]; at
        // index 7 the char is XORed with mixed[3] and 3 * key, keeping the low 16 bits.
        for (int index = 4; index < mixed.length; index++) {
            mixed[index] = (char) (int) (mixed[index] ^ mixed[index % 4] ^ (index - 4) * key);
            int next = flipState + 65;
            flipCounter = next % 128;
        }
        return mixed.length < 4 ? "" : new String(mixed, 4, mixed.length - 4);
    }

    /**
     * Calls Object's hashCode through super, skipping any override in this class.
     */
    private int baseHashCode() {
        return super.hashCode();
    }
}
