/*
 * Tracks one MoPub ad at a time through display, impression, click, video completion and close,
 * and reports each step through the inherited sendEvent with a payload built from the ad's JSON,
 * its type, ad unit id and assets. trackAdDisplayed resets per-ad state and hands a runnable to
 * the subclass's showAd. checkAndRecord caches ad details whenever they arrive, and the
 * extra-impression event is sent once per display by whichever of the two runs second, since it
 * needs both cachedAd and readyToTrack. Clicks come through handleClick or the local broadcast
 * receiver set up by registerClickReceiver, and handleClose sends the close event, clears click
 * state and unregisters that receiver. Static helpers read MoPub internals by reflection to find
 * ad reports, VAST configs and the broadcast receiver map.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.EventForwardingBroadcastReceiver;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.ResponseBodyInterstitial;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.MraidController;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the ad type, how an ad is shown and whether it is still on screen; the event
 * flow is shared.
 */
abstract class MopubAdTracker extends BaseIntegration implements IActivityAdListener {

    /**
     * Set together with receiver in registerClickReceiver and cleared together in handleClose, so
     * unregistering uses the same LocalBroadcastManager instance that registered.
     */
    private Context context = null;
    private BroadcastReceiver receiver = null;

    /**
     * Latest copy of the ad's details; filled by checkAndRecord or the static cache helpers and
     * combined into display, click, video and close payloads.
     */
    JSONObject cachedAd = null;
    /**
     * Guards the extra-impression event so it goes out at most once between two trackAdDisplayed
     * calls.
     */
    private boolean impressionSent = false;
    /**
     * Stays false until the display runnable has sent the displayed event, so checkAndRecord only
     * caches before then.
     */
    private boolean readyToTrack = false;
    /**
     * Snapshot of the display payload, reused as the base of the video-completed event and cleared
     * on close.
     */
    JSONObject clickData = null;
    JSONObject extraData = null;
    /**
     * Included in every event payload; cleared on close but, unlike cachedAd, not reset on
     * display.
     */
    String adUnitId = null;
    String clickThroughUrl = null;
    JSONObject finalData = null;
    JSONObject assets = null;

    MopubAdTracker(DralatecConnector agent) {
        super(agent);
    }

    abstract Advertising.AdType getAdType();

    interface ReportCallback {
        void onReport(AdReport adReport);
    }

    /**
     * Resets the per-ad fields before showing, so details cached for the previous ad cannot be
     * attached to this one; adUnitId, clickData and clickThroughUrl are left as they are.
     */
    final void trackAdDisplayed(final JSONObject extraData, Activity activity) {
        cachedAd = null;
        impressionSent = false;
        readyToTrack = false;
        this.finalData = null;
        assets = null;
        MopubAdTracker tracker = this;

        // Nothing below runs until the subclass's showAd invokes the runnable, and checkAndRecord
        // may run in the meantime.
        showAd(activity, new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (tracker.cachedAd != null) {
                    tracker.getAgent().copyJSONEntries(tracker.cachedAd, extraData, true);
                }
                // Taken after cached details were combined in, so later video events carry them
                // too.
                tracker.clickData = tracker.getAgent().copyJSONObject(extraData, true);
                tracker.getAgent().copyJSONEntries(extraData, tracker.extraData);
                // The displayed event is sent before readyToTrack is set, so any impression event
                // always follows it.
                tracker.sendEvent(tracker.EVENT_AD_DISPLAYED, tracker.buildEventData(extraData, tracker.getAdType(), tracker.adUnitId, tracker.assets));
                tracker.readyToTrack = true;
                // Covers details that arrived before display; if none arrived yet, checkAndRecord
                // sends the impression later instead.
                if (tracker.cachedAd != null && !tracker.impressionSent) {
                    tracker.impressionSent = true;
                    tracker.sendEvent(tracker.EVENT_IMP_EXTRA, tracker.buildEventData(tracker.getAgent().copyJSONObject(tracker.cachedAd), tracker.getAdType(), tracker.adUnitId, tracker.assets));
                }
            }
        });
    }

    /**
     * Implementations must run showFlow, or neither the displayed nor the impression event from
     * the display path is sent.
     */
    abstract void showAd(Activity activity, Runnable showFlow);

    /**
     * Payloads carrying ad details are only recorded; otherwise a non-empty URL from finalData is
     * loaded into the web view, wrapped between two fixed strings.
     */
    final void loadTrackingUrl(final JSONObject extraData, final WebView webView) {
        if (checkAndRecord(extraData)) {
            return;
        }
        if (finalData != null) {
            // optString yields an empty string for a missing key, so the isEmpty check also covers
            // an absent entry.
            String url = finalData.optString(decode('\0', 9, 0).intern());
            if (!TextUtils.isEmpty(url)) {
                // WebView methods must be called on the UI thread, hence the post.
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        webView.loadUrl(LinkDecoder.decode(60052338, (byte) -119, (short) 0, -809130131, -26).intern()
                                + url
                                + LinkDecoder.decode(60052376, (byte) -120, (short) 0, -809130198, -26).intern());
                    }
                });
            }
        }
    }

    /**
     * Reports a click only when the web view itself registered one and the click URL does not
     * start with any of the five excluded prefixes.
     */
    final void handleClick(final JSONObject extraData, WebView view, final WebViewClientWrapper webViewClientWrapper) {
        if (wasWebViewClicked(view, webViewClientWrapper)) {
            // A missing URL gives an empty string, which skips the prefix test and is still
            // reported as a click.
            String clickUrl = extraData.optString(EVENT_KEY_CLICK_URL);
            // Clicks on these URL prefixes are not reported here
            if (!TextUtils.isEmpty(clickUrl)
                    && (clickUrl.startsWith(decode('\0', 13, 44).intern())
                    || clickUrl.startsWith(decode('\0', 22, 57).intern())
                    || clickUrl.startsWith(decode('\u2c41', 32, 79).intern())
                    || clickUrl.startsWith(decode('\0', 18, 111).intern())
                    || clickUrl.startsWith(decode('\u50c9', 16, 129).intern()))) {
                return;
            }
            trackClick(extraData);
        }
    }

    /**
     * Returns true when any of the five detail keys is present, so callers know the payload was ad
     * details rather than a plain event.
     */
    final boolean checkAndRecord(JSONObject extraData) {
        if (!extraData.has(EVENT_KEY_SOURCE_URL)
                && !extraData.has(EVENT_KEY_FINAL_URL)
                && !extraData.has(EVENT_KEY_DESTINATION_URL)
                && !extraData.has(EVENT_KEY_ADVERTISER_ID)
                && !extraData.has(EVENT_KEY_EMPTY)) {
            return false;
        }
        // Overwrites any earlier cached details, so the newest arrival wins.
        cachedAd = getAgent().copyJSONObject(extraData, true);
        // Example: details before display only cache and return true; details after display, with
        // no impression yet, send it here from the incoming payload.
        if (!impressionSent && readyToTrack) {
            impressionSent = true;
            sendEvent(EVENT_IMP_EXTRA, buildEventData(extraData, getAdType(), adUnitId, assets));
        }
        return true;
    }

    /**
     * The ClickTracker receiver stays registered until handleClose finds the ad inactive.
     */
    final void registerClickReceiver(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(decode('\0', 35, 9).intern());
        receiver = new ClickTracker(this);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Left overridable; the base version attaches cached details when present and sends the
     * clicked event.
     */
    void trackClick(final JSONObject extraData) {
        if (cachedAd != null) {
            getAgent().copyJSONEntries(extraData, cachedAd);
        }
        sendEvent(EVENT_AD_CLICKED, buildEventData(extraData, getAdType(), adUnitId, assets));
    }

    /**
     * MRAID-style views, picked out by a fragment of their class name, are asked through the
     * MraidBridge held in the wrapped client; BaseHtmlWebView instances answer directly; any other
     * view counts as not clicked.
     */
    private boolean wasWebViewClicked(WebView webView, WebViewClientWrapper webViewClientWrapper) {
        WebViewClient webViewClient;
        try {
            if (webView.getClass().getName().contains(decode('\u7017', 5, 145).intern())) {
                webViewClient = webViewClientWrapper.getWrappedWebViewClient();
                return TBMraidBridge.isClicked((MraidBridge) getAgent().getFirstFieldOfType(webViewClient, MraidBridge.class).get(webViewClient));
            }
            if (!(webView instanceof BaseHtmlWebView)) {
                return false;
            }
            return ((BaseHtmlWebView) webView).wasClicked();
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\ueb87', 36, 150).intern(),
                    decode('\0', 40, 186).intern() + e.getLocalizedMessage(),
                    decode('\ufea7', 5, 226).intern(), e);
            return false;
        }
    }

    /**
     * Built from the clickData snapshot rather than a fresh payload; failures are reported instead
     * of propagated.
     */
    final void trackVideoCompleted() {
        try {
            JSONObject joExtra = getAgent().copyJSONObject(clickData);
            if (cachedAd != null) {
                getAgent().copyJSONEntries(joExtra, cachedAd);
            }
            sendEvent(EVENT_VIDEO_COMPLETED, buildEventData(joExtra, getAdType(), adUnitId, assets));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\ueb87', 36, 150).intern(), decode('\0', 35, 231).intern(),
                    decode('\ufea7', 5, 226).intern(), e);
        }
    }

    /**
     * handleClose acts only when this returns false.
     */
    abstract boolean isAdActive(Activity activity);

    /**
     * When the ad is still active nothing happens, so a close from an unrelated activity leaves
     * all state in place.
     */
    void handleClose(JSONObject extraData, Activity activity) {
        if (!isAdActive(activity)) {
            if (cachedAd != null) {
                getAgent().copyJSONEntries(extraData, cachedAd);
            }
            sendEvent(EVENT_AD_CLOSED, buildEventData(extraData, getAdType(), adUnitId, assets));
            this.adUnitId = null;
            this.clickThroughUrl = null;
            this.clickData = null;
            // receiver is null when registerClickReceiver was never called, and it is nulled after
            // unregistering so a second close cannot unregister twice.
            if (receiver != null) {
                LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
                this.context = null;
                this.receiver = null;
            }
        }
    }

    @Override
    public void onAdDisplayed(JSONObject eventData, Activity activity) {
        trackAdDisplayed(eventData, activity);
    }

    /**
     * Intentionally empty: clicks are reported through handleClick and the broadcast receiver.
     */
    @Override
    public void onAdClicked(JSONObject eventData, Activity activity) {
    }

    @Override
    public void onAdClosed(JSONObject eventData, Activity activity) {
        handleClose(eventData, activity);
    }

    /**
     * Walks activity to MraidController to AdReport to AdResponse through the first field of each
     * type, then lets AdDataListener run onReportReady once fetchAdData finishes.
     */
    final void fetchAdReport(MraidActivity activity, final Runnable onReportReady) {
        try {
            Field controllerField = getAgent().getFirstFieldOfType(activity.getClass(), MraidController.class, false);
            controllerField.setAccessible(true);
            MraidController mraidController = (MraidController) controllerField.get(activity);
            Field adReportField = getAgent().getFirstFieldOfType(MraidController.class, AdReport.class);
            adReportField.setAccessible(true);
            AdReport adReport = (AdReport) adReportField.get(mraidController);
            Field adResponseField = getAgent().getFirstFieldOfType(adReport, AdResponse.class);
            adResponseField.setAccessible(true);
            AdResponse adResponse = (AdResponse) adResponseField.get(adReport);
            fetchAdData(adResponse, new AdDataListener(this, adResponse, onReportReady));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\ueb87', 36, 150).intern(),
                    decode('\u4d7a', 43, 266).intern() + e.getLocalizedMessage(),
                    decode('\ufea7', 5, 226).intern(), e);
            // Runs the continuation on failure as well, so the caller's flow never stalls.
            onReportReady.run();
        }
    }

    /**
     * Yields the click-through URL first, then each tracker's first String field in impression,
     * absolute and complete order; isSameVastConfig compares these lists in order.
     */
    private List<String> collectTrackers(com.mopub.mobileads.VastVideoConfig config) {
        List<VastTracker> theGreatList = new ArrayList<VastTracker>();
        if (config.getImpressionTrackers() != null) {
            theGreatList.addAll(config.getImpressionTrackers());
        }
        if (config.getAbsoluteTrackers() != null) {
            theGreatList.addAll(config.getAbsoluteTrackers());
        }
        if (config.getCompleteTrackers() != null) {
            theGreatList.addAll(config.getCompleteTrackers());
        }
        List<String> asVastTrackers = new ArrayList<String>();
        if (config.getClickThroughUrl() != null) {
            asVastTrackers.add(config.getClickThroughUrl());
        }
        for (VastTracker tracker : theGreatList) {
            try {
                Field trackerField = getAgent().getFirstFieldOfType(VastTracker.class, String.class);
                asVastTrackers.add((String) trackerField.get(tracker));
            } catch (Exception e) {
                getAgent().sendErrorForIntegration(decode('\ueb87', 36, 150).intern(), decode('\u0adc', 29, 318).intern(),
                        getConnector().getConnectorDisplayName(), e);
            }
        }
        return asVastTrackers;
    }

    /**
     * Scans the HashMap fields of LocalBroadcastManager and returns the first whose first type
     * argument is BroadcastReceiver; returns null when none matches or reflection fails.
     */
    final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> findReceiverMap() {
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            FieldDefinition field = getAgent().createFieldDefBuilder().setTypeToFind(HashMap.class).build();
            for (Field item : getAgent().getFields(LocalBroadcastManager.class, field)) {
                if (!(item.getGenericType() instanceof ParameterizedType)) {
                    continue;
                }
                Type[] arguments = ((ParameterizedType) item.getGenericType()).getActualTypeArguments();
                if (arguments.length > 0 && arguments[0].equals(BroadcastReceiver.class)) {
                    return (HashMap<BroadcastReceiver, ArrayList<IntentFilter>>) item.get(localBroadcastManager);
                }
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\ueb87', 36, 150).intern(), decode('\ue64f', 21, 347).intern(),
                    getConnector().getConnectorDisplayName(), e);
        }
        return null;
    }

    /**
     * Tries a second extras key when the first holds nothing, and returns null unless the value
     * found is a VastVideoConfig.
     */
    static VastVideoConfig getVastConfig(Activity activity) {
        VastVideoConfig config = null;
        Object item = activity.getIntent().getExtras().getSerializable(decode('\u608f', 17, 388).intern());
        if (item == null) {
            item = activity.getIntent().getExtras().getSerializable(decode('\u14a1', 24, 405).intern());
        }
        if (item instanceof com.mopub.mobileads.VastVideoConfig) {
            config = (VastVideoConfig) item;
        }
        return config;
    }

    /**
     * Keeps details cached earlier and builds new ones only when none exist.
     */
    static void cacheAdDataIfAbsent(MopubAdTracker tracker, String firstValue, String secondValue) {
        if (tracker.cachedAd == null) {
            tracker.cachedAd = tracker.buildClickData(firstValue, secondValue);
        }
    }

    /**
     * Replaces any cached details with an object holding just the destination URL; an empty or
     * null URL leaves the cache untouched.
     */
    static void cacheDestinationUrl(MopubAdTracker tracker, String destinationUrl) {
        if (!TextUtils.isEmpty(destinationUrl)) {
            JSONObject object = new JSONObject();
            try {
                object.put(tracker.EVENT_KEY_DESTINATION_URL, destinationUrl);
            } catch (JSONException e) {
                // ignored
            }
            tracker.cachedAd = object;
        }
    }

    /**
     * The array is passed as its JSON text, and UtilsResultCallback receives onDone to run
     * afterwards.
     */
    static void callUtilsFunction(MopubAdTracker tracker, JSONArray array, Runnable onDone) {
        tracker.callUtilsJsFunction(new UtilsResultCallback(tracker, onDone), decode('\ucff4', 20, 368).intern(), array.toString());
    }

    /**
     * Looks below the receiver for a field accepted by VastConfigChecker and
     * InterstitialFieldFilter, then reads the AdReport held by that ResponseBodyInterstitial; null
     * if either step finds nothing.
     */
    static AdReport findAdReport(MopubAdTracker tracker, EventForwardingBroadcastReceiver receiver, VastVideoConfig config) {
        ObjectField objectField = tracker.getAgent()
                .getObjectField(receiver, new VastConfigChecker(tracker, config), new InterstitialFieldFilter(tracker),
                        Arrays.asList(new String[]{decode('\ue696', 9, 309).intern()}), 5);
        if (objectField != null) {
            ResponseBodyInterstitial value = (ResponseBodyInterstitial) objectField.getValue();
            if (value != null) {
                return (AdReport) tracker.getObject(ResponseBodyInterstitial.class, value,
                        tracker.getAgent().createFieldDefBuilder().setTypeToFind(AdReport.class).build());
            }
        }
        return null;
    }

    /**
     * The callback gets the report on the connector's thread through ReportSender.
     */
    static void deliverReport(MopubAdTracker tracker, AdReport report, ReportCallback callback) {
        tracker.runOnConnectorThread(new ReportSender(tracker, callback, report));
    }

    /**
     * Superclasses are searched as well, since the config field may be declared above the runtime
     * class.
     */
    static VastVideoConfig findVastConfig(MopubAdTracker tracker, ResponseBodyInterstitial interstitial) {
        if (interstitial == null) {
            return null;
        }
        FieldDefinition definition = tracker.getAgent().createFieldDefBuilder().setTypeToFind(VastVideoConfig.class)
                .searchInSuperclass(true).build();
        return (VastVideoConfig) tracker.getObject(interstitial.getClass(), interstitial, definition);
    }

    /**
     * Two configs match only with equal DSP creative ids and identical ordered tracker lists.
     */
    static boolean isSameVastConfig(MopubAdTracker tracker, VastVideoConfig config, VastVideoConfig otherConfig) {
        if (!config.getDspCreativeId().equals(otherConfig.getDspCreativeId())) {
            return false;
        }
        return tracker.collectTrackers(config).equals(tracker.collectTrackers(otherConfig));
    }

    // Looks for the marker and matches the text from 10 chars before it up to 1000 chars after it
    static String extractValueNearMarker(String content) {
        String marker = decode('\0', 13, 429).intern();
        if (content.contains(marker)) {
            int index = content.indexOf(marker);
            int end;
            // Example: length 500 with the marker at 480 gives end 500 and start 470, so the
            // window spans 470 to 500.
            if (content.length() < index + 1000) {
                end = content.length();
            } else {
                end = index + 1000;
            }
            // A marker within 10 chars of the start gives a window starting at 0.
            index = Math.max(0, index - 10);
            String part = content.substring(index, end);
            Matcher matcher = Pattern.compile(decode('\u033d', 36, 442).intern()).matcher(part);
            // matches requires the whole window to fit the pattern, not just part of it, and group
            // 1 is returned.
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private static long xorKey = 44085759454771583L;

    // Decodes a string stored in encodedChars
    static String decode(char key, int length, int offset) {
        // Each char is the table entry at offset plus i, XORed with i times xorKey and with key,
        // then cut to 16 bits.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * xorKey ^ key);
        }
        return new String(chars);
    }

    /**
     * offset plus length must stay within this table; the highest call, offset 442 with length 36,
     * ends exactly at 478.
     */
    private static char[] encodedChars = new char[478];
    static {
        for (int i = 0; i < encodedChars.length; i++) {
            encodedChars[i] = (char) i;
        }
    }

    // Decodes the parts of the URL loaded in loadTrackingUrl
    private static final class LinkDecoder {
        private static short[] shortTable;
        private static byte[] byteTable = new byte[101];
        static {
            for (int i = 0; i < byteTable.length; i++) {
                byteTable[i] = (byte) i;
            }
        }
        private static int charBase = 809130237;
        private static int lengthBase = 25;
        private static int tableOffset = -60052338;

        /**
         * A length of -1, from lengthOffset plus lengthBase, means the length is read from the
         * table; the first char comes from charBase plus charOffset, and each later char adds the
         * shifted, masked table entry to the previous char while walking the table backwards.
         */
        static String decode(int index, byte mask, short shift, int charOffset, int lengthOffset) {
            StringBuilder builder = new StringBuilder();
            // Both callers pass -26, and with lengthBase 25 this gives -1, so both take the
            // table-length path at positions 0 and 38.
            int count = lengthOffset + lengthBase;
            boolean countFromTable = count == -1;
            if (countFromTable) {
                if (byteTable != null) {
                    count = (byte) (byteTable[tableOffset + index] + lengthBase);
                } else {
                    count = (short) (shortTable[tableOffset + index] + lengthBase);
                }
            }
            if (count > 0) {
                int position = index + count - 2 + tableOffset + (countFromTable ? 1 : 0);
                char c = (char) (charBase + charOffset);
                builder.append(c);
                for (int i = 1; i < count; i++) {
                    if (byteTable != null) {
                        c = (char) (((byte) (byteTable[position] + shift) ^ mask) + c);
                    } else {
                        c = (char) (((short) (shortTable[position] + shift) ^ mask) + c);
                    }
                    position--;
                    builder.append(c);
                }
            }
            return builder.toString();
        }
    }
}
