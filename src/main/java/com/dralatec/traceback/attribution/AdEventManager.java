/*
 * Turns ad lifecycle callbacks, each given as a JSONObject, into categorized events and queues
 * them on the supplied Handler for dispatchEvent. Before posting, each callback may add derived
 * fields: elapsed time since the last activity for full-screen types (anything but banner, native,
 * native HTML or external), an advertiser id with its type, a domain, and view or click counts.
 * Five maps keyed by ad id carry state between callbacks, so call order matters: onAdShown resets
 * the counters, onAdViewed and onAdClicked increment them, and onAdClosed clears the display time.
 * throttleRequest reloads the ExpiringCache at most once every ten seconds; postEvent and
 * foreground or background transitions trigger it.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * dispatchEvent is not declared here, so it comes from AdEventBase, which also receives the
 * tracker and session.
 */
public class AdEventManager extends AdEventBase {

    /**
     * Character table read by decodeString; it is filled once when the class loads.
     */
    private static char[] encodedStrings;
    /**
     * Multiplier that decodeString combines with each character's index.
     */
    private static long stringKey;

    static {
        // Runs at class load, so the table is ready before any instance method calls decodeString.
        initStrings();
    }

    private Handler handler;
    /**
     * Built from the context; throttleRequest reloads it and resolveAdvertiserId reads and writes
     * it.
     */
    private ExpiringCache adInfoStore;
    /**
     * Starts at 0, so the first throttleRequest always loads, because currentTimeMillis minus 0
     * exceeds 10000.
     */
    private long lastRequestTime;
    private static final long requestIntervalMs = TimeUnit.SECONDS.toMillis(10);
    /**
     * Baseline for every ELAPSED value; markActivity resets it, and so does onAdShown for
     * full-screen types.
     */
    private long lastActivityTime = System.currentTimeMillis();
    /**
     * Starts at 0, so the first onAdClosed always passes its 2000 ms gap check.
     */
    private long lastClosedTime = 0;
    /**
     * Ad ids come from optString with a "" default, so every event without an id shares the ""
     * entry in each of these maps.
     */
    private Map<String, Long> displayTimes = new HashMap<>();
    private Map<String, Integer> displayCounts = new HashMap<>();
    private Map<String, Long> lastTimestamps = new HashMap<>();
    private Map<String, Integer> clickCounts = new HashMap<>();
    private Map<String, Boolean> clickedFlags = new HashMap<>();

    private AdListener adListener;

    public AdEventManager(Context context, Handler handler, EventTracker tracker, final TrackingSession trackingSession) {
        super(tracker, trackingSession);
        this.handler = handler;
        adInfoStore = new ExpiringCache(context);
        // Both transitions only refresh the cache through throttleRequest, which is still limited
        // to one load per ten seconds.
        ActivityTracker.getInstance().addListener(new ActivityListener() {
            @Override
            public void onAppSentToBackground(Activity activity) {
                throttleRequest();
            }

            @Override
            public void onAppReturnedToForeground(Activity activity) {
                throttleRequest();
            }
        });
    }

    public final void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Later ELAPSED values are measured from this moment.
     */
    public final void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Treats a repeated show of an id that is already displayed as a duplicate, unless it is
     * forced. A duplicate only refreshes its display time. A new show resets the view and click
     * state, notifies the listener and posts a display event.
     */
    public final void onAdShown(JSONObject data) {
        String adId = data.optString(JsonKeys.AD_ID, "");
        boolean isSilent = data.optBoolean(JsonKeys.IS_FORCED);
        // The forced flag and any ELAPSED value are removed so they are not forwarded with this
        // event.
        data.remove(JsonKeys.IS_FORCED);
        data.remove(JsonKeys.ELAPSED);
        int adType = data.optInt(JsonKeys.AD_TYPE);
        // External ads get a suffix on their id, written back into data, so their map entries are
        // kept apart from entries under the plain id.
        boolean isSingleShot = (Advertising.AdType.fromInt(adType) == Advertising.AdType.EXTERNAL);
        if (isSingleShot) {
            adId += decodeString('\u40ab', 0, 4).intern();
            try {
                data.put(JsonKeys.AD_ID, adId);
            } catch (JSONException e) {
            }
        }
        Number now = TimeSource.getElapsedRealtime();
        // Full-screen repeats always count as duplicates; inline repeats count only within 250 ms.
        // For example, a banner shown at 1000 and again at 1200 is a duplicate (200 <= 250), but
        // at 1300 (300 > 250) it is treated as a new display.
        if (!isSilent && displayTimes.containsKey(adId)) {
            boolean setTime = false;
            if (Advertising.AdType.fromInt(adType) != Advertising.AdType.BANNER && Advertising.AdType.fromInt(adType) != Advertising.AdType.NATIVE && Advertising.AdType.fromInt(adType) != Advertising.AdType.NATIVE_HTML && Advertising.AdType.fromInt(adType) != Advertising.AdType.EXTERNAL) {
                setTime = true;
            } else if (now.longValue() - displayTimes.get(adId) <= 250L) {
                setTime = true;
            }
            if (setTime) {
                displayTimes.put(adId, now.longValue());
                return;
            }
        }
        // Zeroing these means the next onAdViewed counts from 1 and will not see a stale session
        // timestamp.
        displayCounts.put(adId, 0);
        lastTimestamps.put(adId, 0L);
        if (Advertising.AdType.fromInt(adType) != Advertising.AdType.BANNER
                && Advertising.AdType.fromInt(adType) != Advertising.AdType.NATIVE
                && Advertising.AdType.fromInt(adType) != Advertising.AdType.NATIVE_HTML
                && Advertising.AdType.fromInt(adType) != Advertising.AdType.EXTERNAL
        ) {
            // For full-screen ads the event's own timestamp becomes the ELAPSED baseline, and
            // click tracking restarts.
            lastActivityTime = data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis());
            clickCounts.put(adId, 0);
            clickedFlags.put(adId, false);
        }
        // Only the key's presence is checked, so any IS_SILENT value suppresses the listener and
        // the event, while the display time is still recorded.
        if (!data.has(JsonKeys.IS_SILENT)) {
            if (adListener != null) {
                adListener.adDisplayed(data.optString(JsonKeys.PLACEMENT), Advertising.AdType.fromInt(adType));
            }
            resolveAdvertiserFields(data);
            // This category matches the one onAdPrepared posts.
            postEvent(decodeString('\u8054', 4, 12).intern(), data);
        }
        displayTimes.put(adId, now.longValue());
    }

    public final void onAdLoaded(final JSONObject data) {
        // Forwarded without any added fields.
        postEvent(decodeString('\0', 16, 19).intern(), data);
    }

    public final void onAdRequested(final JSONObject data) {
        putElapsedTime(data);
        resolveAdvertiserFields(data);
        // Elapsed time and advertiser fields are added before posting.
        postEvent(decodeString('\ubc82', 35, 12).intern(), data);

    }

    /**
     * Bumps TIMESTAMP by 5 and posts the display category 5 ms later, so this event sorts just
     * after anything stamped at the original time.
     */
    public final void onAdPrepared(final JSONObject data) {
        putElapsedTime(data);
        resolveAdvertiserFields(data);
        try {
            if (data.has(JsonKeys.TIMESTAMP)) {
                data.put(JsonKeys.TIMESTAMP, data.optLong(JsonKeys.TIMESTAMP) + 5);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\ue451', 733, 23).intern(), e);
        }
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one; postEvent then queues the event a second time onto the main handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postEvent(decodeString('\u8054', 4, 12).intern(), data);
            }
        }, 5);
    }

    public final void onAdFailed(final JSONObject data) {
        postEvent(decodeString('\ue745', 47, 11).intern(), data);
    }

    public final void onAdShowing(final JSONObject data) {
        putElapsedTime(data);
        postEvent(decodeString('\0', 58, 11).intern(), data);

    }

    /**
     * If AD_TYPE is missing, getInt throws, isFullPixel stays false and the event is still posted,
     * just without ELAPSED.
     */
    public final void checkAdViewLimit(JSONObject data) {
        resolveAdvertiserId(data);
        boolean isFullPixel = false;
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
            isFullPixel = (adType != Advertising.AdType.BANNER &&
                    adType != Advertising.AdType.NATIVE &&
                    adType != Advertising.AdType.NATIVE_HTML &&
                    adType != Advertising.AdType.EXTERNAL);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\u9bf2', 89, 50).intern());
        }
        try {
            if (!data.has(JsonKeys.ELAPSED) && isFullPixel) {
                // Example: TIMESTAMP 15000 with lastActivityTime 12000 gives ELAPSED 3000.
                data.put(JsonKeys.ELAPSED, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastActivityTime);

            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\u9bf2', 89, 50).intern());
        }
        postEvent(decodeString('\uaea8', 139, 11).intern(), data);
    }

    public final void onAdViewed(final JSONObject data) {
        // Copied before any fields are added, so a show synthesized below gets the caller's
        // original payload.
        JSONObject analyticsData = JsonUtils.copy(data);
        String adId = data.optString(JsonKeys.AD_ID, "");
        boolean isRepeat = data.optBoolean(JsonKeys.IS_REPEAT);
        // A view is a repeat when its session timestamp equals the one stored for this id. Two
        // views in the session stamped 500 make the second one a repeat, and the count does not
        // grow.
        if (!isRepeat) {
            Long lastTimestamp = lastTimestamps.get(adId);
            long now = SessionInitializer.getInstance().getCurrentSession().getTimestamp();
            if (lastTimestamp != null) {
                if (now == lastTimestamp) {
                    isRepeat = true;
                }
            }
            lastTimestamps.put(adId, now);
        }
        if (!isRepeat) {
            Integer count = displayCounts.get(adId);
            // A missing count starts at 0, so this works even when onAdShown never ran for the id.
            displayCounts.put(adId, (count == null ? 0 : count) + 1);
        }
        resolveAdvertiserFields(data);
        resolveAdvertiserId(data);
        boolean isFullPixel = false;
        try {
            final Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
            if (adType != Advertising.AdType.BANNER &&
                    adType != Advertising.AdType.NATIVE &&
                    adType != Advertising.AdType.NATIVE_HTML &&
                    adType != Advertising.AdType.EXTERNAL) {
                isFullPixel = true;
            }
            if (!data.has(JsonKeys.ELAPSED) && isFullPixel) {
                data.put(JsonKeys.ELAPSED, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastActivityTime);
            }
            // When the view is not a repeat, the count was just stored, so unboxing it cannot hit
            // null. The extra field appears from the second counted view onward.
            if (!isRepeat && displayCounts.get(adId) > 1) {
                data.put(decodeString('\ubba0', 150, 8).intern(), displayCounts.get(adId));
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\u49a5', 158, 49).intern());
        }
        // A final view of a full-screen ad that was never shown first produces a show, which is
        // posted before this view event.
        if (data.optBoolean(JsonKeys.IS_LAST)) {
            if (isFullPixel) {
                if (!displayTimes.containsKey(adId)) {
                    onAdShown(analyticsData);
                }
            }
        }
        // Repeats are posted only when they carry a URL, and then under the same category as
        // checkAdViewLimit.
        if (isRepeat) {
            if (data.has(JsonKeys.URL)) {
                postEvent(decodeString('\uaea8', 139, 11).intern(), data);
            }
        } else {
            postEvent(decodeString('\0', 207, 10).intern(), data);
        }

    }

    public final void onAdSkipped(JSONObject data) {
        // One key is removed from the payload before posting.
        data.remove(decodeString('\0', 217, 9).intern());
        postEvent(decodeString('\0', 226, 13).intern(), data);
    }

    public final void onAdUpdated(final JSONObject data) {
        // Same ELAPSED rule as checkAdViewLimit: a missing AD_TYPE is logged and the event is
        // still posted.
        try {
            boolean isFullPixel = false;
            final Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
            if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL) {
                isFullPixel = true;
            }
            if (!data.has(JsonKeys.ELAPSED) && isFullPixel) {
                data.put(JsonKeys.ELAPSED, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastActivityTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\0', 239, 51).intern());
        }
        postEvent(decodeString('\udee1', 290, 12).intern(), data);
    }

    public final void onAdDismissed(JSONObject data) {
        // Same ELAPSED handling as onAdUpdated, posted under the dismiss category.
        try {
            boolean isFullPixel = false;
            final Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
            if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL) {
                isFullPixel = true;
            }
            if (!data.has(JsonKeys.ELAPSED) && isFullPixel) {
                data.put(JsonKeys.ELAPSED, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastActivityTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\0', 302, 50).intern());
        }
        postEvent(decodeString('\0', 352, 11).intern(), data);
    }

    public final void onAdCancelled(JSONObject data) {
        // Same ELAPSED handling as onAdUpdated, posted under the cancel category.
        try {
            boolean isFullPixel = false;
            final Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
            if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL) {
                isFullPixel = true;
            }
            if (!data.has(JsonKeys.ELAPSED) && isFullPixel) {
                data.put(JsonKeys.ELAPSED, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastActivityTime);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\ua2fd', 363, 48).intern());
        }
        postEvent(decodeString('\0', 411, 9).intern(), data);

    }

    /**
     * Picks a key, either the domain taken from URL or, failing that, a package-name advertiser
     * id. A key already in the cache only gets a flag field. A new key is saved with its timestamp
     * and marked PROCESSED, so each key is stored once per cache lifetime.
     */
    private void resolveAdvertiserId(JSONObject data) {
        if (data.has(JsonKeys.URL) && !data.has(JsonKeys.DOMAIN)) {
            try {
                data.put(JsonKeys.DOMAIN, TimeSource.extractDomain(data.optString(JsonKeys.URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\0', 420, 35).intern() + e.getLocalizedMessage());
            }
        }
        String key = data.optString(JsonKeys.DOMAIN);
        if (TextUtils.isEmpty(key)) {
            // A missing type reads as -1 and falls through, leaving the key empty.
            if (data.optInt(JsonKeys.ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
                key = data.optString(JsonKeys.ADVERTISER_ID);
            }
        }
        if (!TextUtils.isEmpty(key)) {
            if (adInfoStore.getPackageInspector().hasEntry(key)){
                try {
                    data.put(decodeString('\u9dd7', 455, 9).intern(), true);
                }catch (JSONException e) {
                    LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\u9591', 464, 38).intern() + e.getLocalizedMessage());
                }
                return;
            }
            adInfoStore.saveEntry(key, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()), data);
            try {
                data.put(JsonKeys.PROCESSED, true);
            }catch (JSONException e) {
            }
        }
    }

    // Try to parse and resolve advertiser fields
    private static void resolveAdvertiserFields(JSONObject data) {
        // Runs only when no ADVERTISER_ID is present, and prefers SOURCE_URL over LINK. It tries
        // extractDomain first (stored as package name), then extractFirstGroup (Amazon id), then
        // parseHost (domain). If all three come back empty, nothing is written.
        if (!data.has(JsonKeys.ADVERTISER_ID)) {
            String link = data.optString(JsonKeys.SOURCE_URL);
            if (TextUtils.isEmpty(link)) {
                link = data.optString(JsonKeys.LINK);
            }
            try {
                String packageName = TimeSource.extractDomain(link);
                String amazonId;
                String domain;
                if (TextUtils.isEmpty(packageName)) {
                    amazonId = TimeSource.extractFirstGroup(link);
                    if (TextUtils.isEmpty(amazonId)) {
                        domain = TimeSource.parseHost(link);
                        if (!TextUtils.isEmpty(domain)) {
                            data.put(JsonKeys.ADVERTISER_ID, domain);
                            data.put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                        }
                    } else {
                        data.put(JsonKeys.ADVERTISER_ID, amazonId);
                        data.put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    }
                } else {
                    data.put(JsonKeys.ADVERTISER_ID, packageName);
                    data.put(JsonKeys.ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                }
            } catch (JSONException e) {
                LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\u8f78', 502, 33).intern(), e);
            }
        }
    }

    /**
     * On a final close of an id with no display record, a show is synthesized, but only if more
     * than 2000 ms have passed since the previous close. Example: a previous close at 10000 and
     * this one at 11500 give a 1500 ms gap, so no show is created.
     */
    public final void onAdClosed(final JSONObject data) {
        String adId = data.optString(JsonKeys.AD_ID, "");
        if (data.optBoolean(JsonKeys.IS_LAST)) {
            if (!displayTimes.containsKey(adId)
                    && data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastClosedTime > 2000L
            ) {
                onAdShown(JsonUtils.copy(data));
            }
        }
        putElapsedTime(data);
        resolveAdvertiserFields(data);
        // The listener hears about the close before the event is queued.
        if (adListener != null) {
            adListener.adClosed(data.optString(JsonKeys.PLACEMENT), Advertising.AdType.fromInt(data.optInt(JsonKeys.AD_TYPE)));
        }
        postEvent(decodeString('\uda20', 535, 9).intern(), data);
        // Removing the entry means the next show of this id is not treated as a duplicate.
        displayTimes.remove(adId);
        lastClosedTime = data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis());
    }

    public final void onAdClicked(JSONObject data) {
        String adId = data.optString(JsonKeys.AD_ID, "");
        // Setting the flag stops onAdInteraction from adding to this id's count.
        clickedFlags.put(adId, true);
        clickCounts.put(adId, (clickCounts.get(adId) != null ? clickCounts.get(adId) : 0) + 1);
        int clickTotal = (clickCounts.get(adId) != null ? clickCounts.get(adId) : 0);
        // Example: the first click makes the count 1 and adds no field; the second makes it 2, and
        // the count field is added.
        if (clickTotal > 1) {
            putClickCount(data);
        }
        putElapsedTime(data);
        postEvent(decodeString('\u92c8', 544, 13).intern(), data);
    }

    public final void onAdTapped(JSONObject data) {
        String adId = data.optString(JsonKeys.AD_ID, "");
        // Reads the count without changing it, so taps never raise it.
        int clickCount = (clickCounts.get(adId) != null ? clickCounts.get(adId) : 0);
        if (clickCount > 1) {
            putClickCount(data);
        }
        putElapsedTime(data);
        postEvent(decodeString('\uef61', 557, 13).intern(), data);
    }

    public final void onAdInteraction(JSONObject data) {
        String adId = data.optString(JsonKeys.AD_ID, "");
        // Only counted while the ad has not been flagged as clicked
        if (clickedFlags.get(adId) == null || !clickedFlags.get(adId)) {
            // Example: two interactions make the count 2, which adds the field; a click afterwards
            // makes it 3.
            clickCounts.put(adId, (clickCounts.get(adId) != null ? clickCounts.get(adId) : 0) + 1);
        }
        // The count field is still added after a click, as long as the total is above 1.
        int clickTotal = (clickCounts.get(adId) != null ? clickCounts.get(adId) : 0);
        if (clickTotal > 1) {
            putClickCount(data);
        }
        putElapsedTime(data);
        resolveAdvertiserFields(data);
        postEvent(decodeString('\ua442', 570, 15).intern(), data);
    }

    public final void onAdTimedEvent(JSONObject data) {
        // Only the ELAPSED field is added for timed events.
        putElapsedTime(data);
        postEvent(decodeString('\ub91b', 585, 11).intern(), data);
    }

    public final void onAdStatusEvent(JSONObject data) {
        // The next several callbacks forward the payload unchanged under their own categories.
        postEvent(decodeString('\u5feb', 596, 12).intern(), data);
    }

    public final void onAdMuted(JSONObject data) {
        postEvent(decodeString('\ud20a', 608, 9).intern(), data);
    }

    public final void onAdUnmuted(JSONObject data) {
        postEvent(decodeString('\u2a80', 617, 13).intern(), data);
    }

    public final void onAdVideoStarted(JSONObject data) {
        // Registers or flags the advertiser key in the cache before the video start is posted.
        resolveAdvertiserId(data);
        postEvent(decodeString('\u7a3b', 630, 11).intern(), data);
    }

    public final void onAdVideoEnded(JSONObject data) {
        postEvent(decodeString('\0', 641, 10).intern(), data);
    }

    public final void onAdBuffered(JSONObject data) {
        postEvent(decodeString('\0', 651, 11).intern(), data);
    }

    public final void onAdLoadFailed(JSONObject data) {
        postEvent(decodeString('\0', 662, 11).intern(), data);
    }

    public final void onAdPlaybackStarted(JSONObject data) {
        postEvent(decodeString('\ucc90', 673, 11).intern(), data);
    }

    public final void onAdProgress(JSONObject data) {
        postEvent(decodeString('\0', 684, 10).intern(), data);
    }

    public final void onAdSeek(final JSONObject data) {
        postEvent(decodeString('\0', 694, 11).intern(), data);
    }

    public final void onAdVolumeChanged(final JSONObject data) {
        postEvent(decodeString('\ub31f', 705, 15).intern(), data);
    }

    public final void onAdLinkOpened(final JSONObject data) {
        postEvent(decodeString('\u3edf', 720, 13).intern(), data);
    }

    private void putClickCount(JSONObject data) {
        // Writes the current count for the payload's id, or 0 if it has none.
        String adId = data.optString(JsonKeys.AD_ID, "");
        try {
            String key = decodeString('\u6046', 756, 7).intern();
            Number clickCount = (clickCounts.get(adId) != null ? clickCounts.get(adId) : 0);
            data.put(key, clickCount);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\0', 763, 30).intern() + e.getLocalizedMessage());
        }
    }
    private void putElapsedTime(JSONObject data) {
            // An existing ELAPSED is kept. A missing AD_TYPE is logged and the method returns, and
            // inline types get nothing. The difference can be negative if TIMESTAMP is earlier
            // than lastActivityTime.
            if (!data.has(JsonKeys.ELAPSED)) {
                boolean isFullPixel = false;
                try {
                    Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(JsonKeys.AD_TYPE));
                    isFullPixel = (adType != Advertising.AdType.BANNER &&
                            adType != Advertising.AdType.NATIVE &&
                            adType != Advertising.AdType.NATIVE_HTML &&
                            adType != Advertising.AdType.EXTERNAL);
                } catch (JSONException e) {
                    LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\0', 793, 13).intern() + JsonKeys.ELAPSED + decodeString('\0', 806, 10).intern() + e.getLocalizedMessage());
                    return;
                }
                if (isFullPixel) {
                    try {
                        data.put(JsonKeys.ELAPSED, data.optLong(JsonKeys.TIMESTAMP, System.currentTimeMillis()) - lastActivityTime);
                    } catch (JSONException e) {
                        LogUtils.LogError(decodeString('\0', 69, 20).intern(), decodeString('\0', 793, 13).intern() + JsonKeys.ELAPSED + decodeString('\0', 806, 10).intern() + e.getLocalizedMessage());
                    }
                }
            }
    }

    public final void postEvent(final String category, final JSONObject data) {
        // Every event can trigger a cache refresh, within the ten-second limit.
        throttleRequest();
        // An empty or absent ad id leaves no AD_ID key in the dispatched payload.
        if (data.optString(JsonKeys.AD_ID, "").equals("")) {
            data.remove(JsonKeys.AD_ID);
        }
        data.optBoolean(JsonKeys.IS_LAST, false);
        // IS_LAST is stripped after onAdViewed and onAdClosed have already read it.
        data.remove(JsonKeys.IS_LAST);
        // The same JSONObject instance, not a copy, is dispatched later on the handler's thread.
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                dispatchEvent(category, data);
            }
        });
    }

    private void throttleRequest() {
        // Example: a last load at 100000 and now 105000 give 5000, so it is skipped; at 111000 the
        // gap is 11000 and it loads.
        if (System.currentTimeMillis() - lastRequestTime > requestIntervalMs) {
            lastRequestTime = System.currentTimeMillis();
            // The loaded entries are ignored here.
            adInfoStore.loadAll(new ExpiringCache.LoadListener() {
                @Override
                public void onLoaded(Map<String, JSONObject> entries) {

                }
            });
        }
    }

    // Decodes a string from the encoded character table.
    private static String decodeString(char key, int offset, int length) {
        // Each output character is table[offset + i] XOR (i * stringKey) XOR key. Multiplication
        // binds tighter than XOR, and the char cast keeps only the low 16 bits. offset + length
        // must not exceed the table length, or indexing throws.
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            chars[i] = (char) (encodedStrings[offset + i] ^ i * stringKey ^ key);
            i++;
        }
        return new String(chars);
    }

    static void initStrings() {
        try {
            // The length 816 equals the largest offset plus length used here, 806 + 10.
            char[] chars = new char[816];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) i;
            }
            encodedStrings = chars;
            stringKey = 1461477062803479445L;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
