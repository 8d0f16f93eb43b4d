/*
 * A JUnit rule and static helpers for Robolectric tests of the SDK. Before each test, the rule
 * clears the SDK's singletons and cached device ids, starts a TracebackServer, writes the server's
 * base URL into the app's manifest meta-data, sets a fixed Android ID and clears the log.
 * Afterwards it stops the server and clears the SDK again. Tests can then start the SDK, pump or
 * advance the main looper until a condition holds, reach private fields and methods by reflection,
 * and inspect the POSTs the server received and the lines that were logged.
 */
package com.dralatec.traceback;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.attribution.EndpointProvider;
import com.dralatec.traceback.attribution.WebViewAdListener;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

// Test support: as a @Rule, a fresh SDK pointed at a stand-in server around each test; the main
// looper pumped while waiting, reflective reads of the SDK's state, and what reached the server and the log.
public final class SdkHarness implements TestRule {
    static final String CORE = "com.dralatec.traceback.attribution.TracebackCore";
    private static final String SDK_PACKAGE = "com.dralatec.traceback.attribution.";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one server per harness instance; apply() starts and stops it around each test.
     */
    public final TracebackServer server = new TracebackServer();

    /**
     * Runs the test, its @Before and @After included, on a reset SDK that the app's manifest meta-data
     * points at the started server; stops the server and resets the SDK after it.
     */
    @Override
    public Statement apply(final Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The SDK is also reset before the test, so the test does not see singletons that
                // an earlier test left behind.
                resetSdk();
                server.start();
                // A fixed Android ID keeps device ids the same from one run to the next.
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5a11c0de1");
                Bundle meta = new Bundle();
                // The SDK reads its endpoint from this meta-data entry, so its requests go to the
                // local server.
                meta.putString(EndpointProvider.ENDPOINT_META_DATA, server.getBaseUrl());
                // This replaces the whole meta-data bundle of the installed package, not just one
                // entry.
                Shadows.shadowOf(app.getPackageManager())
                        .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
                // The log is cleared so that logMessages() sees only lines from this test.
                ShadowLog.clear();
                try {
                    test.evaluate();
                } finally {
                    server.stop();
                    resetSdk();
                }
            }
        };
    }

    /** Initializes the SDK as an app does, with the user id (none when null), and waits until it is. */
    public void startSdk(String userId) throws Exception {
        if (userId == null) {
            DralatecTraceback.getInstance().initialize(app, "app-key");
        } else {
            DralatecTraceback.getInstance().initialize(app, "app-key", withUser(userId));
        }
        // The core's initialized flag is polled while the main looper is pumped, so tasks that
        // initialization posts to the looper get to run.
        waitFor("initialized", SdkHarness::initialized);
    }

    static DralatecConfig withUser(String userId) {
        return new DralatecConfig.Builder().setUserId(userId).build();
    }

    static void resetSdk() throws Exception {
        // Class names are resolved relative to the SDK's attribution package; a missing class or
        // field throws, and the test fails.
        resetSingletons("TracebackCore", "ActivityTracker", "LocalBroadcaster", "DataLogger",
                "SessionInitializer", "ServiceInitializer");
        // The cached advertising and Android ids are cleared as well, so the next start reads the
        // fixed ANDROID_ID set in apply().
        clearStatic("DeviceInfo", "advertisingId");
        clearStatic("DeviceInfo", "androidId");
    }

    /** Drops the singletons (static "instance") of the SDK's classes of these names. */
    public static void resetSingletons(String... classNames) throws Exception {
        for (String name : classNames) {
            clearStatic(name, "instance");
        }
    }

    private static void clearStatic(String className, String fieldName) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, never inherited ones.
        Field f = Class.forName(SDK_PACKAGE + className).getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Pumps the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 10000, condition);
    }

    /** Pumps the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // The deadline is measured in real time; idle() does not move the looper's clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the first pump, so a condition that is already true
        // returns at once. Otherwise each round runs the looper tasks that are due and then sleeps
        // 20 ms, giving background threads time to progress.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** As above, moving the main looper's clock on by the step before each look at the condition. */
    public static void waitFor(String what, long timeoutMillis, long stepMillis, Callable<Boolean> condition)
            throws Exception {
        // For example, with a timeout of 1000 and a step of 100, each check first moves the looper
        // clock 100 ms, so delayed tasks come due, while the timeout still counts real
        // milliseconds.
        waitFor(what, timeoutMillis, () -> {
            advance(stepMillis);
            return condition.call();
        });
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only tasks that are due at the current looper time; the clock stays where it is.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the (Robolectric) clock, running what falls due on the main looper. */
    public static void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Pumps the main looper for about the given real time (for "nothing more happens"). */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Unlike waitFor, this has no condition to stop it early, so it pumps for the whole
        // period.
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    static Object core() throws Exception {
        return Class.forName(CORE).getMethod("getInstance").invoke(null);
    }

    static boolean initialized() throws Exception {
        return (Boolean) field(core(), "initialized");
    }

    /** The field's value, looked up from the target's class upwards. */
    public static Object field(Object target, String name) throws Exception {
        // Walks up the superclasses so that inherited private fields are found; the lowest class
        // that declares the name wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    /** Calls the owner's (private) static method of that name and number of arguments. */
    public static Object callStatic(Class<?> owner, String name, Object... args) throws Exception {
        return invoke(owner, null, name, args);
    }

    /**
     * Methods are matched by name and argument count only, never by parameter types, so among
     * overloads with the same count the one taken depends on the order of getDeclaredMethods().
     * Primitive arguments arrive boxed, and Method.invoke unboxes them.
     */
    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the owner's decoder gives for a hidden string (a placeholder, the strings' data being absent). */
    public static String hiddenText(Class<?> owner, String decoder, Object... args) throws Exception {
        // intern() makes the result the same instance as the SDK's own interned strings, so
        // comparisons by identity hold.
        return ((String) callStatic(owner, decoder, args)).intern();
    }

    /** TracebackCore's log text at that place of its table. */
    static String coreText(int offset, int length, char mask) throws Exception {
        return hiddenText(Class.forName(CORE), "decodeString", offset, length, mask);
    }

    /** The JS event name at that place of WebViewAdListener's table. */
    public static String jsEvent(int offset) throws Exception {
        return hiddenText(WebViewAdListener.class, "decryptListenerString", 6, '\0', offset);
    }

    /** Posts the message to the JS bridge the SDK put on the WebView, as the ad's page does. */
    public static void postJs(WebView webView, String message) throws Exception {
        String bridgeName = hiddenText(WebViewAdListener.class, "decryptString",
                (byte) -45, -83, 814950325, 320604669, (short) -56);
        // postMessage is invoked on the object the shadow WebView recorded under that interface
        // name; idle() then runs anything it posted to the main looper.
        call(Shadows.shadowOf(webView).getJavascriptInterface(bridgeName), "postMessage", message);
        idle();
    }

    /** The messages logged so far. */
    static List<String> logMessages() {
        return messagesOf(ShadowLog.getLogs(), -1);
    }

    /** The messages logged so far under the tag at that level (android.util.Log's). */
    public static List<String> logMessages(String tag, int level) {
        return messagesOf(ShadowLog.getLogsForTag(tag), level);
    }

    private static List<String> messagesOf(List<ShadowLog.LogItem> items, int level) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : items) {
            // A negative level matches every item; any other level keeps only the items whose type
            // equals it, for example android.util.Log.ERROR.
            if (level < 0 || item.type == level) {
                out.add(item.msg);
            }
        }
        return out;
    }

    /** The config handshakes: POSTs to the path of the first POST. */
    List<TracebackServer.Request> handshakes() {
        List<TracebackServer.Request> posts = server.getRequests("POST");
        List<TracebackServer.Request> out = new ArrayList<>();
        for (TracebackServer.Request r : posts) {
            // The first POST's path is taken as the handshake path; when there are no POSTs, the
            // loop body never runs, so posts.get(0) is never called.
            if (r.path.equals(posts.get(0).path)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The bodies of the POSTs the server received that contain the text. */
    public List<String> postsWith(String text) {
        List<String> out = new ArrayList<>();
        for (TracebackServer.Request r : server.getRequests("POST")) {
            if (r.body.contains(text)) {
                out.add(r.body);
            }
        }
        return out;
    }

    /** How often the text occurs in all POSTs the server received. */
    public int timesPosted(String text) {
        int n = 0;
        for (String body : postsWith(text)) {
            // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one equals
            // the number of non-overlapping occurrences. For example, "aXbX" split on "X" gives
            // ["a", "b", ""], and 3 - 1 = 2. Pattern.quote stops the text from being read as a
            // regex.
            n += body.split(Pattern.quote(text), -1).length - 1;
        }
        return n;
    }

    /**
     * Waits for a POST that contains the text, advancing the clock by the step before each look;
     * fails after the timeout. Returns the first such POST's body.
     */
    public String awaitPost(String text, long timeoutMillis, long stepMillis) throws Exception {
        waitFor("a POST with " + text, timeoutMillis, stepMillis, () -> !postsWith(text).isEmpty());
        // The list is built again for the return, which yields the first matching POST, even if it
        // arrived before the wait began.
        return postsWith(text).get(0);
    }
}
