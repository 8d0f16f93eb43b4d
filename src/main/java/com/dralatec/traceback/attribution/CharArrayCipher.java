package com.dralatec.traceback.attribution;

public final class CharArrayCipher {

	// Up to four elements whose mask bit is set go to the front, the rest fill the slots after them.
	public static char[] permute(long mask, char[] arr) {
		char[] out = new char[arr.length];
		int left = 4;
		int right = 0;
		for (int i = 0; i < arr.length; i++) {
			boolean isLeft = ((mask >>> i) & 1) == 1;

			if ((isLeft && right < 4) || (left >= out.length)) {
				out[right] = arr[i];
				++right;
			} else {
				out[left] = arr[i];
				++left;
			}
		}
		return out;
	}
}
