/*
 * Passed to IConnectorAdListener.addEventExpander; it has a single method, so a lambda can
 * implement it.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

// Adds data to outgoing ad events: asked with each event's category and data,
// it returns the data to merge into the event, or null to leave it as it is.
public interface ConnectorEventExpander {
    JSONObject getDataToExpand(String field, JSONObject existingValue);
}
