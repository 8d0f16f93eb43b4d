package com.dralatec.traceback;

import static com.dralatec.traceback.SdkHarness.call;
import static com.dralatec.traceback.SdkHarness.core;
import static com.dralatec.traceback.SdkHarness.coreText;
import static com.dralatec.traceback.SdkHarness.field;
import static com.dralatec.traceback.SdkHarness.logMessages;
import static com.dralatec.traceback.SdkHarness.settle;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dralatec.traceback.attribution.DeviceInfo;
import com.dralatec.traceback.attribution.TracebackCore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

// The user calls, accepted once the SDK is initialized.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserCallsTest {
    @Rule
    public final SdkHarness h = new SdkHarness();
    private DralatecTraceback sdk;

    @Before
    public void setUp() throws Exception {
        sdk = DralatecTraceback.getInstance();
    }

    private String waitSent(String text) throws Exception {
        return h.awaitPost(text, 10000, 1000);
    }

    @Test
    public void userCallsAfterInitializeReachTheServer() throws Exception {
        h.startSdk("u1");
        sdk.setUserConsent(false);
        sdk.overrideCountryCode("FR");
        sdk.changeUserId("u2-new");
        String userEvent = waitSent("u2-new");
        assertTrue(userEvent.contains("FR"));                              // country and consent go with the user
        assertTrue(userEvent.replace("\\", "").contains("\"consent\":false"));

        sdk.addExtraUserId("extra-1");
        sdk.addTags(Arrays.asList("tag-gold", "tag-beta"));
        sdk.removeTags(Collections.singletonList("tag-old"));
        sdk.onInAppPurchaseCompleted("sku-9", 4.99, "EUR");
        waitSent("extra-1");
        waitSent("tag-gold");
        waitSent("tag-old");
        waitSent("sku-9");
        assertTrue(h.postsWith("sku-9").get(0).contains("4.99"));

        TracebackCore core = TracebackCore.getInstance();                  // segments are TracebackCore's own calls
        core.addSegment("seg-a");
        core.addSegment("seg-b");
        core.removeSegment("seg-a");
        assertEquals(Collections.singleton("seg-b"), field(field(core(), "endpoints"), "segments"));

        AtomicReference<String> gaid = new AtomicReference<>();
        sdk.getGAIDWithFallbackAsync(h.app, gaid::set);
        waitFor("advertising id", () -> gaid.get() != null);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(h.app).getId(), gaid.get());
    }

    @Test
    public void withoutAnAdvertisingIdTheDeviceIdFallsBackToTheAndroidId() throws Exception {
        Settings.Secure.putString(h.app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        h.startSdk("u1");
        AtomicReference<String> id = new AtomicReference<>();
        sdk.getGAIDWithFallbackAsync(h.app, id::set);
        waitFor("device id", () -> id.get() != null);
        assertEquals(SdkHarness.hiddenText(DeviceInfo.class, "decrypt", '\0', 53, 7), id.get());
    }

    @Test
    public void callsAreRefusedBeforeInitializeAfterShutdownAndWithoutUserId() throws Exception {
        sdk.changeUserId("early");
        sdk.addTags(Collections.singletonList("early-tag"));
        sdk.removeTags(Collections.singletonList("early-tag"));
        sdk.onInAppPurchaseCompleted("early-sku", 1, "USD");
        assertTrue(logMessages().contains(coreText(483, 65, '\u0000')));   // not initialized
        assertTrue(logMessages().contains(coreText(1426, 46, '\u36cc')));
        assertTrue(logMessages().contains(coreText(1472, 49, '\ubdb0')));
        assertTrue(logMessages().contains(coreText(1521, 64, '\u0000')));

        h.startSdk("u1");
        sdk.changeUserId("");
        assertTrue(logMessages().contains(coreText(548, 34, '\u2090')));   // empty user id

        sdk.shutdown();
        sdk.addExtraUserId("late");
        assertTrue(logMessages().contains(coreText(431, 52, '\u0000')));   // shut down
        settle(500);
        assertTrue(h.postsWith("early").isEmpty());
        assertTrue(h.postsWith("late").isEmpty());
    }

    @Test
    public void anExtraUserIdIsReportedOncePerId() throws Exception {
        h.startSdk("u1");
        sdk.addExtraUserId("extra-1");
        sdk.addExtraUserId("extra-1");
        sdk.addExtraUserId("extra-2");
        waitSent("extra-1");
        waitSent("extra-2");
        settle(300);
        assertEquals(1, h.timesPosted("extra-1"));
        assertEquals(1, h.timesPosted("extra-2"));
    }
}
