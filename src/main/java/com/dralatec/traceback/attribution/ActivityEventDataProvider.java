/*
 * One method that maps an Activity to its event's JSON data; it is visible only within the
 * package.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Gives the data of an event about an activity ad.
 */
interface ActivityEventDataProvider {
    JSONObject getEventData(Activity activity);
}
