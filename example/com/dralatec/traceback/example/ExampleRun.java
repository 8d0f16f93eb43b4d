/*
 * Drives the example app through a scripted run under Robolectric and prints, after each step,
 * what the TracebackServer received, what the app's in-app receiver got and what the SDK logged.
 * Each step calls the SDK or changes the device's screen, clock or network. Then pump, advance or
 * waitUntil let the main looper and the background threads catch up, and show prints only what is
 * new since its last call. The server sits in a static field, is started once by
 * InstalledExampleApp and is shared by every simulated process.
 */
package com.dralatec.traceback.example;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.attribution.TracebackCore;

import net.singular.sdk.Singular;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Runs the example app under Robolectric, which plays the device, against the stand-in server.
 * Not a test (its name keeps it out of the test run); start it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleRun.InstalledExampleApp.class)
public class ExampleRun {
    /**
     * Must equal the meta-data key the SDK reads its endpoint from, the one ExampleApp's Javadoc
     * names.
     */
    static final String ENDPOINT_META_DATA = "com.dralatec.traceback.ENDPOINT";
    /**
     * Static, so the Application subclass that Robolectric builds before the test instance exists
     * can set it; it also outlives every newProcess.
     */
    static TracebackServer server;
    /**
     * Matches runs of characters outside printable ASCII (space through tilde), which printable
     * collapses.
     */
    static final Pattern HIDDEN = Pattern.compile("[^\\x20-\\x7e]+");
    /**
     * Holds the top-level field names of the most recent batch; eventsOf sets them and withoutBase
     * strips them.
     */
    private final Set<String> baseFields = new HashSet<>();
    /**
     * This and the two counters below are cursors into the growing server, in-app and log lists,
     * so each show() prints only what was added after its previous call.
     */
    private int requestsShown = 0;
    private int inAppShown = 0;
    private int logsShown = 0;

    /**
     * The device installs ExampleApp, its manifest's meta-data pointing the SDK at the stand-in
     * server, and starts it (Robolectric calls onCreate).
     */
    public static class InstalledExampleApp extends ExampleApp {
        @Override
        public void onCreate() {
            // A non-null server means this is a later onCreate, after newProcess. The running
            // server, its settings and the patched meta-data are kept, and only the app itself
            // starts again.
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
            // Written before super.onCreate, so the value is already there when the SDK starts.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            Bundle metaData = new Bundle();
            metaData.putString(ENDPOINT_META_DATA, server.getBaseUrl());
            // Patched into the installed package info before super.onCreate, because initialize
            // runs inside it.
            Shadows.shadowOf(getPackageManager())
                    .getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = metaData;
            super.onCreate();
        }
    }

    /**
     * Runs one scripted scenario: each block prints a header, acts, lets the app run, then prints
     * what changed. Later blocks depend on the state that earlier ones left behind, such as user
     * id, tags and queued events.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DralatecTraceback is not among the singletons newProcess clears, so this reference stays
        // the same across the simulated restarts.
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        try {
            say("Start: ExampleApp.onCreate locked tags (in-app events), then called initialize without a user id");
            // The first POST is taken as the sign that the handshake finished; waitUntil fails the
            // run after 15 s of real time.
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
            // The callback prints whenever the SDK delivers the id; the pump below gives it time
            // to arrive.
            sdk.getGAIDWithFallbackAsync(app, uid -> say("getGAIDWithFallbackAsync: " + uid));
            pump(3000);
            show();

            say("Ad events: the app sets its AdListener; its cross-promotion interstitial is shown, clicked, closed");
            sdk.setAdListener(new AdListener() {
                @Override
                public void adDisplayed(String placement, Advertising.AdType adType) {
                    System.out.println("app's AdListener: adDisplayed(" + placement + ", " + adType + ")");
                }

                @Override
                public void adClosed(String placement, Advertising.AdType adType) {
                    System.out.println("app's AdListener: adClosed(" + placement + ", " + adType + ")");
                }
            });
            // Any object will do here: the same reference, passed to all three calls, stands for
            // one ad.
            Object interstitial = new Object();          // the app's own ad
            sdk.onCrossPromotionAdDisplayed(interstitial, Advertising.AdType.INTERSTITIAL, "level-end");
            sdk.onCrossPromotionAdClicked(interstitial, Advertising.AdType.INTERSTITIAL, "level-end");
            sdk.onCrossPromotionAdClosed(interstitial, Advertising.AdType.INTERSTITIAL, "level-end");
            pump(2000);
            show();
            say("A cross-promotion banner shown twice within 250 ms: one display");
            Object banner = new Object();
            sdk.onCrossPromotionAdDisplayed(banner, Advertising.AdType.BANNER, "menu-banner");
            // Same object, type and placement, with no pump in between, so both calls land well
            // within 250 ms.
            sdk.onCrossPromotionAdDisplayed(banner, Advertising.AdType.BANNER, "menu-banner");
            pump(2000);
            show();
            System.out.println("ad SDKs: at the start ConnectorManager looked a connector up for each of CheckRegistry's "
                    + "50 names (its 100 \"com.dralatec.traceback\" debug lines) and found none: their class names are "
                    + "built from hidden strings. The user event's \"connector_states\" holds NOT_FOUND for each "
                    + "ad SDK whose stand-in is on the class path (detected, but its connector not found).");

            say("On screen: the app's activity comes to the foreground and is touched at (120, 340); a tag follows");
            // setup() takes the activity through create, start and resume, bringing it to the
            // foreground.
            ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
            pump(500);
            View decor = screen.get().getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 340, 0));
            // Same point, with an event time 80 ms after the down: a tap, not a drag.
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 120, 340, 0));
            sdk.addTags(Collections.singletonList("after-touch"));
            pump(2000);
            show();
            say("The app goes to the background");
            // Pause then stop is the lifecycle order for leaving the foreground.
            screen.pause().stop();
            pump(1000);
            show();

            say("Events while the server is away: kept in the queue, delivered once when it is back");
            server.setReachable(false);
            sdk.addTags(Collections.singletonList("while-away"));
            pump(2000);
            show();
            server.setReachable(true);
            sdk.addTags(Collections.singletonList("back-again"));
            // Waits on the newest tag; "while-away" is checked after the pump below.
            waitUntil("the events", () -> posts("back-again") > 0);
            pump(1000);
            show();
            // posts counts POSTs whose body holds the text, so a resent batch would push this
            // above 1.
            System.out.println("\"while-away\" reached the server " + posts("while-away") + " time(s)");

            say("Server failing with 500: the next handshake (12 h later) is retried after the 5 s timeout");
            server.setFailStatus(500);
            // Done in two steps: the first lets the 12 h timers fire and the failing answer come
            // back during advance's real-time pump. The second then moves the clock 5 s more, so
            // work scheduled from that failure can run.
            advance(Duration.ofHours(12));
            advance(Duration.ofSeconds(5));
            show();
            say("Server answering 403: not retried");
            server.setFailStatus(403);
            advance(Duration.ofSeconds(5));
            // After the same 5 s step as above, 10 more minutes pass to show that the 403 is not
            // retried.
            advance(Duration.ofMinutes(10));
            show();

            say("Shutdown: its last event; later calls are refused");
            server.setFailStatus(0);
            sdk.shutdown();
            // Called right after shutdown, with no pump in between.
            sdk.addTags(Collections.singletonList("too-late"));
            pump(1000);
            show();
            System.out.println("the last event went to the in-app receiver; the stopped SDK keeps it queued "
                    + "and posts nothing; addTags after shutdown is refused (the error line)");

            say("New app process, started with an empty app key: refused");
            // The Application object and the static inAppEvents list stay the same; only the
            // listed static fields are reset.
            newProcess();
            DralatecTraceback.getInstance().initialize(app, "");
            pump(1000);
            show();

            say("New app process: the server now serves a value at the path of the SDK's config GET, "
                    + "and the app's Adjust and Singular SDKs got their attribution before ExampleApp starts again");
            newProcess();
            // Takes the first GET the server recorded in the whole run, decoded to plain text;
            // get(0) throws if no GET came.
            String valuePath = URLDecoder.decode(server.getRequests("GET").get(0).path, StandardCharsets.UTF_8);
            server.putValue(valuePath, "{\"example_value\":42}");
            AdjustAttribution attribution = new AdjustAttribution();
            attribution.network = "example-network";
            attribution.campaign = "adjust-campaign";
            attribution.adid = "adjust-device-1";
            // Both attributions are delivered after newProcess has reset these libraries and
            // before app.onCreate, so each is already waiting when the SDK starts.
            Adjust.getDefaultInstance().attributionReceived(attribution);
            Singular.attributionDataReceived(new JSONObject().put("campaign", "singular-campaign"));
            // Runs InstalledExampleApp.onCreate again; with server set, it goes straight to
            // ExampleApp.onCreate, which registers the receiver anew and calls initialize again.
            app.onCreate();
            waitUntil("the attribution events", () -> posts("adjust-campaign") > 0 && posts("singular-campaign") > 0);
            pump(2000);
            show();
            System.out.println("remote value: the GET was answered with {\"example_value\":42}; no listener gets it, "
                    + "the SDK reads the answer with a hidden charset name (its error line above)");

            say("MoPub: not shown. ConnectorManager looks TracebackMoPub up by a class name built from hidden "
                    + "strings, and the example creates no SDK class itself (MoPubTest runs the integration)");
        } finally {
            // Stops the server even when a step throws, for example a waitUntil timeout.
            server.stop();
        }
    }

    // A new process of the app: the SDK's in-memory state (its singletons) is gone, the app's
    // stored data stays. Robolectric keeps one process, so the singletons are cleared by hand.
    private static void newProcess() throws Exception {
        // Each pair is a class name and one of its static fields, which the loop below sets to
        // null.
        String[][] singletons = {
                {"com.dralatec.traceback.attribution.TracebackCore", "instance"},
                {"com.dralatec.traceback.attribution.ActivityTracker", "instance"},
                {"com.dralatec.traceback.attribution.LocalBroadcaster", "instance"},
                {"com.dralatec.traceback.attribution.DataLogger", "instance"},
                {"com.dralatec.traceback.attribution.SessionInitializer", "instance"},
                {"com.dralatec.traceback.attribution.ServiceInitializer", "instance"},
                {"com.dralatec.traceback.attribution.DeviceInfo", "advertisingId"},
                {"com.dralatec.traceback.attribution.DeviceInfo", "androidId"},
                {"com.dralatec.traceback.attribution.DeviceInfo", "displayInfo"},
                {"com.dralatec.traceback.attribution.TouchTracker", "instance"},
                {"com.dralatec.traceback.attribution.ViewWatcher", "instance"},
                // the app's in-app broadcasts and its other SDKs (stand-ins) start afresh too
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.adjust.sdk.Adjust", "defaultInstance"},
                {"net.singular.sdk.Singular", "attributionData"},
        };
        for (String[] singleton : singletons) {
            // A ClassNotFoundException or NoSuchFieldException ends the run when a listed class or
            // field is absent.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // Field.set takes a null target object for a static field.
            field.set(null, null);
        }
        // This handler list is emptied in place, not nulled like the fields above.
        Field singularHandlers = Singular.class.getDeclaredField("waitingHandlers");
        singularHandlers.setAccessible(true);
        ((List<?>) singularHandlers.get(null)).clear();
    }

    private void say(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    // Prints what the server received, what the app's in-app receiver got and what the SDK logged
    // since the last call (each distinct log line once, with how often it came). Events are shown
    // without the fields every payload carries (those of the batch around them).
    private void show() throws Exception {
        List<TracebackServer.Request> requests = server.getRequests();
        for (; requestsShown < requests.size(); requestsShown++) {
            TracebackServer.Request request = requests.get(requestsShown);
            String line = "server got: " + request.method + " "
                    + printable(URLDecoder.decode(request.path, StandardCharsets.UTF_8), 60);
            // Must run before withoutBase, because it refreshes baseFields from this request's
            // batch.
            JSONArray events = eventsOf(request.body);
            if (events == null) {
                // A request that is not a batch is printed with its raw body, capped at 150
                // characters.
                System.out.println(line + " " + printable(request.body, 150));
                continue;
            }
            System.out.println(line + ", " + events.length() + " event(s):");
            for (int i = 0; i < events.length(); i++) {
                System.out.println("    " + printable(withoutBase(events.getJSONObject(i)), 400));
            }
        }
        for (; inAppShown < ExampleApp.inAppEvents.size(); inAppShown++) {
            // In-app payloads are stripped using the baseFields of the latest batch seen, so
            // fields they share with the posted events drop out.
            System.out.println("app's in-app receiver got: "
                    + printable(withoutBase(ExampleApp.inAppEvents.get(inAppShown)), 100));
        }
        // LinkedHashMap keeps the lines in first-seen order while merge counts the repeats.
        Map<String, Integer> lines = new LinkedHashMap<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            // Lines under other tags, such as Keeva's, are read past but not shown.
            if (item.tag.startsWith("Traceback")) {
                // Log priorities run from VERBOSE 2 to ASSERT 7, so type minus 2 picks the letter:
                // Log.w is 5, which gives index 3 and 'W'. Math.max maps anything lower to 'V'.
                String line = "sdk log " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + " "
                        + printable(item.tag + ": " + item.msg, 120)
                        + (item.throwable != null ? " (" + printable(item.throwable.toString(), 80) + ")" : "");
                // Identical lines, including their throwable text, are counted once and printed
                // with "(xN)".
                lines.merge(line, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> line : lines.entrySet()) {
            System.out.println(line.getKey() + (line.getValue() > 1 ? "  (x" + line.getValue() + ")" : ""));
        }
    }

    // The events of a batch the SDK posted (an array of objects beside the payload's own fields),
    // whose field names are kept as the fields every event carries; null for other requests.
    private JSONArray eventsOf(String body) {
        try {
            // Throws JSONException for any body that is not a JSON object, an empty one included.
            JSONObject batch = new JSONObject(body);
            for (Iterator<String> keys = batch.keys(); keys.hasNext(); ) {
                JSONArray events = batch.optJSONArray(keys.next());
                // optJSONObject(0) is null for an empty array or one that holds no objects, so
                // only a non-empty array of objects counts as the events.
                if (events != null && events.optJSONObject(0) != null) {
                    baseFields.clear();
                    batch.keys().forEachRemaining(baseFields::add);
                    // The first such array in key iteration order wins; when none qualifies,
                    // baseFields is left as it was.
                    return events;
                }
            }
        } catch (JSONException notJson) {
            // not a batch
        }
        return null;
    }

    private String withoutBase(JSONObject event) throws JSONException {
        // Copied by reparsing, so removing fields leaves the caller's object, such as an
        // inAppEvents entry, unchanged.
        JSONObject shown = new JSONObject(event.toString());
        for (String field : baseFields) {
            shown.remove(field);
        }
        return shown.toString();
    }

    // How many POSTs carried the text
    private static int posts(String text) {
        // A POST counts once however often its body holds the text, using a plain substring test
        // on the raw body.
        int count = 0;
        for (TracebackServer.Request request : server.getRequests("POST")) {
            if (request.body.contains(text)) {
                count++;
            }
        }
        return count;
    }

    // The SDK's texts are hidden strings (placeholders here): each run of n unprintable chars is
    // shown as #n.
    private static String printable(String text, int max) {
        String out = HIDDEN.matcher(text).replaceAll(run -> "#" + run.group().length());
        return out.length() > max ? out.substring(0, max) + "..." : out;
    }

    // Runs the main looper (the app's UI thread) for about that long in real time.
    private static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs the main-looper tasks already due, without moving Robolectric's clock.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads real time to make progress between idles.
            Thread.sleep(20);
        }
    }

    // Lets device time pass (Robolectric's clock), then lets the work it started finish.
    private static void advance(Duration duration) throws InterruptedException {
        // idleFor moves the clock forward by the duration and runs the tasks that fall due within
        // it, such as a 12 h timer.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(duration);
        // Then one second of real time lets the work those tasks passed to other threads finish.
        pump(1000);
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any pump, so one that is already true returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no " + what + " within 15 s");
            }
            pump(50);
        }
    }
}
