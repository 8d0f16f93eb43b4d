/*
 * Intercepts MoPub native ad impression and click callbacks by reaching into private fields of the
 * ad objects through reflection, and reports each one as an event through the agent.
 * wrapEventListener swaps a NativeEventForwarder in for the base ad's listener. When the ad fires,
 * the forwarder queues a task that reads the ad's tracking URL sets, builds the JSON payload and
 * sends it, then passes the call on to the original listener. The reflected Field handles are held
 * in static fields, shared by every instance and looked up once on first use. Any failure is
 * reported through sendErrorForIntegration instead of being thrown.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ImpressionInterface;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Parent integration class for Mopub Native Ads
abstract class AbstractMopubNativeIntegration extends BaseIntegration {

    AbstractMopubNativeIntegration(DralatecConnector agent) {
        super(agent);
    }

    /**
     * Reflected handles cached on first use; each is looked up once and then reused by every
     * instance.
     */
    private static Field nativeAdField;

    private static Field primarySetField;

    private static Field secondarySetField;

    private static Field eventListenerField;

    private static Field baseAdSetField;

    // Encoded string data, decoded by decryptString
    private static char[] encryptedChars = new char[438];
    static {
        // Filled at class load, so the table is ready before any decryptString call.
        for (int i = 0; i < encryptedChars.length; i++) {
            encryptedChars[i] = (char) i;
        }
    }

    private static long decryptMultiplier = -2268650381854623143L;

    /**
     * Installs the forwarder unless one is already in place, so a second call adds no second layer
     * and each event is still reported once. A null NativeAd from getNativeAd fails on the next
     * line and ends in the catch block.
     */
    final void wrapEventListener(BaseNativeAd nativeAd) {
        NativeAd ad = getNativeAd(nativeAd);
        try {
            BaseNativeAd.NativeEventListener listener = getNativeEventListener(ad.getBaseNativeAd());
            if (listener instanceof NativeEventForwarder) {
                return;
            }
            ad.getBaseNativeAd().setNativeEventListener(new NativeEventForwarder(listener, ad));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(30, 0, '\0').intern(), decryptString(34, 58, '\0').intern(), decryptString(5, 53, '\uee26').intern(), e);
        }
    }

    /**
     * Unwraps a forwarder first so the NativeAd field is read from the original listener, which is
     * where that field lives. Returns null after reporting if any step fails.
     */
    final NativeAd getNativeAd(BaseNativeAd nativeAd) {
        try {
            Object listener = getNativeEventListener(nativeAd);
            if (listener instanceof NativeEventForwarder) {
                listener = ((NativeEventForwarder) listener).getDelegate();
            }
            // The field is resolved against the class of the first listener passed here and then
            // reused for later calls.
            switch (nativeAdField == null ? 43 : 71) {
                case 43:
                    nativeAdField = getAgent().getFirstFieldOfType(listener, NativeAd.class);
                    nativeAdField.setAccessible(true);
            }
            return (NativeAd) nativeAdField.get(listener);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(30, 0, '\0').intern(), decryptString(23, 30, '\0').intern(), decryptString(5, 53, '\uee26').intern(), e);
            return null;
        }
    }

    /**
     * Reads the listener field declared on BaseNativeAd itself, so it covers any subclass; returns
     * null on failure after reporting.
     */
    private BaseNativeAd.NativeEventListener getNativeEventListener(BaseNativeAd nativeAd) {
        try {
            switch (eventListenerField == null ? 56 : 82) {
                case 56:
                    eventListenerField = getAgent().getFirstFieldOfType(BaseNativeAd.class, BaseNativeAd.NativeEventListener.class);
                    eventListenerField.setAccessible(true);
            }
            return ((BaseNativeAd.NativeEventListener) eventListenerField.get(nativeAd));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(30, 0, '\0').intern(), decryptString(51, 92, '\0').intern(), decryptString(5, 53, '\uee26').intern(), e);
        }
        return null;
    }

    /**
     * True only when the base ad's first Set field holds at least one entry; a null set or any
     * reflection error gives false.
     */
    private boolean hasTrackingUrls(NativeAd nativeAd) {
        try {
            switch (baseAdSetField == null ? 9 : 41) {
                case 9:
                    baseAdSetField = getAgent().getFirstFieldOfType(BaseNativeAd.class, Set.class);
                    baseAdSetField.setAccessible(true);
            }
            Set urls = ((Set<String>) baseAdSetField.get(nativeAd.getBaseNativeAd()));
            return (urls.size() > 0);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(30, 0, '\0').intern(), decryptString(23, 177, '\0').intern(), decryptString(5, 53, '\uee26').intern(), e);
        }
        return false;
    }

    // We send all found Mopub tracking urls
    private void fillEventParams(NativeAd nativeAd, JSONObject credentials, JSONObject assets, JSONObject eventExtras) {
        // Every URL goes into the array, but only those starting with one of two prefixes add
        // extras and asset values; when several match, the later one overwrites the two asset
        // keys. A null set still puts an empty array into credentials.
        try {
            Set<String> trackingUrls = getTrackingUrls(nativeAd, true);
            JSONArray trackingUrlsJSONArray = new JSONArray();
            switch (trackingUrls == null ? 14 : 51) {
                case 51:
                    for (String url : trackingUrls) {
                        trackingUrlsJSONArray.put(url);
                        switch (url.startsWith(decryptString(20, 200, '\ub99f').intern()) ? 29 : 32) {
                            // A URL without the first prefix falls through to the shared case only
                            // if it starts with the second prefix.
                            case 32:
                                if (!url.startsWith(decryptString(21, 220, '\0').intern())) {
                                    break;
                                }
                            case 29:
                                getAgent().copyJSONEntries(eventExtras, getUrlExtras(url, findTrackingUrl(nativeAd)));
                                assets.put(decryptString(9, 241, '\0').intern(), getAgent().getQueryParameter(url, decryptString(12, 250, '\0').intern()));
                                assets.put(decryptString(15, 262, '\u78ba').intern(), getAgent().getQueryParameter(url, decryptString(11, 277, '\0').intern()));
                        }
                    }
            }

            credentials.put(decryptString(9, 288, '\ua9d7').intern(), trackingUrlsJSONArray);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(30, 0, '\0').intern(), decryptString(33, 297, '\uada7').intern(), decryptString(5, 53, '\uee26').intern(), e);
        }
    }

    /**
     * Searches the set chosen with the flag false and returns the first URL that passes
     * urlHasPrefix, or null. Which URL counts as first follows the set's iteration order.
     */
    private String findTrackingUrl(NativeAd nativeAd) {
        Set<String> trackingUrls = getTrackingUrls(nativeAd, false);
        Iterator<String> iterator = trackingUrls != null ? trackingUrls.iterator() : null;
        switch (iterator == null ? 59 : 79) {
            case 79:
                while (iterator.hasNext()) {
                    String url = iterator.next();
                    switch (urlHasPrefix(url, decryptString(3, 385, '\0').intern()) ? 56 : 15) {
                        case 56:
                            return url;
                    }
                }
        }
        return null;
    }

    // Returns the first Set field of the ad when whether it holds a matching url equals the flag, else the second one
    private Set<String> getTrackingUrls(NativeAd nativeAd, boolean noImpression) {
        // Example: with noImpression true and a primary-set URL passing urlHasPrefix, the primary
        // set is returned; with no such URL the secondary set is returned. With the flag false the
        // result is the other way round. A null primary set throws inside the try, and null is
        // returned.
        try {
            switch (primarySetField == null ? 74 : 25) {
                case 74:
                    primarySetField = getAgent().getFirstFieldOfType(NativeAd.class, Set.class, 0);
                    primarySetField.setAccessible(true);
            }
            Set<String> urls = (Set<String>) primarySetField.get(nativeAd);
            Iterator it = urls.iterator();
            boolean matchFound = false;
            // Stops at the first match, because only the presence of a match matters.
            while (!matchFound && it.hasNext()) {
                String url = (String) it.next();
                switch (urlHasPrefix(url, decryptString(3, 382, '\0').intern()) ? 65 : 71) {
                    case 65:
                        matchFound = true;
                }
            }
            switch (matchFound == noImpression ? 21 : 3) {
                case 21:
                    return urls;
            }
            switch (secondarySetField == null ? 66 : 62) {
                case 66:
                    secondarySetField = getAgent().getFirstFieldOfType(NativeAd.class, Set.class, 1);
                    secondarySetField.setAccessible(true);
            }
            return (Set<String>) secondarySetField.get(nativeAd);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(30, 0, '\0').intern(), decryptString(52, 330, '\0').intern(), decryptString(5, 53, '\uee26').intern(), e);
            return null;
        }
    }

    /**
     * Finds the first occurrence of the separator string and checks whether the text starting
     * three characters before it begins with prefixStr plus that separator. Both callers pass a
     * three-character prefix, so it must sit directly before the separator. If that occurrence
     * starts before index 3, substring throws; both callers reach this inside a try block.
     */
    private static boolean urlHasPrefix(String url, String prefixStr) {
        return ((url.contains(decryptString(1, 388, '\0').intern())) && url.substring(url.indexOf(decryptString(1, 388, '\0').intern()) - 3).startsWith(new StringBuilder().append(prefixStr).append(decryptString(1, 388, '\0').intern()).toString()));
    }

    /**
     * Identifies the ad by its identity hash in hex and its runtime class name; on a JSON error
     * the partly filled object is still returned.
     */
    private JSONObject buildEventData(BaseNativeAd nativeAd) {
        JSONObject data = new JSONObject();
        try {
            data.put(EVENT_KEY_AD_HASH, Integer.toHexString(nativeAd.hashCode()));
            data.put(decryptString(9, 389, '\0').intern(), nativeAd.getClass().getName());
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decryptString(30, 0, '\0').intern(), decryptString(40, 398, '\u1603').intern(), decryptString(5, 53, '\uee26').intern(), e);
        }
        return data;
    }

    /**
     * Each output char mixes the table entry at offset+index with index times the multiplier and
     * the key, cut down to 16 bits. offset+length must not pass 438; the largest call, offset 398
     * with length 40, ends exactly at the table's end.
     */
    private static String decryptString(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encryptedChars[offset + index] ^ index * decryptMultiplier ^ key);
        }
        return new String(chars);
    }

    /**
     * Stands in for the ad's own listener. It reports each event on a queued task and still
     * forwards every call to the wrapped listener.
     */
    final class NativeEventForwarder implements BaseNativeAd.NativeEventListener {

        /**
         * May be null when the ad had no listener; calls are then simply not forwarded.
         */
        private BaseNativeAd.NativeEventListener delegate;

        /**
         * Weak, so the forwarder, stored inside the base ad, does not keep the NativeAd alive; a
         * cleared reference makes the queued task skip reporting.
         */
        private WeakReference<NativeAd> adRef;

        NativeEventForwarder(BaseNativeAd.NativeEventListener delegate, NativeAd ad) {
            this.delegate = delegate;
            this.adRef = new WeakReference<>(ad);
        }

        /**
         * The delegate is called right away, before or alongside the queued reporting task, so the
         * original listener's behaviour does not wait on it.
         */
        @Override
        public final void onAdImpressed() {
            final NativeEventForwarder forwarder = this;
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    // getOuter gives the anonymous task access to the enclosing integration's
                    // private helpers.
                    AbstractMopubNativeIntegration provider = forwarder.getOuter();
                    NativeAd ad = forwarder.adRef.get();
                    // Reporting is skipped when the ad is gone or its base ad has no URLs in its
                    // first Set field.
                    switch (ad != null && provider.hasTrackingUrls(ad) ? 42 : 52) {
                        case 42:
                            JSONObject data = provider.buildEventData(ad.getBaseNativeAd());
                            BaseNativeAd baseNativeAd = ad.getBaseNativeAd();
                            switch (baseNativeAd instanceof ImpressionInterface ? 72 : 4) {
                                case 72:
                                    try {
                                        // Subtracts the minimum viewed time from the current time,
                                        // e.g. 10000 minus 1000 gives 9000. A JSON error here is
                                        // only logged, and the event is still sent.
                                        data.put(provider.EVENT_KEY_TIMESTAMP, (provider.getAgent().currentTimeInMilis() - ((ImpressionInterface) baseNativeAd).getImpressionMinTimeViewed()));
                                    } catch (JSONException e) {
                                        LogUtils.LogError(decryptString(30, 0, '\0').intern(), decryptString(34, 143, '\0').intern(), e);
                                    }
                            }
                            JSONObject credentials = new JSONObject();
                            JSONObject assets = new JSONObject();
                            JSONObject eventExtras = new JSONObject();
                            // Credentials and extras are merged into the top-level data, while
                            // assets travel as a separate argument.
                            provider.fillEventParams(ad, credentials, assets, eventExtras);
                            provider.getAgent().copyJSONEntries(data, credentials);
                            provider.getAgent().copyJSONEntries(data, eventExtras);
                            provider.sendEvent(provider.EVENT_AD_DISPLAYED, provider.buildEventData(data, Advertising.AdType.NATIVE, ad.getAdUnitId(), assets));
                    }
                }
            });
            if (delegate != null) {
                delegate.onAdImpressed();
            }
        }

        /**
         * Same reporting path as impressions but without the timestamp; the delegate is again
         * forwarded to right away.
         */
        @Override
        public final void onAdClicked() {
            final NativeEventForwarder forwarder = this;
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    AbstractMopubNativeIntegration provider = forwarder.getOuter();
                    NativeAd ad = forwarder.adRef.get();
                    switch (ad != null && provider.hasTrackingUrls(ad) ? 41 : 15) {
                        case 41:
                            JSONObject data = provider.buildEventData(ad.getBaseNativeAd());
                            JSONObject credentials = new JSONObject();
                            JSONObject assets = new JSONObject();
                            JSONObject eventExtras = new JSONObject();
                            provider.fillEventParams(ad, credentials, assets, eventExtras);
                            provider.getAgent().copyJSONEntries(data, credentials);
                            provider.getAgent().copyJSONEntries(data, eventExtras);
                            provider.sendEvent(provider.EVENT_AD_CLICKED, provider.buildEventData(data, Advertising.AdType.NATIVE, ad.getAdUnitId(), assets));
                    }
                }
            });
            if (delegate != null) {
                delegate.onAdClicked();
            }
        }

        /**
         * Used by getNativeAd to reach the original listener behind a forwarder.
         */
        final BaseNativeAd.NativeEventListener getDelegate() {
            return delegate;
        }

        final AbstractMopubNativeIntegration getOuter() {
            return AbstractMopubNativeIntegration.this;
        }

    }
}
