package com.dralatec.traceback.integrations.mopub;

/**
 * A generic Blowfish encoder/decoder
 */
public final class BlowfishCipher {
	
	/**
	 * Runs n Feistel rounds over one 64-bit block and writes the two output words into ret.
	 */
	public static void processBlock(int data0, int data1, final boolean encrypt, final int n,
			final int[] p, final int[][] s, final int[] ret) {
		int Xl = data0;
		int Xr = data1;
		
		int temp;
		
		if (!encrypt) {
			reverseArray(p);
		}
		
		int i = 0;
		while (i < n) {
			Xl ^= p[i];
			
			// F
			final int res = Xl >>> 24;
			final int r1 = (Xl >>> 16) & 0xff;
			final int r2 = (Xl >>> 8) & 0xff;
			final int r3 = Xl & 0xff;
			final int F = ((s[0][res] + s[1][r1]) ^ s[2][r2]) + s[3][r3];
			
			Xr ^= F;
			
			temp = Xl;
			Xl = Xr;
			Xr = temp;
			i++;
		}
		
		temp = Xl;
		Xl = Xr;
		Xr = temp;
		
		Xr ^= p[p.length - 2];
		Xl ^= p[p.length - 1];
		
		if (!encrypt) {
			reverseArray(p);
		}
		
		ret[0] = Xl;
		ret[1] = Xr;
	}
	
	// just a helper method
	private static void reverseArray(final int[] array) {
		for (int i = 0; i < array.length / 2; ++i) {
			final int tmp = array[i];
			array[i] = array[array.length - i - 1];
			array[array.length - i - 1] = tmp;
		}
	}
}
