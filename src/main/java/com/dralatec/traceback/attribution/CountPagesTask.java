/*
 * On the task's thread, counts the keys the repository's database holds unencrypted under the
 * repository prefix plus a decoded suffix. It then posts the count to the main thread through a
 * PagesCountedTask.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.util.Arrays;

final class CountPagesTask extends SafeRunnable {
    /**
     * This field is static, shared by every unscramble call and not final, so changing it changes
     * every string decoded afterwards.
     */
    private static int offset = 173;
    private PageRepository repository;
    final PageRepository.CountCallback callback;

    CountPagesTask(PageRepository repo, PageRepository.CountCallback cb) {
        super();
        repository = repo;
        callback = cb;
    }

    @Override
    public final void safeRun() {
        int count = repository.database
                .countNonEncryptedKeys(repository.prefix + unscramble(215, true, 1, 1, "").intern());
        BackgroundExecutor.runOnMainThread(new PagesCountedTask(this, count));
    }

    // Decodes an obfuscated string constant by shifting, rotating and optionally reversing its chars
    private static String unscramble(int shift, boolean reverse, int size, int rotate, String input) {
        // The input is padded with '\0' up to size, and each char is moved by shift minus offset.
        // The result is then rotated left by rotate and, if asked, reversed. Example: size 3 and
        // rotate 1 turn [a, b, c] into [b, c, a], or [a, c, b] when reversed.
        char[] cs = input.toCharArray();
        cs = Arrays.copyOf(cs, Math.max(cs.length, size));
        char[] result = new char[size];
        int index = 0;
        while (index < size) {
            result[index] = (char) (cs[index] + shift);
            result[index] -= offset;
            index++;
        }
        // rotate must not exceed size, or the arraycopy calls throw.
        if (rotate > 0) {
            char[] temp = new char[size];
            System.arraycopy(result, 0, temp, 0, size);
            System.arraycopy(temp, 0, result, size - rotate, rotate);
            System.arraycopy(temp, rotate, result, 0, size - rotate);
        }
        char[] out;
        if (reverse) {
            out = new char[size];
            for (int k = 0; k < size; k++) {
                out[k] = result[size - k - 1];
            }
        } else {
            out = result;
        }
        return new String(out);
    }
}
