/*
 * Checks when the value loader sends its GETs: only after the config handshake POST, not while a
 * cached entry is younger than the configured max age, and again once connectivity returns after
 * an offline attempt. setUp wires a session and a loader by hand and registers a ready task that
 * flushes the loader's pending fetches. Each test therefore queues work first and then sets off
 * the handshake through flushEvents. The asserts read only the server's recorded requests, in
 * arrival order, with their receipt times.
 */
package com.dralatec.traceback.attribution;

import static com.dralatec.traceback.SdkHarness.settle;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SdkHarness;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    /**
     * Ignores every value delivered; the tests judge the loader only by the requests the server
     * records.
     */
    private final OnValueReceivedListener listener = new OnValueReceivedListener() {
        @Override
        public void onValueReceived(String key, String value) {
        }
    };
    @Rule
    public final SdkHarness h = new SdkHarness();
    private final TracebackServer server = h.server;
    private final Application app = h.app;
    private TrackingSession session;
    private ValueLoader loader;

    @Before
    public void setUp() throws Exception {
        TracebackCore.getInstance().context = app;
        // The session and the loader as StartSessionTask builds them.
        ReportSender sender = new ReportSender(app);
        EndpointProvider endpoints = new EndpointProvider();
        session = new TrackingSession(app, sender, endpoints, new EncodedSettings(), false);
        loader = new ValueLoader(app, session, sender, endpoints.getAppKey());
        // As SessionReadyTask does on every config the server sends.
        session.runWhenReady(new PendingTask() {
            @Override
            public void onReady(TrackingSession s) {
                loader.flushPending();
            }
        }, true);
    }

    @Test
    public void startLoadsTheRemoteConfigAndValuesByGetAfterTheHandshake() throws Exception {
        server.putValue("greeting", "{\"text\":\"hi\"}");
        DralatecTraceback.getInstance().initialize(app, "app-key");

        // TimeSource's config is asked at start, and fetched once the handshake answered.
        TracebackServer.Request get = awaitGet(1).get(0);
        // Request.time is the server's clock at receipt, so <= also accepts a POST and a GET
        // landing in the same millisecond; what fails is a POST received after the first GET.
        assertTrue(server.getRequests("POST").get(0).time <= get.time);
        TracebackCore.getInstance().valueLoader.fetch("greeting", "main", listener);
        // awaitGet(2) asserts exactly two GETs, so the value fetch must be the second one and
        // nothing else may have been sent.
        assertTrue(awaitGet(2).get(1).path.contains("greeting"));
    }

    @Test
    public void valueAskedBeforeTheHandshakeIsFetchedByGetAfterIt() throws Exception {
        server.putValue("greeting", "{\"text\":\"hi\"}");

        // With nothing cached and no handshake yet, the call is expected to give null and hold the
        // request; 300 of settling later there is still no GET.
        assertNull(loader.fetch("greeting", "main", listener));
        settle(300);
        assertTrue(server.getRequests("GET").isEmpty());

        // flushEvents sets off the handshake; exactly one POST, received no later than the held
        // GET, shows that the value waited for it.
        session.flushEvents();
        TracebackServer.Request get = awaitGet(1).get(0);
        assertTrue(get.path, get.path.contains("greeting"));
        assertEquals(1, server.getRequests("POST").size());
        assertTrue(server.getRequests("POST").get(0).time <= get.time);
    }

    @Test
    public void cachedValueIsServedWithoutRequestUntilItsMaxAge() throws Exception {
        // The key comes from TrackingSession's encoded strings; the server hands 400 under it to
        // the session, and the waits below are sized against that number.
        String maxAgeKey = TrackingSession.decodeString(120, (char) 0, 3);
        server.setSettings(new JSONObject().put(maxAgeKey, 400).toString());
        handshake();
        // The server holds no value whose key is in this path, so it answers 404; the test counts
        // requests only and fills the cache itself below.
        String url = server.getBaseUrl() + "/values/cached";

        // Nothing cached yet: fetched.
        session.runWhenReady(new ValueLoaderTask(loader, "cached", url, listener), false);
        awaitGet(1);

        // The entry's age starts here: the second task runs at once, well under 400, and the third
        // after 300 + 200 = 500 of settling, past 400, so only the third should send a GET.
        loader.cache.storeWithTimestamp("cached", "{}");
        session.runWhenReady(new ValueLoaderTask(loader, "cached", url, listener), false);
        settle(300);
        assertEquals(1, server.getRequests("GET").size());

        settle(200);
        session.runWhenReady(new ValueLoaderTask(loader, "cached", url, listener), false);
        awaitGet(2);
    }

    @Test
    public void fetchWaitingOfflineIsRetriedOnceBackOnline() throws Exception {
        handshake();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        loader.fetch("later", "main", listener);
        settle(300);
        assertTrue(server.getRequests("GET").isEmpty());

        shadowOf(manager).setActiveNetworkInfo(online);
        // Changing the shadow's network info notifies no receiver, so the connectivity broadcast
        // is sent by hand.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(awaitGet(1).get(0).path.contains("later"));
    }

    private void handshake() throws Exception {
        session.flushEvents();
        waitFor("the config from the server", 5000, () -> session.isReady());
    }

    private List<TracebackServer.Request> awaitGet(int count) throws Exception {
        // Waits for at least count GETs, then asserts exactly count, so a surplus GET that arrived
        // before the check fails the test.
        waitFor(count + " GET(s)", 5000, () -> server.getRequests("GET").size() >= count);
        List<TracebackServer.Request> gets = server.getRequests("GET");
        assertEquals(count, gets.size());
        return gets;
    }
}
