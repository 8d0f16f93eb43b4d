package com.dralatec.traceback;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dralatec.stub.TracebackServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// Test support: a fresh SDK pointed at a stand-in server, the main looper pumped while waiting,
// and reflective reads of the SDK's state.
final class SdkHarness {
    static final String CORE = "com.dralatec.traceback.attribution.TracebackCore";

    final Application app = RuntimeEnvironment.getApplication();
    final TracebackServer server = new TracebackServer();

    SdkHarness() throws Exception {
        resetSdk();
        server.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5a11c0de1");
        Bundle meta = new Bundle();
        meta.putString("com.dralatec.traceback.ENDPOINT", server.getBaseUrl());
        Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        ShadowLog.clear();
    }

    void close() throws Exception {
        server.stop();
        resetSdk();
    }

    static void resetSdk() throws Exception {
        String[][] singletons = {
                {CORE, "instance"},
                {"com.dralatec.traceback.attribution.ActivityTracker", "instance"},
                {"com.dralatec.traceback.attribution.LocalBroadcaster", "instance"},
                {"com.dralatec.traceback.attribution.DataLogger", "instance"},
                {"com.dralatec.traceback.attribution.SessionInitializer", "instance"},
                {"com.dralatec.traceback.attribution.ServiceInitializer", "instance"},
                {"com.dralatec.traceback.attribution.LocaleProvider", "instance"},
                {"com.dralatec.traceback.attribution.DeviceInfo", "advertisingId"},
                {"com.dralatec.traceback.attribution.DeviceInfo", "androidId"},
        };
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Pumps the main looper until the condition holds; fails after 10 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** Runs what is due on the main looper, then lets background work settle a little. */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the (Robolectric) clock, running what falls due on the main looper. */
    static void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Pumps the main looper for about the given real time (for "nothing more happens"). */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    static Object core() throws Exception {
        return Class.forName(CORE).getMethod("getInstance").invoke(null);
    }

    static Object field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean initialized() throws Exception {
        return (Boolean) field(core(), "initialized");
    }

    /** TracebackCore's log text at that place of its table (its strings are hidden placeholders). */
    static String coreText(int offset, int length, char mask) throws Exception {
        Method m = Class.forName(CORE).getDeclaredMethod("decodeString", int.class, int.class, char.class);
        m.setAccessible(true);
        return ((String) m.invoke(null, offset, length, mask)).intern();
    }

    /** The messages logged so far. */
    static List<String> logMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            out.add(item.msg);
        }
        return out;
    }

    /** The config handshakes: POSTs to the path of the first POST. */
    List<TracebackServer.Request> handshakes() {
        List<TracebackServer.Request> posts = server.getRequests("POST");
        List<TracebackServer.Request> out = new ArrayList<>();
        for (TracebackServer.Request r : posts) {
            if (r.path.equals(posts.get(0).path)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The bodies of the POSTs the server received that contain the text. */
    List<String> postsWith(String text) {
        List<String> out = new ArrayList<>();
        for (TracebackServer.Request r : server.getRequests("POST")) {
            if (r.body.contains(text)) {
                out.add(r.body);
            }
        }
        return out;
    }
}
