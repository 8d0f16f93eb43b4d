/*
 * Parses one ad definition from a JSON object into fixed fields, then lets callers test objects
 * against its class name and find the activity a view sits in. Every key is read with an opt call,
 * so a missing or mistyped key leaves an empty string, false or an empty whitelist rather than
 * throwing. matches walks the class chain of an object, while findActivity unwraps context layers
 * and falls back to the activity ActivityTracker reports as current.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad definition a connector set up: the class of the ad's activity or view, the ad's name,
 * and for ads in WebViews whether they are tracked and the whitelist of click URL prefixes.
 */
final class AdDefinition {
    static final String KEY_CLASS_NAME = "class_name";
    static final String KEY_NAME = "name";
    static final String KEY_TRACK_WEB_VIEWS = "track_web_views";
    static final String KEY_WHITELIST = "whitelist";

    final String className;
    final String name;
    final boolean trackWebViews;
    final List<String> whitelist = new ArrayList<String>();

    AdDefinition(JSONObject json) {
        className = json.optString(KEY_CLASS_NAME);
        name = json.optString(KEY_NAME);
        trackWebViews = json.optBoolean(KEY_TRACK_WEB_VIEWS);
        JSONArray prefixes = json.optJSONArray(KEY_WHITELIST);
        if (prefixes != null) {
            for (int i = 0; i < prefixes.length(); i++) {
                String prefix = prefixes.optString(i);
                // Missing entries read as empty strings and are skipped, so the whitelist never
                // holds an empty prefix.
                if (prefix.length() > 0) {
                    whitelist.add(prefix);
                }
            }
        }
    }

    /**
     * @return whether the object's class, or one of its superclasses, is the ad's class.
     */
    final boolean matches(Object object) {
        // An empty class name, as left by a definition without class_name, matches nothing.
        if (object == null || className.length() == 0) {
            return false;
        }
        // Walks from the object's own class up to Object, so an instance of a subclass of the ad's
        // class also matches; names are compared in the form Class.getName gives, e.g. Outer$Inner
        // for a nested class.
        for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the activity the view is shown in: the one its context wraps, or else the current one.
     */
    static Activity findActivity(View view) {
        Context context = view.getContext();
        // A view's context may be a wrapper around the activity, such as a themed one; each
        // getBaseContext step peels one layer until an Activity or a context that is no wrapper is
        // reached.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Reached when no layer is an Activity, e.g. for a view inflated with the application
        // context.
        return ActivityTracker.getInstance().getCurrentActivity();
    }
}
