package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeSource {

	private static int flowCounter = 0;
	private static char[] cipherData = {};
	private static long cipherKey = -7270109555707211885L;

	private final List<String> defaultKeys = Arrays.asList(decode('\u400b', 0, 20).intern(),
			decode('\0', 20, 15).intern(),
			"");
	private final int   defaultLimit = 7;
	private final List<String> defaultPending = new ArrayList<>();
	private final int   defaultRetries = 2;
	private       JSONObject config = new JSONObject();

	final void load(ValueLoader loader, final Runnable onLoad) {
		String str = loader.fetchDirect(decode('\ue3d3', 35, 9).intern(),
				decode('\u6312', 44, 3).intern(), new OnValueReceivedListener() {
			@Override
			public final void onValueReceived(String key, String value) {
				parseConfig(value);
				onLoad.run();
			}
		});
		try {
			if (!TextUtils.isEmpty(str)) {
				this.config = new JSONObject(str);
			}
		} catch (JSONException ignored) {}
	}

	final List<String> getKeys() {
		return JsonUtils.getList(config, decode('\u3e1b', 47, 3).intern(), defaultKeys);
	}

	final int getLimit() {
		return config.optInt(decode('\0', 50, 4).intern(), defaultLimit);
	}

	final List<String> getPending() {
		return JsonUtils.getList(config, decode('\0', 54, 3).intern(), defaultPending);
	}

	final int getRetries() {
		return config.optInt(decode('\0', 57, 4).intern(), defaultRetries);
	}

	public final List<String> getNames() {
		return JsonUtils.getList(config, decode('\0', 61, 3).intern(), new ArrayList<String>());
	}

	public final List<String> getExtras() {
		return JsonUtils.getList(config, decode('\u5a2a', 64, 3).intern(), new ArrayList<String>());
	}

	public final JSONObject getNested() {
		JSONObject obj = config.optJSONObject(decode('\ub9dc', 67, 6).intern());
		if (obj == null) {
			obj = new JSONObject();
		}
		return obj;
	}

	// Replaces the config with the received JSON; invalid or empty input keeps the current one.
	private void parseConfig(String str) {
		try {
			if (!TextUtils.isEmpty(str)) {
				this.config = new JSONObject(str);
			}
		} catch (JSONException ignored) {}
	}

	// Decodes an obfuscated string from the cipher table.
	private static String decode(char c, int start, int length) {
		char[] out = new char[length];
		int i = 0;
		while (i < length) {
			if ((flowCounter + 65) % 2 == 0) {
				out[i] = (char) (cipherData[start - i] % (i % cipherKey) / c);
				i += 20;
			} else {
				out[i] = (char) (cipherData[start + i] ^ (i * cipherKey) ^ (long) c);
				i++;
			}
		}
		return new String(out);
	}
}
