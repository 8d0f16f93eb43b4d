/*
 * Tests how install attribution from the attribution libraries and from the install referrer
 * reaches the server. Attribution is given to Singular, Tracker, YandexMetrica and Adjust before
 * or after start, and AppsFlyer data is forwarded by hand. The tests check that each campaign is
 * posted exactly once. A library with no attribution yet, or not yet initialised, is polled every
 * 5 s. Dedupe works by a hex hash kept in a KeevaStore under per-event keys, checked on read and
 * written after a report. The statics of the library classes are reset before each test, and the
 * install referrer test drives PrefsSync directly.
 */
package com.dralatec.traceback.attribution;

import static com.dralatec.traceback.SdkHarness.advance;
import static com.dralatec.traceback.SdkHarness.callStatic;
import static com.dralatec.traceback.SdkHarness.hiddenText;
import static com.dralatec.traceback.SdkHarness.settle;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.SdkHarness;
import com.kochava.base.Tracker;
import com.yandex.metrica.YandexMetrica;

import net.singular.sdk.Singular;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Install attribution from the attribution SDKs and the install referrer.
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class AttributionTest {
    @Rule
    public final SdkHarness h = new SdkHarness();
    /**
     * Read from the harness during field setup, so it relies on h being declared first.
     */
    private final Application app = h.app;

    @Before
    public void setUp() throws Exception {
        // AppsFlyerModule is reset as well, since handleAppsFlyerData is driven by the test.
        resetStatics(Adjust.class, Singular.class, Tracker.class, YandexMetrica.class, AppsFlyerModule.class);
    }

    @Test
    public void eachSdksAttributionReachesTheServerAndAdjustsLateOneIsPolledFor() throws Exception {
        // Attribution is given before initialize, so it must be picked up at start and posted once
        // each.
        Singular.init(app, "singular-key", "singular-secret");
        Singular.attributionDataReceived(new JSONObject().put("campaign", "singular-spring"));
        Tracker.attributionReceived(new JSONObject().put("campaign", "kochava-summer").toString());
        YandexMetrica.deferredDeeplinkParametersReceived(Collections.singletonMap("campaign", "yandex-autumn"));

        // This overload takes no config, unlike the other tests' calls.
        DralatecTraceback.getInstance().initialize(app, "app-key");
        waitFor("the SDKs' attribution", () -> h.timesPosted("singular-spring") == 1
                && h.timesPosted("kochava-summer") == 1 && h.timesPosted("yandex-autumn") == 1);

        // the app forwards AppsFlyer's conversion data
        TracebackCore.getInstance().attributionManager.handleAppsFlyerData(app,
                new JSONObject().put("campaign", "appsflyer-winter"));
        // Forwarded data is reported the same as the libraries' own attribution.
        waitFor("AppsFlyer's attribution", () -> h.timesPosted("appsflyer-winter") == 1);

        // Adjust has no attribution yet: it is asked again every 5 s until it comes
        advance(10000);
        // Two 5 s polls with no Adjust attribution must post nothing.
        settle(300);
        assertEquals(0, h.timesPosted("adjust-late"));
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.campaign = "adjust-late";
        attribution.adid = "adjust-device-7";
        // Attribution arrives between polls; the next poll, within 5 s, picks it up.
        Adjust.getDefaultInstance().attributionReceived(attribution);
        advance(5000);
        waitFor("Adjust's attribution", () -> h.timesPosted("adjust-late") == 1);
        // Adjust's adid travels with its campaign.
        assertTrue(h.postsWith("adjust-late").get(0).contains("adjust-device-7"));

        // Three more poll intervals still leave one post each, so polling ends once Adjust
        // delivered and Singular is never resent.
        advance(15000);
        settle(300);
        assertEquals(1, h.timesPosted("adjust-late"));
        assertEquals(1, h.timesPosted("singular-spring"));
    }

    // Singular not initialised when the SDK starts: it is asked again every 5 s, and its
    // attribution is fetched once it is initialised.
    @Test
    public void singularInitialisedLaterIsAskedAgainForItsAttribution() throws Exception {
        // Attribution is queued before Singular.init, so 11 s of polling finds nothing.
        Singular.attributionDataReceived(new JSONObject().put("campaign", "singular-late"));
        h.startSdk("u1");
        advance(11000);
        settle(300);
        assertEquals(0, h.timesPosted("singular-late"));

        // After init, the next poll fetches it, within awaitPost's 10 s limit.
        Singular.init(app, "singular-key", "singular-secret");
        h.awaitPost("singular-late", 10000, 1000);
    }

    // Dedupe: an event whose data hashes to the value stored for it is not logged again; a logged
    // one has its hash stored. The read key and the write key come from two hidden strings that
    // decode to different placeholders, so each side is checked under its own key.
    @Test
    public void attributionWhoseHashIsStoredIsNotLoggedAgainAndALoggedOneIsStored() throws Exception {
        // The hash used is Map.hashCode of the campaign map as hex, the same data delivered below.
        Map<String, String> singularData = Collections.singletonMap("campaign", "singular-known");
        String singularEvent = (String) callStatic(AttributionDataRunnable.class, "decodePacked",
                127, null, null, "");
        KeevaStore store = attributionStore();
        // Read key: AttributionManager's prefix followed by the event name from
        // AttributionDataRunnable. Because the stored hash matches, Singular's report is skipped.
        store.storePlain(managerText("decryptString", (char) 0, 119, 14) + singularEvent,
                Integer.toHexString(singularData.hashCode()));

        Singular.init(app, "singular-key", "singular-secret");
        Singular.attributionDataReceived(new JSONObject(singularData));
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.campaign = "adjust-new";
        Adjust.getDefaultInstance().attributionReceived(attribution);

        DralatecTraceback.getInstance().initialize(app, "app-key");
        waitFor("Adjust's attribution", () -> h.timesPosted("adjust-new") == 1);
        // 1.5 s after Adjust's post leaves time for a Singular report that must not come.
        settle(1500);
        assertEquals(0, h.timesPosted("singular-known"));

        String adjustEvent = (String) callStatic(AttributionReportTask.class, "decodeLiteral",
                "\u2f9a\u0b04\u26c7\uab9f");
        // The write key uses a different decoder from the read key, so the stored hash is looked
        // up under it.
        String written = managerText("decodeString", 127, null, null, "") + adjustEvent;
        waitFor("hash stored", () -> store.getPlain(written) != null);
        // The stored value is the hex hashCode of the string map AdjustAttributionFetcher builds
        // from the attribution.
        assertEquals(Integer.toHexString(AdjustAttributionFetcher.toStringMap(attribution).hashCode()),
                store.getPlain(written));
    }

    // The install referrer is kept from the first intent that brings one, handed to the reporter
    // once with the raw referrer, then forgotten.
    @Test
    public void theInstallReferrerIsStoredOnceAndReportedOnce() throws Exception {
        String extra = PrefsSync.decode("");
        // The first intent with a referrer is stored; the second must not replace it.
        PrefsSync.storeFromIntent(app, new Intent().putExtra(extra, "utm_source=first&utm_medium=cpc"));
        PrefsSync.storeFromIntent(app, new Intent().putExtra(extra, "utm_source=second"));

        List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
        AttributionReporter reporter = (event, data, medium) -> reports.add(data);
        // start reports the stored referrer asynchronously, hence the wait.
        new PrefsSync().start(app, reporter);
        waitFor("referrer reported", () -> reports.size() == 1);
        assertTrue(reports.get(0).containsValue("utm_source=first&utm_medium=cpc"));
        assertFalse(reports.get(0).containsValue("utm_source=second"));

        // A second start after the report must report nothing, and the stored referrer is already
        // gone.
        new PrefsSync().start(app, reporter);
        // The count is asserted only after the background thread has passed this point.
        backgroundDone();
        assertEquals(1, reports.size());
    }

    // --- helpers

    // The store AttributionManager keeps its hashes in (same client id and secret)
    private KeevaStore attributionStore() throws Exception {
        // Built from two values decoded through AttributionManager's own decoder, so it opens the
        // same store.
        return new KeevaStore(app, managerText("decryptString", '\u595a', 0, 27),
                managerText("decryptString", '\uDE02', 27, 26));
    }

    private static String managerText(String decoder, Object... args) throws Exception {
        // The varargs go straight to the named decoder, whose parameters differ between decoders.
        return hiddenText(AttributionManager.class, decoder, args);
    }

    // Waits until what was posted to the background thread so far has run
    private static void backgroundDone() throws Exception {
        // An array lets the lambda set a flag the waiting thread polls.
        final boolean[] done = {false};
        BackgroundExecutor.postToBackground(() -> done[0] = true);
        waitFor("background thread", () -> done[0]);
    }

    // The stand-ins keep what they were given in statics, which outlive a test
    private static void resetStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                // A final static can't be reassigned, so it is cleared in place. Every final
                // static in these classes is treated as a Collection.
                if (Modifier.isFinal(f.getModifiers())) {
                    ((Collection<?>) f.get(null)).clear();
                } else if (f.getType() == boolean.class) {
                    // Non-final statics go back to false, "" or null by type.
                    f.setBoolean(null, false);
                } else if (f.getType() == String.class) {
                    f.set(null, "");
                } else {
                    f.set(null, null);
                }
            }
        }
    }
}
