package com.dralatec.traceback;

import static com.dralatec.traceback.SdkHarness.advance;
import static com.dralatec.traceback.SdkHarness.call;
import static com.dralatec.traceback.SdkHarness.core;
import static com.dralatec.traceback.SdkHarness.coreText;
import static com.dralatec.traceback.SdkHarness.field;
import static com.dralatec.traceback.SdkHarness.logMessages;
import static com.dralatec.traceback.SdkHarness.settle;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static com.dralatec.traceback.SdkHarness.withUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// initialize starts the SDK, which shakes hands with its server.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {
    @Rule
    public final SdkHarness h = new SdkHarness();

    @Test
    public void initializeHandshakesAppliesAndStoresSettingsAndEndsInitialized() throws Exception {
        h.server.setSettings("{\"config_id\":\"c-7\",\"probe\":\"applied\"}");

        DralatecTraceback.getInstance().initialize(h.app, "app-key", withUser("u1"));

        waitFor("handshake", () -> !h.handshakes().isEmpty());
        Object session = field(core(), "session");
        waitFor("settings applied", () -> "applied".equals(((JSONObject) call(session, "getJson")).optString("probe")));
        // stored under the session's store key (a hidden string, here its placeholder "")
        Object store = field(session, "localStorage");
        waitFor("settings stored", () -> {
            String stored = (String) call(store, "getPlain", "");
            return stored != null && new JSONObject(stored).optString("probe").equals("applied");
        });
        waitFor("initialized", SdkHarness::initialized);
    }

    @Test
    public void withoutUserIdTheAdvertisingIdBecomesTheUserId() throws Exception {
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(h.app).getId();

        h.startSdk(null);

        Object settings = call(core(), "getUserSettings");
        assertEquals(adId, call(settings, "getUserId"));
        assertTrue((Boolean) call(settings, "isAutoUserId"));
    }

    @Test
    public void refusalsAreLoggedAndStartNothing() throws Exception {
        DralatecTraceback sdk = DralatecTraceback.getInstance();

        sdk.initialize(h.app, "", withUser("u1"));
        sdk.initialize(h.app, "app-key", withUser(""));
        sdk.initialize(h.app, "app-key", new DralatecConfig.Builder().setCollectAdvertisingId(false).build());
        settle(300);
        assertTrue(logMessages().contains(coreText(234, 49, '\uaf9b')));   // empty app key
        assertTrue(logMessages().contains(coreText(183, 51, '\u0d2f')));   // empty user id
        assertTrue(logMessages().contains(coreText(103, 80, '\u0000')));   // auto user id without advertising id
        assertTrue(h.server.getRequests().isEmpty());
        assertFalse(SdkHarness.initialized());

        h.startSdk("u1");
        sdk.initialize(h.app, "app-key", withUser("u1"));
        assertTrue(logMessages().contains(coreText(64, 39, '\u7f2f')));    // already initialized

        sdk.shutdown();
        sdk.initialize(h.app, "app-key", withUser("u1"));
        assertTrue(logMessages().contains(coreText(16, 48, '\u84a7')));    // shut down
    }

    @Test
    public void failingServerIsRetriedAfterTheTimeoutButNotAfter403() throws Exception {
        h.server.setFailStatus(500);
        DralatecTraceback.getInstance().initialize(h.app, "app-key", withUser("u1"));
        waitFor("first handshake", () -> h.handshakes().size() == 1);

        settle(300);
        assertEquals(1, h.handshakes().size());
        advance(5000);                                                     // the default retry timeout
        waitFor("retry", () -> h.handshakes().size() == 2);

        h.server.setFailStatus(403);
        advance(5000);
        waitFor("retry answered 403", () -> h.handshakes().size() == 3);
        settle(300);
        advance(60000);
        settle(300);
        assertEquals(3, h.handshakes().size());
    }
}
