package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.AnyThread;

import com.dralatec.traceback.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventSender extends PayloadBuilder {
    private static char[] encodedChars = new char[137];
    private static long decodeKey = -4405611511793943343L;
    private int sourceId;
    int attempt;
    int counter;
    private String sdkVersion;
    private Handler handler;

    static {
        for (int i = 0; i < encodedChars.length; i++) {
            encodedChars[i] = (char) i;
        }
    }

    EventSender(Context context, EncodedSettings encodedSettings, int sourceId, String sdkVersion) {
        super(context, encodedSettings);
        this.sourceId = sourceId;
        this.attempt = 0;
        this.counter = 1;
        this.sdkVersion = sdkVersion;
        // Background thread the events are dispatched on
        HandlerThread thread = new HandlerThread(decode(0, '\0', 23).intern());
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    /**
     * Dispatch Event
     *
     * @param eventName  name of the event
     * @param userData   event data
     * @param attributes additional data, may be null
     * @param withAdvertisingId    passed on to the payload builder
     * @param callback   receives the generated payload
     */
    public synchronized final void dispatchEvent(String eventName, JSONObject userData, JSONObject attributes,
            boolean withAdvertisingId, final Callback callback) {

        handler.post(new EventSenderTask(this, eventName, userData, attributes, withAdvertisingId,
                callback));
    }

    /**
     * Dispatch multiple Events
     *
     * @param eventArray the events to send
     * @param callback    receives the generated payload
     */
    public final void dispatchEvents(JSONArray eventArray, boolean advertisingId,
            final Callback callback) {

        handler.post(new EventArrayTask(this, advertisingId, eventArray, callback));
    }

    /**
     * Append timing and sender information to the event JSON object.
     *
     * @param payload json payload
     * @param advertisingId    passed on to the base payload builder
     * @param addExtra   true if device information should be included
     */
    @Override
    @AnyThread
    public final JSONObject buildPayload(JSONObject payload, boolean advertisingId,
            boolean addExtra, boolean useNtp) throws JSONException {
        final long systemTime;
        final long cachedTime;
        synchronized (this) {
            systemTime = TimeSource.currentTimeMillis();
            cachedTime = TimeSource.getElapsedRealtime();
        }
        JSONObject json = super.buildPayload(payload, advertisingId, addExtra, useNtp);

        try {
            // Extract and remove the elapsed offset from the json object.
            final long offset = json.optLong(JsonKeys.KEY_ELAPSED_OFFSET);
            json.remove(JsonKeys.KEY_ELAPSED_OFFSET);
            long systemTimeOut = systemTime;
            long cachedTimeOut = cachedTime;
            if (offset != 0L) {
                // calculate old time from the offset
                cachedTimeOut = cachedTime - (systemTime - offset);
                systemTimeOut = offset;
                json.put(decode(23, '\0', 3).intern(), systemTime);
                json.put(decode(26, '\0', 3).intern(), cachedTime);

            }
            json.put(decode(29, '\0', 3).intern(), systemTimeOut);
            json.put(decode(32, '\0', 2).intern(), cachedTimeOut);
            json.put(decode(34, '\u4468', 4).intern(), sdkVersion);
            json.put(decode(38, '\0', 3).intern(), sourceId);
            json.put(decode(41, '\u8aa2', 3).intern(), attempt == 0 ? 1 : attempt);
            if (addExtra) {
                addDeviceInfo(json);
            }
        } catch (JSONException exception) {
            LogUtils.LogError(decode(44, '\u3283', 30).intern(),
                    decode(74, '\u36c5', 24).intern(), exception);
        }

        return json;
    }

    /**
     * Append device information to json object.
     *
     * @param data the json object to be appended
     */
    private synchronized void addDeviceInfo(JSONObject data) {

        // Add the last touch data.

        ValueRecord touch = TouchTracker.getInstance().getLastTouch();

        JSONObject touchData = JsonMapConverter.buildInfo(touch.getX(),
                touch.getY(), touch.getTimestamp(), touch.getElapsed());

        try {
            data.put(decode(98, '\0', 9).intern(), touchData);
        } catch (JSONException exception) {
            LogUtils.LogError(decode(44, '\u3283', 30).intern(),
                    decode(107, '\0', 30).intern(), exception);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    public interface Callback {
        void onEventGenerated(JSONObject response);
    }
}
