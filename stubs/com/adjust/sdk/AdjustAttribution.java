package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's attribution (com.adjust.sdk.AdjustAttribution), not rebuilt here:
 * its public String fields, which Traceback reads by reflection.
 */
public class AdjustAttribution {

    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
}
