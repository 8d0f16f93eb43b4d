/*
 * Drives MoPub's classes the ways an app shows ads and checks that the connector's reports reach
 * the server as POSTs whose bodies carry the ad unit, the advertiser host or a probe value. setUp
 * needs a fixed order: initialize the SDK, wait until its agent can be found by reflection, build
 * the connector on that agent and initialize it on the agent's connector handler, wait for five
 * integrations, then pump ten rounds. Each test takes its integration from connector.integrations,
 * and pump moves the main looper's clock while awaitPost waits for the post; tearDown shuts the
 * connector down.
 */
package com.dralatec.traceback.integrations.mopub;

import static com.dralatec.traceback.LocalEventConsts.EVENT_INTG_AD_CLICKED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_INTG_AD_DISPLAYED;
import static com.dralatec.traceback.SdkHarness.advance;
import static com.dralatec.traceback.SdkHarness.field;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.SdkHarness;
import com.dralatec.traceback.ViewFilter;
import com.dralatec.traceback.attribution.AbstractAdsConnector;
import com.mopub.common.AdReport;
import com.mopub.common.MoPubBrowser;
import com.mopub.mobileads.AdAlertGestureListener;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.EventForwardingBroadcastReceiver;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.ResponseBodyInterstitial;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mobileads.ViewGestureDetector;
import com.mopub.mraid.MraidController;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.MoPubCustomEventVideoNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.TBNativeAdViewHelper;
import com.mopub.network.AdResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

// The MoPub connector, created and initialized as the ConnectorManager does, with MoPub stand-ins
// on screen. Interstitials, VAST videos and the browser are found by the SDK's own activity and view
// ad definitions. Banners and native ads are defined with hidden keys and wait for local events that
// nothing in the SDK dispatches, so here their registered local events are delivered as the
// detection would, with a probe value in the event's data that must reach the stand-in server.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MoPubTest {
    // the waits move the main looper's clock on 50 ms a round, for at most 5 s
    private static final long PUMP_MILLIS = 50;
    private static final long WAIT_MILLIS = 5000;
    /**
     * The r parameter holds the URL-encoded advertiser address; the tests that assert the
     * advertiser host in a posted body expect the connector to have taken it out of this tracker.
     */
    private static final String CLICK_TRACKER = "http://127.0.0.1/m/aclk?id=7&r=https%3A%2F%2Fadvertiser.example%2Fapp";

    @Rule
    public final SdkHarness h = new SdkHarness();
    private final TracebackServer server = h.server;
    private final Application app = h.app;
    private TracebackMoPub connector;

    @Before
    public void setUp() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "app-key");
        // findAgent gives null until the core singleton, its connector manager and the agent in it
        // all exist, so the wait keeps polling it.
        waitFor("the SDK's agent", WAIT_MILLIS, PUMP_MILLIS, () -> findAgent() != null);
        IAgent agent = findAgent();
        connector = new TracebackMoPub(app, agent);
        // Posting runs initialize on the handler's looper rather than on the test thread; only the
        // wait below tells the test that it has run.
        agent.getConnectorHandler().post(new Runnable() {
            @Override
            public void run() {
                connector.initialize();
            }
        });
        waitFor("the integrations", WAIT_MILLIS, PUMP_MILLIS, () -> connector.integrations.size() >= 5);
        // the integrations' ad definitions are set up on the main thread
        for (int i = 0; i < 10; i++) {
            // Ten rounds move the main looper on by 10 × 50 = 500 in all.
            pump();
        }
    }

    @After
    public void tearDown() throws Exception {
        connector.shutdown();
    }

    @Test
    public void bannerDisplayAndConfirmedClickReachTheServer() throws Exception {
        MoPubAdTracker banner = integration(MoPubAdTracker.class);
        // The report built from the AdResponse carries the unit id and the click tracker, which
        // the display post below is checked for.
        HtmlBannerWebView webView = new HtmlBannerWebView(app, new ViewGestureDetector(new AdAlertGestureListener(
                new AdReport(new AdResponse("banner-unit", "html", CLICK_TRACKER, "<html></html>")))));

        // probe("banner-shown") gives data with probe banner-shown and ad_hash hash-banner; the
        // body checked is the post found for that probe text.
        fire(banner, EVENT_INTG_AD_DISPLAYED, probe("banner-shown"), webView);
        String shown = awaitPost("banner-shown");
        assertTrue(shown.contains("banner-unit"));
        assertTrue(shown.contains("advertiser.example"));

        // A click MoPub did not see is not reported; a confirmed one is.
        fire(banner, EVENT_INTG_AD_CLICKED, probe("banner-unconfirmed"), webView);
        // onUserClick falls between the two click events, so only the second is confirmed. The
        // unconfirmed probe is checked last, after the clicked post has arrived, which gives a
        // wrongly reported first click the same time to show up.
        webView.onUserClick();
        fire(banner, EVENT_INTG_AD_CLICKED, probe("banner-clicked"), webView);
        assertTrue(awaitPost("banner-clicked").contains("banner-unit"));
        assertTrue(h.postsWith("banner-unconfirmed").isEmpty());
    }

    @Test
    public void interstitialDisplayConfirmedClickAndCloseReachTheServer() throws Exception {
        MraidActivity.sPendingController = new MraidController(
                new AdReport(new AdResponse("interstitial-unit", "mraid", CLICK_TRACKER, "<html></html>")));
        // setup() takes the activity through create, start and resume and makes it visible; the
        // display post is found by the unit id and must carry the advertiser host.
        ActivityController<MraidActivity> controller = Robolectric.buildActivity(MraidActivity.class).setup();
        assertTrue(awaitPost("interstitial-unit").contains("advertiser.example"));

        // Cleared so that the count below holds only click posts.
        server.clearRequests();
        BaseHtmlWebView webView = new BaseHtmlWebView(controller.get(), null);
        controller.get().setContentView(webView);
        pump();
        // The first performClick comes before onUserClick and must not be reported; the second
        // follows it and is reported. The extra pump after the wait leaves room for a duplicate,
        // so a count of 1 rules out both a reported first click and a doubled second one.
        webView.performClick();
        pump();
        webView.onUserClick();
        webView.performClick();
        awaitPost("interstitial-unit");
        pump();
        assertEquals("one click event", 1, h.timesPosted("interstitial-unit"));

        server.clearRequests();
        // finish() followed by the rest of the lifecycle down to destroy is what the awaited close
        // post must come from.
        controller.get().finish();
        controller.pause().stop().destroy();
        awaitPost("interstitial-unit");
    }

    @Test
    public void vastVideoCompletionReachesTheServer() throws Exception {
        VastVideoConfig config = vastConfig("creative-1", "http://127.0.0.1/imp?adunit=vast-unit");
        AdReport report = new AdReport(new AdResponse("vast-unit", "vast", CLICK_TRACKER, ""));
        // MoPub registers the shown interstitial's receiver, and hands the config to the player.
        LocalBroadcastManager.getInstance(app).registerReceiver(new EventForwardingBroadcastReceiver(
                new ResponseBodyInterstitial(report, config)), new IntentFilter("show"));
        // The player activity gets the config as an extra; the posts awaited for it are found by
        // the activity's class name.
        Intent intent = new Intent(app, MraidVideoPlayerActivity.class);
        // under the extra's name as the SDK has it (a placeholder: the name is a hidden string)
        intent.putExtra(MopubAdTracker.decode('\u608f', 17, 388), config);
        Activity activity = Robolectric.buildActivity(MraidVideoPlayerActivity.class, intent).setup().get();
        awaitPost("com.mopub.mobileads.MraidVideoPlayerActivity");

        server.clearRequests();
        VideoView videoView = (VideoView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        // VideoView keeps its completion listener in the private mOnCompletionListener; calling it
        // with a null player ends playback without any media player being involved.
        Field completion = VideoView.class.getDeclaredField("mOnCompletionListener");
        completion.setAccessible(true);
        ((MediaPlayer.OnCompletionListener) completion.get(videoView)).onCompletion(null);
        awaitPost("com.mopub.mobileads.MraidVideoPlayerActivity");
    }

    @Test
    public void vastConfigsMatchOnCreativeAndTrackers() throws Exception {
        VastVideoTracker tracker = integration(VastVideoTracker.class);
        VastVideoConfig config = vastConfig("creative-1", "http://t/imp");
        // Equal creative ids and impression trackers match, while changing either one alone makes
        // isSameVastConfig false.
        assertTrue(MopubAdTracker.isSameVastConfig(tracker, config, vastConfig("creative-1", "http://t/imp")));
        assertFalse(MopubAdTracker.isSameVastConfig(tracker, config, vastConfig("creative-2", "http://t/imp")));
        assertFalse(MopubAdTracker.isSameVastConfig(tracker, config, vastConfig("creative-1", "http://t/other")));
    }

    @Test
    public void nativeAdImpressionAndClickReachTheServer() throws Exception {
        NativeAdIntegration integration = integration(NativeAdIntegration.class);
        StaticNativeAd baseAd = new StaticNativeAd();
        baseAd.addImpressionTracker("http://127.0.0.1/imp?id=1");
        new NativeAd("http://127.0.0.1/m/imp?id=2", CLICK_TRACKER, "native-unit", baseAd, new MoPubStaticNativeAdRenderer());
        FrameLayout adView = new FrameLayout(app);
        // The click handler sets its listener on adView, which adView.performClick below goes
        // through.
        new NativeClickHandler().setOnClickListener(adView, baseAd);

        fire(integration, EVENT_INTG_AD_DISPLAYED, probe("native-seen"), adView);
        pump();
        // The display event is delivered first and the impression is notified after it; the
        // awaited post carries the unit id and the advertiser host.
        baseAd.notifyAdImpressed();
        String shown = awaitPost("native-unit");
        assertTrue(shown.contains("advertiser.example"));
        // Cleared so that the post awaited after the click cannot be the impression post.
        server.clearRequests();
        adView.performClick();
        awaitPost("native-unit");
    }

    @Test
    public void nativeVideoAdImpressionReachesTheServer() throws Exception {
        NativeAdIntegration integration = integration(NativeAdIntegration.class);
        MoPubCustomEventVideoNative.MoPubVideoNativeAd baseAd = new MoPubCustomEventVideoNative.MoPubVideoNativeAd();
        baseAd.addImpressionTracker("http://127.0.0.1/imp?id=5");
        new NativeAd("http://127.0.0.1/m/imp?id=6", CLICK_TRACKER, "video-unit", baseAd, new MoPubVideoNativeAdRenderer());
        FrameLayout adView = new FrameLayout(app);
        baseAd.prepare(adView);

        fire(integration, EVENT_INTG_AD_DISPLAYED, probe("video-seen"), adView);
        pump();
        baseAd.notifyAdImpressed();
        awaitPost("video-unit");
    }

    @Test
    public void legacyNativeAdViewHelperBindingIsTracked() throws Exception {
        StaticNativeAd baseAd = new StaticNativeAd();
        baseAd.addImpressionTracker("http://127.0.0.1/imp?id=3");
        NativeAd nativeAd = new NativeAd("http://127.0.0.1/m/imp?id=4", CLICK_TRACKER, "legacy-unit", baseAd,
                new MoPubStaticNativeAdRenderer());
        // MoPub's legacy helper binds the ad to its view in the map the SDK swapped at start.
        Method prepare = TBNativeAdViewHelper.getNativeAdViewHelperClass().getDeclaredMethod("prepareNativeAd", View.class, NativeAd.class);
        prepare.setAccessible(true);
        prepare.invoke(null, new FrameLayout(app), nativeAd);
        // No display event is fired in this test, so the post must come from the helper's binding
        // together with the impression.
        pump();
        baseAd.notifyAdImpressed();
        awaitPost("legacy-unit");
    }

    @Test
    public void nativeViewFilterKeepsOnlyMoPubNativeAdViews() throws Exception {
        // The filter NativeAdIntegration set up with its view ad definition.
        Map<?, ?> viewAds = (Map<?, ?>) field(field(integration(NativeAdIntegration.class), "handlerManager"), "viewAds");
        // The filter is reached by field names: handlerManager, then viewAds, the first ad
        // definition in it, and the first ViewFilter among the fields of its options. Renaming any
        // of these breaks this test.
        ViewFilter filter = (ViewFilter) fieldOfType(field(viewAds.values().iterator().next(), "options"), ViewFilter.class);
        FrameLayout nativeView = new FrameLayout(app);
        new NativeClickHandler().setOnClickListener(nativeView, new StaticNativeAd());
        FrameLayout videoView = new FrameLayout(app);
        new MoPubCustomEventVideoNative.MoPubVideoNativeAd().prepare(videoView);
        MediaLayout mediaLayout = new MediaLayout(app);
        new MoPubCustomEventVideoNative.MoPubVideoNativeAd().prepare(mediaLayout);
        FrameLayout other = new FrameLayout(app);
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        View plainView = new View(app);
        new NativeClickHandler().setOnClickListener(plainView, new StaticNativeAd());

        // Kept: a FrameLayout with the native click handler's listener and a FrameLayout prepared
        // by a video native ad. Dropped: a MediaLayout even when prepared, a FrameLayout with any
        // other listener, and a plain View with the native click handler.
        assertTrue(filter.shouldKeep(nativeView));
        assertTrue(filter.shouldKeep(videoView));
        assertFalse(filter.shouldKeep(mediaLayout));
        assertFalse(filter.shouldKeep(other));
        assertFalse(filter.shouldKeep(plainView));
    }

    @Test
    public void browserDisplayAndCloseReachTheServer() throws Exception {
        ActivityController<MoPubBrowser> controller = Robolectric.buildActivity(MoPubBrowser.class).setup();
        awaitPost(MoPubBrowser.class.getName());
        server.clearRequests();
        controller.get().finish();
        controller.pause().stop().destroy();
        awaitPost(MoPubBrowser.class.getName());
    }

    // --- helpers ---

    private static JSONObject probe(String value) throws Exception {
        // The ad hash is hash- plus the text before the first dash, so probe("banner-shown") and
        // probe("banner-clicked") both give hash-banner and every event of one test shares one ad
        // hash.
        return new JSONObject().put("probe", value).put("ad_hash", "hash-" + value.split("-")[0]);
    }

    private static VastVideoConfig vastConfig(String creativeId, String impressionUrl) {
        VastVideoConfig config = new VastVideoConfig();
        config.setDspCreativeId(creativeId);
        config.setClickThroughUrl("https://advertiser.example/video");
        config.setNetworkMediaFileUrl("http://127.0.0.1/video.mp4");
        // Appended to the config's own impression tracker list, which isSameVastConfig is tested
        // on.
        config.getImpressionTrackers().add(new VastTracker(impressionUrl));
        return config;
    }

    private <T> T integration(Class<T> type) {
        // Returns the first integration of the type, in list order; an integration the connector
        // never started fails the test.
        for (BaseIntegration integration : connector.integrations) {
            if (type.isInstance(integration)) {
                return type.cast(integration);
            }
        }
        throw new AssertionError("not started: " + type);
    }

    // Delivers the local event the integration registered for, as the SDK's ad detection does.
    @SuppressWarnings("unchecked")
    private void fire(AbstractAdsConnector integration, String prefix, JSONObject data, Object... args) throws Exception {
        // The first listener whose key starts with the prefix gets the data and args; with several
        // matches the map's iteration order picks one. One pump follows so that the main looper
        // runs what the event posted.
        for (Map.Entry<String, LocalEvent> entry : ((Map<String, LocalEvent>) field(integration, "eventListeners")).entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().onEvent(data, args);
                pump();
                return;
            }
        }
        throw new AssertionError("no local event " + prefix);
    }

    private String awaitPost(String text) throws Exception {
        return h.awaitPost(text, WAIT_MILLIS, PUMP_MILLIS);
    }

    // One round: the main looper's clock moves on, then the background threads get a little time
    private static void pump() throws InterruptedException {
        // advance moves the looper clock without real time passing, so the 10 ms sleep gives the
        // background threads actual time to run.
        advance(PUMP_MILLIS);
        Thread.sleep(10);
    }

    private static IAgent findAgent() throws Exception {
        // Any step may not exist yet: a null instance or no ConnectorManager value gives null,
        // which setUp's wait keeps polling.
        Field instance = Class.forName("com.dralatec.traceback.attribution.TracebackCore").getDeclaredField("instance");
        instance.setAccessible(true);
        Object core = instance.get(null);
        Object manager = core == null ? null
                : fieldOfType(core, Class.forName("com.dralatec.traceback.attribution.ConnectorManager"));
        return manager == null ? null : (IAgent) fieldOfType(manager, IAgent.class);
    }

    private static Object fieldOfType(Object source, Class<?> type) throws Exception {
        // Walks the class and then each superclass and returns the first field value that is an
        // instance of type. Null values never match, and null comes back when nothing does.
        // getDeclaredFields has no set order, so with two matching fields in one class the pick is
        // arbitrary.
        for (Class<?> c = source.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(source);
                if (type.isInstance(value)) {
                    return value;
                }
            }
        }
        return null;
    }
}
