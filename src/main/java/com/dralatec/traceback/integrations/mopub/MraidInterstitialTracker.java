/*
 * Tracks MoPub interstitials in MraidActivity through two handlers set up in setupListeners. An
 * activity handler keyed by MraidActivity drives showAd and isAdActive. A web view handler,
 * limited to web views inside MraidActivity, sends their displays, clicks and custom events to the
 * base tracker's URL, click and record helpers. destroy removes both handlers.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.mopub.mobileads.MraidActivity;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.ViewAdListener;
import com.dralatec.traceback.ViewFilter;
import com.dralatec.traceback.WebViewClientWrapper;

import org.json.JSONException;
import org.json.JSONObject;

// Tracks MoPub's full-screen interstitials shown in MraidActivity: the activity's display and close,
// and the clicks and content its web views report.
final class MraidInterstitialTracker extends MopubAdTracker {

    // Told what the interstitial's web views do; set up by setupListeners, which runs in the
    // base constructor (so this field has no initializer).
    IViewAdListener webViewListener;

    MraidInterstitialTracker(DralatecConnector connector) {
        super(connector);
    }

    @Override
    public void setupListeners() {
        // The definition is named by this tracker's class, and this tracker is the handler told of
        // MraidActivity.
        setupActivityAdHandler(buildActivityKey(MraidActivity.class.getName(), getClass().getName()), this);
        webViewListener = new ViewAdListener() {
            @Override
            public void onAdDisplayed(JSONObject eventData, View view, Activity activity) {
                // The casts to WebView rely on the view handler being set up for the WebView class
                // below.
                loadTrackingUrl(eventData, (WebView) view);
            }

            @Override
            public void onAdClicked(JSONObject eventData, View view, Object clickTag, Activity activity) {
                // A click tag that is not a WebViewClientWrapper is passed on as null.
                handleClick(eventData, (WebView) view,
                        clickTag instanceof WebViewClientWrapper ? (WebViewClientWrapper) clickTag : null);
            }

            @Override
            public void onCustomEvent(JSONObject eventData, View view, Activity activity) {
                checkAndRecord(eventData);
            }
        };
        JSONObject webViews = buildActivityKey(WebView.class.getName(), getClass().getName());
        try {
            // The flag is put on the WebView definition only; the MraidActivity definition carries
            // no such key.
            webViews.put(CONFIG_KEY_TRACK_WEB_VIEWS, true);
        } catch (JSONException ignored) {
        }
        setupViewAdsHandler(webViews, webViewListener, new ViewFilter() {
            @Override
            public boolean shouldKeep(View view) {
                // Web views in any other activity are dropped, so web views elsewhere in the app
                // report nothing here.
                return view.getContext() instanceof MraidActivity;
            }
        });
    }

    @Override
    public void register() {
    }

    @Override
    public void destroy() {
        // Clears both kinds of handler that setupListeners set up.
        clearActivityAdHandlers();
        clearViewAdsHandlers();
    }

    @Override
    Advertising.AdType getAdType() {
        return Advertising.AdType.INTERSTITIAL;
    }

    @Override
    void showAd(Activity activity, Runnable showFlow) {
        // The click receiver is registered before the report is fetched, and showFlow is handed on
        // to fetchAdReport.
        registerClickReceiver(activity);
        // The cast holds because the activity handler is keyed by MraidActivity only.
        fetchAdReport((MraidActivity) activity, showFlow);
    }

    @Override
    boolean isAdActive(Activity activity) {
        // The ad counts as active until its activity starts finishing.
        return !activity.isFinishing();
    }
}
