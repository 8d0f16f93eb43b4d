package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

// Job 2: events reach the server, also when it is away.
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class EventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TracebackServer server = new TracebackServer();

    @Before
    public void setUp() throws Exception {
        resetSdk();
        server.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5a11c0de1");
        Bundle meta = new Bundle();
        meta.putString(EndpointProvider.ENDPOINT_META_DATA, server.getBaseUrl());
        Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetSdk();
    }

    @Test
    public void loggedEventsReachTheServerWithTheirDataDeviceAndTouchAndTheInAppReceiver() throws Exception {
        final List<JSONObject> inApp = new CopyOnWriteArrayList<JSONObject>();
        LocalEventBus.registerReceiver(app, JsonKeys.EVENT, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                inApp.add(data);
            }
        });
        TracebackCore.getInstance().setTagsLocked(true);
        TouchTracker.recordTouch(TouchTracker.getInstance(), new ValueRecord(12, 34, 5678L, 910L));

        DralatecTraceback sdk = DralatecTraceback.getInstance();
        sdk.initialize(app, "app-key", new DralatecConfig.Builder().setUserId("u1").build());
        waitFor("initialized", () -> TracebackCore.getInstance().initialized);
        sdk.addTags(Arrays.asList("tag-a"));
        sdk.onInAppPurchaseCompleted("sku-1", 1.5, "EUR");

        // the start's config report, then the app's tags and purchase
        waitFor("events at the server", () -> postedEvent(ReportBuilder.EVENT_NAME) != null
                && postedEvent("tag-a") != null && postedEvent("sku-1") != null);
        JSONObject purchase = postedEvent("sku-1");
        assertEquals("EUR", purchase.getString(PurchaseTracker.CURRENCY));
        assertEquals("u1", purchase.getString("user_id"));
        assertEquals(Build.MODEL, purchase.getString(JsonKeys.DEVICE_MODEL));
        assertTrue(purchase.has("device"));
        assertTrue("last touch in " + purchase, hasValue(purchase,
                JsonMapConverter.buildInfo(12, 34, 5678L, 910L).toString()));
        // setTagsLocked(true) before initialize: every event also goes to the in-app receivers
        waitFor("in-app events", () -> find(inApp, "tag-a") != null && find(inApp, "sku-1") != null);
    }

    @Test
    public void eventsStayQueuedWhileTheServerIsAwayOrFailingAndGoOutOnceWhenItAnswers() throws Exception {
        EventTracker tracker = newTracker();
        tracker.start();

        server.setReachable(false);
        tracker.logEvent("queued", new JSONObject().put("k", "v1"));
        waitFor("first failure", () -> failures() == 1);
        assertEquals(1, queued());

        server.setReachable(true);
        server.setFailStatus(500);
        tracker.sendEvents();
        waitFor("second failure", () -> failures() == 2);
        assertEquals(1, queued());
        assertEquals(1, postsWith("v1"));

        server.setFailStatus(0);
        tracker.sendEvents();
        waitFor("taken off the queue", () -> queued() == 0);
        tracker.sendEvents();
        settle(500);
        assertEquals(2, postsWith("v1")); // the one that failed, then the one the server took
    }

    @Test
    public void theQueueHoldsAtMost10000Events() throws Exception {
        KeevaStore store = new KeevaStore(app, "cap-test", "");
        PageRepository repository = new PageRepository("cap", "q:", store);
        for (int i = 0; i < 9999; i++) {
            store.storePlain("q:" + i, "{}");
        }
        save(repository, new ReportEntry(new JSONObject()));
        assertEquals(10000, store.countNonEncryptedKeys("q:*"));

        save(repository, new ReportEntry(new JSONObject()));
        assertEquals(10000, store.countNonEncryptedKeys("q:*"));
    }

    @Test
    public void shutdownLogsALastEventKeepsItQueuedAndLaterSendsAreRefused() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "app-key",
                new DralatecConfig.Builder().setUserId("u1").build());
        waitFor("initialized", () -> TracebackCore.getInstance().initialized);
        waitFor("config report sent", () -> postedEvent(ReportBuilder.EVENT_NAME) != null);
        final EventTracker tracker = TracebackCore.getInstance().eventTracker;
        final String lastEvent = TracebackCore.decodeString(380, 11, '\0').intern();

        DralatecTraceback.getInstance().shutdown();
        waitFor("last event queued", () -> {
            for (ReportEntry entry : queueOf(tracker)) {
                if (hasValue(entry.getData(), lastEvent)) {
                    return queued() > 0;
                }
            }
            return false;
        });

        server.clearRequests();
        tracker.sendEvents();
        String refusal = reportSenderText(283, false, 63, 40);
        waitFor("refusal logged", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Traceback " + ReportSender.tag)) {
                if (item.type == Log.ERROR && refusal.equals(item.msg)) {
                    return true;
                }
            }
            return false;
        });
        settle(300);
        assertEquals(0, server.getRequests("POST").size());
    }

    // --- helpers

    private EventTracker newTracker() {
        TracebackCore core = TracebackCore.getInstance();
        core.context = app;
        core.keevaStore = new KeevaStore(app, core.segmentStore.getKeevaKey(), "");
        core.reportSender = new ReportSender(app);
        return new EventTracker(app, core.getUserSettings(), core.segmentStore, false);
    }

    private static void save(PageRepository repository, ReportEntry entry) throws Exception {
        final boolean[] done = {false};
        repository.saveEntry(entry, () -> done[0] = true);
        waitFor("saved", () -> done[0]);
    }

    private static int queued() {
        return TracebackCore.getInstance().keevaStore.countNonEncryptedKeys(EventTracker.QUEUE_PREFIX + "*");
    }

    private static int failures() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Traceback EventTracker")) {
            if (item.type == Log.ERROR) {
                count++;
            }
        }
        return count;
    }

    private int postsWith(String text) {
        int count = 0;
        for (TracebackServer.Request request : server.getRequests("POST")) {
            if (request.body.contains(text)) {
                count++;
            }
        }
        return count;
    }

    // The first event posted to the events path that holds the text
    private JSONObject postedEvent(String text) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (TracebackServer.Request request : server.getRequests("POST")) {
            if (!request.path.endsWith("/" + EventTracker.EVENTS_PATH)) {
                continue;
            }
            JSONObject body = new JSONObject(request.body);
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                JSONArray array = body.optJSONArray(keys.next());
                for (int i = 0; array != null && i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return find(events, text);
    }

    private static JSONObject find(List<JSONObject> events, String text) {
        for (JSONObject event : events) {
            if (event.toString().contains(text)) {
                return event;
            }
        }
        return null;
    }

    private static boolean hasValue(JSONObject json, String value) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            if (value.equals(String.valueOf(json.opt(keys.next())))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<ReportEntry> queueOf(EventTracker tracker) throws Exception {
        Field field = EventTracker.class.getDeclaredField("queue");
        field.setAccessible(true);
        synchronized (tracker) {
            return new ArrayList<ReportEntry>(((Map<String, ReportEntry>) field.get(tracker)).values());
        }
    }

    // ReportSender's log text (a hidden string, here its placeholder)
    private static String reportSenderText(int offset, boolean reverse, int length, int rotation) throws Exception {
        Method method = ReportSender.class.getDeclaredMethod("decodeShifted",
                int.class, boolean.class, int.class, int.class, String.class);
        method.setAccessible(true);
        return ((String) method.invoke(null, offset, reverse, length, rotation, "")).intern();
    }

    private static void resetSdk() throws Exception {
        String[][] singletons = {
                {"com.dralatec.traceback.attribution.TracebackCore", "instance"},
                {"com.dralatec.traceback.attribution.ActivityTracker", "instance"},
                {"com.dralatec.traceback.attribution.LocalBroadcaster", "instance"},
                {"com.dralatec.traceback.attribution.DataLogger", "instance"},
                {"com.dralatec.traceback.attribution.SessionInitializer", "instance"},
                {"com.dralatec.traceback.attribution.ServiceInitializer", "instance"},
        };
        for (String[] s : singletons) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // Pumps the main looper until the condition holds; fails after 10 s
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
