package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.SafeRunnable;

import java.util.Arrays;

import org.json.JSONObject;

final class EventSenderTask extends SafeRunnable {
    private static char gridWidth = '\u0004';
    private static char[] alphabet = {};

    final EventSender.Callback callback;
    private EventSender sender;
    private String eventName;
    private JSONObject data;
    private JSONObject extra;
    private boolean flag;


    EventSenderTask(EventSender eventSender, String eventName, JSONObject data,
            JSONObject extra, boolean includeIdsAndRef, EventSender.Callback callback) {

        super();
        sender = eventSender;
        this.eventName = eventName;
        this.data = data;
        this.extra = extra;
        flag = includeIdsAndRef;
        this.callback = callback;
    }

    @Override
    public final void safeRun() throws Exception {
        if (eventName.equals(decode(13, "", (byte) 51).intern())) {
            sender.attempt++;
        }

        final int counter = sender.counter;
        sender.counter++;

        // Copy the event data
        JSONObject copy = JsonUtils.copy(data);

        // Add the name of the dispatched event
        copy.put(decode(4, "", (byte) 111).intern(), eventName);

        copy.put(decode(2, "", (byte) 89).intern(), counter);

        String sourceType = decode(9, "", (byte) 26).intern();
        if (null != extra) {
            copy.put(JsonKeys.KEY_REFERRER, extra.optString(JsonKeys.KEY_REFERRER, null));
            sourceType = extra.optString(JsonKeys.KEY_SOURCE_TYPE);
        }

        if (TextUtils.isEmpty(sourceType)) {
            sourceType = decode(4, "", (byte) 12).intern();
        }
        copy.put(JsonKeys.KEY_TYPE, sourceType);

        // Use the type as default type when none is set yet.
        if (!copy.has(JsonKeys.KEY_DEFAULT_TYPE)) {
            copy.put(JsonKeys.KEY_DEFAULT_TYPE, sourceType);
        }

        // Generate payload with the data configured for current event.
        final JSONObject payload = sender.buildPayload(copy, flag, true,
                eventName.equals(decode(7, "", (byte) 74).intern()));

        // Relay result.
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                callback.onEventGenerated(payload);
            }
        });
    }

    // Decodes an obfuscated string constant, two characters at a time on a grid.
    private static String decode(int length, String encoded, byte shift) {
        char[] input = encoded != null ? encoded.toCharArray() : null;
        input = Arrays.copyOf(input, Math.max(input.length, length));
        char[] table = alphabet;
        char width = gridWidth;
        char[] output = new char[length];
        // An odd trailing character is only shifted
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = input[i];
                char second = input[i + 1];
                if (first == second) {
                    output[i] = (char) (first - shift);
                    output[i + 1] = (char) (second - shift);
                } else {
                    int firstRow = CipherUtils.rowOf(first, width);
                    int firstColumn = CipherUtils.colOf(first, width);
                    int secondRow = CipherUtils.rowOf(second, width);
                    int secondColumn = CipherUtils.colOf(second, width);
                    if (firstColumn == secondColumn) {
                        int firstStepped = CipherUtils.shift(firstRow, width);
                        int secondStepped = CipherUtils.shift(secondRow, width);
                        int firstIndex = CipherUtils.cellIndex(firstStepped, firstColumn, width);
                        int secondIndex = CipherUtils.cellIndex(secondStepped, secondColumn, width);
                        output[i] = table[firstIndex];
                        output[i + 1] = table[secondIndex];
                    } else if (firstRow != secondRow) {
                        int firstIndex = CipherUtils.cellIndex(firstRow, secondColumn, width);
                        int secondIndex = CipherUtils.cellIndex(secondRow, firstColumn, width);
                        output[i] = table[firstIndex];
                        output[i + 1] = table[secondIndex];
                    } else {
                        int firstStepped = CipherUtils.shift(firstColumn, width);
                        int secondStepped = CipherUtils.shift(secondColumn, width);
                        int firstIndex = CipherUtils.cellIndex(firstRow, firstStepped, width);
                        int secondIndex = CipherUtils.cellIndex(secondRow, secondStepped, width);
                        output[i] = table[firstIndex];
                        output[i + 1] = table[secondIndex];
                    }
                }
            }
        }
        return new String(output);
    }
}
