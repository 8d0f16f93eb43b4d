/*
 * Starts the host app's SDKs in a fixed order each time the process starts: the attribution SDK
 * first, then the Traceback core with tags locked, then a local receiver, then Traceback's
 * initialize. The receiver appends every payload sent under IN_APP_EVENT to the static inAppEvents
 * list, which ExampleRun reads by index to print what the app got.
 */
package com.dralatec.traceback.example;

import android.app.Application;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.attribution.LocalEventBus;
import com.dralatec.traceback.attribution.TracebackCore;

import net.singular.sdk.Singular;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app: it starts its attribution SDK (Singular), then the Traceback SDK, when the
 * app starts. The SDK finds its server through the app's manifest meta-data
 * "com.dralatec.traceback.ENDPOINT".
 */
public class ExampleApp extends Application {
    /**
     * ExampleRun passes this same key to its second initialize call.
     */
    public static final String APP_KEY = "example-app-key";
    // The in-app event the SDK sends each logged event under (setTagsLocked)
    public static final String IN_APP_EVENT = "event";

    /** The events the SDK handed to the app's in-app receiver, oldest first. */
    public static final List<JSONObject> inAppEvents = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Singular.init(this, "example-singular-key", "example-singular-secret");
        // Before initialize: every event the SDK logs is also handed to the app's in-app receiver.
        TracebackCore.getInstance().setTagsLocked(true);
        // Registered before initialize, so the receiver is already in place when the SDK sends its
        // first event.
        LocalEventBus.registerReceiver(this, IN_APP_EVENT, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... args) {
                // The received object itself is stored; show() copies it before it removes any
                // fields.
                inAppEvents.add(data);
            }
        });
        // No user id given: the SDK takes the device's advertising id as the user id.
        DralatecTraceback.getInstance().initialize(this, APP_KEY);
    }
}
