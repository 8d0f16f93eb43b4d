/*
 * Tests the ad event path. Cross-promotion calls on DralatecTraceback go through the
 * AdEventManager. It tells the app's AdListener of displays and closes, and hands each event's
 * data to the registered event expanders on its way to the server. setUp starts the SDK, registers
 * a listener that records callbacks in told, and registers an expander that records every event's
 * data in logged, so tests can count and inspect events in order. Other tests call onAdViewed and
 * onAdShown directly to check how the advertiser is resolved, and how viewed packages are kept in
 * an ExpiringCache for 30 days until installed.
 */
package com.dralatec.traceback.attribution;

import static com.dralatec.traceback.SdkHarness.advance;
import static com.dralatec.traceback.SdkHarness.field;
import static com.dralatec.traceback.SdkHarness.hiddenText;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.SdkHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {

    /**
     * Listener callbacks as text, in call order. Tests compare it with exact lists, so the
     * listener must never record clicks.
     */
    private final List<String> told = new ArrayList<String>();
    /**
     * Data of every ad event the expander saw, in order. It is filled from the sending thread, so
     * counts are read under its lock through loggedCount.
     */
    private final List<JSONObject> logged = new ArrayList<JSONObject>();
    @Rule
    public final SdkHarness h = new SdkHarness();
    /**
     * Taken from the harness while fields are initialized, so h must be declared above this field.
     * Otherwise h is still null here.
     */
    private final Application app = h.app;
    private AdEventManager adEvents;

    /**
     * Defines only display and close. Clicks are checked through logged, not through told.
     */
    private final AdListener listener = new AdListener() {
        @Override
        public void adDisplayed(String placement, Advertising.AdType adType) {
            told.add("displayed " + placement + " " + adType);
        }

        @Override
        public void adClosed(String placement, Advertising.AdType adType) {
            told.add("closed " + placement + " " + adType);
        }
    };

    @Before
    public void setUp() throws Exception {
        // A null user id makes the advertising id the user id, as StartTest checks.
        h.startSdk(null);
        DralatecTraceback.getInstance().setAdListener(listener);
        // The same AdEventManager the cross-promotion calls go through, which is why the expander
        // below sees them.
        adEvents = TracebackCore.getInstance().connectorManager.getAdEventSender();
        // sees every ad event as it goes to the EventTracker
        adEvents.addEventExpander(new ConnectorEventExpander() {
            @Override
            public JSONObject getDataToExpand(String category, JSONObject data) {
                synchronized (logged) {
                    logged.add(data);
                }
                // Returns null so it adds no data of its own; the expander only records.
                return null;
            }
        });
    }

    @Test
    public void crossPromotionAdReachesTheAppAndTheServer() throws Exception {
        Object ad = new Object();
        // Display, click and close in that order. Only display and close reach the listener, but
        // all three are logged and posted.
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(ad, Advertising.AdType.INTERSTITIAL, "promo-slot");
        DralatecTraceback.getInstance().onCrossPromotionAdClicked(ad, Advertising.AdType.INTERSTITIAL, "promo-slot");
        DralatecTraceback.getInstance().onCrossPromotionAdClosed(ad, Advertising.AdType.INTERSTITIAL, "promo-slot");

        // Checked with no wait, so the listener must be called before each onCrossPromotion call
        // returns.
        assertEquals(Arrays.asList("displayed promo-slot INTERSTITIAL", "closed promo-slot INTERSTITIAL"), told);
        waitFor("the three ad events", () -> loggedCount() == 3);
        // The check is >= 3 rather than == 3 because more than one post may name the slot.
        waitFor("the three ad events at the server", () -> h.timesPosted("promo-slot") >= 3);
    }

    @Test
    public void repeatedDisplaysAreCountedOnce() throws Exception {
        Object banner = new Object();
        Object interstitial = new Object();
        Advertising.AdType bannerType = Advertising.AdType.BANNER;
        Advertising.AdType fullScreen = Advertising.AdType.INTERSTITIAL;

        // a banner shown again within 250 ms is the same display; later it is a new one
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(banner, bannerType, "b");
        // 100 ms after the first display, inside the 250 ms window, so the second display adds
        // nothing to told.
        advance(100);
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(banner, bannerType, "b");
        assertEquals(1, told.size());
        // The third call comes 500 ms after the first and 400 ms after the second. That is past
        // 250 ms either way, so it counts as a new display.
        advance(400);
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(banner, bannerType, "b");
        assertEquals(2, told.size());

        // a full-screen ad counts once until it is closed
        told.clear();
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(interstitial, fullScreen, "i");
        // Even 5 s later the second display is the same one, because for full-screen ads time
        // plays no part. Only the close at the next step ends it.
        advance(5000);
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(interstitial, fullScreen, "i");
        DralatecTraceback.getInstance().onCrossPromotionAdClosed(interstitial, fullScreen, "i");
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(interstitial, fullScreen, "i");
        assertEquals(Arrays.asList("displayed i INTERSTITIAL", "closed i INTERSTITIAL", "displayed i INTERSTITIAL"), told);
    }

    @Test
    public void clicksAreCountedPerAd() throws Exception {
        Object ad = new Object();
        // The key under which AdEventManager writes the click count, read through its own decoder.
        String clickCountKey = adManagerText(756, 7, '\u6046');
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(ad, Advertising.AdType.REWARDED_VIDEO, "r");
        DralatecTraceback.getInstance().onCrossPromotionAdClicked(ad, Advertising.AdType.REWARDED_VIDEO, "r");
        DralatecTraceback.getInstance().onCrossPromotionAdClicked(ad, Advertising.AdType.REWARDED_VIDEO, "r");
        waitFor("the three ad events", () -> loggedCount() == 3);
        // logged holds the display at index 0, the first click at 1 and the second at 2. The count
        // key appears only from the second click of the same ad object on.
        assertFalse(logged.get(1).has(clickCountKey));
        assertEquals(2, logged.get(2).getInt(clickCountKey));
        // full-screen events carry the time since the last activity
        assertTrue(logged.get(2).has(JsonKeys.ELAPSED));
    }

    @Test
    public void advertisedPackagesAreKept30DaysUntilInstalled() throws Exception {
        long shownAt = System.currentTimeMillis();
        JSONObject data = new JSONObject()
                .put(JsonKeys.AD_ID, "ad-1")
                .put(JsonKeys.AD_TYPE, Advertising.AdType.INTERSTITIAL.getValue())
                .put(JsonKeys.TIMESTAMP, shownAt)
                .put(JsonKeys.ADVERTISER_ID, "com.example.advertised")
                .put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
        // The advertiser package is not installed, so the event is marked PROCESSED and kept in
        // the cache under prefixKey of the package.
        adEvents.onAdViewed(data);
        assertTrue(data.optBoolean(JsonKeys.PROCESSED));
        // Private fields are read by reflection to reach the cache and the KeevaStore behind it.
        final ExpiringCache cache = (ExpiringCache) field(adEvents, "adInfoStore");
        final KeevaStore storage = (KeevaStore) field(cache, "storage");
        JSONObject kept = new JSONObject(storage.getPlain(ExpiringCache.prefixKey("com.example.advertised")));
        // The expiry is taken from the event's TIMESTAMP plus 30 days: shownAt + 30 × 86,400,000 =
        // shownAt + 2,592,000,000 ms.
        assertEquals(shownAt + 30L * 24 * 3600 * 1000, kept.getLong(ExpiringCache.decryptString((char) 0, 59, 9)));

        // a kept entry older than 30 days is dropped; one whose app got installed is handed out and dropped
        cache.saveEntry("com.example.old", shownAt - 31L * 24 * 3600 * 1000, new JSONObject());
        // Fresh and for a package not installed, so it must survive the load.
        cache.saveEntry("com.example.other", shownAt, new JSONObject());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.advertised";
        // Installed 1 s after the ad was seen.
        installed.firstInstallTime = shownAt + 1000;
        shadowOf(app.getPackageManager()).installPackage(installed);
        final List<Map<String, JSONObject>> loads = new ArrayList<Map<String, JSONObject>>();
        // loadAll finishes on another thread, hence the lock on loads and the waitFor below.
        cache.loadAll(new ExpiringCache.LoadListener() {
            @Override
            public void onLoaded(Map<String, JSONObject> input) {
                synchronized (loads) {
                    loads.add(input);
                }
            }
        });
        waitFor("the installed and the old entry dropped", () ->
                storage.getPlain(ExpiringCache.prefixKey("com.example.advertised")) == null
                        && storage.getPlain(ExpiringCache.prefixKey("com.example.old")) == null);
        // One onLoaded call for the whole load, not one per entry.
        assertEquals(1, loads.size());
        // The entry that is neither installed nor expired stays stored.
        assertTrue(storage.getPlain(ExpiringCache.prefixKey("com.example.other")) != null);

        // an installed advertiser is flagged instead of kept
        JSONObject again = new JSONObject(data.toString());
        // The copy via toString leaves data untouched. Removing PROCESSED lets the next check show
        // that this call does not set it.
        again.remove(JsonKeys.PROCESSED);
        adEvents.onAdViewed(again);
        assertFalse(again.has(JsonKeys.PROCESSED));
        // The package is now installed, so onAdViewed sets a flag under an AdEventManager key
        // instead of keeping the entry.
        assertTrue(again.optBoolean(adManagerText(455, 9, '\u9dd7')));
    }

    @Test
    public void advertiserFallsBackToTheLinkHost() throws Exception {
        JSONObject data = new JSONObject()
                .put(JsonKeys.AD_ID, "ad-2")
                .put(JsonKeys.AD_TYPE, Advertising.AdType.BANNER.getValue())
                .put(JsonKeys.LINK, "https://ads.example.com/landing?x=1");
        // With no advertiser fields, onAdShown takes the link's host and drops scheme, path and
        // query. It marks the type as DOMAIN.
        adEvents.onAdShown(data);
        assertEquals("ads.example.com", data.getString(JsonKeys.ADVERTISER_ID));
        assertEquals(Advertising.AdvertiserIdType.DOMAIN.getValue(), data.getInt(JsonKeys.ADVERTISER_ID_TYPE));
    }

    // ---- helpers

    private int loggedCount() {
        // The same lock the expander takes when adding.
        synchronized (logged) {
            return logged.size();
        }
    }

    /** AdEventManager's placeholder for a hidden string at that place of its table. */
    private static String adManagerText(int offset, int length, char key) throws Exception {
        // The arguments are reordered for the decoder, which takes the key first, then offset and
        // length.
        return hiddenText(AdEventManager.class, "decodeString", key, offset, length);
    }
}
