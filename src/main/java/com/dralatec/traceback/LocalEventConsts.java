/*
 * All members are compile-time String constants, so code built against them carries the values
 * inlined; changing a value here needs dependent code rebuilt, and any change alters what is sent
 * or matched.
 */
package com.dralatec.traceback;

// Names of the local events a connector can register for, of the events it sends, of the keys
// of their data, and of the remote configuration's sections. Event names sent through
// sendEvent are the SDK's ad event names.
public class LocalEventConsts {
    // Application and activity lifecycle.
    public static final String EVENT_APP_TO_BACKGROUND = "app_to_background";
    /**
     * The two app events match the onAppSentToBackground and onAppReturnedToForeground callbacks
     * of ActivityListener by name, and the seven activity events mirror its other callbacks one
     * for one.
     */
    public static final String EVENT_APP_TO_FOREGROUND = "app_to_foreground";
    public static final String EVENT_ACTIVITY_CREATED = "activity_created";
    public static final String EVENT_ACTIVITY_STARTED = "activity_started";
    public static final String EVENT_ACTIVITY_RESUMED = "activity_resumed";
    public static final String EVENT_ACTIVITY_PAUSED = "activity_paused";
    public static final String EVENT_ACTIVITY_STOPPED = "activity_stopped";
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "activity_save_instance_state";
    public static final String EVENT_ACTIVITY_DESTROYED = "activity_destroyed";

    // Prefixes of the local events of an ad detected on screen (prefix + separator + ad name).
    public static final String EVENT_INTG_AD_DISPLAYED = "intg_ad_displayed";
    /**
     * These values carry an intg_ prefix, unlike the ad_ values sent through sendEvent below.
     */
    public static final String EVENT_INTG_AD_CLICKED = "intg_ad_clicked";
    public static final String EVENT_INTG_AD_CLOSED = "intg_ad_closed";

    // Ad events sent through sendEvent.
    public static final String EVENT_AD_DISPLAYED = "ad_shown";
    /**
     * Constant names and values differ: EVENT_AD_DISPLAYED sends ad_shown, EVENT_IMP_EXTRA sends
     * ad_impression and EVENT_BROWSER_CLOSED sends ad_dismissed, so search logs and payloads by
     * value.
     */
    public static final String EVENT_AD_CLICKED = "ad_clicked";
    public static final String EVENT_AD_CLOSED = "ad_closed";
    public static final String EVENT_IMP_EXTRA = "ad_impression";
    public static final String EVENT_CLICK_EXTRA = "ad_tapped";
    public static final String EVENT_VIDEO_COMPLETED = "ad_completed";
    public static final String EVENT_BROWSER_DISPLAYED = "ad_link_opened";
    public static final String EVENT_BROWSER_CLICKED = "ad_action";
    public static final String EVENT_BROWSER_CLOSED = "ad_dismissed";

    // Keys of event data.
    public static final String EVENT_KEY_INTEGRATION = "integration";
    /**
     * Every key is snake_case, and renaming a value changes the key that readers of the event data
     * must look up.
     */
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_SOURCE_URL = "source_url";
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiser_id_type";
    public static final String EVENT_KEY_ADVERTISER_ID_SOURCE = "advertiser_id_source";
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";
    public static final String EVENT_KEY_EMPTY = "empty";

    // Sections of the remote configuration.
    public static final String REMOTE_CONF_REGEX_KEY = "regex";
    /**
     * REMOTE_CONF_KEY_KEYS reverses the word order of the two constants around it, so search for
     * it by that exact name.
     */
    public static final String REMOTE_CONF_QUERY_PARAMS_KEY = "query_params";
    public static final String REMOTE_CONF_KEY_KEYS = "keys";
}
