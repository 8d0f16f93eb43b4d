/*
 * Holds only network, campaign and adid, while Adjust's class also has fields such as
 * trackerToken, trackerName, adgroup and creative.
 */
package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's attribution (com.adjust.sdk.AdjustAttribution), not rebuilt here:
 * its public String fields, which Traceback reads by reflection.
 */
public class AdjustAttribution {

    public String network;
    public String campaign;
    public String adid;
}
