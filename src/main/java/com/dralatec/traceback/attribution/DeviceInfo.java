package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.traceback.LogUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device identifiers and device state (display, location, memory, traffic,
 * network, WiFi, battery and country) into JSON objects.
 */
public final class DeviceInfo {

    private static char[] stringTable;
    private static long stringKey;

    static {
        initStringTable();
    }

    private static String advertisingId = null;
    private static String androidId = null;
    private static String countryCode = null;
    private static JSONObject batteryInfo;
    private static JSONObject displayInfo = null;
    // the received bytes and the time of the previous traffic query
    private static long lastRxBytes = TrafficStats.getTotalRxBytes();
    private static long lastRxTime = System.currentTimeMillis();

    /**
     * Called on Android to obtain the device ID (Android ID).
     * @return The device ID.
     */
    public static String getAndroidId(Context ctx) {
        if (androidId != null) {
            return androidId;
        }

        androidId = Settings.Secure.getString(ctx.getContentResolver(),
                decrypt('\0', 0, 10).intern());

        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }

        LogUtils.LogError(decrypt('\0', 10, 18).intern(), decrypt('\u8230', 28, 25).intern());
        androidId = decrypt('\0', 53, 7).intern();

        return androidId;
    }

    /**
     * Obtains the advertising ID, cached after the first lookup.
     * @return The advertising ID, or null if it is empty.
     */
    public static String getAdvertisingId(Context ctx) {
        if (advertisingId == null) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                advertisingId = adInfo.getId();
            } catch (Error err) {
                advertisingId = getFallbackId(ctx, err);
            } catch (Exception ex) {
                advertisingId = getFallbackId(ctx, ex);
            }
            if (advertisingId == null) {
                advertisingId = "";
            }
        }

        if (TextUtils.isEmpty(advertisingId)) {
            return null;
        }

        return advertisingId;
    }

    /**
     * Used when the advertising ID cannot be obtained: nothing stands in for it (the country is
     * shared by many devices), so the device ID falls back to the Android ID.
     */
    private static String getFallbackId(Context ctx, Throwable ex) {
        LogUtils.LogWarning(decrypt('\0', 10, 18).intern(), decrypt('\0', 60, 56).intern());
        if (LogUtils.logDebug) {
            Log.w(decrypt('\0', 10, 18).intern(), ex);
        }
        return null;
    }

    public static String getDeviceId(Context ctx) {
        String id = getAdvertisingId(ctx);

        if (id == null) {
            id = getAndroidId(ctx);
        }

        return id;
    }

    /**
     * Used to get the current operating system version.
     * @return The current OS version.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Used for attaching the display information to the device information
     * object.
     *
     * @param deviceInfo The device information
     */
    public static void putDisplayInfo(JSONObject deviceInfo) {
        try {
            deviceInfo.put(decrypt('\uf915', 174, 4).intern(), DeviceInfo.getDisplayInfo());
        } catch (JSONException e) { }
    }

    /**
     * Lazily creates the cached display information; width and height are -1 until
     * the screen metrics are cached.
     *
     * @return The JSON representation of the display information.
     */
    private static synchronized JSONObject getDisplayInfo() {
        if (displayInfo == null) {
            displayInfo = new JSONObject();
            try {
                displayInfo.put(decrypt('\uf521', 178, 1).intern(), -1);
                displayInfo.put(decrypt('\0', 179, 1).intern(), -1);
            } catch (JSONException e) { /* never happens */ }
        }

        return displayInfo;
    }

    /**
     * Checks a given activity for the display metrics and caches them in the display information
     * object.
     *
     * @param activity The activity to extract the display metrics from
     */
    public static synchronized void cacheScreenMetrics(Activity activity) {
        if (null != activity) {
            try {
                JSONObject displayInfo = getDisplayInfo();

                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                displayInfo.put(decrypt('\uf521', 178, 1).intern(), dm.widthPixels);
                displayInfo.put(decrypt('\0', 179, 1).intern(), dm.heightPixels);

            } catch (Exception e) {
                LogUtils.LogError(decrypt('\0', 10, 18).intern(), decrypt('\0', 180, 25).intern(), e);
            }
        }
    }

    /**
     * Adds the device's last known location, if the permission for it is granted.
     *
     * @param jsonObj The device information to add to
     */
    public static void addLocation(Context ctx, JSONObject jsonObj) {
        try {
            LocationManager lm = (LocationManager) ctx
                    .getSystemService(decrypt('\0', 205, 8).intern());

            if (PermissionChecker.hasPermission(ctx, decrypt('\0', 213, 39).intern())) {
                Location l = lm.getLastKnownLocation(decrypt('\u773e', 252, 7).intern());
                if (l != null) {
                    String key = decrypt('\0', 259, 4).intern();
                    String separator = decrypt('\0', 294, 1).intern();
                    String locStr = l.getLatitude() + separator;
                    locStr += l.getLongitude() + separator;
                    locStr += l.getAccuracy() + separator;
                    locStr += l.getAltitude() + separator;
                    locStr += l.getSpeed() + separator;
                    locStr += l.getBearing();
                    jsonObj.put(key, locStr);
                }
            }
        } catch (Exception e) {
            LogUtils.LogError(decrypt('\0', 10, 18).intern(),
                    decrypt('\ua9a3', 263, 31).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Adds memory information (in megabytes) to the device information object.
     * The low memory flag is only added when it is set.
     *
     * @param ctx Android application context
     * @param jsonObj The device information to add to
     */
    public static void addMemoryInfo(Context ctx, JSONObject jsonObj) {
        try {
            ActivityManager actManager = (ActivityManager)ctx.getSystemService(decrypt('\0', 295, 8).intern());
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            jsonObj.put(decrypt('\ud4fe', 303, 4).intern(), memInfo.availMem/1048576L);
            jsonObj.put(decrypt('\0', 307, 4).intern(), memInfo.threshold/1048576L);
            if (memInfo.lowMemory) {
                jsonObj.put(decrypt('\u6888', 311, 4).intern(), memInfo.lowMemory);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                jsonObj.put(decrypt('\u628a', 315, 4).intern(), memInfo.totalMem/1048576L);
            }
        } catch (Throwable e) {
            LogUtils.LogError(decrypt('\0', 10, 18).intern(),
                    decrypt('\u87dd', 319, 28).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Queries for information on traffic; the download speed is measured since the previous query.
     *
     * @param jsonObj The device information to add to
     */
    public static synchronized void addTrafficInfo(JSONObject jsonObj) {
        try {
            long downloadBytes = lastRxBytes;
            final long begin = lastRxTime;
            final long downAsked = System.currentTimeMillis();
            long totalDownload = TrafficStats.getTotalRxBytes();
            lastRxBytes = totalDownload;
            lastRxTime = downAsked;
            if (downloadBytes != TrafficStats.UNSUPPORTED && downAsked > begin){
                int downloadSpeedInBytesPerSec = Math.round((totalDownload - downloadBytes)
                        * (1000.0f / (downAsked - begin)));
                jsonObj.put(decrypt('\u23e4', 347, 4).intern(), downloadSpeedInBytesPerSec);
                jsonObj.put(decrypt('\u0098', 351, 4).intern(), totalDownload);
            }
        } catch (Throwable e) {
            LogUtils.LogError(decrypt('\0', 10, 18).intern(), decrypt('\0', 355, 35).intern(), e);
        }
    }

    /**
     * Copies the cached battery information into the given object.
     *
     * @param jsonObj The device information to add to
     */
    public static void addBatteryInfo(JSONObject jsonObj) {
        synchronized(TimeSource.class) {
            if (batteryInfo != null) {
                JsonUtils.copyInto(jsonObj, batteryInfo);
            }
        }
    }

    /**
     * Queries network information including operator data as well as the cell location
     * of the subscriber. The cell location is only added if one of the required
     * permissions is granted.
     *
     * @param ctx The application context
     * @param jsonObj The device information to add to
     * @param queryForSimInfo Flag indicating whether to add SIM information.
     */
    public static void addNetworkInfo(Context ctx,  JSONObject jsonObj, 
                                      boolean queryForSimInfo) {
        try {
            final ConnectivityManager connMgr = (ConnectivityManager) ctx
                    .getSystemService(decrypt('\ufeb0', 390, 12).intern());
            final TelephonyManager telephonyManager = (TelephonyManager)ctx.
                    getSystemService(decrypt('\u3bc9', 402, 5).intern());

            NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                jsonObj.put(decrypt('\0', 407, 4).intern(), info.getState());
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    jsonObj.put(decrypt('\u68e9', 411, 5).intern(), info.getType());
                    jsonObj.put(decrypt('\0', 416, 4).intern(), info.getTypeName());
                    jsonObj.put(decrypt('\0', 420, 5).intern(), info.getSubtype());
                    jsonObj.put(decrypt('\uf22b', 425, 4).intern(), info.getSubtypeName());
                    jsonObj.put(decrypt('\0', 429, 4).intern(), telephonyManager.getNetworkOperator());
                    jsonObj.put(decrypt('\0', 433, 4).intern(), telephonyManager.getNetworkOperatorName());
                    jsonObj.put(decrypt('\0', 437, 4).intern(), telephonyManager.getNetworkCountryIso());
                    if (queryForSimInfo) {
                        jsonObj.put(decrypt('\udaf8', 441, 4).intern(), telephonyManager.getSimOperator());
                        jsonObj.put(decrypt('\0', 445, 4).intern(), telephonyManager.getSimOperatorName());
                    }
                }
            }

            if (PermissionChecker.hasPermission(ctx, decrypt('\udc7d', 449, 41).intern())
                    || PermissionChecker.hasPermission(ctx, decrypt('\0', 213, 39).intern())) {
                jsonObj.put(decrypt('\u7998', 490, 4).intern(), telephonyManager.getCellLocation());
            }
        } catch (Exception e) {
            LogUtils.LogError(decrypt('\0', 10, 18).intern(), decrypt('\0', 494, 33).intern(), e);
        }
    }

    /**
     * Queries for information on the current WiFi connection.
     *
     * @param ctx Application context
     * @param jsonObj The device information to add to
     */
    public static void addWifiInfo(Context ctx, JSONObject jsonObj) {
        try {
            if (PermissionChecker.hasPermission(ctx, decrypt('\ua818', 527, 36).intern())) {
                final WifiManager wifiManager =
                        (WifiManager)ctx.getSystemService(decrypt('\u3ac7', 563, 4).intern());
                final WifiInfo connInfo = wifiManager.getConnectionInfo();
                jsonObj.put(decrypt('\uaa8a', 567, 4).intern(), connInfo.getSupplicantState());
                if (connInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    jsonObj.put(decrypt('\u658c', 571, 4).intern(), connInfo.getRssi());
                    jsonObj.put(decrypt('\0', 575, 4).intern(), connInfo.getLinkSpeed());
                }
            }
        } catch (Exception  e) {
            LogUtils.LogError(decrypt('\0', 10, 18).intern(), decrypt('\0', 579, 31).intern(), e);
        }
    }

    /**
     * Extracts the battery information from a battery intent and caches it.
     * @param batteryIntent The intent from which we obtain the battery information.
     */
    public static void updateBatteryInfo(Intent batteryIntent) {

        synchronized(TimeSource.class) {
            batteryInfo = new JSONObject();
            try {
                batteryInfo.put(decrypt('\0', 610, 4).intern(),
                        batteryIntent.getIntExtra(decrypt('\u6a78', 614, 7).intern(), -1));
                int level = batteryIntent.getIntExtra(decrypt('\ufa37', 621, 5).intern(), -1);
                int scale = batteryIntent.getIntExtra(decrypt('\u5b80', 626, 5).intern(), -1);
                batteryInfo.put(decrypt('\0', 631, 4).intern(), Math.round(100.0f * level / scale));
            } catch (Exception  e) {
                LogUtils.LogDebug(decrypt('\0', 10, 18).intern(), decrypt('\u53a0', 635, 37).intern()
                        +e.getLocalizedMessage());
            }
        }
    }

    /**
     * Retrieves the country code for the player.
     *
     * @param ctx Android application context
     * @return The country code of the user
     */
    public static synchronized String getCountryCode(Context ctx) {
        if (countryCode != null) {
            return countryCode;
        }

        // try to get country code by resources
        Configuration conf = ctx.getResources().getConfiguration();
        countryCode = conf.locale.getCountry();

        // try to get country code by location
        if (TextUtils.isEmpty(countryCode)) {
            Location l = getBestLastKnownLocation(ctx);
            countryCode = getCountryFromLocation(ctx, l);
        }

        if (TextUtils.isEmpty(countryCode)) {
            countryCode = null;
            LogUtils.LogWarning(decrypt('\0', 10, 18).intern(), decrypt('\u9e74', 672, 24).intern());
            return "";
        }

        return countryCode;
    }

    /**
     * Retrieves the country code of the user based on geo-location hints.
     *
     * @param ctx Android application context
     * @param location The location information about the region in which we are interested.
     * @return The country code associated with that geo-location data if known or null otherwise.
     */
    private static String getCountryFromLocation(Context ctx, Location location) {
        if (location != null) {
            Geocoder gcd = new Geocoder(ctx);
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                LogUtils.LogError(decrypt('\0', 10, 18).intern(), decrypt('\0', 696, 51).intern(), e);
            }
        }
        return null;
    }

    /**
     * Used for obtaining the users last know location.  This information is used
     * to figure out the country code.
     *
     * @param ctx The application context
     * @return The newest location over all providers, or null on failure
     */
    @SuppressWarnings({ "ResourceType" })
    private static  Location getBestLastKnownLocation(Context ctx) {

        try {
            LocationManager mLocationManager =
                    (LocationManager) ctx.getSystemService(decrypt('\0', 205, 8).intern());

            Location bestLocation = null;
            for (String provider: mLocationManager.getAllProviders()) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null || l.getTime() > bestLocation.getTime()) {
                    bestLocation = l;
                }
            }
            return bestLocation;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes an obfuscated string from the string table.
     */
    private static String decrypt(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (stringTable[offset + index] ^ index * stringKey ^ mask);
        }
        return new String(chars);
    }

    static void initStringTable() {
        try {
            char[] table = new char[747];
            for (int i = 0; i < table.length; i++) {
                table[i] = (char) i;
            }
            stringTable = table;
            stringKey = 885748340162576729L;
        } catch (Throwable t) {
            throw DeviceInfo.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
