/*
 * Plugs the agent's tracking into the MoPub SDK: initialize() builds one integration per ad
 * surface and keeps them in a list, and shutdown() walks that list to destroy each one, drop its
 * event registrations and empty the list. The version getters report this connector's own version
 * and the range of MoPub versions it accepts, and the installed MoPub version comes straight from
 * MoPub.SDK_VERSION.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.nativeads.MediaLayout;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.IAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The MoPub connector: the ConnectorManager creates it and calls initialize(), which starts the
 * integrations for MoPub's banners, interstitials, VAST videos, native ads and in-app browser.
 */
public final class TracebackMoPub extends DralatecConnector {

    /**
     * Holds every integration that initialize() created so that shutdown() can reach each of them;
     * it is empty again after shutdown().
     */
    final List<BaseIntegration> integrations = new ArrayList<BaseIntegration>();

    public TracebackMoPub(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
        integrations.add(new MoPubAdTracker(this));
        integrations.add(new MraidInterstitialTracker(this));
        integrations.add(new VastVideoTracker(this));
        // The native integration is told up front whether the installed SDK has MediaLayout, so it
        // can handle video native ads only when that class exists.
        NativeAdIntegration nativeAds = new NativeAdIntegration(this, hasVideoNativeAds());
        integrations.add(nativeAds);
        // The view-map swap is not run on the calling thread; it is posted to the main thread
        // through the native integration, which is also the object it works with.
        nativeAds.postOnMainThread(new WeakMapSwapper(nativeAds));
        integrations.add(new BrowserEventIntegration(this));
    }

    @Override
    public void shutdown() {
        for (BaseIntegration integration : integrations) {
            // Each integration is destroyed first, and only then are its event registrations
            // dropped.
            integration.destroy();
            integration.unregisterFromAllEvents();
        }
        integrations.clear();
    }

    // MoPub versions without video native ads have no MediaLayout.
    private static boolean hasVideoNativeAds() {
        try {
            // Touching MediaLayout.class makes the runtime resolve the class, and a missing class
            // throws NoClassDefFoundError here, which is turned into false. getName() does not
            // return null for a loaded class, so the comparison serves only to use the class.
            return MediaLayout.class.getName() != null;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    @Override
    public String getConnectorName() {
        return "MoPub";
    }

    @Override
    public String getConnectorDisplayName() {
        return "MoPub";
    }

    @Override
    public String getConnectorVersion() {
        return "1.0.0";
    }

    @Override
    public String getSdkVersion() {
        // VastReportCallback compares this string with a version threshold to choose whether it
        // reads ad data from the report's AdResponse or from the VAST config.
        return MoPub.SDK_VERSION;
    }

    // The oldest MoPub SDK with BaseNativeAd, and the newest this connector accepts.
    @Override
    public String getMinSdkVersion() {
        return "4.0.0";
    }

    @Override
    public String getMaxSdkVersion() {
        return "5.18.0";
    }

    @Override
    public String getMinAgentVersion() {
        return "1.0.0";
    }
}
