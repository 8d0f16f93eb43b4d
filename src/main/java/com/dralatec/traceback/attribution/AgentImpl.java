/*
 * Implements the agent interface handed to connectors. The constructor starts a dedicated
 * HandlerThread and builds the AdEventManager with its Handler; shutdown ends that thread. Frame
 * listeners live in a concurrent map and are driven through the main thread's Choreographer, with
 * every map change made on the main thread. Most other methods delegate to TimeSource, JsonUtils,
 * ErrorReporter, ViewListeners or the ListenerInjector field search, while getObjectField runs its
 * own depth-limited reflective walk over an object graph.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Choreographer;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IAgent the connectors get: it owns the connector thread and the AdEventManager,
 * and maps its helpers onto TimeSource, JsonUtils and ListenerInjector.
 */
final class AgentImpl implements IAgent {

    private final HandlerThread connectorThread;
    private final Handler connectorHandler;
    private final AdEventManager adEventManager;
    private final ListenerInjector injector = new ListenerInjector();
    /**
     * Maps each listener to the callback currently reposting itself for it; a callback stops once
     * it is no longer the mapped value, which is how removal cuts it off.
     */
    private final Map<FrameListener, Choreographer.FrameCallback> frameCallbacks = new ConcurrentHashMap<>();

    AgentImpl(Context context, ValueLoader valueLoader, EventTracker eventTracker, TrackingSession session) {
        connectorThread = new HandlerThread(AgentImpl.class.getName());
        // start must come before getLooper, which returns null for a thread that is not running.
        connectorThread.start();
        connectorHandler = new Handler(connectorThread.getLooper());
        adEventManager = new AdEventManager(context, connectorHandler, eventTracker, session);
    }

    @Override
    public AdEventManager getAdEventSender() {
        return adEventManager;
    }

    @Override
    public Handler getConnectorHandler() {
        return connectorHandler;
    }

    // Work already posted to the connector thread still runs, then the thread ends.
    @Override
    public void shutdown() {
        // After the looper quits, later posts to the connector Handler are refused and post
        // returns false.
        connectorThread.quitSafely();
    }

    // The detected event, with the ad definition's config value as placement.
    @Override
    public JSONObject newAdEventData(String configValue, JSONObject event) {
        JSONObject data = JsonUtils.copy(event);
        try {
            // An existing placement is kept, e.g. an event with placement "top" keeps "top"
            // whatever configValue is; a null configValue leaves the key absent, as put with null
            // removes a key.
            if (!data.has(JsonKeys.PLACEMENT)) {
                data.put(JsonKeys.PLACEMENT, configValue);
            }
        } catch (JSONException e) {
            // a String value is always accepted
        }
        return data;
    }

    @Override
    public JSONObject copyJSONObject(JSONObject source) {
        return copyJSONObject(source, false);
    }

    // A copy of the object, or an empty one for null; a deep copy for data kept for later.
    @Override
    public JSONObject copyJSONObject(JSONObject source, boolean deep) {
        // Always a new object, so a null source gives {} rather than null.
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, source, deep);
        return copy;
    }

    @Override
    public void copyJSONEntries(JSONObject destination, JSONObject source) {
        copyJSONEntries(destination, source, false);
    }

    @Override
    public void copyJSONEntries(JSONObject destination, JSONObject source, boolean deep) {
        if (source == null) {
            return;
        }
        if (deep) {
            JsonUtils.copyInto(destination, source);
            return;
        }
        // Shallow path: nested JSONObject and JSONArray values are put by reference, so source and
        // destination share them afterwards; keys already in destination are overwritten.
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                destination.put(key, source.opt(key));
            } catch (JSONException e) {
                // a value read from a JSONObject is always accepted
            }
        }
    }

    // Calls the listener on every frame the main thread draws, until it is removed.
    @Override
    public void setupFrameListener(final FrameListener frameListener) {
        // Choreographer.getInstance returns the calling thread's instance, so running here ties
        // every callback to the main thread's frames and keeps map changes on one thread.
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // A listener registered twice is ignored, so it is never called twice per frame.
                if (frameCallbacks.containsKey(frameListener)) {
                    return;
                }
                Choreographer.FrameCallback callback = new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        // The identity check stops a callback whose listener was removed or
                        // replaced; without it a callback already queued would keep reposting
                        // itself.
                        if (frameCallbacks.get(frameListener) == this) {
                            frameListener.onFrameChanged();
                            // A frame callback fires once, so it reposts itself to run on the next
                            // frame too.
                            Choreographer.getInstance().postFrameCallback(this);
                        }
                    }
                };
                frameCallbacks.put(frameListener, callback);
                Choreographer.getInstance().postFrameCallback(callback);
            }
        });
    }

    @Override
    public void removeFrameListener(final FrameListener frameListener) {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Removing the map entry first means a callback that still fires fails the
                // identity check in doFrame and does not repost.
                Choreographer.FrameCallback callback = frameCallbacks.remove(frameListener);
                if (callback != null) {
                    Choreographer.getInstance().removeFrameCallback(callback);
                }
            }
        });
    }

    @Override
    public MediaPlayer getMediaPlayer(VideoView videoView) {
        try {
            // Takes the first MediaPlayer-typed field of VideoView with the superclass search off,
            // then reads it from this view; a field that can't be read gives null.
            Field field = injector.findFieldByType(VideoView.class, MediaPlayer.class, 0, false, 0, 0, false, -1);
            return field != null ? (MediaPlayer) field.get(videoView) : null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    // The value of the first field of clazz fitting the definition, read from source (null: a static field).
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getObject(Class clazz, Object source, FieldDefinition fieldDefinition, T defaultValue) throws Exception {
        Field field = injector.findFieldByDefinition(clazz, fieldDefinition);
        // A missing field and a field holding null both give defaultValue; the unchecked cast is
        // not checked here, so a wrong T fails only where the caller uses the value.
        if (field == null) {
            return defaultValue;
        }
        Object value = field.get(source);
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String connectorName, Throwable t) {
        ErrorReporter.report(tag, message, connectorName, t);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String connectorName, Throwable t, JSONObject data) {
        ErrorReporter.report(tag, message, connectorName, t, data);
    }

    // The first of the keys the object holds, or null.
    @Override
    public String getFirstKey(JSONObject json, JSONArray keys) {
        if (json == null || keys == null) {
            return null;
        }
        // Keys are tried in array order, so the earliest listed key wins; e.g. keys ["a","b"]
        // against {"b":1,"a":2} give "a".
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i);
            if (json.has(key)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public String getFirstRegexMatch(String value, JSONArray regexes) {
        return TimeSource.firstMatchFromArray(value, regexes);
    }

    @Override
    public boolean matchesOne(String value, JSONArray regexes) {
        if (value == null || regexes == null) {
            return false;
        }
        // Any non-empty result from collectMatchesFromArray counts as a match.
        return !TimeSource.collectMatchesFromArray(value, regexes).isEmpty();
    }

    @Override
    public String getFirstQueryParam(String url, JSONArray params) {
        return TimeSource.findFirstParamValue(url, params);
    }

    @Override
    public String getQueryParameter(String url, String name) {
        return TimeSource.getQueryParam(url, name);
    }

    @Override
    public int versionCompare(String version1, String version2) {
        return TimeSource.compareVersionStrings(version1, version2);
    }

    @Override
    public long currentTimeInMilis() {
        return TimeSource.currentTimeMillis();
    }

    @Override
    public View.OnClickListener getOnClickListener(View view) {
        return ViewListeners.getClickListener(view);
    }

    @Override
    public Field getFirstFieldOfType(Object source, Class typeToFind) {
        // Searches from the runtime class of source, so a subclass instance starts at the
        // subclass; a null source throws NullPointerException.
        return getFirstFieldOfType(source.getClass(), typeToFind);
    }

    @Override
    public Field getFirstFieldOfType(Class clazz, Class typeToFind) {
        // Searches superclasses too by default.
        return getFirstFieldOfType(clazz, typeToFind, true);
    }

    @Override
    public Field getFirstFieldOfType(Class clazz, Class typeToFind, boolean searchInSuperclass) {
        return injector.findFieldByType(clazz, typeToFind, 0, false, 0, 0, searchInSuperclass, -1);
    }

    @Override
    public Field getFirstFieldOfType(Class clazz, Class typeToFind, int skipFields) {
        return injector.findFieldByType(clazz, typeToFind, skipFields, false, 0, 0, true, -1);
    }

    @Override
    public Field getFirstFieldOfType(Class clazz, Class typeToFind, int modifiersToInclude, int modifiersToExclude) {
        return injector.findFieldByType(clazz, typeToFind, 0, false, modifiersToInclude, modifiersToExclude, true, -1);
    }

    @Override
    public Field getFirstFieldWithPrefix(Class clazz, String typeNamePrefix) {
        return injector.findFieldByTypeName(clazz, typeNamePrefix);
    }

    @Override
    public FieldDefinitionBuilder createFieldDefBuilder() {
        return ListenerInjector.createBuilder();
    }

    @Override
    public List<Field> getFields(Class clazz, FieldDefinition fieldDefinition) {
        return injector.findFields(clazz, fieldDefinition);
    }

    /**
     * Searches the object graph under source, field by field, for a field the matcher accepts.
     * It descends into the values of fields the filter accepts, whose classes are in one of the
     * given packages (any package when none is given), at most maxDepth levels deep.
     */
    @Override
    public ObjectField getObjectField(Object source, ObjectFieldChecker matcher, ObjectFieldChecker filter,
                                      List<String> packagePrefixes, int maxDepth) {
        // A fresh identity map per search records visited objects by reference rather than equals,
        // so cycles end and equal but distinct objects are each visited.
        return findObjectField(source, matcher, filter, packagePrefixes, maxDepth,
                new IdentityHashMap<Object, Boolean>());
    }

    private static ObjectField findObjectField(Object source, ObjectFieldChecker matcher, ObjectFieldChecker filter,
                                               List<String> packagePrefixes, int depth, Map<Object, Boolean> visited) {
        // put returns the previous value, so non-null means already seen, and the call marks the
        // object in the same step; depth counts down, e.g. maxDepth 2 inspects the fields of
        // source and of its direct field values but nothing further, and maxDepth 0 returns null
        // at once.
        if (source == null || depth <= 0 || visited.put(source, Boolean.TRUE) != null) {
            return null;
        }
        for (Field field : ListenerInjector.getFieldsWithSuperclasses(source.getClass(), true, -1)) {
            // Only instance fields that hold references are matched or followed.
            if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                continue;
            }
            Object value;
            try {
                // Private fields need setAccessible; a field that can't be opened or read is
                // skipped instead of ending the search.
                field.setAccessible(true);
                value = field.get(source);
            } catch (Exception e) {
                continue;
            }
            if (value == null) {
                continue;
            }
            ObjectField objectField = new ObjectField(field, value);
            // The matcher sees a field before the filter and package test, so a match is found
            // even in a value the walk would not descend into.
            if (matcher.check(objectField)) {
                return objectField;
            }
            if (filter != null && !filter.check(objectField)) {
                continue;
            }
            // Compares the prefixes against the value's runtime class name, e.g. prefix
            // "com.example." lets the walk into com.example.ads.Banner but not
            // java.util.ArrayList.
            if (!isInPackages(value.getClass(), packagePrefixes)) {
                continue;
            }
            // Depth first: the first match in field order wins, and an object already reached by
            // another path is not searched again.
            ObjectField found = findObjectField(value, matcher, filter, packagePrefixes, depth - 1, visited);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean isInPackages(Class clazz, List<String> packagePrefixes) {
        // A null or empty list accepts every class.
        if (packagePrefixes == null || packagePrefixes.isEmpty()) {
            return true;
        }
        for (String prefix : packagePrefixes) {
            if (clazz.getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
