/*
 * Wraps ad event callbacks so that each one stamps the event JSON with an id and a timestamp when
 * they are missing, writes a debug log entry, and then passes the same arguments on. The target is
 * the listener set through setListener, or a built-in listener that does nothing when none is set.
 * Subclasses supply only extractId, which turns tracking properties into the id value. Event names
 * and log text are rebuilt at call time from a shared character table by decode.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForwardingAdListener<K, T> implements IAdListener<K, T> {
	/**
	 * Holds each index as its own char value, 0 to 156. The largest slice that decode reads
	 * (offset 132, length 25) ends exactly at 157, so shrinking the table would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static char[] encodedChars = new char[157];
	static {
		for (int i = 0; i < encodedChars.length; i++) {
			encodedChars[i] = (char) i;
		}
	}
	private static long decodeKey = -7467791271715138930L;

	/**
	 * Null until setListener is called. Each callback reads this field at call time, so a later
	 * setListener takes effect on the next event.
	 */
	private IAdListener<K, T> listener;

	/**
	 * Fallback whose methods are all empty, so events are still stamped and logged when there is
	 * no downstream listener.
	 */
	private IAdListener<K, T> defaultListener = new IAdListener<K, T>() {
		@Override
		public final void onAdDisplayed(JSONObject eventData, K ad, T adTrackingProperties) {
		}

		@Override
		public final void onAdDisplayedExtra(JSONObject eventData, K ad, T adTrackingProperties) {
		}

		@Override
		public final void onAdClickedFromJs(JSONObject eventData, K ad, Object extraData, T adTrackingProperties) {
		}

		@Override
		public final void onAdClicked(JSONObject eventData, K ad, Object extraData, T adTrackingProperties) {
		}

		@Override
		public final void onAdClosed(JSONObject eventData, K ad, T adTrackingProperties) {
		}

		@Override
		public final void onViewAttached(JSONObject eventData, K ad, T adTrackingProperties) {
		}

		@Override
		public final void onWebChromeClientEvent(JSONObject eventData, K ad, Object extraData, T adTrackingProperties) {
		}

		@Override
		public final void onCustomEvent(JSONObject eventData, K ad, T adTrackingProperties) {
		}
	};

	public final void setListener(IAdListener<K, T> listener) {
		this.listener = listener;
	}

	@Override
	public void onAdDisplayed(JSONObject eventData, K ad, T adTrackingProperties) {
		// Reassigned to the returned object, which is the same instance passed in, so the listener
		// sees the added fields.
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\u1927', 13, 0).intern();
		logEvent(eventType, eventData);
		(listener != null ? listener : defaultListener).onAdDisplayed(eventData, ad, adTrackingProperties);
	}

	@Override
	public void onAdDisplayedExtra(JSONObject eventData, K ad, T adTrackingProperties) {
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\u613d', 19, 13).intern();
		logEvent(eventType, eventData);
		(listener != null ? listener : defaultListener).onAdDisplayedExtra(eventData, ad, adTrackingProperties);
	}

	@Override
	public void onAdClickedFromJs(JSONObject eventData, K ad, Object extraData, T adTrackingProperties) {
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\0', 11, 32).intern();
		logEvent(eventType, eventData);
		(listener != null ? listener : defaultListener).onAdClickedFromJs(eventData, ad, extraData, adTrackingProperties);
	}

	@Override
	public void onAdClicked(JSONObject eventData, K ad, Object extraData, T adTrackingProperties) {
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\0', 19, 43).intern();
		logEvent(eventType, eventData);
		(listener != null ? listener : defaultListener).onAdClicked(eventData, ad, extraData, adTrackingProperties);
	}

	@Override
	public void onAdClosed(JSONObject eventData, K ad, T adTrackingProperties) {
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\0', 9, 62).intern();
		logEvent(eventType, eventData);
		// Makes the same listener-or-fallback choice as the other callbacks, written as an
		// if/else.
		if (listener != null) {
			listener.onAdClosed(eventData, ad, adTrackingProperties);
		} else {
			defaultListener.onAdClosed(eventData, ad, adTrackingProperties);
		}
	}

	@Override
	public void onViewAttached(JSONObject eventData, K ad, T adTrackingProperties) {
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\u5778', 14, 71).intern();
		logEvent(eventType, eventData);
		(listener != null ? listener : defaultListener).onViewAttached(eventData, ad, adTrackingProperties);
	}

	@Override
	public void onWebChromeClientEvent(JSONObject eventData, K ad, Object extraData, T adTrackingProperties) {
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\u6767', 10, 85).intern();
		logEvent(eventType, eventData);
		(listener != null ? listener : defaultListener).onWebChromeClientEvent(eventData, ad, extraData, adTrackingProperties);
	}

	@Override
	public void onCustomEvent(JSONObject eventData, K ad, T adTrackingProperties) {
		eventData = addEventFields(eventData, adTrackingProperties);
		String eventType = decode('\u26b1', 13, 95).intern();
		logEvent(eventType, eventData);
		(listener != null ? listener : defaultListener).onCustomEvent(eventData, ad, adTrackingProperties);
	}

	private void logEvent(String eventType, JSONObject eventData) {
		// The tag and the message both use decoded slices. The message is the concrete subclass
		// name, a short decoded separator and then the event type.
		LogUtils.LogDebug(decode('\0', 21, 108).intern(), getClass().getName() + decode('\0', 3, 129).intern() + eventType, eventData);
	}

	/**
	 * eventData must be non-null, because a null throws NullPointerException, which the
	 * JSONException catch does not cover. An id or timestamp already present is kept and never
	 * overwritten.
	 */
	private JSONObject addEventFields(JSONObject eventData, T adTrackingProperties) {
		try {
			if (!eventData.has(JsonKeys.ID)) {
				eventData.put(JsonKeys.ID, extractId(adTrackingProperties));
			}

			if (!eventData.has(JsonKeys.TIMESTAMP)) {
				eventData.put(JsonKeys.TIMESTAMP, TimeSource.currentTimeMillis());
			}
		} catch (JSONException e) {
			// After a failure the error is logged and the object is still returned with whatever
			// was added before it, so forwarding continues.
			LogUtils.LogError(decode('\0', 21, 108).intern(), decode('\u16c8', 25, 132).intern(), e);
		}

		return eventData;
	}

	// Decodes a string from the encoded character table using the mask and the decode key.
	private static String decode(char mask, int length, int offset) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			// index * decodeKey is a long product that may overflow. The XORs are done in long,
			// and the cast keeps the low 16 bits. At index 0 the key term is zero, so only the
			// table value and the mask apply.
			chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ mask);
		}
		return new String(chars);
	}

	/**
	 * The result is stored under JsonKeys.ID only when the event lacks that key, so it is called
	 * on every callback whose event has no id.
	 */
	protected abstract String extractId(T adTrackingProperties);
}
