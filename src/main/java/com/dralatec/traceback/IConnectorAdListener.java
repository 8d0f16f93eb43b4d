/*
 * Every setup...AdHandler method pairs a JSONObject of provider events with a listener of one kind
 * (activity, window view or view), may add a second tracking listener and, for views, a
 * ViewFilter, and has a clear method that drops all handlers of that kind. Work crosses threads as
 * SafeRunnable or CallbackSafeRunnable objects, so a throw ends in onThrowableCaught instead of on
 * the thread. Local events leave through sendEvent and come back through registerForEvent to a
 * LocalEvent, named by LocalEventConsts. The lookup helpers take a config code where the matching
 * IAgent methods take the JSONArray itself.
 */
package com.dralatec.traceback;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

// What an ads connector offers its integrations: ad definitions to detect on screen, events to
// send, local events to receive, threads to run on, remote configuration and reflection helpers.
public interface IConnectorAdListener {
    // Called first by the connector's constructor: set up the ad definitions to detect.
    void setupListeners();

    // Called after setupListeners: register for the local events wanted.
    void register();

    /**
     * getConnector, getContext and getAgent expose the connector this listener works for;
     * DralatecConnector also carries a Context and an IAgent of its own.
     */
    DralatecConnector getConnector();

    Context getContext();

    IAgent getAgent();

    /**
     * Takes ConnectorEventExpander objects; the interface declares no way to remove one once
     * added.
     */
    void addEventExpander(ConnectorEventExpander eventExpander);

    /**
     * The deprecated listener methods take only provider events; their replacements below also
     * take the listener to call.
     */
    @Deprecated
    void setupActivityListener(JSONObject providerEvents);

    @Deprecated
    void removeActivityListener(JSONObject providerEvents);

    @Deprecated
    void setupWindowViewListener(JSONObject providerEvents);

    @Deprecated
    void removeWindowViewListener(JSONObject providerEvents);

    @Deprecated
    void setupViewListeners(JSONObject providerEvents);

    @Deprecated
    void setupViewListeners(JSONObject providerEvents, ViewFilter viewFilter);

    @Deprecated
    void removeViewListeners(JSONObject providerEvents);

    /**
     * Same signatures as the frame listener methods of IAgent; removal takes the FrameListener
     * instance to remove.
     */
    void setupFrameListener(FrameListener frameListener);

    void removeFrameListener(FrameListener frameListener);

    void setupActivityAdHandler(JSONObject providerEvents, IActivityAdListener activityAdListener);

    /**
     * Adds a second listener of the same type as trackingListener; the shorter overload leaves it
     * out.
     */
    void setupActivityAdHandler(JSONObject providerEvents, IActivityAdListener activityAdListener, IActivityAdListener trackingListener);

    void clearActivityAdHandlers();

    void setupWindowViewAdHandler(JSONObject providerEvents, IWindowViewAdListener windowViewAdListener);

    void setupWindowViewAdHandler(JSONObject providerEvents, IWindowViewAdListener windowViewAdListener, IWindowViewAdListener trackingListener);

    void clearWindowViewAdHandlers();

    void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener);

    void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener, IViewAdListener trackingListener);

    /**
     * ViewFilter.shouldKeep returns true for each view to keep, and the filter can be given with
     * or without a tracking listener.
     */
    void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener, ViewFilter viewFilter);

    void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener, IViewAdListener trackingListener, ViewFilter viewFilter);

    void clearViewAdsHandlers();

    JSONObject getCurrentJson();

    void setCurrentJson(JSONObject currentJson);

    void sendEvent(String event, JSONObject extra);

    /**
     * The receiver that delivers events can be stored on the LocalEvent itself through
     * setBroadcastReceiver.
     */
    void registerForEvent(String triggeringEvent, LocalEvent localEvent);

    void registerForEventOnMainThread(String triggeringEvent, LocalEvent localEvent);

    void onCallbackReceived(CallbackSafeRunnable safeRunnable);

    /**
     * The boolean overload takes invalidateCallbacksDone; the one-argument form leaves that choice
     * to the implementation.
     */
    void onCallbackReceived(CallbackSafeRunnable safeRunnable, boolean invalidateCallbacksDone);

    void runOnMainThread(SafeRunnable runnable);

    void postOnMainThread(SafeRunnable runnable);

    /**
     * postDeplayedOnMainThread is the deprecated spelling; postDelayedOnMainThread below takes the
     * same runnable and delay.
     */
    @Deprecated
    void postDeplayedOnMainThread(SafeRunnable runnable, long delay);

    void postDelayedOnMainThread(SafeRunnable runnable, long delay);

    /**
     * Run and post variants exist for both the main thread and the connector thread; only the main
     * thread has the deprecated misspelled variant.
     */
    void runOnConnectorThread(SafeRunnable runnable);

    void postOnConnectorThread(SafeRunnable runnable);

    void postDelayedOnConnectorThread(SafeRunnable runnable, long delay);

    /**
     * getWebViewJs, callUtilsJsFunction and getRemoteConfig have the signatures of the
     * DralatecConnector methods of those names, and that connector is reachable through
     * getConnector.
     */
    String getWebViewJs();

    void callUtilsJsFunction(JsCallback jsCallback, String functionName, Object... params);

    JSONObject getRemoteConfig();

    /**
     * Regex, query-param and key lookups each come in three forms: the whole JSON section, one
     * array by code, and a method taking a value together with a code.
     */
    JSONObject getConfigRegexJson();

    JSONArray getConfigRegexArray(String configRegexCode);

    JSONObject getConfigQueryParamsJson();

    JSONArray getConfigQueryParamArray(String configQueryParamCode);

    JSONObject getConfigKeysJson();

    JSONArray getConfigKeyArray(String configKeyCode);

    String getFirstValueForArrayKey(JSONObject dictionary, String configKeyCode);

    String getFirstMatchForRegexArrayKey(String value, String arrayRegexKey);

    boolean matchesOneFromRegexJson(String stringToCheck, String configRegexCode);

    String getFirstQueryParamForArrayKey(String url, String configQueryParamCode);

    /**
     * Each takes the new listener to install; the deprecated media overloads take a View, the
     * current ones a MediaPlayer, which getMediaPlayer can obtain from a VideoView.
     */
    void replaceOnClickListener(View view, View.OnClickListener onClickListener);

    void replaceOnTouchListener(View view, View.OnTouchListener touchListener);

    @Deprecated
    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener completionListener);

    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener completionListener);

    @Deprecated
    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener preparedListener);

    void replaceOnMediaPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener preparedListener);

    void replaceOnMediaInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener infoListener);

    MediaPlayer getMediaPlayer(VideoView videoView);

    <T> T getObject(Class clazz, FieldDefinition fieldDefinition);

    <T> T getObject(Class clazz, FieldDefinition fieldDefinition, T defaultValue);

    <T> T getObject(Class clazz, Object source, FieldDefinition fieldDefinition);

    <T> T getObject(Class clazz, Object source, FieldDefinition fieldDefinition, T defaultValue);
}
