package com.dralatec.traceback.attribution;

public final class EncodedSettings {
	private String title = "";
	private String internedName = decodeString("").intern();
	private boolean enabled = true;
	private boolean visible = true;
	private String label = null;
	private boolean paused = false;
	private boolean logging = true;
	private boolean ready = true;
	
	public final String getTitle() {
		return this.title;
	}
	public final void setTitle(final String title) {
		this.title = title;
	}
	
	public final synchronized String getInternedName() {
		return this.internedName;
	}
	public final synchronized void setInternedName(final String internedName) {
		this.internedName = internedName;
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}
	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
	
	public final boolean isVisible() {
		return this.visible;
	}
	public final void setVisible(final boolean visible) {
		this.visible = visible;
	}
	
	public final String getLabel() {
		return this.label;
	}
	public final void setLabel(final String label) {
		this.label = label;
	}
	
	public final boolean isPaused() {
		return this.paused;
	}
	public final void setPaused(final boolean paused) {
		this.paused = paused;
	}
	
	public final boolean isLogging() {
		return this.logging;
	}
	public final void setLogging(final boolean logging) {
		this.logging = logging;
	}
	
	public final boolean isReady() {
		return this.ready;
	}
	public final void setReady(final boolean ready) {
		this.ready = ready;
	}
	
	// Decodes an obfuscated string constant; the first four chars of the decoded block act as the XOR key.
	private static String decodeString(final String key) {
		int i = 0;
		final int seed = 4;
		
		final char[] result = CharArrayCipher.permute(keySeed, key != null ? key.toCharArray() : null);
		if (result.length < seed) {
			return "";
		}
		
		i = seed;
		while (i < result.length) {
			result[i] = (char) (result[i] ^ result[i % seed] ^ ((i - seed) * keySeed));
			i += 1;
		}
		return new String(result, seed, result.length - seed);
	};
	
	private static long keySeed = 8357602951989318115L;
}
