/*
 * The shared state is an in-memory LinkedHashMap queue, mirrored to a PageRepository, plus a set
 * of ids currently in flight. Every change to them happens under the tracker's lock, while network
 * and store calls run outside it. Control flows logEvent, EventSender, queueEvent, saveEntry,
 * sendEvents, post, then taken or failed. taken calls sendEvents again while unsent events remain.
 * Nothing is posted before start, and stop is final.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs the SDK's events and brings them to the server. Each event is built by the EventSender,
 * handed to the SessionListeners and queued: in memory and, so that it outlives the app, in the
 * store (PageRepository). Once started, the queue is posted after every event, and whenever
 * sendEvents is called; a 2xx answer takes the posted events off the queue, anything else leaves
 * them for the next post. ReportSender holds a post back while the device is offline.
 */
public final class EventTracker {
    private static final String TAG = "EventTracker";
    // The store keys of queued events start with this
    static final String QUEUE_PREFIX = "traceback_event:";
    // The server path events are posted to
    static final String EVENTS_PATH = "events";
    // Events carried by one post at most
    private static final int BATCH_SIZE = 100;
    // Events queued at most: as many as PageRepository keeps
    private static final int MAX_QUEUED = 10000;

    private final EventSender sender;
    private final PageRepository repository;
    private final EndpointProvider endpoints;
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
    private KeevaStore.ActionCallback listener;
    // Events the server has not taken yet, by entry id, oldest first
    private final Map<String, ReportEntry> queue = new LinkedHashMap<String, ReportEntry>();
    // Ids of the events on their way to the server
    private final Set<String> posting = new HashSet<String>();
    private boolean started = false;
    private boolean stopped = false;
    // The core's sender, which posts the events
    private final ReportSender reportSender;

    /**
     * TracebackCore's instance must already have keevaStore and reportSender set, because both are
     * read here. hasActivity reaches EventSender as 1 or 0.
     */
    public EventTracker(Context context, EncodedSettings settings, EndpointProvider endpoints,
            boolean hasActivity) {
        this.endpoints = endpoints;
        this.sender = new EventSender(context, settings, hasActivity ? 1 : 0, endpoints.getVersion());
        this.repository = new PageRepository(TAG, QUEUE_PREFIX, TracebackCore.getInstance().keevaStore);
        this.reportSender = TracebackCore.getInstance().reportSender;
    }

    public void logEvent(String name, JSONObject data) {
        dispatch(name, data, true);
    }

    // Logs a report on the server config; withIds: add the advertising id
    public void logEvent(Config report, boolean withIds) {
        dispatch(report.getName(), report.getData(), withIds);
    }

    private void dispatch(String name, JSONObject data, boolean withIds) {
        sender.dispatchEvent(name, data, null, withIds, new EventSender.Callback() {
            @Override
            public void onEventGenerated(JSONObject event) {
                queueEvent(event);
            }
        });
    }

    // On the main thread, once the event is built
    private void queueEvent(JSONObject event) {
        // Listeners see every event, including one the full queue turns away, and they run before
        // the event is queued.
        for (SessionListener sessionListener : listeners) {
            sessionListener.onEventReceived(event);
        }
        ReportEntry entry = new ReportEntry(event);
        synchronized (this) {
            // At MAX_QUEUED the event is kept out of memory but still saved to the store, so a
            // later first start can still load it.
            if (queue.size() < MAX_QUEUED) {
                queue.put(entry.getEntryId(), entry);
            }
        }
        // Posting waits for the save callback. Before start or after stop, the event just waits in
        // the queue and the store.
        repository.saveEntry(entry, new Runnable() {
            @Override
            public void run() {
                if (isStarted()) {
                    sendEvents();
                }
            }
        });
    }

    // Starts posting. The first start also takes in the events earlier runs left in the store.
    public void start() {
        boolean first;
        synchronized (this) {
            // Once stopped, the tracker never starts again.
            if (stopped) {
                return;
            }
            first = !started;
            started = true;
        }
        // Later starts skip the store load and only post what is already queued.
        if (!first) {
            sendEvents();
            return;
        }
        repository.loadEntries(MAX_QUEUED, new PageRepository.EntriesCallback() {
            @Override
            public void onEntries(List<ReportEntry> entries) {
                synchronized (EventTracker.this) {
                    for (ReportEntry entry : entries) {
                        // The id check skips entries already queued in this run, such as one
                        // logged and saved before start. The size cap applies here too.
                        if (queue.size() < MAX_QUEUED && !queue.containsKey(entry.getEntryId())) {
                            queue.put(entry.getEntryId(), entry);
                        }
                    }
                }
                // Posts even when nothing was loaded, so events logged before start go out now.
                sendEvents();
            }
        });
    }

    // Stops posting on its own (shutdown); what is logged from now on stays queued in the store
    public synchronized void stop() {
        started = false;
        stopped = true;
    }

    private synchronized boolean isStarted() {
        return started;
    }

    // Posts the queued events that are not on their way yet, BATCH_SIZE at most
    public void sendEvents() {
        final List<ReportEntry> batch = new ArrayList<ReportEntry>();
        synchronized (this) {
            // Walks the queue oldest first. Example: with 250 queued and none in flight, the batch
            // is the first 100.
            for (ReportEntry entry : queue.values()) {
                if (batch.size() >= BATCH_SIZE) {
                    break;
                }
                // An id already in posting is skipped. Because selecting and marking happen
                // together under the lock, concurrent sendEvents calls pick disjoint batches and
                // no event is in two posts at once.
                if (posting.add(entry.getEntryId())) {
                    batch.add(entry);
                }
            }
        }
        // When every queued event is already in flight, or the queue is empty, no request is made.
        if (batch.isEmpty()) {
            return;
        }
        JSONArray events = new JSONArray();
        for (ReportEntry entry : batch) {
            events.put(entry.getData());
        }
        sender.dispatchEvents(events, true, new EventSender.Callback() {
            @Override
            public void onEventGenerated(JSONObject payload) {
                post(batch, payload);
            }
        });
    }

    private void post(final List<ReportEntry> batch, JSONObject payload) {
        reportSender.send(endpoints.getUrl(EVENTS_PATH), payload,
                new ReportCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        int code = response.getStatus().getCode();
                        // Only 2xx counts as taken. A 3xx, 4xx or 5xx keeps the events queued for
                        // a later post, just like a network failure.
                        if (code >= 200 && code <= 299) {
                            taken(batch);
                        } else {
                            failed(batch, code + " " + response.getStatus().getMessage());
                        }
                    }

                    @Override
                    public void onFailure(HttpResponse response, String reason) {
                        failed(batch, reason);
                    }
                });
    }

    // The server took the events: off the queue and out of the store, then on with the rest
    private void taken(List<ReportEntry> batch) {
        boolean more;
        synchronized (this) {
            for (ReportEntry entry : batch) {
                queue.remove(entry.getEntryId());
                posting.remove(entry.getEntryId());
            }
            // posting only ever holds ids taken from the queue, so a queue larger than posting
            // means some events are not yet on their way. Example: 250 queued and the first 100
            // taken leaves 150 queued and 0 in flight, so another post starts.
            more = queue.size() > posting.size();
        }
        for (ReportEntry entry : batch) {
            // Store removal runs outside the lock, after the memory queue is updated.
            repository.removeEntry(entry);
        }
        KeevaStore.ActionCallback callback = getListener();
        if (callback != null) {
            // The listener is told after every taken batch, not once for the whole queue.
            callback.onDone();
        }
        if (more) {
            sendEvents();
        }
    }

    // Not taken: the events stay queued for the next post
    private void failed(List<ReportEntry> batch, String reason) {
        synchronized (this) {
            for (ReportEntry entry : batch) {
                // Releasing the ids lets a later sendEvents pick them again. Nothing here triggers
                // that, so they wait for the next saved event, start or explicit sendEvents call.
                posting.remove(entry.getEntryId());
            }
        }
        LogUtils.LogError(TAG, "events not sent, kept for later: " + reason);
    }

    public void addListener(SessionListener sessionListener) {
        // CopyOnWriteArrayList lets listeners be added while queueEvent iterates over them.
        listeners.add(sessionListener);
    }

    // Told each time the server has taken posted events
    public synchronized void setListener(KeevaStore.ActionCallback callback) {
        this.listener = callback;
    }

    private synchronized KeevaStore.ActionCallback getListener() {
        return listener;
    }
}
