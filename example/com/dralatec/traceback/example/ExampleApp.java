package com.dralatec.traceback.example;

import android.app.Application;

import com.dralatec.traceback.DralatecTraceback;

/**
 * The example host app: it starts the Traceback SDK when the app starts. The SDK finds its server
 * through the app's manifest meta-data "com.dralatec.traceback.ENDPOINT".
 */
public class ExampleApp extends Application {
    public static final String APP_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        // No user id given: the SDK takes the device's advertising id as the user id.
        DralatecTraceback.getInstance().initialize(this, APP_KEY);
    }
}
