/*
 * Sends ad events to an EventTracker after letting each registered expander add fields.
 * dispatchEvent asks the expanders in registration order and merges each non-null answer into the
 * same data object before logging it.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.ConnectorEventExpander;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Logs ad events through the EventTracker. Before an event is logged, every registered
 * expander is asked for data to add to an event of that category; what it returns is
 * merged into the event.
 */
public class AdEventBase {

    private final EventTracker tracker;
    /**
     * Copy-on-write, so expanders may be added from any thread while dispatchEvent iterates over a
     * snapshot.
     */
    private final List<ConnectorEventExpander> expanders = new CopyOnWriteArrayList<>();

    AdEventBase(EventTracker tracker, TrackingSession session) {
        this.tracker = tracker;
    }

    public final void addEventExpander(ConnectorEventExpander expander) {
        expanders.add(expander);
    }

    final void dispatchEvent(String category, JSONObject data) {
        for (ConnectorEventExpander expander : expanders) {
            JSONObject extra = expander.getDataToExpand(category, data);
            if (extra != null) {
                // Merges into data itself, so later expanders see keys earlier ones added, and the
                // caller's object is changed too.
                JsonUtils.copyInto(data, extra);
            }
        }
        tracker.logEvent(category, data);
    }
}
