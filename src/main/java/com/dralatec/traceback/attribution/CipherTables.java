package com.dralatec.traceback.attribution;

// Substitution tables of the block decoders; blank, their data is not part of this source.
public final class CipherTables {
    public static final CipherTables instance = new CipherTables();

    public final int[][] table = new int[4][256];
}
