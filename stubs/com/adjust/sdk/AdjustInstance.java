package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's instance (com.adjust.sdk.AdjustInstance), not rebuilt here: it
 * holds the attribution Adjust's server sent; null until it arrives.
 */
public class AdjustInstance {

    private volatile AdjustAttribution attribution;

    public AdjustAttribution getAttribution() {
        return attribution;
    }

    /** Stand-in hook: the attribution Adjust's server sent (null: none yet). */
    public void attributionReceived(AdjustAttribution attribution) {
        this.attribution = attribution;
    }
}
