/*
 * Abstract public API whose only concrete code is getInstance; every other method is implemented
 * by whatever TracebackCore.getInstance returns, which must be a DralatecTraceback.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.attribution.TracebackCore;

import java.util.List;

// The SDK's public entry point.
public abstract class DralatecTraceback {

    public static DralatecTraceback getInstance() {
        return TracebackCore.getInstance();
    }

    /**
     * Four initialize overloads take an Application or an Activity, the app key, and optionally a
     * DralatecConfig made with DralatecConfig.Builder.
     */
    public abstract void initialize(Application application, String appKey);

    public abstract void initialize(Application application, String appKey, DralatecConfig config);

    public abstract void initialize(Activity activity, String appKey);

    public abstract void initialize(Activity activity, String appKey, DralatecConfig config);

    public abstract void shutdown();

    public abstract void setUserConsent(boolean userConsent);

    /**
     * Asynchronous: the id arrives through UidReadyCallback.onUidReady, not as a return value.
     */
    public abstract void getGAIDWithFallbackAsync(Context context, UidReadyCallback completion);

    public abstract void changeUserId(String userId);

    public abstract void addExtraUserId(String userId);

    public abstract void setAdListener(AdListener listener);

    public abstract void overrideCountryCode(String countryCode);

    public abstract void addTags(List<String> tags);

    public abstract void removeTags(List<String> tags);

    /**
     * amount is a double and currency a separate string, so the unit of amount is whatever
     * currency names.
     */
    public abstract void onInAppPurchaseCompleted(String productId, double amount, String currency);

    public abstract void onCrossPromotionAdDisplayed(Object ad, Advertising.AdType adType, String placement);

    public abstract void onCrossPromotionAdClicked(Object ad, Advertising.AdType adType, String placement);

    public abstract void onCrossPromotionAdClosed(Object ad, Advertising.AdType adType, String placement);
}
