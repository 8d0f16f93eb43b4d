/*
 * Gives the MoPub integrations their shared helpers, on top of the ads connector they extend. The
 * helpers build ad definitions keyed by activity or view class, build event data from detected
 * events and MoPub ad responses, and turn tracking URLs into click data. They also fetch a
 * response's assets on the connector thread. Static helpers only read their arguments. The
 * instance helpers use the connector's agent to copy JSON and the event keys that
 * AbstractAdsConnector defines.
 */
package com.dralatec.traceback.integrations.mopub;

import android.net.Uri;
import android.text.TextUtils;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.JsonResultListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.attribution.AbstractAdsConnector;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MoPub integrations are ads connectors ({@link AbstractAdsConnector}); this class only adds
 * the helpers they share for MoPub's ad responses and for the events they send.
 */
abstract class BaseIntegration extends AbstractAdsConnector {

    // Keys of the ad event data that the SDK's AdEventManager reads.
    static final String EVENT_KEY_AD_TYPE = "ad_type";
    static final String EVENT_KEY_PLACEMENT = "placement";
    static final String EVENT_KEY_ASSETS = "extras";

    // Keys of the data taken from MoPub's ad response.
    static final String EVENT_KEY_NETWORK_TYPE = "network_type";
    static final String EVENT_KEY_TRACKING_URLS = "tracking_urls";

    // Keys of an ad definition that the SDK's ad detection reads (see buildActivityKey).
    static final String CONFIG_KEY_CLASS = "class_name";
    static final String CONFIG_KEY_NAME = "name";
    static final String CONFIG_KEY_TRACK_WEB_VIEWS = "track_web_views";

    BaseIntegration(DralatecConnector connector) {
        super(connector);
    }

    // Takes down what setupListeners set up.
    public abstract void destroy();

    // The argument of a local event at the given index, or null.
    static Object getParam(int index, Object[] params) {
        // An index past the end, or a null array, yields null instead of throwing; for example,
        // index 2 of a two-element array gives null.
        return params != null && index < params.length ? params[index] : null;
    }

    // The definition of an ad by the class of its activity or view, for the integration of the given id.
    static JSONObject buildActivityKey(String activityClassName, String integrationId) {
        JSONObject config = new JSONObject();
        try {
            config.put(CONFIG_KEY_CLASS, activityClassName);
            config.put(CONFIG_KEY_NAME, integrationId);
        } catch (JSONException ignored) {
        }
        return config;
    }

    // The data of an ad event: the detected event's data, the ad's type, its ad unit id and its assets.
    final JSONObject buildEventData(JSONObject eventData, Advertising.AdType adType, String adUnitId, JSONObject assets) {
        // The copy keeps the caller's event data unchanged when the ad keys are added.
        JSONObject data = getAgent().copyJSONObject(eventData);
        try {
            if (adType != null) {
                // A null ad type leaves the key out, as putOpt does below for a null ad unit id.
                data.put(EVENT_KEY_AD_TYPE, adType.getValue());
            }
            data.putOpt(EVENT_KEY_PLACEMENT, adUnitId);
            if (assets != null) {
                data.put(EVENT_KEY_ASSETS, getAgent().copyJSONObject(assets));
            }
        } catch (JSONException ignored) {
        }
        return data;
    }

    // Hands the listener, on the connector thread, the assets MoPub's ad response gives; nothing
    // when there is no response.
    final void fetchAdData(final AdResponse response, final JsonResultListener listener) {
        // With no response the listener is never called, so anything waiting on it, such as an
        // AdDataListener's callback, never runs.
        if (response == null) {
            return;
        }
        runOnConnectorThread(new SafeRunnable() {
            @Override
            public void safeRun() throws JSONException {
                JSONObject assets = new JSONObject();
                // Only the network type is put in the assets; a null network type leaves the
                // listener an empty object.
                assets.putOpt(EVENT_KEY_NETWORK_TYPE, response.getNetworkType());
                listener.onResult(assets);
            }
        });
    }

    // The URLs of MoPub's ad response.
    static JSONObject buildResponseData(AdResponse response) {
        JSONObject data = new JSONObject();
        JSONArray urls = new JSONArray();
        // extractClickTrackers yields at most one URL, so the array holds zero or one entry.
        for (String url : extractClickTrackers(response)) {
            urls.put(url);
        }
        try {
            data.put(EVENT_KEY_TRACKING_URLS, urls);
        } catch (JSONException ignored) {
        }
        return data;
    }

    // The click tracking URLs of MoPub's ad response.
    static Iterable<String> extractClickTrackers(AdResponse response) {
        String url = response != null ? response.getClickTrackingUrl() : null;
        // A null response, a null URL or an empty URL all give an empty list; otherwise the list
        // holds just the one URL.
        return TextUtils.isEmpty(url) ? Arrays.<String>asList() : Arrays.asList(url);
    }

    // The web address a tracking URL leads to (the first web address among its query values), or null.
    static String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as a mailto address have no query to read, so they give null.
        if (!uri.isHierarchical()) {
            return null;
        }
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (value != null && (value.startsWith("http://") || value.startsWith("https://"))) {
                return value;
            }
        }
        return null;
    }

    // The data of a click: where it leads and the URL it starts at.
    final JSONObject buildClickData(String destinationUrl, String sourceUrl) {
        JSONObject data = new JSONObject();
        try {
            // putOpt drops null values, so a click with neither URL gives an empty object.
            data.putOpt(EVENT_KEY_DESTINATION_URL, destinationUrl);
            data.putOpt(EVENT_KEY_SOURCE_URL, sourceUrl);
        } catch (JSONException ignored) {
        }
        return data;
    }

    // The click data an event already carries: its URLs and advertiser.
    final JSONObject buildFallbackData(JSONObject eventData) {
        JSONObject data = new JSONObject();
        for (String key : new String[]{EVENT_KEY_DESTINATION_URL, EVENT_KEY_FINAL_URL, EVENT_KEY_SOURCE_URL,
                EVENT_KEY_ADVERTISER_ID, EVENT_KEY_ADVERTISER_ID_TYPE, EVENT_KEY_ADVERTISER_ID_SOURCE}) {
            try {
                // Keys missing from the event are left out, because opt gives null and putOpt
                // skips null values.
                data.putOpt(key, eventData.opt(key));
            } catch (JSONException ignored) {
            }
        }
        return data;
    }

    final String parseDestinationUrl(JSONObject data) {
        // A missing key gives null rather than an empty string, which is what callers test for.
        return data.optString(EVENT_KEY_DESTINATION_URL, null);
    }

    // The click data of an ad's tracking URL: where its click URL leads (or the URL itself, without one).
    final JSONObject getUrlExtras(String url, String clickUrl) {
        // The click URL wins when present. getUrlExtras(u, null) resolves u and records u as the
        // source, while getUrlExtras(u, c) does the same with c and ignores u.
        String source = clickUrl != null ? clickUrl : url;
        return buildClickData(resolveUrl(source), source);
    }
}
