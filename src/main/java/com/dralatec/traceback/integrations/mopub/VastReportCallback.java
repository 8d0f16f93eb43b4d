/*
 * Fills a MopubAdTracker's assets and extra data when MoPub reports on a VAST video shown in
 * MraidVideoPlayerActivity, then lets the display flow continue. Without a VastVideoConfig, it
 * only copies values from the activity's intent extras. With a config, it gathers impression URLs,
 * the ad unit id, the network type, the creative id and the media file URL, reading them either
 * from the report's AdResponse or from the config's VastTracker objects depending on the MoPub
 * version. If the network type is still missing at the end, it passes the URLs and the
 * continuation to MopubAdTracker.callUtilsFunction; otherwise it runs the continuation itself.
 * Exceptions are reported to the agent, and the continuation runs after them.
 */
package com.dralatec.traceback.integrations.mopub;

import android.net.Uri;

import com.mopub.common.AdReport;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.network.AdResponse;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

final class VastReportCallback implements MopubAdTracker.ReportCallback {
    // Parity state driving the guard branches below
    private static int evenState = 0;
    private static int oddState = 1;
    private static char[] encodedChars = new char[279];
    static {
        for (int i = 0; i < encodedChars.length; i++) {
            encodedChars[i] = (char) i;
        }
    }
    private static long keyFactor = -6189690291588224019L;
    private MopubAdTracker owner;
    private MraidVideoPlayerActivity activity;
    private VastVideoConfig config;
    /**
     * The continuation of the display flow; every way out of onReport hands it on, either by
     * running it or by passing it to callUtilsFunction.
     */
    private Runnable runnable;

    VastReportCallback(MopubAdTracker owner, MraidVideoPlayerActivity activity, VastVideoConfig config, Runnable runnable) {
        this.owner = owner;
        this.activity = activity;
        this.config = config;
        this.runnable = runnable;
    }

    @Override
    public final void onReport(AdReport adReport) {
        try {
            // A fresh assets object is made for each report, so values from an earlier ad do not
            // carry over into this one.
            this.owner.assets = new JSONObject();
            // If the intent has no extras bundle, this line throws, and the outer catch reports
            // the exception before the continuation runs.
            this.owner.assets.put(
                    decode(8, 0, '\u0800').intern(),
                    this.activity.getIntent().getExtras().getString(decode(21, 8, '\0').intern()));
            // With no VAST config, one more intent value is copied, and the continuation runs
            // after the try block.
            if (this.config == null) {
                this.owner.assets.put(
                        decode(10, 197, '\u3296').intern(),
                        this.activity.getIntent().getExtras().getString(decode(9, 216, '\0').intern()));
            } else {
                // extraData is also replaced for each report; it later receives the collected
                // impression URLs.
                this.owner.extraData = new JSONObject();
                JSONArray impressionUrls = new JSONArray();
                boolean useAdResponse = false;
                // Without a report, useAdResponse stays false and the config's own impression
                // trackers are used. With a report, the installed MoPub version is compared with a
                // threshold, and a version at or above it selects the AdResponse path.
                if (adReport != null) {
                    int step = oddState + 41;
                    evenState = step % 128;
                    if (step % 2 != 0) {
                        useAdResponse = this.owner.getAgent().versionCompare(this.owner.getConnector().getSdkVersion(),
                                decode(3, 35, '\ud5a0').intern()) >= 0;
                    } else {
                        useAdResponse = this.owner.getAgent().versionCompare(this.owner.getConnector().getSdkVersion(),
                                decode(5, 29, '\ud5a0').intern()) >= 0;
                    }
                }
                if (useAdResponse) {
                    // The AdResponse is read reflectively from the report's first field of that
                    // type; if the lookup or the read fails, control goes to the outer catch.
                    Field adResponseField = this.owner.getAgent().getFirstFieldOfType(adReport, AdResponse.class);
                    adResponseField.setAccessible(true);
                    AdResponse adResponse = (AdResponse) adResponseField.get(adReport);
                    if (adResponse != null) {
                        // An ad unit id that was set earlier is kept.
                        if (this.owner.adUnitId == null) {
                            this.owner.adUnitId = adResponse.getAdUnitId();
                        }
                        this.owner.assets.put(
                                decode(9, 34, '\u9f4d').intern(),
                                adResponse.getNetworkType());
                        // Each click tracker URL from the response is counted as an impression
                        // URL. URLs that start with either of the two prefixes also get the
                        // response's click-tracking URL cached against them, unless something is
                        // cached for them already.
                        for (String url : MopubAdTracker.extractClickTrackers(adResponse)) {
                            impressionUrls.put(url);
                            if (url.startsWith(
                                    decode(20, 43, '\u2044')
                                            .intern())
                                    || url.startsWith(
                                            decode(21, 63, '\0')
                                                    .intern())) {
                                MopubAdTracker.cacheAdDataIfAbsent(this.owner, url,
                                        adResponse.getClickTrackingUrl());
                            }
                        }
                    }
                } else {
                    // Each VastTracker's URL is read from its first String field. A tracker whose
                    // read fails is reported and then skipped, and the remaining trackers are
                    // still processed.
                    for (VastTracker vastTracker : this.config.getImpressionTrackers()) {
                        String impressionUrl = null;
                        try {
                            impressionUrl = (String) this.owner.getAgent().getFirstFieldOfType(
                                    VastTracker.class, String.class).get(vastTracker);
                            evenState = (oddState + 81) % 128;
                        } catch (Exception e) {
                            this.owner.getAgent().sendErrorForIntegration(
                                    decode(36, 84, '\u19b1').intern(),
                                    decode(36, 120, '\0').intern()
                                            + e.getLocalizedMessage(),
                                    decode(5, 156, '\ub013').intern(),
                                    e);
                        }
                        if (impressionUrl != null) {
                            evenState = (oddState + 33) % 128;
                            // The URL is parsed only while no ad unit id is known, and each parse
                            // overwrites the network type. For example, with trackers A (no id
                            // parameter), B (id present) and C, both A and B are parsed and the
                            // network type comes from B; C is not parsed.
                            if (this.owner.adUnitId == null) {
                                Uri impressionUri = Uri.parse(impressionUrl);
                                String adUnitId = impressionUri.getQueryParameter(decode(9, 161, '\0')
                                        .intern());
                                if (adUnitId != null) {
                                    oddState = (evenState + 57) % 128;
                                    this.owner.adUnitId = adUnitId;
                                }
                                this.owner.assets.put(
                                        decode(9, 34, '\u9f4d').intern(),
                                        impressionUri.getQueryParameter(decode(12, 170, '\0')
                                                .intern()));
                            }
                            impressionUrls.put(impressionUrl);
                            if (impressionUrl.startsWith(
                                    decode(20, 43, '\u2044')
                                            .intern())
                                    || impressionUrl.startsWith(
                                            decode(21, 63, '\0')
                                                    .intern())) {
                                // Matching impression URLs get the config's click-through URL
                                // cached against them, unless something is cached for them
                                // already.
                                MopubAdTracker.cacheAdDataIfAbsent(this.owner, impressionUrl,
                                        this.config.getClickThroughUrl());
                            }
                            oddState = (evenState + 33) % 128;
                        }
                    }
                }
                // These values come from the config on both paths, after the branch above has
                // finished.
                this.owner.assets.put(
                        decode(15, 182, '\0').intern(),
                        this.config.getDspCreativeId());
                this.owner.assets.put(
                        decode(10, 197, '\u3296').intern(),
                        this.config.getNetworkMediaFileUrl());
                this.owner.extraData.put(
                        decode(9, 207, '\0').intern(),
                        impressionUrls);
                this.owner.clickThroughUrl = this.config.getClickThroughUrl();
                // In org.json, putting a null value removes the key, so a null network type also
                // leads here. In that case the click-through URL is cached as the destination and
                // added to the URL list, and callUtilsFunction takes over the continuation; the
                // return keeps the continuation from also running below.
                if (!this.owner.assets.has(
                        decode(9, 34, '\u9f4d').intern())) {
                    MopubAdTracker.cacheDestinationUrl(this.owner, this.config.getClickThroughUrl());
                    impressionUrls.put(this.config.getClickThroughUrl());
                    MopubAdTracker.callUtilsFunction(this.owner, impressionUrls, this.runnable);
                    return;
                }
                // The network type is known, so the continuation runs at once.
                this.runnable.run();
                return;
            }
        } catch (Exception e2) {
            this.owner.getAgent().sendErrorForIntegration(
                    decode(36, 84, '\u19b1').intern(),
                    decode(54, 225, '\u2bb8').intern()
                            + e2.getLocalizedMessage(),
                    decode(5, 156, '\ub013').intern(), e2);
        }
        // This line is reached after the no-config path, or after an exception has been reported.
        this.runnable.run();
    }

    // Decodes an obfuscated string constant
    private static String decode(int length, int offset, char mask) {
        int step = evenState + 7;
        oddState = step % 128;
        char[] result;
        int index;
        if (step % 2 == 0) {
            result = new char[length];
            index = 1;
        } else {
            result = new char[length];
            index = 0;
        }
        evenState = (oddState + 43) % 128;
        while (index < length) {
            int loopStep = oddState + 37;
            evenState = loopStep % 128;
            if (loopStep % 2 != 0) {
                result[index] = (char) (int) ((encodedChars[offset % index] | index / keyFactor) ^ mask);
                index += 94;
                continue;
            }
            result[index] = (char) (int) (encodedChars[offset + index] ^ index * keyFactor ^ mask);
            index++;
        }
        return new String(result);
    }
}
