/*
 * Tests the hooks that let the SDK watch ads without taking the app's own callbacks away. A
 * WebViewAdListener session attaches to WebViews and turns URL loads, JavaScript messages and
 * console messages into IAdListener calls. The recorder stores these calls as names and event
 * data. ListenerInjector wraps the touch and click listeners of a view, and the media listeners of
 * a VideoView, so the SDK's listener runs first and the app's listener still runs after it. It
 * also offers reflection helpers for finding fields and checking visibility. Each test gets a
 * fresh, set-up Activity to host its views.
 */
package com.dralatec.traceback.attribution;

import static com.dralatec.traceback.SdkHarness.idle;
import static com.dralatec.traceback.SdkHarness.jsEvent;
import static com.dralatec.traceback.SdkHarness.postJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.VideoView;

import com.dralatec.traceback.IAdListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenersTest {

    /**
     * calls and data grow together, so data.get(i) is the event data of the callback named at
     * calls.get(i).
     */
    private final List<String> calls = new ArrayList<String>();
    private final List<JSONObject> data = new ArrayList<JSONObject>();
    private Activity activity;

    @Before
    public void setUp() {
        // A set-up activity gives the views a context and a window to lay out in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A WebView ad session as an integration's ViewAdHandler creates one. */
    static final class Session extends WebViewAdListener<String> {
        @Override
        String createAdData(WebView webView) {
            return "ad";
        }
    }

    /**
     * Every callback records only its name and event data and ignores the view and properties.
     */
    private IAdListener<WebView, String> recorder() {
        return new IAdListener<WebView, String>() {
            private void record(String name, JSONObject eventData) {
                calls.add(name);
                data.add(eventData);
            }

            @Override
            public void onAdDisplayed(JSONObject eventData, WebView ad, String properties) {
                record("displayed", eventData);
            }

            @Override
            public void onAdDisplayedExtra(JSONObject eventData, WebView ad, String properties) {
                record("displayedExtra", eventData);
            }

            @Override
            public void onAdClickedFromJs(JSONObject eventData, WebView ad, Object extra, String properties) {
                record("clickedFromJs", eventData);
            }

            @Override
            public void onAdClicked(JSONObject eventData, WebView ad, Object extra, String properties) {
                record("clicked", eventData);
            }

            @Override
            public void onAdClosed(JSONObject eventData, WebView ad, String properties) {
                record("closed", eventData);
            }

            @Override
            public void onViewAttached(JSONObject eventData, WebView ad, String properties) {
                record("attached", eventData);
            }

            @Override
            public void onWebChromeClientEvent(JSONObject eventData, WebView ad, Object extra, String properties) {
                record("chrome", eventData);
            }

            @Override
            public void onCustomEvent(JSONObject eventData, WebView ad, String properties) {
                record("custom", eventData);
            }
        };
    }

    /**
     * The page URL "placement" set here comes back as JsonKeys.ID in click data; the whitelist and
     * the last initialize flag decide which URL loads count as clicks.
     */
    private WebView trackedWebView(List<String> whitelist, boolean useWhitelist) {
        WebView webView = new WebView(activity);
        Session session = new Session();
        session.setListener(recorder());
        session.initialize("name", "id", whitelist, false, false, useWhitelist);
        session.setPageUrl("placement");
        session.addWebView(webView);
        return webView;
    }

    @Test
    public void urlClicksCountOnlyForWhitelistedPrefixes() throws Exception {
        WebView webView = trackedWebView(Arrays.asList("https://click.", "market://"), true);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "https://other.example.com/");
        client.shouldOverrideUrlLoading(webView, "market://details?id=app");
        assertEquals(Arrays.asList("clicked"), calls);
        assertEquals("market://details?id=app", data.get(0).getString(JsonKeys.CLICK_URL));
        assertEquals("placement", data.get(0).getString(JsonKeys.ID));

        // an empty whitelist lets every URL count, and so does a session without the whitelist switch
        calls.clear();
        // Here the empty whitelist makes any URL count even with the whitelist switch on.
        WebView open = trackedWebView(Collections.<String>emptyList(), true);
        shadowOf(open).getWebViewClient().shouldOverrideUrlLoading(open, "https://any.example.com/");
        WebView off = trackedWebView(Arrays.asList("https://click."), false);
        shadowOf(off).getWebViewClient().shouldOverrideUrlLoading(off, "https://other.example.com/");
        assertEquals(Arrays.asList("clicked", "clicked"), calls);
    }

    @Test
    public void clearingTheTrackersDetachesEveryWebViewOfTheSession() throws Exception {
        // With an empty whitelist and the switch on, every URL load would count, so the empty
        // calls list below can only come from clearTrackers.
        Session session = new Session();
        session.setListener(recorder());
        session.initialize("name", "id", Collections.<String>emptyList(), false, false, true);
        WebView first = new WebView(activity);
        WebView second = new WebView(activity);
        session.addWebViews(Arrays.asList(first, second));
        session.clearTrackers();
        shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, "https://a.example.com/");
        shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, "https://b.example.com/");
        assertTrue(calls.isEmpty());
    }

    @Test
    public void jsMessagesAreRoutedByEventName() throws Exception {
        // A null whitelist with the switch off counts every URL, so the filtering checked here is
        // by message alone.
        WebView webView = trackedWebView(null, false);
        // Each message is an event name, '?' and the URL-encoded JSON "{}"; as the expected calls
        // show, these three names give displayed, clickedFromJs and custom, in that order.
        postJs(webView, jsEvent(6) + "?%7B%7D");
        postJs(webView, jsEvent(12) + "?%7B%7D");
        postJs(webView, jsEvent(18) + "?%7B%7D");
        // view re-check, JS error report, unknown event and a message without '?': nothing reported
        postJs(webView, jsEvent(0) + "?");
        postJs(webView, jsEvent(24) + "?%7B%7D");
        postJs(webView, "unknown?%7B%7D");
        postJs(webView, "no-separator");
        // A console message from the page reaches the listener as a chrome event whose message
        // text is nested under CHROME_EVENT.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "page", 1, ConsoleMessage.MessageLevel.LOG));

        assertEquals(Arrays.asList("displayed", "clickedFromJs", "custom", "chrome"), calls);
        // This WebView is never added to a layout, and the displayed data reports IS_ATTACHED as
        // false.
        assertFalse(data.get(0).getBoolean(JsonKeys.IS_ATTACHED));
        assertEquals("hello", data.get(3).getJSONObject(JsonKeys.CHROME_EVENT).getString(JsonKeys.MESSAGE));
    }

    @Test
    public void injectedTouchAndClickListenersStillCallTheAppsListener() {
        Button button = new Button(activity);
        // The app's listeners are set first, so the injector has existing listeners to wrap.
        button.setOnTouchListener((v, event) -> {
            calls.add("app touch");
            return true;
        });
        button.setOnClickListener(v -> calls.add("app click"));
        // The SDK's touch listener returns false, but the dispatch below must still return true,
        // which is the app listener's result.
        ListenerInjector.addTouchListener(button, (v, event) -> {
            calls.add("sdk touch");
            return false;
        });
        // The SDK's click listener throws, yet the app's click must still run, so the injector's
        // wrapper cannot let the failure stop the chain.
        ListenerInjector.addClickListener(button, v -> {
            calls.add("sdk click");
            throw new IllegalStateException("sdk failure");
        });
        // a second injection wraps no wrapper
        ListenerInjector.addTouchListener(button, (v, event) -> {
            calls.add("second sdk touch");
            return false;
        });
        ListenerInjector.addClickListener(button, v -> calls.add("second sdk click"));

        long now = SystemClock.uptimeMillis();
        // Only the first touch listener and click listener of each kind appear in the expected
        // list below, so the second injections have no effect.
        assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        button.performClick();

        assertEquals(Arrays.asList("sdk touch", "app touch", "sdk click", "app click"), calls);
    }

    @Test
    public void hookedVideoViewListenersStillCallTheAppsListener() throws Exception {
        // VideoView keeps its listeners in private fields, so the app's listeners are placed there
        // by reflection, as setting them through the API would do.
        VideoView videoView = new VideoView(activity);
        Field completion = VideoView.class.getDeclaredField("mOnCompletionListener");
        Field prepared = VideoView.class.getDeclaredField("mOnPreparedListener");
        completion.setAccessible(true);
        prepared.setAccessible(true);
        completion.set(videoView, (MediaPlayer.OnCompletionListener) mp -> calls.add("app completion"));
        prepared.set(videoView, (MediaPlayer.OnPreparedListener) mp -> calls.add("app prepared"));

        ListenerInjector injector = new ListenerInjector();
        // Each hook replaces the stored listener with a chained one that calls the SDK listener
        // and then the app's; calling the fields below runs these chains, with a null MediaPlayer.
        injector.hookCompletionListener(VideoView.class, videoView, mp -> calls.add("sdk completion"));
        injector.hookPreparedListener(videoView, mp -> calls.add("sdk prepared"));
        ((MediaPlayer.OnCompletionListener) completion.get(videoView)).onCompletion(null);
        ((MediaPlayer.OnPreparedListener) prepared.get(videoView)).onPrepared(null);

        assertTrue(completion.get(videoView) instanceof ChainedCompletionListener);
        assertEquals(Arrays.asList("sdk completion", "app completion", "sdk prepared", "app prepared"), calls);
    }

    @Test
    public void reflectionHelpersFindFieldsAndVisibility() throws Exception {
        Button button = new Button(activity);
        // Setting the button as content and idling lets layout run, so it has an area on screen.
        activity.setContentView(button);
        idle();
        ListenerInjector injector = new ListenerInjector();
        assertTrue(injector.isVisibleOnScreen(button));
        // a view never laid out has no area on screen
        assertFalse(injector.isVisibleOnScreen(new Button(activity)));

        // superclasses are searched only when the builder says so
        assertEquals(null, injector.findFieldByDefinition(Button.class,
                ListenerInjector.createBuilder().setTypeToFind(CharSequence.class).build()));
        // With searchInSuperclass the CharSequence field is found in a class Button extends, and
        // the assertion below checks that.
        Field found = injector.findFieldByDefinition(Button.class,
                ListenerInjector.createBuilder().setTypeToFind(CharSequence.class).searchInSuperclass(true).build());
        assertTrue(found.getDeclaringClass() != Button.class && found.getDeclaringClass().isAssignableFrom(Button.class));
        // findStringValue matches string field values against a regular expression: "x" fails
        // "pl.*" and "placement" matches, so its value is returned.
        assertEquals("placement", ListenerInjector.findStringValue(new Object() {
            private final String other = "x";
            private final String value = "placement";
        }, "pl.*"));
    }
}
