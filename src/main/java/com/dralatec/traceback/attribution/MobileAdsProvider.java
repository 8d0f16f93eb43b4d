/*
 * Describes the Google Mobile Ads network: getSdkClass returns the MobileAds class, and getName
 * builds its label at run time with decodeSdkLabel.
 */
package com.dralatec.traceback.attribution;

import com.google.android.gms.ads.MobileAds;

public final class MobileAdsProvider implements AdNetwork {

    @Override
    public final String getName() {
        return decodeSdkLabel("")
                .intern();
    }

    @Override
    public final Class getSdkClass() {
        return MobileAds.class;
    }

    // The first four decoded chars are the key; the label follows them.
    private static String decodeSdkLabel(String enc)
    {
        char[] encChars = enc != null ? enc.toCharArray() : null;
        char[] decodedChars = CharArrayCipher.permute(xorMultiplier, encChars);
        int cursor = 4;
        while (cursor < decodedChars.length)
        {
            // From index 4 on, each char is XORed with key char cursor % 4 and with (cursor - 4) *
            // xorMultiplier. For example, cursor 6 uses char 2 and 2 * xorMultiplier. The cast
            // keeps the low 16 bits.
            long mixed = decodedChars[cursor] ^ decodedChars[cursor % 4] ^ ((cursor - 4) * xorMultiplier);
            decodedChars[cursor] = (char) mixed;
            cursor++;
        }
        // Fewer than four decoded chars leave no room for a label.
        String label = decodedChars.length < 4 ? "" : new String(decodedChars, 4, decodedChars.length - 4);

        return label;
    }

    private static long xorMultiplier = 4814057558553212169L;
}
