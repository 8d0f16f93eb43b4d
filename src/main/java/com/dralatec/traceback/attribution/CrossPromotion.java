/*
 * Each callback builds the same kind of JSON record (ad id, type, placement and current time) and
 * forwards it to the matching AdEventManager method. Nothing is kept between calls.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.Advertising;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the app's own cross-promotion ads, reported through
 * onCrossPromotionAdDisplayed/Clicked/Closed, into ad events of the AdEventManager.
 */
final class CrossPromotion {

    private final AdEventManager adEventManager;

    CrossPromotion(AdEventManager adEventManager) {
        this.adEventManager = adEventManager;
    }

    final void onAdDisplayed(Object ad, Advertising.AdType adType, String placement) {
        adEventManager.onAdShown(buildEventData(ad, adType, placement));
    }

    final void onAdClicked(Object ad, Advertising.AdType adType, String placement) {
        adEventManager.onAdClicked(buildEventData(ad, adType, placement));
    }

    final void onAdClosed(Object ad, Advertising.AdType adType, String placement) {
        adEventManager.onAdClosed(buildEventData(ad, adType, placement));
    }

    // The same ad object gives the same ad id, so repeated displays are recognised.
    private static JSONObject buildEventData(Object ad, Advertising.AdType adType, String placement) {
        JSONObject data = new JSONObject();
        try {
            // The ad id is the object's hashCode as text, or "" for a null ad. Two distinct ads
            // with equal hash codes therefore share an id.
            data.put(JsonKeys.AD_ID, ad != null ? String.valueOf(ad.hashCode()) : "");
            if (adType != null) {
                // A null type leaves the key out entirely.
                data.put(JsonKeys.AD_TYPE, adType.getValue());
            }
            // A null placement also leaves the key out, because org.json's put removes the key for
            // a null value.
            data.put(JsonKeys.PLACEMENT, placement);
            // This is wall-clock milliseconds taken when the record is built.
            data.put(JsonKeys.TIMESTAMP, System.currentTimeMillis());
        } catch (JSONException e) {
            // keys and values are all valid: not thrown
        }
        return data;
    }
}
