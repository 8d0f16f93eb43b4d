/*
 * Integer grid arithmetic over a given width. rowOf, colOf and shift treat a width below 1 as 1,
 * so they never divide by zero, while cellIndex uses the width exactly as given.
 */
package com.dralatec.traceback.attribution;

// Grid arithmetic of the string decoders: a character's row and column, the next cell, a cell's index.
public final class CipherUtils {

    /**
     * Example: with width 4, c = 10 gives row 2 and column 2, and cellIndex(2, 2, 4) gives 10
     * back. shift(3, 4) wraps around to 0.
     */
    public static int rowOf(int c, int width) {
        return c / Math.max(width, 1);
    }

    public static int colOf(int c, int width) {
        return c % Math.max(width, 1);
    }

    public static int shift(int i, int width) {
        return (i + 1) % Math.max(width, 1);
    }

    public static int cellIndex(int row, int column, int width) {
        return row * width + column;
    }
}
