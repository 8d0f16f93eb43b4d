/*
 * Both public calls go through exchange. It encodes the URL, opens one connection and writes a
 * UTF-8 JSON body when there is one. It then reads the whole response as UTF-8 text and wraps the
 * code, message, text and elapsed time in an HttpResponse. Any IOException or RuntimeException,
 * including a null or malformed URL, is logged at debug level and turns into null, so callers must
 * check for null before reading the status.
 */
package com.dralatec.traceback.attribution;

import android.os.SystemClock;

import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP calls on HttpURLConnection; call them off the main thread. Each returns the
 * answer with any status, or null when no answer came (bad address, server unreachable, I/O
 * error).
 */
public final class HttpClient {

    private static final String TAG = "HttpClient";
    /**
     * Connecting may take up to 15 s, and each read may wait up to 30 s.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    // Characters allowed as they are in a URL; '%' stays, so escapes already present are kept.
    private static final String URL_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    private HttpClient() {
    }

    /**
     * GET url.
     */
    public static HttpResponse request(String url) {
        // A null body means no request body and no Content-Type header.
        return exchange("GET", url, null);
    }

    /**
     * POST json to url, as application/json.
     */
    public static HttpResponse post(JSONObject json, String url) {
        // A null object still sends a POST, with an empty body.
        return exchange("POST", url, json != null ? json.toString() : "");
    }

    /**
     * The body text of a response ("" for none).
     */
    public static String readBody(HttpResponse response) {
        // Lets callers pass a possibly null response straight in.
        return response != null ? response.getBodyText() : "";
    }

    private static HttpResponse exchange(String method, String url, String body) {
        HttpURLConnection connection = null;
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the measured time.
        long start = SystemClock.elapsedRealtime();
        try {
            connection = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends Content-Length up front instead of buffering or
                // chunking the body.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            // HttpURLConnection's getInputStream throws for codes of 400 and above, so the error
            // stream is read instead. That stream can be null, which gives "".
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in != null ? readAll(in) : "";
            return new HttpResponse(code, message, text, SystemClock.elapsedRealtime() - start);
        } catch (IOException | RuntimeException e) {
            // The logged URL is the one passed in, before encoding.
            LogUtils.LogDebug(TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads until the stream reports its end, then decodes all bytes at once. A multi-byte
            // character split between buffers therefore stays whole.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    // Percent-encodes (as UTF-8) every character a URL may not hold as it is.
    static String encodeUrl(String url) {
        StringBuilder out = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            // Works on code points, so a surrogate pair is encoded as one character.
            int codePoint = url.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            // Example: "a b" becomes "a%20b". Because '%' passes through, "a%20b" is left as it is
            // rather than becoming "a%2520b"; '?' and '#' are kept, so the query and fragment stay
            // intact.
            if (codePoint < 0x80 && URL_CHARS.indexOf(codePoint) >= 0) {
                out.append((char) codePoint);
            } else {
                for (byte b : url.substring(i, next).getBytes(StandardCharsets.UTF_8)) {
                    // The & 0xf masks off the sign extension of negative bytes. For é, encoded in
                    // UTF-8 as C3 A9, byte C3 is -61, -61 >> 4 is -4, and -4 & 0xf is 12, which
                    // yields "%C3%A9".
                    out.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            }
            i = next;
        }
        return out.toString();
    }
}
