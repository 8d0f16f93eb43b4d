package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.OnValueReceivedListener;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final OnValueReceivedListener listener = new OnValueReceivedListener() {
        @Override
        public void onValueReceived(String key, String value) {
        }
    };
    private TracebackServer server;
    private TrackingSession session;
    private ValueLoader loader;

    @Before
    public void setUp() throws Exception {
        resetSdk();
        server = new TracebackServer().start();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(EndpointProvider.ENDPOINT_META_DATA, server.getBaseUrl());
        TracebackCore.getInstance().context = app;
        // The session and the loader as TracebackCore$3 builds them.
        ReportSender sender = new ReportSender(app);
        EndpointProvider endpoints = new EndpointProvider();
        session = new TrackingSession(app, sender, endpoints, new EncodedSettings(), false);
        loader = new ValueLoader(app, session, sender, endpoints.getAppKey());
        // As TracebackCore$3$2 does on every config the server sends.
        session.runWhenReady(new PendingTask() {
            @Override
            public void onReady(TrackingSession s) {
                loader.flushPending();
            }
        }, true);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetSdk();
    }

    @Test
    public void startLoadsTheRemoteConfigAndValuesByGetAfterTheHandshake() throws Exception {
        server.putValue("greeting", "{\"text\":\"hi\"}");
        DralatecTraceback.getInstance().initialize(app, "app-key");

        // TimeSource's config is asked at start, and fetched once the handshake answered.
        TracebackServer.Request get = awaitGet(1).get(0);
        assertTrue(server.getRequests("POST").get(0).time <= get.time);
        TracebackCore core = TracebackCore.getInstance();
        // No config value came: the defaults hold.
        assertEquals(7, core.sessionState.getDispatcher().getLimit());
        assertEquals(2, core.sessionState.getDispatcher().getRetries());

        core.userStore.fetch("greeting", "main", listener);
        assertTrue(awaitGet(2).get(1).path.contains("greeting"));
    }

    @Test
    public void valueAskedBeforeTheHandshakeIsFetchedByGetAfterIt() throws Exception {
        server.putValue("greeting", "{\"text\":\"hi\"}");

        assertNull(loader.fetch("greeting", "main", listener));
        pump(300);
        assertTrue(server.getRequests("GET").isEmpty());

        session.flushEvents();
        TracebackServer.Request get = awaitGet(1).get(0);
        assertTrue(get.path, get.path.contains("greeting"));
        assertEquals(1, server.getRequests("POST").size());
        assertTrue(server.getRequests("POST").get(0).time <= get.time);
    }

    @Test
    public void cachedValueIsServedWithoutRequestUntilItsMaxAge() throws Exception {
        String maxAgeKey = TrackingSession.decodeString(120, (char) 0, 3);
        server.setSettings(new JSONObject().put(maxAgeKey, 400).toString());
        handshake();
        String url = server.getBaseUrl() + "/values/cached";

        // Nothing cached yet: fetched.
        session.runWhenReady(new ValueLoaderTask(loader, "cached", url, listener), false);
        awaitGet(1);

        loader.cache.storeWithTimestamp("cached", "{}");
        session.runWhenReady(new ValueLoaderTask(loader, "cached", url, listener), false);
        pump(300);
        assertEquals(1, server.getRequests("GET").size());

        pump(200);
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
        pump(300);
        assertTrue(server.getRequests("GET").isEmpty());

        shadowOf(manager).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(awaitGet(1).get(0).path.contains("later"));
    }

    private void handshake() throws Exception {
        session.flushEvents();
        long end = System.currentTimeMillis() + 5000;
        while (!session.isPaused() && System.currentTimeMillis() < end) {
            pump(20);
        }
        assertTrue("no config from the server", session.isPaused());
    }

    private List<TracebackServer.Request> awaitGet(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (server.getRequests("GET").size() < count && System.currentTimeMillis() < end) {
            pump(20);
        }
        List<TracebackServer.Request> gets = server.getRequests("GET");
        assertEquals(count, gets.size());
        return gets;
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
        for (String[] singleton : singletons) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // Runs the paused main looper for a while, so background work can post back to it.
    private static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
