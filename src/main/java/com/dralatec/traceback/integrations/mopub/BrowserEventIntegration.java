/*
 * Connects MoPub's in-app browser to the connector. setupListeners attaches an activity listener
 * keyed by the browser class name plus a decoded suffix, and destroy removes it with a key built
 * the same way, so the two calls must keep matching. register subscribes to three internal ad
 * events for displayed, clicked and closed. Each event name is the event constant followed by a
 * decoded one-char piece and the same suffix. Each handler forwards the incoming event as the
 * matching browser event.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.MoPubBrowser;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.DralatecConnector;

import org.json.JSONObject;

/**
 * Integration for the interpreting of events which take place
 * inside the MoPub Browser
 */
final class BrowserEventIntegration extends BaseIntegration {
	BrowserEventIntegration(final DralatecConnector connector) {
		super(connector);
	}
	
	@Override
	public final void setupListeners() {
		this.setupActivityListener(buildActivityKey(MoPubBrowser.class.getName(), BrowserEventIntegration.decodeString('\ue5b2', 0, 12).intern()));
	}
	
	@Override
	public final void register() {
		// The one-char piece reads keyChars index 12 and the suffix reads indices 0 to 11, so the
		// two slices never overlap.
		this.registerForEvent(EVENT_INTG_AD_DISPLAYED + BrowserEventIntegration.decodeString('\0', 12, 1).intern() + BrowserEventIntegration.decodeString('\ue5b2', 0, 12).intern(),
				
				new LocalEvent() {
					@Override
					public final void onEvent(final JSONObject event, final Object... sessionInfo) {
						// The three nulls leave the event as the only input to the data that is
						// sent.
						BrowserEventIntegration.this.sendEvent(EVENT_BROWSER_DISPLAYED, buildEventData(event, null, null, null));
					}
				});
		
		this.registerForEvent(EVENT_INTG_AD_CLICKED + BrowserEventIntegration.decodeString('\0', 12, 1).intern() + BrowserEventIntegration.decodeString('\ue5b2', 0, 12).intern(),

				new LocalEvent() {
					@Override
					public final void onEvent(final JSONObject event, final Object... sessionInfo) {
						BrowserEventIntegration.this.sendEvent(EVENT_BROWSER_CLICKED, buildEventData(event, null, null, null));
					}
				});
		
		this.registerForEvent(EVENT_INTG_AD_CLOSED + BrowserEventIntegration.decodeString('\0', 12, 1).intern() + BrowserEventIntegration.decodeString('\ue5b2', 0, 12).intern(),

				new LocalEvent() {
					@Override
					public final void onEvent(final JSONObject event, final Object... sessionInfo) {
						BrowserEventIntegration.this.sendEvent(EVENT_BROWSER_CLOSED, buildEventData(event, null, null, null));
					}
				});
	}
	
	@Override
	public final void destroy() {
		// If this key differs from the one in setupListeners, the listener is never removed.
		this.removeActivityListener(buildActivityKey(MoPubBrowser.class.getName(), BrowserEventIntegration.decodeString('\ue5b2', 0, 12).intern()));
	}
	
	// Decodes an obfuscated string from keyChars, XOR-ing each char with its index times keySeed and with the mask.
	private static String decodeString(final char mask, final int offset, final int length) {
		final char[] result = new char[length];
		
		for (int i = 0; i < length; i++) {
			// At i = 0 the product is zero, so the first char is keyChars[offset] ^ mask. offset +
			// length must stay within the 13 entries, or the read throws
			// ArrayIndexOutOfBoundsException.
			result[i] = (char) ((char) (BrowserEventIntegration.keyChars[offset + i] ^ (i * BrowserEventIntegration.keySeed)) ^ mask);
		}
		
		return new String(result);
	}
	
	/**
	 * The 13 entries are filled with the values 0 to 12, covering both slices that the calls above
	 * use.
	 */
	private static char[] keyChars = new char[13];
	static {
		for (int i = 0; i < keyChars.length; i++) {
			keyChars[i] = (char) i;
		}
	}
	private static long keySeed = -4442205514192875186L;
}
