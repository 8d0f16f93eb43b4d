/*
 * Callback shape for attribution sources: an event name, string attributes and an optional medium.
 */
package com.dralatec.traceback.attribution;

import java.util.Map;

/**
 * Receives the attribution an {@link AttributionSource} collected.
 */
public interface AttributionReporter {

    void report(String eventName, Map<String, String> attributes, String medium);
}
