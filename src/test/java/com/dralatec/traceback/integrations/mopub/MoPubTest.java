package com.dralatec.traceback.integrations.mopub;

import static com.dralatec.traceback.LocalEventConsts.EVENT_INTG_AD_CLICKED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_INTG_AD_CLOSED;
import static com.dralatec.traceback.LocalEventConsts.EVENT_INTG_AD_DISPLAYED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.dralatec.stub.TracebackServer;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.LocalEvent;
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
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.TBNativeAdViewHelper;
import com.mopub.network.AdResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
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
    private static final String CLICK_TRACKER = "http://127.0.0.1/m/aclk?id=7&r=https%3A%2F%2Fadvertiser.example%2Fapp";

    private TracebackServer server;
    private Application app;
    private TracebackMoPub connector;

    @Before
    public void setUp() throws Exception {
        resetSdk();
        server = new TracebackServer().start();
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("com.dralatec.traceback.ENDPOINT", server.getBaseUrl());
        Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        DralatecTraceback.getInstance().initialize(app, "app-key");
        IAgent agent = null;
        for (int i = 0; i < 500 && agent == null; i++) {
            pump();
            agent = findAgent();
        }
        assertNotNull("the SDK's agent", agent);
        connector = new TracebackMoPub(app, agent);
        agent.getConnectorHandler().post(new Runnable() {
            @Override
            public void run() {
                connector.initialize();
            }
        });
        for (int i = 0; i < 500 && connector.integrations.size() < 5; i++) {
            pump();
        }
        // the integrations' ad definitions are set up on the main thread
        for (int i = 0; i < 10; i++) {
            pump();
        }
    }

    @After
    public void tearDown() throws Exception {
        connector.shutdown();
        server.stop();
        resetSdk();
    }

    @Test
    public void bannerDisplayAndConfirmedClickReachTheServer() throws Exception {
        MoPubAdTracker banner = integration(MoPubAdTracker.class);
        HtmlBannerWebView webView = new HtmlBannerWebView(app, new ViewGestureDetector(new AdAlertGestureListener(
                new AdReport(new AdResponse("banner-unit", "html", CLICK_TRACKER, "<html></html>")))));

        fire(banner, EVENT_INTG_AD_DISPLAYED, probe("banner-shown"), webView);
        String shown = awaitPost("banner-shown");
        assertTrue(shown.contains("banner-unit"));
        assertTrue(shown.contains("advertiser.example"));

        // A click MoPub did not see is not reported; a confirmed one is.
        fire(banner, EVENT_INTG_AD_CLICKED, probe("banner-unconfirmed"), webView);
        webView.onUserClick();
        fire(banner, EVENT_INTG_AD_CLICKED, probe("banner-clicked"), webView);
        assertTrue(awaitPost("banner-clicked").contains("banner-unit"));
        assertFalse(posted("banner-unconfirmed"));
    }

    @Test
    public void interstitialDisplayConfirmedClickAndCloseReachTheServer() throws Exception {
        MraidActivity.sPendingController = new MraidController(
                new AdReport(new AdResponse("interstitial-unit", "mraid", CLICK_TRACKER, "<html></html>")));
        ActivityController<MraidActivity> controller = Robolectric.buildActivity(MraidActivity.class).setup();
        assertTrue(awaitPost("interstitial-unit").contains("advertiser.example"));

        server.clearRequests();
        BaseHtmlWebView webView = new BaseHtmlWebView(controller.get(), null);
        controller.get().setContentView(webView);
        pump();
        webView.performClick();
        pump();
        webView.onUserClick();
        webView.performClick();
        awaitPost("interstitial-unit");
        pump();
        assertEquals("one click event", 1, countPosted("interstitial-unit"));

        server.clearRequests();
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
        Intent intent = new Intent(app, MraidVideoPlayerActivity.class);
        // under the extra's name as the SDK has it (a placeholder: the name is a hidden string)
        intent.putExtra(MopubAdTracker.decode('\u608f', 17, 388), config);
        Activity activity = Robolectric.buildActivity(MraidVideoPlayerActivity.class, intent).setup().get();
        awaitPost("com.mopub.mobileads.MraidVideoPlayerActivity");

        server.clearRequests();
        VideoView videoView = (VideoView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        Field completion = VideoView.class.getDeclaredField("mOnCompletionListener");
        completion.setAccessible(true);
        ((MediaPlayer.OnCompletionListener) completion.get(videoView)).onCompletion(null);
        awaitPost("com.mopub.mobileads.MraidVideoPlayerActivity");
    }

    @Test
    public void vastConfigsMatchOnCreativeAndTrackers() throws Exception {
        VastVideoTracker tracker = integration(VastVideoTracker.class);
        VastVideoConfig config = vastConfig("creative-1", "http://t/imp");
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
        new NativeClickHandler().setOnClickListener(adView, baseAd);

        fire(integration, EVENT_INTG_AD_DISPLAYED, probe("native-seen"), adView);
        pump();
        baseAd.notifyAdImpressed();
        String shown = awaitPost("native-unit");
        assertTrue(shown.contains("advertiser.example"));
        server.clearRequests();
        adView.performClick();
        awaitPost("native-unit");
    }

    @Test
    public void legacyNativeAdViewHelperBindingIsTracked() throws Exception {
        StaticNativeAd baseAd = new StaticNativeAd();
        baseAd.addImpressionTracker("http://127.0.0.1/imp?id=3");
        NativeAd nativeAd = new NativeAd("http://127.0.0.1/m/imp?id=4", CLICK_TRACKER, "legacy-unit", baseAd,
                new MoPubStaticNativeAdRenderer());
        // MoPub's legacy helper binds the ad to its view in the map the SDK swapped at start.
        Method prepare = TBNativeAdViewHelper.ॱ().getDeclaredMethod("prepareNativeAd", View.class, NativeAd.class);
        prepare.setAccessible(true);
        prepare.invoke(null, new FrameLayout(app), nativeAd);
        pump();
        baseAd.notifyAdImpressed();
        awaitPost("legacy-unit");
    }

    @Test
    public void nativeViewFilterKeepsOnlyMoPubNativeAdViews() throws Exception {
        // The filter NativeAdIntegration set up with its view ad definition.
        Map<?, ?> viewAds = (Map<?, ?>) fieldNamed(fieldNamed(integration(NativeAdIntegration.class), "handlerManager"), "viewAds");
        ViewFilter filter = (ViewFilter) fieldOfType(fieldNamed(viewAds.values().iterator().next(), "options"), ViewFilter.class);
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
        return new JSONObject().put("probe", value).put("ad_hash", "hash-" + value.split("-")[0]);
    }

    private static VastVideoConfig vastConfig(String creativeId, String impressionUrl) {
        VastVideoConfig config = new VastVideoConfig();
        config.setDspCreativeId(creativeId);
        config.setClickThroughUrl("https://advertiser.example/video");
        config.setNetworkMediaFileUrl("http://127.0.0.1/video.mp4");
        config.getImpressionTrackers().add(new VastTracker(impressionUrl));
        return config;
    }

    private <T> T integration(Class<T> type) {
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
        Field field = AbstractAdsConnector.class.getDeclaredField("eventListeners");
        field.setAccessible(true);
        for (Map.Entry<String, LocalEvent> entry : ((Map<String, LocalEvent>) field.get(integration)).entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                entry.getValue().onEvent(data, args);
                pump();
                return;
            }
        }
        throw new AssertionError("no local event " + prefix);
    }

    private String awaitPost(String text) throws Exception {
        for (int i = 0; i < 500; i++) {
            pump();
            for (TracebackServer.Request request : server.getRequests("POST")) {
                if (request.body.contains(text)) {
                    return request.body;
                }
            }
        }
        throw new AssertionError("nothing posted with " + text + ": " + server.getRequests("POST"));
    }

    private int countPosted(String part) {
        int count = 0;
        for (TracebackServer.Request request : server.getRequests("POST")) {
            count += request.body.split(java.util.regex.Pattern.quote(part), -1).length - 1;
        }
        return count;
    }

    private boolean posted(String text) {
        for (TracebackServer.Request request : server.getRequests("POST")) {
            if (request.body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void pump() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    private static IAgent findAgent() throws Exception {
        Field instance = Class.forName("com.dralatec.traceback.attribution.TracebackCore").getDeclaredField("instance");
        instance.setAccessible(true);
        Object core = instance.get(null);
        Object manager = core == null ? null
                : fieldOfType(core, Class.forName("com.dralatec.traceback.attribution.ConnectorManager"));
        return manager == null ? null : (IAgent) fieldOfType(manager, IAgent.class);
    }

    private static Object fieldOfType(Object source, Class<?> type) throws Exception {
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

    private static Object fieldNamed(Object source, String name) throws Exception {
        for (Class<?> c = source.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(source);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        return null;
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
