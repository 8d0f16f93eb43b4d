/*
 * Builds server addresses from the ENDPOINT meta-data in the host app's manifest, which is read
 * anew on every call. It also holds an insertion-ordered set of user segments. getUrl joins the
 * base and a path with exactly one slash between them, and getAppKey keeps only the scheme and
 * authority. Both return "" when no endpoint is set or the core has no context yet.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.dralatec.traceback.LogUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Where the SDK's server is: the base address comes from the host app's manifest,
 * {@code <meta-data android:name="com.dralatec.traceback.ENDPOINT" android:value="https://host[:port][/path]"/>}.
 * Also keeps the user segments the app added.
 */
public final class EndpointProvider {
    // Manifest meta-data key holding the server's base address
    public static final String ENDPOINT_META_DATA = "com.dralatec.traceback.ENDPOINT";
    private static final String VERSION = "1.0.0";
    private static final String KEEVA_KEY = "com.dralatec.traceback.store";

    /**
     * Keeps insertion order. Adding a segment twice keeps one copy, and null is never added.
     */
    private final Set<String> segments = new LinkedHashSet<String>();

    public EndpointProvider() {
    }

    public final synchronized void add(String segment) {
        if (segment != null) {
            segments.add(segment);
        }
    }

    public final synchronized void remove(String segment) {
        // Removing a segment that is not present does nothing.
        segments.remove(segment);
    }

    /** The full address of a server path: the base address plus the path. */
    public final String getUrl(String path) {
        String base = getEndpoint();
        // With no endpoint the result is "" whatever the path, so callers never get a partial
        // address.
        if (base.isEmpty()) {
            return base;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    /** The server's base address from the host app's manifest meta-data, or "" when none is set. */
    public static String getEndpoint() {
        // TracebackCore's context must already be set; before that the endpoint reads as "" and
        // nothing is logged.
        Context context = TracebackCore.getInstance().context;
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String value = metaData != null ? metaData.getString(ENDPOINT_META_DATA) : null;
            if (value != null) {
                // Surrounding whitespace in the manifest value is dropped.
                return value.trim();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Reached both when the meta-data is absent and when the package lookup fails, so every
        // such call logs again.
        LogUtils.LogError(EndpointProvider.class.getSimpleName(), ENDPOINT_META_DATA + " missing in the manifest");
        return "";
    }

    /** The client id of the SDK's own store. */
    public final String getKeevaKey() {
        return KEEVA_KEY;
    }

    /**
     * The base (scheme://host[:port]/) that remote values are fetched from. ValueLoader appends
     * its path straight after it, so it ends with "/".
     */
    public final String getAppKey() {
        Uri uri = Uri.parse(getEndpoint());
        if (uri.getScheme() == null || uri.getEncodedAuthority() == null) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
    }

    public final String getVersion() {
        return VERSION;
    }
}
