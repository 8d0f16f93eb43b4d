package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.DralatecTraceback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> told = new ArrayList<String>();
    private final List<JSONObject> logged = new ArrayList<JSONObject>();
    private TracebackServer server;
    private AdEventManager adEvents;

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
        resetSdk();
        server = new TracebackServer().start();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(EndpointProvider.ENDPOINT_META_DATA, server.getBaseUrl());
        DralatecTraceback.getInstance().initialize(app, "app-key");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TracebackCore.getInstance().initialized;
            }
        });
        DralatecTraceback.getInstance().setAdListener(listener);
        adEvents = TracebackCore.getInstance().adManager.getAdEventSender();
        // sees every ad event as it goes to the EventTracker
        adEvents.addEventExpander(new ConnectorEventExpander() {
            @Override
            public JSONObject getDataToExpand(String category, JSONObject data) {
                synchronized (logged) {
                    logged.add(data);
                }
                return null;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        resetSdk();
    }

    @Test
    public void crossPromotionAdReachesTheAppAndTheServer() throws Exception {
        Object ad = new Object();
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(ad, Advertising.AdType.INTERSTITIAL, "promo-slot");
        DralatecTraceback.getInstance().onCrossPromotionAdClicked(ad, Advertising.AdType.INTERSTITIAL, "promo-slot");
        DralatecTraceback.getInstance().onCrossPromotionAdClosed(ad, Advertising.AdType.INTERSTITIAL, "promo-slot");

        assertEquals(listOf("displayed promo-slot INTERSTITIAL", "closed promo-slot INTERSTITIAL"), told);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loggedCount() == 3;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                for (TracebackServer.Request r : server.getRequests("POST")) {
                    n += count(r.body, "promo-slot");
                }
                return n >= 3;
            }
        });
    }

    @Test
    public void repeatedDisplaysAreCountedOnce() throws Exception {
        Object banner = new Object();
        Object interstitial = new Object();
        Advertising.AdType bannerType = Advertising.AdType.BANNER;
        Advertising.AdType fullScreen = Advertising.AdType.INTERSTITIAL;

        // a banner shown again within 250 ms is the same display; later it is a new one
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(banner, bannerType, "b");
        advance(100);
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(banner, bannerType, "b");
        assertEquals(1, told.size());
        advance(400);
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(banner, bannerType, "b");
        assertEquals(2, told.size());

        // a full-screen ad counts once until it is closed
        told.clear();
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(interstitial, fullScreen, "i");
        advance(5000);
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(interstitial, fullScreen, "i");
        DralatecTraceback.getInstance().onCrossPromotionAdClosed(interstitial, fullScreen, "i");
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(interstitial, fullScreen, "i");
        assertEquals(listOf("displayed i INTERSTITIAL", "closed i INTERSTITIAL", "displayed i INTERSTITIAL"), told);
    }

    @Test
    public void clicksAreCountedPerAd() throws Exception {
        Object ad = new Object();
        String clickCountKey = hiddenText(756, 7, '\u6046');
        DralatecTraceback.getInstance().onCrossPromotionAdDisplayed(ad, Advertising.AdType.REWARDED_VIDEO, "r");
        DralatecTraceback.getInstance().onCrossPromotionAdClicked(ad, Advertising.AdType.REWARDED_VIDEO, "r");
        DralatecTraceback.getInstance().onCrossPromotionAdClicked(ad, Advertising.AdType.REWARDED_VIDEO, "r");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loggedCount() == 3;
            }
        });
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
        adEvents.onAdViewed(data);
        assertTrue(data.optBoolean(JsonKeys.PROCESSED));
        final ExpiringCache cache = (ExpiringCache) field(adEvents, "adInfoStore");
        final KeevaStore storage = (KeevaStore) field(cache, "storage");
        JSONObject kept = new JSONObject(storage.getPlain(ExpiringCache.prefixKey("com.example.advertised")));
        assertEquals(shownAt + 30L * 24 * 3600 * 1000, kept.getLong(ExpiringCache.decryptString((char) 0, 59, 9)));

        // a kept entry older than 30 days is dropped; one whose app got installed is handed out and dropped
        cache.saveEntry("com.example.old", shownAt - 31L * 24 * 3600 * 1000, new JSONObject());
        cache.saveEntry("com.example.other", shownAt, new JSONObject());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.advertised";
        installed.firstInstallTime = shownAt + 1000;
        shadowOf(app.getPackageManager()).installPackage(installed);
        final List<Map<String, JSONObject>> loads = new ArrayList<Map<String, JSONObject>>();
        cache.loadAll(new ExpiringCache.LoadListener() {
            @Override
            public void onLoaded(Map<String, JSONObject> input) {
                synchronized (loads) {
                    loads.add(input);
                }
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage.getPlain(ExpiringCache.prefixKey("com.example.advertised")) == null
                        && storage.getPlain(ExpiringCache.prefixKey("com.example.old")) == null;
            }
        });
        assertEquals(1, loads.size());
        assertTrue(storage.getPlain(ExpiringCache.prefixKey("com.example.other")) != null);

        // an installed advertiser is flagged instead of kept
        JSONObject again = new JSONObject(data.toString());
        again.remove(JsonKeys.PROCESSED);
        adEvents.onAdViewed(again);
        assertFalse(again.has(JsonKeys.PROCESSED));
        assertTrue(again.optBoolean(hiddenText(455, 9, '\u9dd7')));
    }

    @Test
    public void advertiserFallsBackToTheLinkHost() throws Exception {
        JSONObject data = new JSONObject()
                .put(JsonKeys.AD_ID, "ad-2")
                .put(JsonKeys.AD_TYPE, Advertising.AdType.BANNER.getValue())
                .put(JsonKeys.LINK, "https://ads.example.com/landing?x=1");
        adEvents.onAdShown(data);
        assertEquals("ads.example.com", data.getString(JsonKeys.ADVERTISER_ID));
        assertEquals(Advertising.AdvertiserIdType.DOMAIN.getValue(), data.getInt(JsonKeys.ADVERTISER_ID_TYPE));
    }

    // ---- helpers

    private int loggedCount() {
        synchronized (logged) {
            return logged.size();
        }
    }

    private static List<String> listOf(String... items) {
        return new ArrayList<String>(java.util.Arrays.asList(items));
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** AdEventManager's placeholder for a hidden string at that place of its table. */
    private static String hiddenText(int offset, int length, char key) throws Exception {
        Method m = AdEventManager.class.getDeclaredMethod("decodeString", char.class, int.class, int.class);
        m.setAccessible(true);
        return ((String) m.invoke(null, key, offset, length)).intern();
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void resetSdk() throws Exception {
        String[][] singletons = {
                {"com.dralatec.traceback.attribution.TracebackCore", "instance"},
                {"com.dralatec.traceback.attribution.ActivityTracker", "instance"},
                {"com.dralatec.traceback.attribution.LocalBroadcaster", "instance"},
                {"com.dralatec.traceback.attribution.DataLogger", "instance"},
                {"com.dralatec.traceback.attribution.SessionInitializer", "instance"},
                {"com.dralatec.traceback.attribution.ServiceInitializer", "instance"},
        };
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
