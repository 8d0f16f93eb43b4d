/*
 * Describes one ad network for attribution: getSdkClass returns the AdColony SDK class, and
 * getName builds its label at run time with decodeXor.
 */
package com.dralatec.traceback.attribution;

import com.adcolony.sdk.AdColony;

public final class AdColonyProvider implements AdNetwork {

    @Override
    public final String getName() {
        return decodeXor('\0', 0, 25).intern();
    }

    @Override
    public final Class getSdkClass() {
        return AdColony.class;
    }

    private static char[] xorKey = new char[25];
    static {
        for (int i = 0; i < xorKey.length; i++) {
            xorKey[i] = (char) i;
        }
    }

    private static String decodeXor(char seed, int start, int len) {
        char[] res = new char[len];
        int i = 0;
        while (i < len) {
            char nk = xorKey[start + i];
            long ni = (long) i;
            long prod = ni * xorMultiplier;
            // Output char i is xorKey[start + i] XOR (i * xorMultiplier) XOR seed, cut to its low
            // 16 bits; start + len must stay within the 25-entry table, whose entries equal their
            // index.
            long xored = nk ^ prod;
            long nres = xored ^ seed;
            res[i] = (char) nres;
            i++;
        }
        return new String(res);
    }

    private static long xorMultiplier = -524692214457230849L;

}
