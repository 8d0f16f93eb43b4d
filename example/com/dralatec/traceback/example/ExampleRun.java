package com.dralatec.traceback.example;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.attribution.TracebackCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric, which plays the device, against the stand-in server.
 * Not a test (its name keeps it out of the test run); start it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleRun.InstalledExampleApp.class)
public class ExampleRun {
    static final String ENDPOINT_META_DATA = "com.dralatec.traceback.ENDPOINT";
    static TracebackServer server;
    private int requestsShown = 0;
    private int logsShown = 0;

    /**
     * The device installs ExampleApp, its manifest's meta-data pointing the SDK at the stand-in
     * server, and starts it (Robolectric calls onCreate).
     */
    public static class InstalledExampleApp extends ExampleApp {
        @Override
        public void onCreate() {
            if (server != null) {
                super.onCreate();
                return;
            }
            try {
                server = new TracebackServer().start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.setSettings("{\"config_id\":\"example-config\",\"greeting\":\"hello from the server\"}");
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            Bundle metaData = new Bundle();
            metaData.putString(ENDPOINT_META_DATA, server.getBaseUrl());
            Shadows.shadowOf(getPackageManager())
                    .getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = metaData;
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        try {
            say("Start: ExampleApp.onCreate called initialize without a user id");
            waitUntil("the config handshake", () -> !server.getRequests("POST").isEmpty());
            pump(2000);
            show();

            say("A second initialize: refused");
            sdk.initialize(app, ExampleApp.APP_KEY);
            show();

            say("User calls, accepted because the SDK is initialized");
            sdk.setUserConsent(true);
            sdk.overrideCountryCode("DE");
            sdk.changeUserId("user-42");
            sdk.addExtraUserId("crm-7");
            sdk.addExtraUserId("crm-7");                 // once per id: this one sends nothing
            sdk.addTags(Arrays.asList("vip", "beta"));
            sdk.removeTags(Collections.singletonList("beta"));
            sdk.onInAppPurchaseCompleted("gems-100", 1.99, "EUR");
            TracebackCore.getInstance().addSegment("spenders");
            TracebackCore.getInstance().removeSegment("spenders");
            sdk.getGAIDWithFallbackAsync(app, uid -> say("getGAIDWithFallbackAsync: " + uid));
            pump(3000);
            show();

            say("Server failing with 500: the next handshake (12 h later) is retried after the 5 s timeout");
            server.setFailStatus(500);
            advance(Duration.ofHours(12));
            advance(Duration.ofSeconds(5));
            show();
            say("Server answering 403: not retried");
            server.setFailStatus(403);
            advance(Duration.ofSeconds(5));
            advance(Duration.ofMinutes(10));
            show();

            say("Shutdown; later calls are refused");
            server.setFailStatus(0);
            sdk.shutdown();
            sdk.addTags(Collections.singletonList("too-late"));
            pump(1000);
            show();

            say("New app process, started with an empty app key: refused");
            newProcess();
            DralatecTraceback.getInstance().initialize(app, "");
            pump(1000);
            show();

            say("New app process: ExampleApp starts again and shakes hands again");
            newProcess();
            app.onCreate();
            waitUntil("the config handshake", () -> server.getRequests("POST").size() > requestsShown);
            pump(2000);
            show();
        } finally {
            server.stop();
        }
    }

    // A new process of the app: the SDK's in-memory state (its singletons) is gone, the app's
    // stored data stays. Robolectric keeps one process, so the singletons are cleared by hand.
    private static void newProcess() throws Exception {
        String[][] singletons = {
                {"com.dralatec.traceback.attribution.TracebackCore", "instance"},
                {"com.dralatec.traceback.attribution.ActivityTracker", "instance"},
                {"com.dralatec.traceback.attribution.LocalBroadcaster", "instance"},
                {"com.dralatec.traceback.attribution.DataLogger", "instance"},
                {"com.dralatec.traceback.attribution.SessionInitializer", "instance"},
                {"com.dralatec.traceback.attribution.ServiceInitializer", "instance"},
                {"com.dralatec.traceback.attribution.LocaleProvider", "instance"},
                {"com.dralatec.traceback.attribution.DeviceInfo", "advertisingId"},
                {"com.dralatec.traceback.attribution.DeviceInfo", "androidId"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void say(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    // Prints what the server received and what the SDK logged since the last call (each distinct
    // log line once, with how often it came).
    private void show() {
        List<TracebackServer.Request> requests = server.getRequests();
        for (; requestsShown < requests.size(); requestsShown++) {
            System.out.println("server got: " + printable(requests.get(requestsShown).toString(), 100000));
        }
        Map<String, Integer> lines = new LinkedHashMap<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.startsWith("Traceback")) {
                String line = "sdk log " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + " "
                        + printable(item.tag + ": " + item.msg, 120);
                lines.merge(line, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> line : lines.entrySet()) {
            System.out.println(line.getKey() + (line.getValue() > 1 ? "  (x" + line.getValue() + ")" : ""));
        }
    }

    // The SDK's texts are hidden strings (placeholders here): unprintable chars are shown as \\uXXXX.
    private static String printable(String text, int max) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= 0x20 && c < 0x7f) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.length() > max ? out.substring(0, max) + "..." : out.toString();
    }

    // Runs the main looper (the app's UI thread) for about that long in real time.
    private static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Lets device time pass (Robolectric's clock), then lets the work it started finish.
    private static void advance(Duration duration) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump(1000);
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no " + what + " within 15 s");
            }
            pump(50);
        }
    }
}
