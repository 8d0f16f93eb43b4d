package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalEventBus {

    // arguments of sent events, stored by the keys that are put into the intent.
    // After receiving we pull the objects we need from this map and we delete
    // them once they have been used.
    private static Map<String, Object> pendingArguments = new HashMap<String, Object>();
    // number of receivers registered for each bubble
    private static Map<String, Integer> receiverCounts = new HashMap<String, Integer>();
    // the receivers still pending for each bubble on a "per-argument-key" basis
    private static Map<String, Integer> pendingCounts = new HashMap<String, Integer>();
    // the bubble of each registered receiver
    private static Map<BroadcastReceiver, String> receiverBubbles = new HashMap<BroadcastReceiver, String>();

    public static void sendEvent(Context ctx, String bubbleName, JSONObject extras, Object... args) {
        final Intent intent = new Intent(bubbleName).putExtra(JsonKeys.EXTRAS, extras.toString());

        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String key = storeArgument(args[i], bubbleName);
                intent.putExtra(JsonKeys.ARGUMENT_PREFIX + i, key);
            }
        }
        LocalBroadcaster.getInstance(ctx).sendBroadcast(intent);
    }

    // stores an argument with a key that no longer is the value of the argument
    // this means we can now send different types like integers, strings, etc.
    private static synchronized String storeArgument(Object arg, String bubbleName) {
        String key = UUID.randomUUID().toString();

        // without a receiver nobody would take the argument out again
        Integer receivers = receiverCounts.get(bubbleName);
        if (receivers != null && receivers > 0) {
            pendingArguments.put(key, arg);
            pendingCounts.put(bubbleName + decodeString("", 1, (byte) 59).intern() + key, receivers);
        }

        return key;
    }

    // loads an argument
    private static synchronized Object loadArgument(String key) {
        Object res = null;

        if (key != null) {
            res = pendingArguments.get(key);
        }

        return res;
    }

    public static void registerReceiver(final Context ctx, String bubbleName, final LocalEvent event) {
        BroadcastReceiver bcr = new BroadcastReceiver() {
            private static char[] stringTable = new char[168];
            private static long stringKey = -1045609133120060511L;

            static {
                for (int i = 0; i < stringTable.length; i++) {
                    stringTable[i] = (char) i;
                }
            }

            @Override
            public final void onReceive(Context context, Intent intent) {
                String delim = decode('\0', 84, 1).intern();
                String className = decode('\0', 0, 32).intern();

                LogUtils.LogDebug(className, decode('\uedd7', 32, 15).intern() +
                        intent.getAction() +
                        decode('\0', 47, 13).intern() +
                        intent.getExtras());

                JSONObject extras = new JSONObject();
                List<String> keys = new ArrayList<String>();
                List<Object> args = new ArrayList<Object>();
                try {
                    String extrasString = intent.getStringExtra(JsonKeys.EXTRAS);
                    if (extrasString != null) {
                        extras = new JSONObject(extrasString);
                    }

                    int i = 0;
                    String key;
                    while ((key = intent.getStringExtra(JsonKeys.ARGUMENT_PREFIX + i)) != null) {
                        keys.add(key);
                        Object arg = loadArgument(key);
                        args.add(arg);
                        LogUtils.LogDebug(className, decode('\ueb4c', 60, 13).intern() + arg
                                + decode('\0', 73, 11).intern() + key);
                        i++;
                    }

                    // now we handle the dull flush decision making of when to delete
                    synchronized (LocalEventBus.class) {
                        for (String argKey : keys) {
                            Integer refs = pendingCounts.get(intent.getAction() + delim + argKey);
                            if (refs == null || refs == 1) {
                                // remove argument as it will now be unreachable (last receiver)
                                pendingArguments.remove(argKey);
                                pendingCounts.remove(bubbleName + delim + argKey);
                            } else {
                                // simply update the reference count (keep because there will be more receivers)
                                pendingCounts.put(bubbleName + delim + argKey, refs - 1);
                            }
                        }
                    }

                } catch (JSONException e) {
                    LogUtils.LogError(className, decode('\ub71b', 85, 39).intern() + bubbleName);
                    LogUtils.LogError(className, decode('\0', 124, 8).intern() + e.getLocalizedMessage());
                }

                try {
                    event.onEvent(extras, args.toArray());

                }
                catch (Throwable e) {
                    try {
                        String _bubbleName = bubbleName;
                        if (_bubbleName.contains(delim)) {
                            _bubbleName = _bubbleName.substring(_bubbleName.indexOf(delim) + 1);
                        }
                        com.dralatec.traceback.attribution.ErrorReporter.report(className,
                                decode('\u45c6', 132, 21).intern() + bubbleName,
                                decode('\u2c9d', 153, 6).intern() + _bubbleName + decode('\ua376', 159, 1).intern(), e);
                        LogUtils.LogError(className, decode('\u45c6', 132, 21).intern() + _bubbleName);
                        LogUtils.LogError(className, decode('\ue392', 160, 8).intern(), e);
                    } catch (Exception ex) {
                    }
                }
            }

            private static String decode(char mask, int offset, int length) {
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    chars[i] = (char) (stringTable[offset + i] ^ i * stringKey ^ mask);
                }
                return new String(chars);
            }
        };

        event.setBroadcastReceiver(bcr);
        LocalBroadcaster.getInstance(ctx).registerReceiver(bcr, new IntentFilter(bubbleName));

        // count the receivers, so that stored arguments are kept until
        // every receiver of the bubble got them
        synchronized (LocalEventBus.class) {
            Integer refCount = receiverCounts.get(bubbleName);
            if (refCount == null) {
                refCount = 0;
            }
            receiverCounts.put(bubbleName, refCount + 1);
            receiverBubbles.put(bcr, bubbleName);
        }
    }

    public static void unregisterReceiver(Context ctx, LocalEvent event) {
        LocalBroadcaster.getInstance(ctx).unregisterReceiver(event.getBroadcastReceiver());
        synchronized (LocalEventBus.class) {
            String bubbleName = receiverBubbles.remove(event.getBroadcastReceiver());
            if (bubbleName != null) {
                receiverCounts.put(bubbleName, receiverCounts.get(bubbleName) - 1);
            }
        }
    }



    private static char[] cipherKey;
    private static char cipherSeed;

    private static String decodeString(String value, int length, byte offset) {
        char[] valueArray  = (value != null ? value.toCharArray() : null);
        valueArray = Arrays.copyOf(valueArray, Math.max(valueArray.length, length));

        char[] bridge = LocalEventBus.cipherKey;
        char sc = cipherSeed;
        char[] unitArray = new char[length];



        if (length % 2 != 0) {
            length--;
            unitArray[length] = (char) (valueArray[length] - offset);
        }

        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char an = valueArray[i];
                char anOne = valueArray[i + 1];
                if (an == anOne) {
                    unitArray[i] = (char) (an - offset);
                    unitArray[i + 1] = (char) (anOne - offset);
                } else {
                    int ixod = CipherUtils.rowOf(an, sc);
                    int ydx = CipherUtils.colOf(an, sc);
                    int anOned = CipherUtils.rowOf(anOne, sc);
                    int dnOne = CipherUtils.colOf(anOne, sc);
                    if (ydx != dnOne) {
                        if (ixod != anOned) {
                            int eIxod = CipherUtils.cellIndex(ixod, dnOne, sc);
                            int eAnOned = CipherUtils.cellIndex(anOned, ydx, sc);
                            unitArray[i] = bridge[eIxod];
                            unitArray[i + 1] = bridge[eAnOned];
                        } else {
                            int eYdx = CipherUtils.shift(ydx, sc);
                            int eDnOne = CipherUtils.shift(dnOne, sc);
                            int eIxod = CipherUtils.cellIndex(ixod, eYdx, sc);
                            int eAnOned = CipherUtils.cellIndex(anOned, eDnOne, sc);
                            unitArray[i] = bridge[eIxod];
                            unitArray[i + 1] = bridge[eAnOned];
                        }
                    } else {
                        int eIxod = CipherUtils.shift(ixod, sc);
                        int eAnOned = CipherUtils.shift(anOned, sc);
                        int eYdx = CipherUtils.cellIndex(eIxod, ydx, sc);
                        int eDnOne = CipherUtils.cellIndex(eAnOned, dnOne, sc);
                        unitArray[i] = bridge[eYdx];
                        unitArray[i + 1] = bridge[eDnOne];
                    }
                }
            }
        }

        return new String(unitArray);
    }

    static {
        initCipher();
    }

    static void initCipher() {
        cipherSeed = '\u0001';
        cipherKey = new char[]{':'};
    }
}
