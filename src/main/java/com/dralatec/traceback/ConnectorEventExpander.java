package com.dralatec.traceback;

import org.json.JSONObject;

// Adds data to the fields of outgoing ad events: asked for each field of an event,
// it returns the data to merge into that field, or null to leave it as it is.
public interface ConnectorEventExpander {
    JSONObject getDataToExpand(String field, JSONObject existingValue);
}
