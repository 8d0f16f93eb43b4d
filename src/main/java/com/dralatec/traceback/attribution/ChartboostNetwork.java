/*
 * Reports one ad network's name and SDK entry class through AdNetwork. getName decodes the name
 * from packed ints with decodeInts and XteaCipher, picks the length by the parity of a static
 * counter, and then interns it. getSdkClass returns a class literal.
 */
package com.dralatec.traceback.attribution;

import com.chartboost.sdk.Chartboost;

/**
 * An {@link AdNetwork} implementation for Chartboost.
 */
public final class ChartboostNetwork implements AdNetwork {
    @Override
    public final String getName() {
        int step = flipCounter + 63;
        flipState = step % 128;
        String name;
        // If no method ran before, flipCounter is 1, so step is 64, which is even, and 29 chars
        // are asked for.
        if (step % 2 == 0) {
            name = decodeInts(new int[]{}, 29).intern();
        } else {
            name = decodeInts(new int[]{}, 93).intern();
        }
        int next = flipState + 31;
        flipCounter = next % 128;
        return name;
    }

    @Override
    public final Class getSdkClass() {
        int step = flipState + 9;
        flipCounter = step % 128;
        Class<Chartboost> sdkClass = Chartboost.class;
        int next = flipState + 97;
        flipCounter = next % 128;
        return sdkClass;
    }

    private static int flipState = 0;
    private static int flipCounter = 1;
    private static int[] keySchedule = {};

    private static String decodeInts(int[] words, int length) {
        int step = flipCounter + 107;
        flipState = step % 128;
        char[] block = new char[4];
        // Sized to the larger of two chars per int and the requested length, so the final copy of
        // length chars stays in bounds.
        char[] decoded = new char[Math.max(words.length << 1, length)];
        int[] keyCopy = keySchedule.clone();
        // Ints are taken in pairs, so words needs an even length. Each int splits into its high
        // and low 16 bits, and index 2 fills slots 4 to 7.
        for (int index = 0; index < words.length; index += 2) {
            int next = flipState + 91;
            flipCounter = next % 128;
            block[0] = (char) (words[index] >> 16);
            block[1] = (char) words[index];
            block[2] = (char) (words[index + 1] >> 16);
            block[3] = (char) words[index + 1];
            XteaCipher.cipherBlock(block, keyCopy, false);
            decoded[index << 1] = block[0];
            decoded[(index << 1) + 1] = block[1];
            decoded[(index << 1) + 2] = block[2];
            decoded[(index << 1) + 3] = block[3];
        }
        return new String(decoded, 0, length);
    }
}
