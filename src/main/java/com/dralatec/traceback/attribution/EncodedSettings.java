/*
 * Holds attribution settings as mutable fields whose defaults turn on consent, advertising ID
 * collection, version validation and sending of attribution data, turn off automatic user IDs, and
 * leave the country code unset. Only the user ID accessors are synchronized, so the user ID is the
 * only field read and written under the instance lock. Its starting value comes from the static
 * decoder, which runs once for each new instance.
 */
package com.dralatec.traceback.attribution;

public final class EncodedSettings {
	private String appKey = "";
	private String userId = decodeString("").intern();
	private boolean userConsent = true;
	private boolean collectAdvertisingId = true;
	/**
	 * Null means no country code has been set, and the getter returns null until setCountryCode is
	 * called.
	 */
	private String countryCode = null;
	private boolean autoUserId = false;
	private boolean validateVersions = true;
	private boolean sendAttributionData = true;
	
	public final String getAppKey() {
		return this.appKey;
	}
	public final void setAppKey(final String appKey) {
		this.appKey = appKey;
	}
	
	/**
	 * This and setUserId lock on the instance, unlike the other accessors.
	 */
	public final synchronized String getUserId() {
		return this.userId;
	}
	public final synchronized void setUserId(final String userId) {
		this.userId = userId;
	}
	
	public final boolean hasUserConsent() {
		return this.userConsent;
	}
	public final void setUserConsent(final boolean userConsent) {
		this.userConsent = userConsent;
	}
	
	public final boolean isCollectAdvertisingId() {
		return this.collectAdvertisingId;
	}
	public final void setCollectAdvertisingId(final boolean collectAdvertisingId) {
		this.collectAdvertisingId = collectAdvertisingId;
	}
	
	public final String getCountryCode() {
		return this.countryCode;
	}
	public final void setCountryCode(final String countryCode) {
		this.countryCode = countryCode;
	}
	
	public final boolean isAutoUserId() {
		return this.autoUserId;
	}
	public final void setAutoUserId(final boolean autoUserId) {
		this.autoUserId = autoUserId;
	}
	
	public final boolean shouldValidateVersions() {
		return this.validateVersions;
	}
	public final void setValidateVersions(final boolean validateVersions) {
		this.validateVersions = validateVersions;
	}
	
	public final boolean shouldSendAttributionData() {
		return this.sendAttributionData;
	}
	public final void setSendAttributionData(final boolean sendAttributionData) {
		this.sendAttributionData = sendAttributionData;
	}
	
	// Decodes an obfuscated string constant; the first four chars of the decoded block act as the XOR key.
	private static String decodeString(final String key) {
		int i = 0;
		final int seed = 4;
		
		final char[] result = CharArrayCipher.permute(keySeed, key != null ? key.toCharArray() : null);
		// With fewer than four chars there is no key prefix, so there is nothing to decode.
		if (result.length < seed) {
			return "";
		}
		
		i = seed;
		while (i < result.length) {
			// Index i is mixed with prefix char i % 4, so indices 4 to 7 use prefix chars 0 to 3
			// in turn, and then with the low 16 bits of (i - 4) * keySeed; at index 4 that product
			// is zero.
			result[i] = (char) (result[i] ^ result[i % seed] ^ ((i - seed) * keySeed));
			i += 1;
		}
		// The four key chars are dropped, so a nine-char block yields five chars.
		return new String(result, seed, result.length - seed);
	};
	
	/**
	 * keySeed is static, so it is set before any instance initializer calls decodeString.
	 */
	private static long keySeed = 8357602951989318115L;
}
