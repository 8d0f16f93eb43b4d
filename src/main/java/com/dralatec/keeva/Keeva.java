package com.dralatec.keeva;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key-value store on SharedPreferences. Keys are kept as they are given (not encrypted), so
 * they can be looked up and queried by prefix; values are encrypted with AES, under a key derived
 * from the client id and secret the store is opened with.
 * <p>
 * Every store of one client id shares one preferences file. A query is a key prefix followed by
 * one pattern character: it matches every key that starts with the prefix.
 * <p>
 * Reads see every earlier write at once; writes reach the disk in the background.
 */
public final class Keeva {

    private static final String TAG = "Keeva";
    private static final String FILE_PREFIX = "keeva_";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final int KEY_ITERATIONS = 1000;
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 16;
    private static final char ESCAPE = '%';

    /** Keys already derived, by client id and secret: derivation is slow on purpose. */
    private static final Map<String, SecretKey> derivedKeys = new HashMap<String, SecretKey>();
    private static final SecureRandom random = new SecureRandom();

    private final SharedPreferences preferences;
    private final SecretKey key;

    public Keeva(Context context, String clientId, String secret) {
        String id = clientId != null ? clientId : "";
        String password = secret != null ? secret : "";
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(FILE_PREFIX + hex(sha256(id)), Context.MODE_PRIVATE);
        this.key = deriveKey(id, password);
    }

    public String getForNonEncryptedKey(String key) {
        String stored = preferences.getString(escape(key), null);
        debug("get " + key + (stored == null ? " (none)" : ""));
        return stored != null ? decrypt(key, stored) : null;
    }

    public void putForNonEncryptedKey(String key, String value) {
        debug("put " + key);
        if (value == null) {
            removeForNonEncryptedKey(key);
            return;
        }
        preferences.edit().putString(escape(key), encrypt(value)).apply();
    }

    public void removeForNonEncryptedKey(String key) {
        debug("remove " + key);
        preferences.edit().remove(escape(key)).apply();
    }

    /** Every entry whose key matches the query (a prefix followed by one pattern character). */
    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        return getForNonEncryptedQuery(query, Integer.MAX_VALUE);
    }

    /** At most limit entries whose keys match the query, in key order. */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        String prefix = escape(queryPrefix(query));
        HashMap<String, String> result = new HashMap<String, String>();
        Map<String, ?> all = preferences.getAll();
        String[] keys = all.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        for (String storedKey : keys) {
            if (result.size() >= limit) {
                break;
            }
            Object stored = all.get(storedKey);
            if (storedKey.startsWith(prefix) && stored instanceof String) {
                String key = unescape(storedKey);
                String value = decrypt(key, (String) stored);
                if (value != null) {
                    result.put(key, value);
                }
            }
        }
        debug("query " + query + ": " + result.size());
        return result;
    }

    /** How many keys match the query (a prefix followed by one pattern character). */
    public int countForNonEncryptedQuery(String query) {
        String prefix = escape(queryPrefix(query));
        int count = 0;
        for (String storedKey : preferences.getAll().keySet()) {
            if (storedKey.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private static String queryPrefix(String query) {
        return query == null || query.isEmpty() ? "" : query.substring(0, query.length() - 1);
    }

    // Keys may hold any character; the preferences file is XML, so everything outside printable
    // ASCII (and the escape character itself) is written as ESCAPE plus four hex digits. Each
    // character maps to its own fixed text, so a prefix of a key stays a prefix of the stored key.
    private static String escape(String key) {
        StringBuilder out = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c >= 0x20 && c < 0x7f && c != ESCAPE) {
                out.append(c);
            } else {
                out.append(ESCAPE).append(String.format("%04x", (int) c));
            }
        }
        return out.toString();
    }

    private static String unescape(String stored) {
        StringBuilder out = new StringBuilder(stored.length());
        for (int i = 0; i < stored.length(); i++) {
            char c = stored.charAt(i);
            if (c == ESCAPE && i + 4 < stored.length()) {
                out.append((char) Integer.parseInt(stored.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_BYTES];
            synchronized (random) {
                random.nextBytes(iv);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_BYTES, encrypted.length);
            return Base64.encode(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Keeva cannot encrypt", e);
        }
    }

    // Null when the stored text was not written under this store's key.
    private String decrypt(String key, String stored) {
        try {
            byte[] data = Base64.decode(stored);
            if (data.length <= IV_BYTES) {
                throw new GeneralSecurityException("too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(data, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot decrypt the value of " + key + ": " + e);
            return null;
        }
    }

    private static SecretKey deriveKey(String clientId, String secret) {
        String cacheKey = clientId + '\u0000' + secret;
        synchronized (derivedKeys) {
            SecretKey cached = derivedKeys.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            try {
                // The password is never empty (the separator), and the salt ties it to the client.
                char[] password = (clientId + '\n' + secret).toCharArray();
                byte[] salt = sha256(FILE_PREFIX + clientId);
                PBEKeySpec spec = new PBEKeySpec(password, salt, KEY_ITERATIONS, KEY_BITS);
                byte[] raw = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
                spec.clearPassword();
                SecretKey derived = new SecretKeySpec(raw, "AES");
                derivedKeys.put(cacheKey, derived);
                return derived;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Keeva cannot derive its key", e);
            }
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    private static void debug(String message) {
        if (KeevaConfig.logDebug) {
            Log.d(TAG, message);
        }
    }
}
