/*
 * A single shared instance carries a 4 by 256 int array whose entries are public and writable.
 */
package com.dralatec.traceback.attribution;

// Substitution tables of the block decoders, all zero.
public final class CipherTables {
    public static final CipherTables instance = new CipherTables();

    public final int[][] table = new int[4][256];
}
