/*
 * Tests the event pipeline end to end under Robolectric, from logging an event to the stub
 * server's events path. Events logged through the SDK facade or through an EventTracker are kept
 * in a KeevaStore under the tracker's queue prefix and posted to the server. They leave the queue
 * only after a successful answer. The SdkHarness rule provides the application, the stub server
 * and the captured log. Sending is asynchronous, so tests poll with waitFor and count failed sends
 * as error log lines. Helpers flatten every POSTed body into single events and search them by
 * text, and read private queue and bus state by reflection.
 */
package com.dralatec.traceback.attribution;

import static com.dralatec.traceback.SdkHarness.field;
import static com.dralatec.traceback.SdkHarness.hiddenText;
import static com.dralatec.traceback.SdkHarness.logMessages;
import static com.dralatec.traceback.SdkHarness.settle;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.SdkHarness;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

// Events reach the server, also when it is away.
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class EventsTest {
    /**
     * The rule owns the stub server and the application for each test; the field below reads
     * h.app, so h must stay declared above it, because field initializers run in textual order.
     */
    @Rule
    public final SdkHarness h = new SdkHarness();
    private final Application app = h.app;

    @Test
    public void loggedEventsReachTheServerWithTheirDataDeviceAndTouchAndTheInAppReceiver() throws Exception {
        // A copy-on-write list lets find iterate it inside waitFor while the receiver adds to it
        // from whatever thread delivers the event.
        final List<JSONObject> inApp = new CopyOnWriteArrayList<JSONObject>();
        LocalEventBus.registerReceiver(app, JsonKeys.EVENT, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                inApp.add(data);
            }
        });
        TracebackCore.getInstance().setTagsLocked(true);
        // Recorded before the SDK starts so it is the last touch when events are built; the
        // arguments map in order to the JSON checked below: x 12, y 34, timestamp 5678, elapsed
        // 910.
        TouchTracker.recordTouch(TouchTracker.getInstance(), new ValueRecord(12, 34, 5678L, 910L));

        // Starting with user "u1" is what makes "u1" appear as user_id in the purchase event
        // checked below.
        h.startSdk("u1");
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        sdk.addTags(Arrays.asList("tag-a"));
        sdk.onInAppPurchaseCompleted("sku-1", 1.5, "EUR");

        // the start's config report, then the app's tags and purchase
        waitFor("events at the server", () -> postedEvent(ReportBuilder.EVENT_NAME) != null
                && postedEvent("tag-a") != null && postedEvent("sku-1") != null);
        // One posted event carries the purchase currency, the user from startSdk, the device model
        // and a device block together.
        JSONObject purchase = postedEvent("sku-1");
        assertEquals("EUR", purchase.getString(PurchaseTracker.CURRENCY));
        assertEquals("u1", purchase.getString("user_id"));
        assertEquals(Build.MODEL, purchase.getString(JsonKeys.DEVICE_MODEL));
        assertTrue(purchase.has("device"));
        // hasValue compares only top-level values by their string form, so the touch must
        // serialize to exactly this text, key order included.
        assertTrue("last touch in " + purchase, hasValue(purchase,
                "{\"x\":12,\"y\":34,\"timestamp\":5678,\"elapsed\":910}"));
        // setTagsLocked(true) before initialize: every event also goes to the in-app receivers
        waitFor("in-app events", () -> find(inApp, "tag-a") != null && find(inApp, "sku-1") != null);
    }

    @Test
    public void eventsStayQueuedWhileTheServerIsAwayOrFailingAndGoOutOnceWhenItAnswers() throws Exception {
        // The tracker is built on the core singleton's fields without starting the SDK, so only
        // this tracker posts and the counts below are its own.
        EventTracker tracker = newTracker();
        tracker.start();

        // While the server is unreachable the send fails before any request is recorded, logs one
        // EventTracker error and leaves the event in the store.
        h.server.setReachable(false);
        tracker.logEvent("queued", new JSONObject().put("k", "v1"));
        waitFor("first failure", () -> failures() == 1);
        assertEquals(1, queued());

        // The server now answers, but with status 500: the request is recorded, the failure is
        // logged a second time and the event still stays queued.
        h.server.setReachable(true);
        h.server.setFailStatus(500);
        tracker.sendEvents();
        waitFor("second failure", () -> failures() == 2);
        assertEquals(1, queued());
        // Only one post holds v1 so far, because the unreachable attempt never reached the server.
        assertEquals(1, h.postsWith("v1").size());

        // A fail status of 0 lets the server answer normally, so this send succeeds and removes
        // the event's key from the store.
        h.server.setFailStatus(0);
        tracker.sendEvents();
        waitFor("taken off the queue", () -> queued() == 0);
        tracker.sendEvents();
        // Gives the extra send time to post if it were going to; with an empty queue it must post
        // nothing.
        settle(500);
        assertEquals(2, h.postsWith("v1").size()); // the one that failed, then the one the server took
    }

    @Test
    public void theQueueHoldsAtMost10000Events() throws Exception {
        // A store and repository of their own, with prefix "q:", keep the count free of the SDK's
        // own queue.
        KeevaStore store = new KeevaStore(app, "cap-test", "");
        PageRepository repository = new PageRepository("cap", "q:", store);
        // 9999 entries are written straight to the store, so one save through the repository
        // reaches the cap of 10000 exactly.
        for (int i = 0; i < 9999; i++) {
            store.storePlain("q:" + i, "{}");
        }
        // saveEntry finishes asynchronously, so save waits for its callback before the count is
        // read.
        save(repository, new ReportEntry(new JSONObject()));
        assertEquals(10000, store.countNonEncryptedKeys("q:*"));

        // A save at the cap must not raise the count past 10000; the test does not check which
        // entry gives way.
        save(repository, new ReportEntry(new JSONObject()));
        assertEquals(10000, store.countNonEncryptedKeys("q:*"));
    }

    @Test
    public void shutdownLogsALastEventKeepsItQueuedAndLaterSendsAreRefused() throws Exception {
        // The config report proves the SDK is running and sending before shutdown is called.
        h.startSdk("u1");
        waitFor("config report sent", () -> postedEvent(ReportBuilder.EVENT_NAME) != null);
        final EventTracker tracker = TracebackCore.getInstance().eventTracker;
        // The text the shutdown event carries, as returned by TracebackCore.decodeString, which
        // the wait below looks for among queued entries.
        final String lastEvent = TracebackCore.decodeString(380, 11, '\0').intern();

        DralatecTraceback.getInstance().shutdown();
        // Passes once an entry in the tracker's in-memory queue holds the shutdown text as a
        // top-level value while the store still has queued keys.
        waitFor("last event queued", () -> {
            for (ReportEntry entry : queueOf(tracker)) {
                if (hasValue(entry.getData(), lastEvent)) {
                    return queued() > 0;
                }
            }
            return false;
        });

        // Clearing the recorded requests means any POST counted below was made after shutdown.
        h.server.clearRequests();
        tracker.sendEvents();
        // The refusal text is read from ReportSender and matched against error lines logged under
        // "Traceback " plus the sender's tag.
        String refusal = hiddenText(ReportSender.class, "decodeShifted", 283, false, 63, 40, "");
        waitFor("refusal logged", () -> logMessages("Traceback " + ReportSender.tag, Log.ERROR).contains(refusal));
        // The wait lets a send still on its way reach the server before the check that none did.
        settle(300);
        assertEquals(0, h.server.getRequests("POST").size());
    }

    @Test
    public void aSendThatThrowsReportsItsFailureOnTheMainThreadAsTheOtherOutcomesDo() throws Exception {
        // A one-element array lets the callback, which runs later and on another thread, hand the
        // thread back to the test.
        final Thread[] failedOn = {null};
        new ReportSender(app).dispatch(new ReportCallback() {
            @Override
            public void onResponse(HttpResponse response) {
            }

            @Override
            public void onFailure(HttpResponse response, String reason) {
                failedOn[0] = Thread.currentThread();
            }
        }, () -> {
            throw new IllegalStateException("no connection");
        });
        waitFor("failure reported", () -> failedOn[0] != null);
        // The failure must arrive on the main looper's thread, the same thread the other outcomes
        // use.
        assertSame(Looper.getMainLooper().getThread(), failedOn[0]);
    }

    // The download speed in the device info is measured over the time since the previous query.
    @Test
    public void theDownloadSpeedIsMeasuredSinceThePreviousTrafficQuery() throws Exception {
        // The first query only sets the baseline of received bytes and its time; its JSON is
        // thrown away.
        ShadowTrafficStats.setTotalRxBytes(1000);
        DeviceInfo.addTrafficInfo(new JSONObject());
        Thread.sleep(200);
        ShadowTrafficStats.setTotalRxBytes(5000);
        JSONObject device = new JSONObject();
        DeviceInfo.addTrafficInfo(device);
        // 4000 bytes in 200 ms or a little more
        int speed = device.getInt(hiddenText(DeviceInfo.class, "decrypt", '\u23e4', 347, 4));
        // 4000 bytes in 0.2 s is 20000 per second, and any extra delay only lowers that, so the
        // bound holds only if the time since the previous query is measured.
        assertTrue("speed " + speed, speed > 0 && speed <= 20000);
    }

    // An in-app event's arguments are kept only while a receiver is registered to take them.
    @Test
    public void inAppEventArgumentsAreNotKeptOnceTheReceiverIsUnregistered() throws Exception {
        LocalEvent receiver = new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
            }
        };
        // Registering and then unregistering leaves no receiver for "bubble" when the event is
        // sent.
        LocalEventBus.registerReceiver(app, "bubble", receiver);
        LocalEventBus.unregisterReceiver(app, receiver);
        Object argument = new Object();
        // The extra argument is what the bus would keep in pendingArguments for a receiver.
        LocalEventBus.sendEvent(app, "bubble", new JSONObject(), argument);
        settle(100);
        // pendingArguments is a private static map, so it is read by reflection with a null
        // instance.
        Field pending = LocalEventBus.class.getDeclaredField("pendingArguments");
        pending.setAccessible(true);
        assertFalse(((Map<?, ?>) pending.get(null)).containsValue(argument));
    }

    // --- helpers

    private EventTracker newTracker() {
        // Sets the singleton's context, store and sender directly, so the tracker, queued() and
        // the sends all use the same store; the last constructor argument is passed as false.
        TracebackCore core = TracebackCore.getInstance();
        core.context = app;
        core.keevaStore = new KeevaStore(app, core.endpoints.getKeevaKey(), "");
        core.reportSender = new ReportSender(app);
        return new EventTracker(app, core.getUserSettings(), core.endpoints, false);
    }

    /**
     * The one-element array is a mutable flag the completion lambda can set.
     */
    private static void save(PageRepository repository, ReportEntry entry) throws Exception {
        final boolean[] done = {false};
        repository.saveEntry(entry, () -> done[0] = true);
        waitFor("saved", () -> done[0]);
    }

    /**
     * Counts every store key under the tracker's queue prefix, with '*' as the store's pattern
     * character.
     */
    private static int queued() {
        return TracebackCore.getInstance().keevaStore.countNonEncryptedKeys(EventTracker.QUEUE_PREFIX + "*");
    }

    /**
     * Each failed send logs one error line under this tag, so the number of lines is the number of
     * failures.
     */
    private static int failures() {
        return logMessages("Traceback EventTracker", Log.ERROR).size();
    }

    // The first event posted to the events path that holds the text
    private JSONObject postedEvent(String text) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (TracebackServer.Request request : h.server.getRequests("POST")) {
            // Posts to other paths are skipped, so only event uploads are searched.
            if (!request.path.endsWith("/" + EventTracker.EVENTS_PATH)) {
                continue;
            }
            JSONObject body = new JSONObject(request.body);
            // Every top-level key of a body is taken as an array of events; optJSONArray gives
            // null for other values, and the loop condition then skips them.
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                JSONArray array = body.optJSONArray(keys.next());
                for (int i = 0; array != null && i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return find(events, text);
    }

    /**
     * Matches a substring of the whole serialized event, so the text may be found in any key or
     * value, nested ones included.
     */
    private static JSONObject find(List<JSONObject> events, String text) {
        for (JSONObject event : events) {
            if (event.toString().contains(text)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Only top-level values are checked, each one by exact equality of its string form.
     */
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
        // The queue's values are copied while the tracker's monitor is held, so the copy cannot
        // interleave with tracker code that holds the same monitor.
        synchronized (tracker) {
            return new ArrayList<ReportEntry>(((Map<String, ReportEntry>) field(tracker, "queue")).values());
        }
    }
}
