package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dralatec.keeva.Base64;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeSource {


	private static int flowCounter = 0;
	private static char[] cipherData = new char[73];
	static {
		for (int i = 0; i < cipherData.length; i++) {
			cipherData[i] = (char) i;
		}
	}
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


    /** Performs an AsyncTask on the proper Executor that enables parallelism. */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void executeTask(final AsyncTask<Object, Object, Object> task,
                                   Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    public static  String getQueryParam(String urlStr, String name){

        try {
            final String escapedSeparator = xd('\0', 0, 5).intern();
            final String pairSeparator = xd('\0', 5, 1).intern();
            urlStr = urlStr.replace(escapedSeparator, pairSeparator);
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(urlStr);
            if(urlQuerySanitizer.hasParameter(name)){
                return urlQuerySanitizer.getValue(name);
            }
        }catch (Exception e){
        }
        return null;
    }

    public static List<String> collectSegments(String str, String delimiter){
        List<String> additional = new ArrayList();
        try

        {
            String[] components = str.split(delimiter);
            for (int i = 1; i < components.length; i++) {
                String seg = components[i];
                final String comp = xd('\u27b5', 6, 5).intern();
                seg = seg.split(comp)[0];
                additional.add(delimiter + seg);
            }
        } catch(Exception e){
            final String tag = xd('\uddb5', 11, 21).intern();
            final String message = new StringBuilder()
                    .append(xd('\0', 32, 14).intern())
                    .append(delimiter).append(xd('\0', 46, 15).intern())
                    .toString();
            ErrorReporter.report(tag, message, e, false);
        }
        return additional;
    }

    private static String unwrapEmbeddedUrl(String url) {
        final String queryMark = xd('\0', 61, 1).intern();
        if (url.contains(queryMark)) {
            try {
                String urlOnly = url.substring(url.indexOf(xd('\0', 61, 1).intern()) + 1);
                final String pairSeparator = xd('\0', 5, 1).intern();
                for (String pair : urlOnly.split(pairSeparator)) {
                    final String keyValueSeparator = xd('\u01a1', 62, 1).intern();
                    String[] keyValue = pair.split(keyValueSeparator);
                    if (keyValue.length > 1) {
                        String sdkEncoded = URLDecoder.decode(keyValue[1], xd('\u5da2', 63, 5).intern());
                        if (sdkEncoded.startsWith(xd('\0', 68, 7).intern())) {
                            return unwrapEmbeddedUrl(sdkEncoded);
                        }
                        if (sdkEncoded.startsWith(xd('\ud9c7', 75, 8).intern())) {
                            return unwrapEmbeddedUrl(sdkEncoded);
                        }
                    }
                }
            } catch (Exception e) {
                final String tag = xd('\uddb5', 11, 21).intern();
                final String message = new StringBuilder()
                        .append(xd('\0', 83, 29).intern())
                        .append(url).toString();
                ErrorReporter.report(tag, message, e, false);
            }
        }
        return url;
    }

    public static int compareVersionStrings(String version1, String version2) {

        final String ignoredChars = xd('\ud21f', 112, 7).intern();
        final String separator = xd('\u6ace', 119, 2).intern();
        String[] vals1 = version1.replaceAll(ignoredChars, "").split(separator);
        version2 = version2.replaceAll(ignoredChars, "");
        String[] vals2 = version2.split(separator);
        int i = 0;
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        if (i < vals1.length && i < vals2.length) {
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /** Returns the current time in milliseconds. */
    public static long currentTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /*
     * Returns milliseconds since boot, including time spent in sleep.
     */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static void removeKnownKeys(JSONObject details){

        List<String> knownKeys = getDefaultKeys();
        knownKeys.add(JsonKeys.DEVICE_ID);
        knownKeys.add(JsonKeys.REFERRER);
        for(String key : knownKeys){
            details.remove(key);
        }
    }

    public static JSONObject copyKnownKeys(JSONObject details){
        JSONObject res = new JSONObject();
        List<String> knownKeys = getDefaultKeys();
        knownKeys.add(JsonKeys.DEVICE_ID);
        knownKeys.add(JsonKeys.REFERRER);
        for (String key : knownKeys){
            try {
               res.put(key,details.opt(key));
            } catch (JSONException e) {
               // keys that cannot be stored are skipped
            }
        }
        return res;
    }

    public static boolean hasNonEmptyKnownKey(JSONObject details){
        for (String key : getDefaultKeys()){
            if (!TextUtils.isEmpty(details.optString(key))){
                return true;
            }
        }
        return false;
    }

    private static List<String> getDefaultKeys() {
        List<String> knownKeys = new ArrayList<String>();
        knownKeys.add(JsonKeys.INSTALL_REFERRER);
        knownKeys.add(JsonKeys.USER_AGENT);
        knownKeys.add(JsonKeys.IP);
        knownKeys.add(JsonKeys.ADID);
        knownKeys.add(JsonKeys.AID);
        knownKeys.add(JsonKeys.DEVICE_BRAND);
        knownKeys.add(JsonKeys.DEVICE_MODEL);
        return knownKeys;
    }

    public static SharedPreferences getPreferences(Context context) {
        String prefName =  xd('\0', 121, 16).intern();
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static String computeSignature(String data) {
        // index table and key material used to assemble the signing key
        int[] order = {};
        char[] key = {};
        xd('\ub0d9', 137, 6).intern();
        for (int k = 0; k < 21; k++) {
            if (key[k] % 2 == 0) {
                xd('\ubcdf', 143, 7).intern();
                break;
            }
        }
        String keys = new String(key);
        for (int i = 0; i < 21; i++) {
            if (key[i] % 3 == 0) {
                xd('\0', 150, 7).intern();
                break;
            }
        }

        final String t1 = EndpointProvider.getEndpoint();
        final String t2 = xd('\ueec3', 157, 1).intern();
        String temp = new String(new char[] {});
        temp = temp + keys;
        String endpoint = emptyText + t1;
        temp = temp.substring(order[order[3]], order[order[3]] + order[2]) +
                temp.substring(order[order[14]], order[order[14]] + order[order[16]]) +
                temp.substring(order[5] + order[order[17]], order[5] + order[order[17]] + 4) +
                temp.substring(order[order[13]], order[order[13]] + order[2]) +
                temp.substring(order[order[4]], order[order[4]] + order[10]) +
                t2 + endpoint.substring(order[7] - (order[5] + order[order[17]]),
                        order[7] - (order[5] + order[order[17]]) + order[2] - order[1]) +
                endpoint.substring(order[order[7] - 2], order[order[7] - 2] + order[6] - order[5]) +
                endpoint.substring(order[order[7] - 2] << 1, (order[order[7] - 2] << 1) + order[16] - order[13]) +
                endpoint.substring(order[12] - (order[7] - 2), order[12] - (order[7] - 2) + 1) +
                endpoint.substring(order[12] - (order[7] - order[6] / 2) - 2,
                        order[12] - (order[7] - order[6] / 2) - 2 + order[2]);

        final String tag = xd('\uddb5', 11, 21).intern();
        final String message = xd('\u7476', 160, 7).intern();
        String out = null;
        try {
            final String algo = new String(new char[]{});
            Mac hasher = Mac.getInstance(algo);
            SecretKeySpec hashingKey = new SecretKeySpec(temp.getBytes(xd('\u5da2', 63, 5).intern()),
                    hasher.getAlgorithm());
            hasher.init(hashingKey);
            byte[] hash =
                    hasher.doFinal(data.replaceAll(xd('\0', 158, 1).intern(), "").replaceAll
                            (xd('\0', 159, 1).intern(), "").getBytes(xd('\u5da2', 63, 5).intern()));
            out = Base64.encode(hash);

        } catch (Exception e) {
            LogUtils.LogError(tag, message + e.getLocalizedMessage());
        }
        return out;
    }

    public static String decryptPayload(String base64Cipher, String passphrase, String ivHex, String saltHex) {
        // Constants
        final String algorithm = xd('\0', 167, 20).intern();
        final String secretKeyAlgorithm = xd('\u687a', 187, 34).intern();
        final String provider = xd('\0', 221, 2).intern();
        final String charsetName = xd('\u5da2', 63, 5).intern();
        final int iterationCount = 1;
        final int keyLength = 256;

        // Base64 decode and skip the 16-byte prefix
        byte[] allBytes = android.util.Base64.decode(base64Cipher.getBytes(), android.util.Base64.DEFAULT);
        byte[] cipherTextOnly = Arrays.copyOfRange(allBytes, 16, allBytes.length);

        InputStream in = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Convert hex IV and salt to byte[]
            byte[] iv = hexToBytes(ivHex);
            byte[] salt = hexToBytes(saltHex);

            Cipher cipher = Cipher.getInstance(algorithm);

            // Derive the key from the passphrase
            PBEKeySpec pbeKeySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterationCount, keyLength);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyAlgorithm, provider);
            SecretKey secretKey = factory.generateSecret(pbeKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv, 0, cipher.getBlockSize()));

            // Decrypt
            in = new CipherInputStream(new ByteArrayInputStream(cipherTextOnly), cipher);

            // Read decrypted bytes
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytes = in.read(buffer);
            while (bytes >= 0) {
                plain.write(buffer, 0, bytes);
                bytes = in.read(buffer);
            }
            sb.append(plain.toString(charsetName));
        } catch (Exception e) {
            final String tag = xd('\uddb5', 11, 21).intern();
            final String message = xd('\0', 223, 23).intern();
            ErrorReporter.report(tag, message, e, false);
            sb.setLength(0);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
        }

        return sb.toString();
    }

    private static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String extractDomain(String url) {

        if(url == null) return null;
        String decoded = fullyUrlDecode(url);

        String[] patterns = {
                xd('\ub2d4', 246, 67).intern(),
                xd('\ud02c', 313, 34).intern(),
                xd('\0', 347, 32).intern(),
                xd('\0', 379, 36).intern(),
                xd('\u2a7a', 415, 43).intern(),
                xd('\uac7c', 458, 49).intern()
        };

        for (String pattern : patterns) {
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(decoded);
            if (m.matches()) {
                return m.group(1);
            }
        }

        return null;

    }

    public static String extractFirstGroup(String url) {
        if (url == null) return null;

        String decoded = fullyUrlDecode(url);

        String pattern = xd('\0', 507, 38).intern();
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(decoded);

        if (m.matches()) {
            return m.group(1);
        }

        return null;
    }

    public static String parseHost(String url) {
        url = unwrapEmbeddedUrl(url);
        try {
            return new URI(url).getHost();
        } catch (URISyntaxException e) {
            // retry with only the part before the first separator
            try {
                if (url.contains(xd('\0', 5, 1).intern())) {
                    String prefix = url.substring(0, url.indexOf(xd('\0', 5, 1).intern()));
                    return new URI(prefix).getHost();
                } else if (url.contains(xd('\0', 61, 1).intern())) {
                    String prefix = url.substring(0, url.indexOf(xd('\0', 61, 1).intern()));
                    return new URI(prefix).getHost();
                }
            } catch (URISyntaxException withParamsError) {
                LogUtils.LogError(xd('\uddb5', 11, 21).intern(), xd('\0', 545, 29).intern() + url, withParamsError);
            }
            return null;
        }
    }

    private static String fullyUrlDecode(String url) {
        String decoded = url;
        while (true) {
            try {
                String next = URLDecoder.decode(decoded, xd('\u5da2', 63, 5).intern());
                if (next.equals(decoded)) return next;
                decoded = next;
            } catch (Exception e) {
                // URLDecoder rejected the input: replace the known sequences by hand
                String temp = decoded;
                String from = xd('\0', 574, 3).intern();
                String to = xd('\ud2ab', 577, 1).intern();
                String replaced = temp.replace(from, to);
                while (!replaced.equals(temp)) {
                    temp = replaced;
                    replaced = temp.replace(from, to);
                }
                from = xd('\uaedb', 578, 3).intern();
                to = xd('\0', 61, 1).intern();
                replaced = temp.replace(from, to);
                while (!replaced.equals(temp)) {
                    temp = replaced;
                    replaced = temp.replace(from, to);
                }
                from = xd('\0', 581, 3).intern();
                to = xd('\u01a1', 62, 1).intern();
                replaced = temp.replace(from, to);
                while (!replaced.equals(temp)) {
                    temp = replaced;
                    replaced = temp.replace(from, to);
                }
                from = xd('\0', 584, 3).intern();
                to = xd('\ub9a8', 587, 1).intern();
                replaced = temp.replace(from, to);
                while (!replaced.equals(temp)) {
                    temp = replaced;
                    replaced = temp.replace(from, to);
                }
                return replaced;
            }
        }
    }


    public static void showAlertDialog(final Context context, final String message) {
        BackgroundExecutor.runOnMainThread(new SafeRunnable(){
            private static final int LABEL_SHIFT = 73;

            @Override
            public final void safeRun(){
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(decodeLabel(161, false, 14, 4, "").intern());
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, decodeLabel(150, true, 2, 2, "").intern(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }

            // Shifts, rotates and optionally reverses the encoded characters.
            private String decodeLabel(int delta, boolean reverse, int length, int rotation, String encoded) {
                char[] source = encoded != null ? encoded.toCharArray() : null;
                source = Arrays.copyOf(source, Math.max(source.length, length));
                char[] shifted = new char[length];
                for (int idx = 0; idx < length; idx++) {
                    shifted[idx] = (char) (source[idx] + delta);
                    shifted[idx] -= LABEL_SHIFT;
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(shifted, 0, copy, 0, length);
                    System.arraycopy(copy, 0, shifted, length - rotation, rotation);
                    System.arraycopy(copy, rotation, shifted, 0, length - rotation);
                }
                char[] result;
                if (reverse) {
                    result = new char[length];
                    for (int idx = 0; idx < length; idx++) {
                        result[idx] = shifted[length - idx - 1];
                    }
                } else {
                    result = shifted;
                }
                return new String(result);
            }
        });
    }

    public  static List<String> findMatches(String url, String patternStr) {

        return matchRegex(url, patternStr, false);
    }

    public static List<String> collectMatchesFromArray(String origUrl, JSONArray pathToArray) {
        List<String> paths = new ArrayList();
        for (int i = 0; i < pathToArray.length(); i++) {

            String current = pathToArray.optString(i);
            paths.addAll(matchRegex(origUrl, current, false));

        }
        return paths;
    }

    public  static String firstMatchFromArray(String origUrl, JSONArray pathToArray) {

        if (pathToArray != null) {
            for (int i = 0; i < pathToArray.length(); i++) {
                String current = pathToArray.optString(i);
                List<String> matches = matchRegex(origUrl, current, true);
                String first = matches.size() > 0 ? matches.get(0) : null;
                if (first != null) {
                    return first;
                }
            }
        }
        return null;
    }

    private static List<String> matchRegex(String url, String pathToHandle, boolean onlyOne) {
        List<String> paths = new ArrayList();
        Pattern pattern = Pattern.compile(pathToHandle);
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {

            if (matcher.groupCount() == 0) {

                paths.add(matcher.group());
                if (onlyOne) {
                    break;
                }
            } else {

                int groupIndex = 1;
                while (groupIndex <= matcher.groupCount()) {
                    paths.add(matcher.group(groupIndex));
                    if (onlyOne) {
                        return paths;
                    }
                    groupIndex++;
                }
            }
        }
        return paths;
    }
    public static String findFirstParamValue(String url, JSONArray params){
        for (int i = 0; i < params.length(); i++) {
            String param = params.optString(i);
            String deepLink = getQueryParam(url, param);
            if ( deepLink!= null) {
                return deepLink;
            }
        }
        return null;
    }

    private static char[] charData;
    private static long xorSeed;

    // Decodes a string from the packed character table.
    private static String xd(char key, int offset, int len) {
        char[] buffer = new char[len];
        for (int idx = 0; idx < len; idx++) {
            buffer[idx] = (char) (charData[offset + idx] ^ idx * xorSeed ^ key);
        }
        return new String(buffer);
    }

    static void initDecodeTables() {
        try {
            char[] decoded = new char[588];
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] = (char) i;
            }
            charData = decoded;
            xorSeed  = -4100250727573166486L;
        } catch (Throwable thrown) {
            throw TimeSource.<RuntimeException>sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        initDecodeTables();
    }

    private static final String emptyText  = new String(new char[]{});
}
