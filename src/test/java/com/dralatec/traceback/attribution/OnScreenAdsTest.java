/*
 * Tests ad detection for three kinds of ad through a connector built the way an integration builds
 * one: activities, views shown in their own window, and views inside a layout. TestConnector reads
 * its JSON ad definitions from static fields, so each test sets the ones it needs before
 * connector() builds it. Its agent is a dynamic proxy that hands out an AdEventManager, a
 * main-thread handler and JSON copies. Displays and closes that are found reach the manager's
 * AdListener and are recorded in seen. Clicks are read from the manager's private click counts.
 * setUp resets the tracker singletons and clears the static fields, so no test sees state left by
 * another.
 */
package com.dralatec.traceback.attribution;

import static com.dralatec.traceback.SdkHarness.field;
import static com.dralatec.traceback.SdkHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SdkHarness;
import com.dralatec.traceback.ViewAdListener;
import com.dralatec.traceback.ViewFilter;
import com.dralatec.traceback.WebViewClientWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnScreenAdsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> seen = new ArrayList<String>();
    /**
     * Set by agent(), so clicks() can only be used after connector() has run.
     */
    private AdEventManager adEventManager;

    /** Stand-in ad views and ad activity, found by their class names. */
    public static class TestAdView extends FrameLayout {
        public TestAdView(Context context) {
            super(context);
        }
    }

    public static class TestWindowAdView extends FrameLayout {
        public TestWindowAdView(Context context) {
            super(context);
        }
    }

    public static class TestAdActivity extends Activity {
    }

    /** A connector as an integration writes one: its ad definitions are set up in setupListeners. */
    static final class TestConnector extends AbstractAdsConnector {
        /**
         * These are static so a test can set them before the connector is constructed;
         * setupListeners reads them then.
         */
        static JSONObject activityAd;
        static JSONObject windowAd;
        static JSONObject viewAd;
        static IViewAdListener viewAdListener;
        static ViewFilter viewFilter;
        static List<String> localEvents;

        TestConnector(DralatecConnector connector) {
            super(connector);
        }

        @Override
        public void setupListeners() {
            // Null definitions are skipped, so each test sets up only the ad kind it has defined.
            if (activityAd != null) {
                setupActivityListener(activityAd);
            }
            if (windowAd != null) {
                setupWindowViewListener(windowAd);
            }
            if (viewAd != null) {
                setupViewAdsHandler(viewAd, viewAdListener, viewFilter);
            }
        }

        @Override
        public void register() {
            // The same recording receiver is registered for both app events, each adding its own
            // event name, in the order the events arrive.
            for (final String event : new String[]{EVENT_APP_TO_FOREGROUND, EVENT_APP_TO_BACKGROUND}) {
                registerForEvent(event, new LocalEvent() {
                    @Override
                    public void onEvent(JSONObject data, Object... args) {
                        localEvents.add(event);
                    }
                });
            }
        }
    }

    static final class TestDralatecConnector extends DralatecConnector {
        TestDralatecConnector(Context context, IAgent agent) {
            super(context, agent);
        }

        /**
         * Left empty so building the connector does no work beyond what AbstractAdsConnector does.
         */
        @Override
        public void initialize() {
        }

        @Override public String getConnectorName() { return "test"; }

        @Override public String getConnectorDisplayName() { return "Test"; }

        @Override public String getConnectorVersion() { return "1.0"; }

        @Override public String getSdkVersion() { return "1.0"; }

        @Override public String getMinSdkVersion() { return "1.0"; }

        @Override public String getMaxSdkVersion() { return "9.0"; }

        @Override public String getMinAgentVersion() { return "1.0"; }
    }

    @Before
    public void setUp() throws Exception {
        // The trackers are singletons, so their state is reset by class name before each test and
        // ActivityTracker is initialized again for the application.
        SdkHarness.resetSingletons("ActivityTracker", "TouchTracker", "ViewWatcher", "WindowAdRegistry");
        ActivityTracker.getInstance().initialize(app, null);
        TestConnector.activityAd = null;
        TestConnector.windowAd = null;
        TestConnector.viewAd = null;
        TestConnector.viewAdListener = null;
        TestConnector.viewFilter = null;
        // A new list per test, since register adds the events received to whatever list is here.
        TestConnector.localEvents = new ArrayList<String>();
    }

    // The agent's part the connector uses: the ad event manager, the connector thread (here the
    // main thread) and JSON copies.
    private IAgent agent() {
        // Connector work is posted to the main looper, so idle() in the tests runs it before
        // anything is checked.
        final Handler handler = new Handler(Looper.getMainLooper());
        adEventManager = new AdEventManager(app, handler, null, null);
        adEventManager.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String placement, Advertising.AdType type) {
                seen.add("displayed");
            }

            @Override
            public void adClosed(String placement, Advertising.AdType type) {
                seen.add("closed");
            }
        });
        // Only four agent methods get answers; any other method returns false when its return type
        // is boolean, because a proxy returning null for a primitive boolean would throw, and null
        // otherwise.
        return (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class[]{IAgent.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAdEventSender":
                            return adEventManager;
                        case "getConnectorHandler":
                            return handler;
                        case "newAdEventData":
                            // Returns its second argument unchanged, so the event data a listener
                            // builds is the data that is sent.
                            return args[1];
                        case "copyJSONObject":
                            // Copies by serializing and parsing again, so the copy shares no state
                            // with the original; null stays null.
                            return args[0] == null ? null : new JSONObject(args[0].toString());
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }

    private TestConnector connector() {
        TestConnector connector = new TestConnector(new TestDralatecConnector(app, agent()));
        // Registration is posted to the connector handler, so idling runs it before the test
        // builds any activity or view.
        idle();
        return connector;
    }

    private int clicks() throws Exception {
        // Reads a private map of the manager, and a missing entry counts as 0 clicks.
        Integer count = ((Map<String, Integer>) field(adEventManager, "clickCounts")).get("");
        return count == null ? 0 : count;
    }

    private static JSONObject adDefinition(Class adClass) throws Exception {
        // The definition names the ad by its class, so only instances of exactly that class are
        // treated as the ad.
        return new JSONObject().put(AdDefinition.KEY_CLASS_NAME, adClass.getName()).put(AdDefinition.KEY_NAME, "ad");
    }

    @Test
    public void appGoingToForegroundAndBackgroundIsSeenAndReachesConnectors() throws Exception {
        final List<String> events = new ArrayList<String>();
        // The listener is added before any activity starts, so it sees the first foreground
        // change.
        ActivityTracker.getInstance().addListener(new ActivityListener() {
            @Override
            public void onAppReturnedToForeground(Activity activity) {
                events.add("foreground");
            }

            @Override
            public void onAppSentToBackground(Activity activity) {
                events.add("background");
            }
        });
        connector();

        // The first activity to start brings the app to the foreground and becomes the current
        // activity.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ActivityTracker.getInstance().isAppInForeground());
        assertSame(controller.get(), ActivityTracker.getInstance().getCurrentActivity());
        // a second activity on top is no new foreground
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // the activity whose class name the foreground check skips comes and goes
        String excludedName = SdkHarness.hiddenText(ActivityTracker.ActivityTrackerApi14.class, "decodeString",
                '\u3371', 185, 43);
        Robolectric.buildActivity(Activity.class, new Intent().setComponent(
                new ComponentName(app.getPackageName(), excludedName))).setup().pause().stop();
        // The app goes to the background only when its last counted activity stops, so exactly one
        // background event is expected after both stops.
        controller.pause().stop();
        second.pause().stop();
        idle();

        assertEquals(Arrays.asList("foreground", "background"), events);
        assertFalse(ActivityTracker.getInstance().isAppInForeground());
        // The connector's receivers got the same two changes, in the same order, as local events.
        assertEquals(Arrays.asList(LocalEventConsts.EVENT_APP_TO_FOREGROUND, LocalEventConsts.EVENT_APP_TO_BACKGROUND),
                TestConnector.localEvents);
    }

    @Test
    public void touchOnActivityIsRecordedAsTheLastTouch() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        idle();

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0);
        // The touch goes to the window's decor view, where the tracker's overlay records its
        // coordinates as the last touch.
        activity.getWindow().getDecorView().dispatchTouchEvent(down);

        ValueRecord touch = TouchTracker.getInstance().getLastTouch();
        assertEquals(100, touch.getX());
        assertEquals(200, touch.getY());

        // the overlay is attached once per window
        int children = ((FrameLayout) activity.getWindow().getDecorView()).getChildCount();
        // A second attach on the same decor view must leave the child count unchanged, so the
        // overlay is not added twice.
        TouchTracker.attachOverlay(TouchTracker.getInstance(), (FrameLayout) activity.getWindow().getDecorView(), null);
        assertEquals(children, ((FrameLayout) activity.getWindow().getDecorView()).getChildCount());
    }

    @Test
    public void activityAdIsDisplayedClickedAndClosed() throws Exception {
        TestConnector.activityAd = adDefinition(TestAdActivity.class);
        connector();

        // Starting the activity whose class matches the definition is the ad's display.
        ActivityController<TestAdActivity> controller = Robolectric.buildActivity(TestAdActivity.class).setup();
        idle();
        assertEquals(Arrays.asList("displayed"), seen);
        // leaving the app from the ad is its click
        controller.pause().stop();
        idle();
        assertEquals(1, clicks());
        // Destroying the ad activity is what reports the close.
        controller.destroy();
        idle();
        assertEquals(Arrays.asList("displayed", "closed"), seen);
    }

    @Test
    public void windowAdIsDisplayedClickedAndClosed() throws Exception {
        TestConnector.windowAd = adDefinition(TestWindowAdView.class);
        connector();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> appClicks = new ArrayList<String>();
        // The app's own click listener must keep working after the SDK hooks the ad view.
        TestWindowAdView adView = new TestWindowAdView(activity);
        adView.setOnClickListener(v -> appClicks.add("app"));

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(adView);
        // Showing the dialog puts the ad view in a window of its own, where the window ad listener
        // finds it and reports the display.
        dialog.show();
        idle();
        assertEquals(Arrays.asList("displayed"), seen);

        // One click is counted by the SDK, and the app's listener still runs exactly once.
        adView.performClick();
        idle();
        assertEquals(1, clicks());
        assertEquals(Arrays.asList("app"), appClicks);

        // Dismissing the dialog takes the window away and reports the close.
        dialog.dismiss();
        idle();
        assertEquals(Arrays.asList("displayed", "closed"), seen);
    }

    // The integration's listener sends its events through sendEvent under the connector event names.
    private IViewAdListener sendingListener(final List<TestConnector> holder) {
        // The connector does not exist yet when the listener is made, so it reads the connector
        // from holder, which is filled before any event can arrive.
        return new ViewAdListener() {
            @Override
            public void onAdDisplayed(JSONObject eventData, View view, Activity activity) {
                holder.get(0).sendEvent(LocalEventConsts.EVENT_AD_DISPLAYED, eventData);
            }

            @Override
            public void onAdClicked(JSONObject eventData, View view, Object extra, Activity activity) {
                holder.get(0).sendEvent(LocalEventConsts.EVENT_AD_CLICKED, eventData);
            }

            @Override
            public void onAdClosed(JSONObject eventData, View view, Activity activity) {
                holder.get(0).sendEvent(LocalEventConsts.EVENT_AD_CLOSED, eventData);
            }
        };
    }

    @Test
    public void webViewAdIsDisplayedClickedByUrlAndClosed() throws Exception {
        List<TestConnector> holder = new ArrayList<TestConnector>();
        TestConnector.viewAd = adDefinition(TestAdView.class)
                .put(AdDefinition.KEY_TRACK_WEB_VIEWS, true)
                .put(AdDefinition.KEY_WHITELIST, new JSONArray().put("https://click."));
        TestConnector.viewAdListener = sendingListener(holder);
        holder.add(connector());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        TestAdView adView = new TestAdView(activity);
        WebView webView = new WebView(activity);
        WebViewClient appClient = new WebViewClient();
        webView.setWebViewClient(appClient);
        adView.addView(webView);
        content.addView(adView);
        activity.setContentView(content);
        // Laying out the content attaches the ad view, which reports its display through
        // sendEvent.
        idle();
        assertEquals(Arrays.asList("displayed"), seen);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The SDK wraps the client the app had set instead of replacing it, so the app's client
        // still gets the calls.
        assertSame(appClient, ((WebViewClientWrapper) client).getWrappedWebViewClient());
        client.shouldOverrideUrlLoading(webView, "https://click.example.com/ad");
        idle();
        assertEquals(1, clicks());
        // This URL does not start with the whitelisted prefix, so the click count stays at 1.
        client.shouldOverrideUrlLoading(webView, "https://other.example.com/page");
        idle();
        assertEquals(1, clicks());

        // Taking the ad view out of the layout reports the close.
        content.removeView(adView);
        idle();
        assertEquals(Arrays.asList("displayed", "closed"), seen);
    }

    @Test
    public void viewFilterKeepsOnlyTheViewsItAccepts() throws Exception {
        final List<View> displayed = new ArrayList<View>();
        TestConnector.viewAd = adDefinition(TestAdView.class);
        TestConnector.viewAdListener = new ViewAdListener() {
            @Override
            public void onAdDisplayed(JSONObject eventData, View view, Activity activity) {
                displayed.add(view);
            }
        };
        // The filter accepts only views tagged "keep".
        TestConnector.viewFilter = view -> "keep".equals(view.getTag());
        connector();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        TestAdView kept = new TestAdView(activity);
        kept.setTag("keep");
        content.addView(kept);
        // This TestAdView is of the ad class but has no tag, so the filter rejects it.
        content.addView(new TestAdView(activity));
        // a view of another class is no ad
        content.addView(new FrameLayout(activity));
        activity.setContentView(content);
        idle();

        assertEquals(Arrays.asList((View) kept), displayed);
    }
}
