package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds what is sent to the server: the given data plus who sends it (app, user, device) and,
 * when asked, the advertising id and the device's current state.
 */
public class PayloadBuilder {
    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CONSENT = "consent";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_DEVICE = "device";

    private final Context context;
    private final EncodedSettings settings;

    public PayloadBuilder(Context context, EncodedSettings settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    /**
     * @param payload       the data to send, copied (null for none)
     * @param advertisingId true to add the advertising id
     * @param addExtra      true to add the device's state (display, memory, battery, network...)
     * @param useNtp        passed on by the callers; this builder adds no times
     */
    public JSONObject buildPayload(JSONObject payload, boolean advertisingId, boolean addExtra,
            boolean useNtp) throws JSONException {
        JSONObject json = JsonUtils.copy(payload);
        json.put(KEY_APP_KEY, settings.getAppKey());
        json.put(KEY_USER_ID, settings.getUserId());
        json.put(KEY_CONSENT, settings.hasUserConsent());
        // A country set by the app wins over the device's
        String country = settings.getCountryCode();
        json.put(KEY_COUNTRY, country != null ? country : DeviceInfo.getCountryCode(context));
        json.put(KEY_PACKAGE, context.getPackageName());
        json.put(JsonKeys.DEVICE_ID, DeviceInfo.getAndroidId(context));
        json.put(JsonKeys.DEVICE_BRAND, Build.BRAND);
        json.put(JsonKeys.DEVICE_MODEL, Build.MODEL);
        json.put(KEY_OS_VERSION, DeviceInfo.getOsVersion());
        if (advertisingId) {
            json.put(JsonKeys.ADID, DeviceInfo.getAdvertisingId(context));
        }
        if (addExtra) {
            JSONObject device = new JSONObject();
            DeviceInfo.putDisplayInfo(device);
            DeviceInfo.addMemoryInfo(context, device);
            DeviceInfo.addBatteryInfo(device);
            DeviceInfo.addTrafficInfo(device);
            DeviceInfo.addNetworkInfo(context, device, false);
            DeviceInfo.addWifiInfo(context, device);
            DeviceInfo.addLocation(context, device);
            json.put(KEY_DEVICE, device);
        }
        return json;
    }
}
