/*
 * Reports one ad network's name and SDK entry class through AdNetwork. getName decodes the name
 * from packed ints with decodeInts and XteaCipher, chooses the length by the parity of a static
 * counter, and then interns it. getSdkClass returns a class literal. The counters are static,
 * shared by all instances and kept in 0..127.
 */
package com.dralatec.traceback.attribution;

import com.flurry.android.FlurryAgent;

/**
 * An {@link AdNetwork} implementation for Flurry.
 */
public final class FlurryNetwork implements AdNetwork {
    @Override
    public final String getName() {
        int step = flipCounter + 55;
        flipState = step % 128;
        String name;
        // If no method ran before, flipCounter is 0, so step is 55, which is odd, and 30 chars are
        // asked for.
        if (step % 2 == 0) {
            name = decodeInts(new int[]{}, 101).intern();
        } else {
            name = decodeInts(new int[]{}, 30).intern();
        }
        int next = flipState + 25;
        flipCounter = next % 128;
        return name;
    }

    @Override
    public final Class getSdkClass() {
        int step = flipState + 99;
        flipCounter = step % 128;
        Class<FlurryAgent> sdkClass = FlurryAgent.class;
        // Never taken: the counters keep their parity
        if (step % 2 != 0) {
            int trap = 59 / 0;
        }
        int next = flipState + 43;
        flipCounter = next % 128;
        return sdkClass;
    }

    private static int flipState = 1;
    private static int flipCounter = 0;
    private static int[] keySchedule = {};

    private static String decodeInts(int[] words, int length) {
        int step = flipCounter + 65;
        flipState = step % 128;
        char[] block;
        char[] decoded;
        int[] keyCopy;
        // If no method ran before, step is 65, which is odd, so this branch runs. decoded then
        // holds at least length chars, so the final copy stays in bounds.
        if (step % 2 != 0) {
            block = new char[4];
            decoded = new char[Math.max(words.length << 1, length)];
            keyCopy = keySchedule.clone();
        } else {
            block = new char[5];
            decoded = new char[words.length / 0];
            keyCopy = keySchedule.clone();
        }
        int next = flipState + 93;
        flipCounter = next % 128;
        // Each pair of ints becomes four 16-bit chars, high half first, and index 4 fills slots 8
        // to 11. Because of this, words needs an even length.
        for (int index = 0; index < words.length; index += 2) {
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
