/*
 * Gives ad-network connectors one base that turns ad callbacks, named events and Activity
 * lifecycle changes into calls on the agent's AdEventManager and on listeners the connector
 * registers. Ad handlers go into an AdTracker. Each tracking listener is called at once on the
 * reporting thread, while the connector's own ad listener is sent to the connector Handler's
 * looper through runOnConnectorThread. Lifecycle callbacks from the ActivityTracker singleton, and
 * view events from dispatchLocalViewEvent, are looked up by name in the shared eventListeners map.
 * Construction registers with ActivityTracker and then calls setupListeners and register;
 * unregisterFromAllEvents clears the map and removes that registration.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.ActivityAdListener;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnectorAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.ViewAdListener;
import com.dralatec.traceback.ViewFilter;
import com.dralatec.traceback.WindowViewAdListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This connector extends the functionality of the {@link DralatecConnector}
 * class for ads networks' connectors.
 */
public abstract class AbstractAdsConnector extends LocalEventConsts
        implements IConnectorAdListener, ActivityListener {

    /**
     * Subtracted from every character in decode after the per-call shift is added, so the two
     * amounts combine into one net offset for each call.
     */
    private static int decodeShift = 12;

    /**
     * Last JSON set through setCurrentJson; it is only stored and returned through the agent's
     * copyJSONObject.
     */
    private JSONObject mCurrentJson;
    private DralatecConnector connector;
    /**
     * Taken once from the agent in the constructor; the deprecated listeners and sendEvent use
     * this field, while addEventExpander asks the agent again on each call.
     */
    private AdEventManager adEventSender;
    /**
     * Maps an event name to one LocalEvent; a later registration for the same name replaces the
     * earlier one. The map is synchronized because lifecycle and view dispatch read it while
     * registrations write it.
     */
    Map<String, LocalEvent> eventListeners;
    /**
     * Holds the activity, window and view ad handlers; each setup* method adds to it and each
     * clear* method empties one kind.
     */
    private AdTracker handlerManager;

    /**
     * Fields are set before ActivityTracker gets this object, so a lifecycle callback that arrives
     * during construction finds eventListeners ready. setupListeners and register run last; if a
     * subclass overrides them, they run before that subclass's own field initializers.
     */
    protected AbstractAdsConnector(DralatecConnector connector) {
        this.connector = connector;
        this.adEventSender = connector.getAgent().getAdEventSender();
        this.eventListeners = Collections.synchronizedMap(new HashMap<String, LocalEvent>());
        this.handlerManager = new AdTracker();
        ActivityTracker.getInstance().addListener(this);
        setupListeners();
        register();
    }

    /**
     * Passes the event to the tracker's updateKeys, so the tracker can match later events against
     * it.
     */
    protected final void addEventHandler(AdEvent adEvent) {
        handlerManager.updateKeys(adEvent);
    }

    @Override
    public DralatecConnector getConnector() {
        return connector;
    }

    @Override
    public Context getContext() {
        return getConnector().getContext();
    }

    @Override
    public IAgent getAgent() {
        return getConnector().getAgent();
    }

    /**
     * Goes through the agent's sender on each call instead of the cached adEventSender field.
     */
    @Override
    public void addEventExpander(ConnectorEventExpander eventExpander) {
        getAgent().getAdEventSender().addEventExpander(eventExpander);
    }

    @Override
    @Deprecated
    public void setupActivityListener(JSONObject providerEvents) {
        // Reads one config string from providerEvents before any callback fires; org.json's
        // optString yields an empty string when the key is absent, and every callback below tags
        // its event data with this value.
        final String configValue = providerEvents.optString(decode(118, true, 14, 10, "").intern());
        // The listener is passed as the tracking listener with a null ad listener, so each shown,
        // clicked or closed event reaches adEventSender synchronously on the thread that reports
        // it.
        setupActivityAdHandler(providerEvents, null,
                new ActivityAdListener() {
                    @Override
                    public void onAdDisplayed(JSONObject event, Activity activity) {
                        adEventSender.onAdShown(
                                getAgent().newAdEventData(configValue, event));
                    }

                    @Override
                    public void onAdClicked(JSONObject event, Activity activity) {
                        adEventSender.onAdClicked(
                                getAgent().newAdEventData(configValue, event));
                    }

                    @Override
                    public void onAdClosed(JSONObject event, Activity activity) {
                        adEventSender.onAdClosed(
                                getAgent().newAdEventData(configValue, event));
                    }
                });
    }

    /**
     * providerEvents is ignored; all activity ad handlers are cleared, not only those set up from
     * this JSON.
     */
    @Override
    @Deprecated
    public void removeActivityListener(JSONObject providerEvents) {
        clearActivityAdHandlers();
    }

    @Override
    @Deprecated
    public void setupWindowViewListener(JSONObject providerEvents) {
        // Same config lookup as setupActivityListener; the value is captured once and reused for
        // all window-view events.
        final String configValue = providerEvents.optString(decode(118, true, 14, 10, "").intern());
        // As with the activity variant, the event forwarder sits in the tracking slot and runs on
        // the reporting thread; custom events are not forwarded here.
        setupWindowViewAdHandler(providerEvents, null,
                new WindowViewAdListener() {
                    @Override
                    public void onAdDisplayed(JSONObject event, View diaView, Activity dialogOwner) {
                        adEventSender.onAdShown(
                                getAgent().newAdEventData(configValue, event));
                    }
                    @Override
                    public void onAdClosed(JSONObject event, View diaView, Activity dialogOwner) {
                        adEventSender.onAdClosed(
                                getAgent().newAdEventData(configValue, event));
                    }

                    @Override
                    public void onAdClicked(JSONObject event, View diaView, Activity dialogOwner) {
                        adEventSender.onAdClicked(
                                getAgent().newAdEventData(configValue, event));
                    }
                });
    }

    /**
     * Ignores its argument and clears every window-view handler.
     */
    @Override
    @Deprecated
    public void removeWindowViewListener(JSONObject providerEvents) {
        clearWindowViewAdHandlers();
    }

    /**
     * Casting null to ViewFilter selects the filter overload, not the one taking a tracking
     * listener.
     */
    @Override
    @Deprecated
    public void setupViewListeners(JSONObject providerEvents) {
        setupViewListeners(providerEvents, (ViewFilter)null);
    }

    @Override
    @Deprecated
    public void setupViewListeners(JSONObject providerEvents, ViewFilter viewFilter) {
        // The config value is read once here and stays fixed for the life of these listeners.
        final String configValue = providerEvents.optString(decode(118, true, 14, 10, "").intern());
        // The forwarder goes into the tracking slot, so it is called directly; a null viewFilter
        // still goes through addViewAd, not the unfiltered path.
        setupViewAdsHandler(providerEvents, null,
        new ViewAdListener() {

            @Override
            public void onAdDisplayed(JSONObject event, View view, Activity activity) {
                adEventSender.onAdShown(
                        getAgent().newAdEventData(configValue, event));
            }

            @Override
            public void onAdClicked(JSONObject event, View view, Object clickTag, Activity dialogOwner) {
                adEventSender.onAdClicked(
                        getAgent().newAdEventData(configValue, event));
            }

            @Override
            public void onAdClosed(JSONObject event, View view, Activity dialogOwner) {
                adEventSender.onAdClosed(
                        getAgent().newAdEventData(configValue, event));
            }
        }, viewFilter);
    }

    /**
     * Clears all view ad handlers whatever providerEvents holds.
     */
    @Override
    @Deprecated
    public void removeViewListeners(JSONObject providerEvents) {
        clearViewAdsHandlers();
    }

    @Override
    public void setupFrameListener(FrameListener frameListener) {
        getAgent().setupFrameListener(frameListener);
    }

    @Override
    public void removeFrameListener(FrameListener frameListener) {
        getAgent().removeFrameListener(frameListener);
    }

    /**
     * A null tracking listener is replaced by a default ActivityAdListener in the three-argument
     * overload.
     */
    @Override
    public void setupActivityAdHandler(JSONObject providerEvents, IActivityAdListener activityAdListener) {
        setupActivityAdHandler(providerEvents, activityAdListener, null);
    }

    /**
     * Each event reaches the tracking listener first, synchronously, then the ad listener on the
     * connector thread; if the caller is already on that thread both run in order before this call
     * returns.
     */
    @Override
    public void setupActivityAdHandler(JSONObject providerEvents, IActivityAdListener activityAdListener, IActivityAdListener trackingListener) {
        // Nulls are swapped for default ActivityAdListener instances so the wrapper below can call
        // both listeners without null checks.
        final IActivityAdListener actualListener = activityAdListener == null ? new ActivityAdListener() : activityAdListener;
        final IActivityAdListener directListener = trackingListener == null ? new ActivityAdListener() : trackingListener;
        // The tracker also gets a data provider, so event data for an activity is built by
        // buildActivityEventData when the tracker asks for it.
        handlerManager.addBannerAd(providerEvents,
                new ActivityAdListener() {
                    @Override
                    public void onAdDisplayed(final JSONObject event, final Activity activity) {
                        // Called before the hop, so tracking code sees the event even if the
                        // connector thread is busy.
                        directListener.onAdDisplayed(event, activity);
                        runOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                actualListener.onAdDisplayed(event, activity);
                            }
                        });
                    }

                    @Override
                    public void onAdClicked(final JSONObject event, final Activity activity) {
                        directListener.onAdClicked(event, activity);
                        runOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                actualListener.onAdClicked(event, activity);
                            }
                        });
                    }

                    @Override
                    public void onAdClosed(final JSONObject event, final Activity activity) {
                        directListener.onAdClosed(event, activity);
                        runOnConnectorThread(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                actualListener.onAdClosed(event, activity);
                            }
                        });
                    }
                },
                new ActivityEventDataProvider() {
                    // Delegates to buildActivityEventData, which reads the connector's name and
                    // versions at the time of each call.
                    @Override
                    public JSONObject getEventData(Activity activity) {
                        return buildActivityEventData(activity);
                    }
                });
    }

    /**
     * Empties every activity ad handler, including those added by the deprecated
     * setupActivityListener.
     */
    @Override
    public void clearActivityAdHandlers() {
        handlerManager.clearBannerAds();
    }

    @Override
    public void setupWindowViewAdHandler(JSONObject providerEvents, IWindowViewAdListener windowViewAdListener) {
        setupWindowViewAdHandler(providerEvents, windowViewAdListener, null);
    }

    /**
     * Same two-listener split as the activity handler, with one extra callback for custom events.
     */
    @Override
    public void setupWindowViewAdHandler(JSONObject providerEvents, IWindowViewAdListener windowViewAdListener, IWindowViewAdListener trackingListener) {
        final IWindowViewAdListener actualListener = windowViewAdListener == null ? new WindowViewAdListener() : windowViewAdListener;
        final IWindowViewAdListener directListener = trackingListener == null ? new WindowViewAdListener() : trackingListener;
        // Unlike the view path, this wrapper makes the thread hop inline instead of through
        // dispatcher classes.
        handlerManager.addWindowAd(providerEvents, new WindowViewAdListener() {
            @Override
            public void onAdDisplayed(final JSONObject event, final View diaView, final Activity dialogOwner) {
                directListener.onAdDisplayed(event, diaView, dialogOwner);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        actualListener.onAdDisplayed(event, diaView, dialogOwner);
                    }
                });
            }

            @Override
            public void onAdClosed(final JSONObject event, final View diaView, final Activity dialogOwner) {
                directListener.onAdClosed(event, diaView, dialogOwner);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        actualListener.onAdClosed(event, diaView, dialogOwner);
                    }
                });
            }

            @Override
            public void onAdClicked(final JSONObject event, final View diaView, final Activity dialogOwner) {
                directListener.onAdClicked(event, diaView, dialogOwner);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        actualListener.onAdClicked(event, diaView, dialogOwner);
                    }
                });
            }

            // Custom events follow the same order: tracking listener first, then the ad listener
            // on the connector thread.
            @Override
            public void onCustomEvent(final JSONObject event, final View diaView, final Activity dialogOwner) {
                directListener.onCustomEvent(event, diaView, dialogOwner);
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        actualListener.onCustomEvent(event, diaView, dialogOwner);
                    }
                });
            }
        });
    }

    @Override
    public void clearWindowViewAdHandlers() {
        handlerManager.clearWindowAds();
    }

    @Override
    public void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener) {
        // The cast picks the tracking-listener overload, so no filter is applied and the handler
        // goes through addViewAdUnfiltered.
        setupViewAdsHandler(providerEvents, viewAdListener, (IViewAdListener)null);
    }

    @Override
    public void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener, IViewAdListener trackingListener) {
        // Without a filter the tracker is told to add the handler unfiltered.
        handlerManager.addViewAdUnfiltered(providerEvents, wrapViewListeners(viewAdListener,trackingListener));
    }

    @Override
    public void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener, ViewFilter viewFilter) {
        // Passes a null tracking listener, so only the ad listener receives events after wrapping.
        setupViewAdsHandler(providerEvents, viewAdListener, null, viewFilter);
    }

    @Override
    public void setupViewAdsHandler(JSONObject providerEvents, IViewAdListener viewAdListener, IViewAdListener trackingListener, ViewFilter viewFilter) {
        // The filter goes to the tracker along with the wrapped listener; wrapViewListeners itself
        // ignores it.
        handlerManager.addViewAd(providerEvents, wrapViewListeners(viewAdListener,trackingListener), viewFilter);
    }

    @Override
    public void clearViewAdsHandlers() {
        handlerManager.clearViewAds();
    }

    // The tracking listener is called directly, the ad listener on the connector thread.
    private IViewAdListener wrapViewListeners(IViewAdListener viewAdListener, final IViewAdListener trackingListener) {
        // Defaults stand in for null listeners, so every callback of the returned wrapper can call
        // both sides unconditionally.
        final IViewAdListener actualListener = viewAdListener == null ? new ViewAdListener() :viewAdListener;
        final IViewAdListener directListener = trackingListener == null ? new ViewAdListener() : trackingListener;
        return new IViewAdListener() {
            @Override
            public void onAdClosed(final JSONObject eventData, View view, Activity dialogOwner) {
                directListener.onAdClosed(eventData, view, dialogOwner);
                // A new dispatcher is made for each event; it only carries the
                // runOnConnectorThread hop for one callback type.
                new AdClosedDispatcher<>().dispatch(actualListener, eventData, view, dialogOwner);
            }

            @Override
            public void onAdDisplayed(final JSONObject eventData, View view, Activity activity) {
                directListener.onAdDisplayed(eventData, view, activity);
                new AdDisplayedDispatcher<>().dispatch(actualListener, eventData, view, activity);
            }

            @Override
            public void onAdDisplayedExtra(final JSONObject eventData, View view, Activity activity) {
                directListener.onAdDisplayedExtra(eventData, view, activity);
                new AdDisplayedExtraDispatcher<>().dispatch(actualListener, eventData, view, activity);
            }

            @Override
            public void onAdClicked(final JSONObject eventData, View view, Object clickTag, Activity dialogOwner) {
                directListener.onAdClicked(eventData, view, clickTag, dialogOwner);
                new AdClickedDispatcher<>().dispatch(actualListener, eventData, view, clickTag, dialogOwner);
            }

            @Override
            public void onViewAttached(final JSONObject eventData, View view, Activity dialogOwner) {
                directListener.onViewAttached(eventData, view, dialogOwner);
                new ViewAttachedDispatcher<>().dispatch(actualListener, eventData, view, dialogOwner);
            }

            @Override
            public void onAdClickedFromJs(JSONObject eventData, View view, Object clickTag, Activity activity) {
                directListener.onAdClickedFromJs(eventData, view, clickTag, activity);
                new AdClickedFromJsDispatcher<>().dispatch(actualListener, eventData, view, clickTag, activity);
            }

            @Override
            public void onCustomEvent(final JSONObject eventData, View view, Activity activity) {
                directListener.onCustomEvent(eventData, view, activity);
                new CustomEventDispatcher<>().dispatch(actualListener, eventData, view, activity);
            }

            @Override
            public void onWebChromeClientEvent(JSONObject eventData, View view, Object chromeClientEvent, Activity activity) {
                directListener.onWebChromeClientEvent(eventData, view, chromeClientEvent, activity);
                new WebChromeClientEventDispatcher<>().dispatch(actualListener, eventData, view, chromeClientEvent, activity);
            }
        };
    }

    /**
     * Reads go through the agent's copyJSONObject.
     */
    @Override
    public JSONObject getCurrentJson() {
        return getAgent().copyJSONObject(mCurrentJson);
    }

    /**
     * Writes pass through copyJSONObject with a true flag, unlike reads.
     */
    @Override
    public void setCurrentJson(JSONObject mCurrentJson) {
        this.mCurrentJson = getAgent().copyJSONObject(mCurrentJson, true);
    }

    /**
     * Chooses one adEventSender method by exact string match against JsonKeys; a name matching
     * none of them does nothing, and a null event name throws NullPointerException at the first
     * equals.
     */
    @Override
    public void sendEvent(String event, JSONObject extra) {
        // extra is replaced by the agent's copy before any branch, so each handler below receives
        // that copy.
        extra = getAgent().copyJSONObject(extra);

        // MARK_ACTIVITY takes no event data; extra is ignored on this branch.
        if (event.equals(JsonKeys.MARK_ACTIVITY)) {
            adEventSender.markActivity();
        } else if (event.equals(JsonKeys.AD_SHOWN)) {
            adEventSender.onAdShown(extra);
        } else if (event.equals(JsonKeys.AD_LOADED)) {
            adEventSender.onAdLoaded(extra);
        } else if (event.equals(JsonKeys.AD_REQUESTED)) {
            adEventSender.onAdRequested(extra);
        } else if (event.equals(JsonKeys.AD_CLOSED)) {
            adEventSender.onAdClosed(extra);
        } else if (event.equals(JsonKeys.AD_FAILED)) {
            adEventSender.onAdFailed(extra);
        } else if (event.equals(JsonKeys.AD_CLICKED)) {
            adEventSender.onAdClicked(extra);
        } else if (event.equals(JsonKeys.AD_COMPLETED)) {
            adEventSender.onAdCancelled(extra);
        } else if (event.equals(JsonKeys.AD_SKIPPED)) {
            adEventSender.onAdSkipped(extra);
        } else if (event.equals(JsonKeys.AD_UPDATED)) {
            adEventSender.onAdUpdated(extra);
        } else if (event.equals(JsonKeys.AD_DISMISSED)) {
            adEventSender.onAdDismissed(extra);
        } else if (event.equals(JsonKeys.AD_EXPANDED)) {
            adEventSender.onAdStatusEvent(extra);
        } else if (event.equals(JsonKeys.AD_PREPARED)) {
            adEventSender.onAdPrepared(extra);
        } else if (event.equals(JsonKeys.AD_VIEWED)) {
            adEventSender.onAdViewed(extra);
        } else if (event.equals(JsonKeys.AD_IMPRESSION)) {
            adEventSender.onAdTimedEvent(extra);
        } else if (event.equals(JsonKeys.AD_VIEW_LIMIT)) {
            adEventSender.checkAdViewLimit(extra);
        } else if (event.equals(JsonKeys.AD_TAPPED)) {
            adEventSender.onAdTapped(extra);
        } else if (event.equals(JsonKeys.AD_ACTION)) {
            adEventSender.onAdInteraction(extra);
        } else if (event.equals(JsonKeys.AD_SHOWING)) {
            adEventSender.onAdShowing(extra);
        } else if (event.equals(JsonKeys.AD_COLLAPSED)) {
            adEventSender.onAdUnmuted(extra);
        } else if (event.equals(JsonKeys.AD_MUTED)) {
            adEventSender.onAdMuted(extra);
        } else if (event.equals(JsonKeys.AD_VIDEO_STARTED)) {
            adEventSender.onAdVideoStarted(extra);
        } else if (event.equals(JsonKeys.AD_VIDEO_ENDED)) {
            adEventSender.onAdVideoEnded(extra);
        } else if (event.equals(JsonKeys.AD_BUFFERED)) {
            adEventSender.onAdBuffered(extra);
        } else if (event.equals(JsonKeys.AD_LOAD_FAILED)) {
            adEventSender.onAdLoadFailed(extra);
        } else if (event.equals(JsonKeys.AD_PLAYBACK_STARTED)) {
            adEventSender.onAdPlaybackStarted(extra);
        } else if (event.equals(JsonKeys.AD_PROGRESS)) {
            adEventSender.onAdProgress(extra);
        } else if (event.equals(JsonKeys.AD_SEEK)) {
            adEventSender.onAdSeek(extra);
        } else if (event.equals(JsonKeys.AD_VOLUME_CHANGED)) {
            adEventSender.onAdVolumeChanged(extra);
        } else if (event.equals(JsonKeys.AD_LINK_OPENED)) {
            adEventSender.onAdLinkOpened(extra);
        }
    }

    /**
     * The stored listener wraps the caller's one, so whatever thread dispatches the event,
     * localEvent.onEvent runs on the connector thread with the same data and arguments.
     */
    @Override
    public void registerForEvent(String triggeringEvent, final LocalEvent localEvent) {
        registerForEventOnMainThread(triggeringEvent, new LocalEvent() {
            @Override
            public void onEvent(final JSONObject eventData, final Object... params) {
                runOnConnectorThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        localEvent.onEvent(eventData, params);
                    }
                });
            }
        });
    }

    /**
     * Only stores the listener; it is later called on whichever thread dispatches the event. Both
     * this lock and the synchronized map guard the write.
     */
    @Override
    public synchronized void registerForEventOnMainThread(final String triggeringEvent, LocalEvent localEvent) {
        // A second registration for the same triggeringEvent replaces the first, so each event has
        // at most one listener.
        eventListeners.put(triggeringEvent, localEvent);
    }

    /**
     * Synchronized with registration so a concurrent registerForEventOnMainThread cannot slip in
     * between clearing and unregistering. Handlers held by the AdTracker are untouched here.
     */
    public synchronized void unregisterFromAllEvents() {
        eventListeners.clear();
        ActivityTracker.getInstance().removeListener(this);
    }

    @Override
    public void onCallbackReceived(CallbackSafeRunnable safeRunnable) {
        onCallbackReceived(safeRunnable, true);
    }

    /**
     * When invalidateCallbacksDone is true the runnable is first posted to the main thread and
     * only then posted to the connector thread, so it runs after the main-thread work already
     * queued; otherwise it is posted straight to the connector thread.
     */
    @Override
    public void onCallbackReceived(final CallbackSafeRunnable safeRunnable, boolean invalidateCallbacksDone) {
        if (invalidateCallbacksDone) {
            postOnMainThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    postOnConnectorThread(safeRunnable);
                }
            });
        } else {
            // Always a post, never an inline run, even when already on the connector thread.
            postOnConnectorThread(safeRunnable);
        }
    }

    /**
     * Delegates to BackgroundExecutor; whether it runs inline on the main thread is decided there.
     */
    @Override
    public void runOnMainThread(SafeRunnable runnable) {
        BackgroundExecutor.runOnMainThread(runnable);
    }

    @Override
    public void postOnMainThread(SafeRunnable runnable) {
        BackgroundExecutor.postToMain(runnable);
    }

    @Override
    @Deprecated
    public void postDeplayedOnMainThread(SafeRunnable runnable, long delay) {
        // Same call as postDelayedOnMainThread; delay is passed through unchanged.
        BackgroundExecutor.postToMainDelayed(runnable, delay);
    }

    @Override
    public void postDelayedOnMainThread(SafeRunnable runnable, long delay) {
        BackgroundExecutor.postToMainDelayed(runnable, delay);
    }

    /**
     * Runs the runnable at once if the current thread's looper is the connector Handler's looper,
     * otherwise posts it. A thread with no looper gets null from Looper.myLooper(), which never
     * equals the handler's looper, so it always posts.
     */
    @Override
    public void runOnConnectorThread(SafeRunnable runnable) {
        if (Looper.myLooper() != getAgent().getConnectorHandler().getLooper()) {
            postOnConnectorThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Queued behind anything already posted to the connector Handler.
     */
    @Override
    public void postOnConnectorThread(SafeRunnable runnable) {
        getAgent().getConnectorHandler().post(runnable);
    }

    /**
     * delay is handed to Handler.postDelayed, which counts it in milliseconds.
     */
    @Override
    public void postDelayedOnConnectorThread(SafeRunnable runnable, long delay) {
        getAgent().getConnectorHandler().postDelayed(runnable, delay);
    }

    @Override
    public String getWebViewJs() {
        return getConnector().getWebViewJs();
    }

    /**
     * The caller's callback is wrapped so that success and failure results reach it on the
     * connector thread.
     */
    @Override
    public void callUtilsJsFunction(JsCallback jsCallback, String functionName,
                                    Object... params) {
        getConnector().callUtilsJsFunction(new JsCallbackWrapper(jsCallback), functionName, params);
    }

    @Override
    public JSONObject getRemoteConfig() {
        return getConnector().getRemoteConfig();
    }

    /**
     * Returns a new empty object when the key is missing; if the key holds a non-object,
     * org.json's optJSONObject returns null instead.
     */
    @Override
    public JSONObject getConfigRegexJson() {
        return getRemoteConfig().has(REMOTE_CONF_REGEX_KEY) ?
                getRemoteConfig().optJSONObject(REMOTE_CONF_REGEX_KEY) : new JSONObject();
    }

    @Override
    public JSONArray getConfigRegexArray(String configRegexCode) {
        // Same fallback as getConfigRegexJson: a missing code gives an empty array, while a
        // present non-array value gives null.
        return getConfigRegexJson().has(configRegexCode) ?
                getConfigRegexJson().optJSONArray(configRegexCode) : new JSONArray();
    }


    @Override
    public JSONObject getConfigQueryParamsJson() {
        return getRemoteConfig().has(REMOTE_CONF_QUERY_PARAMS_KEY) ?
                getRemoteConfig().optJSONObject(REMOTE_CONF_QUERY_PARAMS_KEY) : new JSONObject();
    }

    @Override
    public JSONArray getConfigQueryParamArray(String configQueryParamCode) {
        return getConfigQueryParamsJson().has(configQueryParamCode) ?
                getConfigQueryParamsJson().optJSONArray(configQueryParamCode) : new JSONArray();
    }

    @Override
    public JSONObject getConfigKeysJson() {
        return getRemoteConfig().has(REMOTE_CONF_KEY_KEYS) ?
                getRemoteConfig().optJSONObject(REMOTE_CONF_KEY_KEYS) : new JSONObject();
    }

    @Override
    public JSONArray getConfigKeyArray(String configKeyCode) {
        return getConfigKeysJson().has(configKeyCode) ?
                getConfigKeysJson().optJSONArray(configKeyCode) : new JSONArray();
    }

    /**
     * The agent picks the first key from the configured array that the dictionary has, and that
     * key's string value is returned.
     */
    @Override
    public String getFirstValueForArrayKey(JSONObject dictionary, String configKeyCode) {
        return dictionary.optString(getAgent().getFirstKey(dictionary, getConfigKeyArray(configKeyCode)));
    }

    @Override
    public String getFirstMatchForRegexArrayKey(String value, String arrayRegexKey) {
        return getAgent().getFirstRegexMatch(value, getConfigRegexArray(arrayRegexKey));
    }

    /**
     * Reads the array with optJSONArray directly, so a missing code passes null to matchesOne
     * instead of the empty array used by getFirstMatchForRegexArrayKey.
     */
    @Override
    public boolean matchesOneFromRegexJson(String stringToCheck, String configRegexCode) {
        return getAgent().matchesOne(stringToCheck, getConfigRegexJson().optJSONArray(configRegexCode));
    }

    @Override
    public String getFirstQueryParamForArrayKey(String url, String configQueryParamCode) {
        return getAgent().getFirstQueryParam(url, getConfigQueryParamArray(configQueryParamCode));
    }

    /**
     * Android views are changed on the UI thread, so the setter runs through runOnMainThread; the
     * new listener replaces the one set before.
     */
    @Override
    public void replaceOnClickListener(View view, final View.OnClickListener onClickListener) {
        runOnMainThread(new ClickListenerReplacer(view, onClickListener));
    }

    @Override
    public void replaceOnTouchListener(View view, final View.OnTouchListener touchListener) {
        runOnMainThread(new TouchListenerReplacer(view, touchListener));
    }

    /**
     * Looks up the MediaPlayer of a VideoView when the runnable runs; a view that is not a
     * VideoView fails the cast inside safeRun.
     */
    @Override
    @Deprecated
    public void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener completionListener) {
        runOnMainThread(new MediaCompletionReplacerDelegated(view, completionListener));
    }

    @Override
    public void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener completionListener) {
        // The player's existing completion listener is replaced, not chained, when the runnable
        // runs.
        runOnMainThread(new MediaCompletionReplacer(mediaPlayer, completionListener));
    }

    @Override
    @Deprecated
    public void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener preparedListener) {
        runOnMainThread(new MediaPreparedReplacerDelegated(view, preparedListener));
    }

    @Override
    public void replaceOnMediaPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener preparedListener) {
        runOnMainThread(new MediaPreparedReplacer(mediaPlayer, preparedListener));
    }

    @Override
    public void replaceOnMediaInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener infoListener) {
        runOnMainThread(new MediaInfoReplacer(mediaPlayer, infoListener));
    }

    @Override
    public MediaPlayer getMediaPlayer(VideoView videoView) {
        return getAgent().getMediaPlayer(videoView);
    }

    /**
     * Every getObject overload ends in the four-argument form, with null for any source or default
     * not given.
     */
    @Override
    public <T> T getObject(Class clazz, FieldDefinition fieldDefinition) {
        return getObject(clazz, fieldDefinition, (T) null);
    }

    @Override
    public <T> T getObject(Class clazz, FieldDefinition fieldDefinition, T defaultValue) {
        return getObject(clazz, null, fieldDefinition, defaultValue);
    }

    @Override
    public <T> T getObject(Class clazz, Object source, FieldDefinition fieldDefinition) {
        return getObject(clazz, source, fieldDefinition, (T) null);
    }

    /**
     * Any exception from the agent's lookup is reported through sendErrorForIntegration, naming
     * the type searched for, the class and the connector's display name, and defaultValue is
     * returned instead.
     */
    @Override
    public <T> T getObject(Class clazz, Object source, FieldDefinition fieldDefinition, T defaultValue) {
        T obj = null;
        try {
            obj = getAgent().getObject(clazz, source, fieldDefinition, defaultValue);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode(107, false, 34, 29, "").intern()
                    , decode(107, true, 14, 6, "").intern() + fieldDefinition.getTypeToFind()
                            + decode(101, true, 11, 4, "").intern() + clazz
                            + decode(106, true, 6, 5, "").intern()
                    , getConnector().getConnectorDisplayName(), e);

            // Also covers an exception thrown after a partial lookup: the caller always gets
            // either the agent's result or defaultValue.
            obj = defaultValue;
        }

        return obj;
    }

    /**
     * Looks up the one listener for eventName; with none registered the call does nothing.
     */
    private void dispatchLocalEvent(String eventName, Activity activity, Bundle bundle) {
        LocalEvent localEvent = eventListeners.get(eventName);
        if (localEvent != null) {
            // Lifecycle listeners get an empty JSON object and the arguments activity, bundle,
            // where bundle is null for all but created and save-instance-state.
            localEvent.onEvent(new JSONObject(), activity, bundle);
        }
    }

    /**
     * Each lifecycle callback below maps to one fixed event name; a connector receives a callback
     * only if it registered for that name.
     */
    @Override
    public void onAppSentToBackground(Activity activity) {
        dispatchLocalEvent(EVENT_APP_TO_BACKGROUND, activity, null);
    }

    @Override
    public void onAppReturnedToForeground(Activity activity) {
        dispatchLocalEvent(EVENT_APP_TO_FOREGROUND, activity, null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is passed through and may be null on a first creation.
        dispatchLocalEvent(EVENT_ACTIVITY_CREATED, activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_STARTED, activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_RESUMED, activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_PAUSED, activity, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_STOPPED, activity, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // outState is passed as the bundle argument so a listener can write to it.
        dispatchLocalEvent(EVENT_ACTIVITY_SAVE_INSTANCE_STATE, activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatchLocalEvent(EVENT_ACTIVITY_DESTROYED, activity, null);
    }

    // Connector details plus the activity class name.
    final JSONObject buildActivityEventData(Activity activity) {
        // Connector name, connector version and full SDK version are filled in first, then the
        // activity's class name under a decoded key.
        JSONObject eventData = new JSONObject();
        try {
            eventData.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            eventData.put(EVENT_KEY_IV, getConnector().getConnectorVersion());
            eventData.put(EVENT_KEY_SIV, getConnector().getFullSdkVersion());
            eventData.put(decode(111, false, 7, 4, "").intern(), activity.getClass().getName());
        } catch (JSONException e) {
            // On a JSONException the error is only logged, and the partly filled object is still
            // returned.
            LogUtils.LogError(decode(107, false, 34, 29, "").intern(),
                    decode(108, false, 30, 26, "").intern());
        }
        return eventData;
    }

    /**
     * The listener key is prefix, then a one-character string from decode, then eventName; the
     * view and extra go to the listener after eventData.
     */
    void dispatchLocalViewEvent(String prefix, String eventName, JSONObject eventData, View view, Object extra) {
        LocalEvent localEvent = eventListeners.get(prefix + decode(70, true, 1, 1, "").intern() + eventName);
        if (localEvent != null) {
            localEvent.onEvent(eventData, view, extra);
        }
    }

    /**
     * Same key scheme as the three-argument form, with a second extra value passed on.
     */
    void dispatchLocalViewEvent(String prefix, String eventName, JSONObject eventData, View view, Object extra, Object extra2) {
        LocalEvent localEvent = eventListeners.get(prefix + decode(70, true, 1, 1, "").intern() + eventName);
        if (localEvent != null) {
            localEvent.onEvent(eventData, view, extra, extra2);
        }
    }

    // Decodes an obfuscated string literal.
    static String decode(int shift, boolean reverse, int length, int rotation, String source) {
        // Arrays.copyOf truncates source to length or pads it with zero chars, so the loop below
        // always sees exactly length chars; a negative length throws.
        char[] chars = java.util.Arrays.copyOf(source.toCharArray(), length);
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            decoded[i] = (char) (chars[i] + shift);
            // Each char moves by shift minus decodeShift; the cast to char wraps the result into
            // the 16-bit range instead of failing.
            decoded[i] -= decodeShift;
        }
        // Rotation left by rotation places: the first rotation chars move to the end. For a length
        // of 4 and rotation 1, chars a b c d become b c d a. A rotation of 0 skips this; one
        // larger than length makes arraycopy throw.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
        }
        char[] result;
        // Reversal comes after rotation, so the example b c d a ends as a d c b.
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
            }
        } else {
            result = decoded;
        }
        return new String(result);
    }

    /**
     * Every dispatcher class below makes one listener call through runOnConnectorThread; only the
     * callback invoked and its arguments differ.
     */
    final class AdDisplayedDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onAdDisplayed(eventData, view, activity);
                }
            });
        }
    }

    final class AdDisplayedExtraDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onAdDisplayedExtra(eventData, view, activity);
                }
            });
        }
    }

    /**
     * clickTag is carried unchanged to the ad listener.
     */
    final class AdClickedDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Object clickTag, final Activity dialogOwner) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onAdClicked(eventData, view, clickTag, dialogOwner);
                }
            });
        }
    }

    final class AdClickedFromJsDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Object clickTag, final Activity dialogOwner) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onAdClickedFromJs(eventData, view, clickTag, dialogOwner);
                }
            });
        }
    }

    final class AdClosedDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Activity dialogOwner) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onAdClosed(eventData, view, dialogOwner);
                }
            });
        }
    }

    final class ViewAttachedDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onViewAttached(eventData, view, activity);
                }
            });
        }
    }

    final class CustomEventDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onCustomEvent(eventData, view, activity);
                }
            });
        }
    }

    /**
     * The chrome-client event object is passed through as given, before the activity argument.
     */
    final class WebChromeClientEventDispatcher<K,T> {
        void dispatch(final IViewAdListener targetListener, final JSONObject eventData, final View view, final Object webChromeClient, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    targetListener.onWebChromeClientEvent(eventData, view, webChromeClient, activity);
                }
            });
        }
    }

    /**
     * Holds a player and a listener until run on the main thread; safeRun then replaces the
     * player's prepared listener.
     */
    private class MediaPreparedReplacer extends SafeRunnable {

        private MediaPlayer mediaPlayer;

        private MediaPlayer.OnPreparedListener delegate;

        private MediaPreparedReplacer(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener delegate) {
            this.mediaPlayer = mediaPlayer;
            this.delegate = delegate;
        }

        @Override
        public void safeRun() {
            mediaPlayer.setOnPreparedListener(delegate);
        }
    }

    /**
     * Resolves the player through getMediaPlayer only when run, so it uses whatever player the
     * VideoView has at that moment.
     */
    private class MediaPreparedReplacerDelegated extends SafeRunnable {

        private View videoView;

        private MediaPlayer.OnPreparedListener delegate;

        private MediaPreparedReplacerDelegated(View videoView,MediaPlayer.OnPreparedListener delegate ) {
            this.videoView = videoView;
            this.delegate = delegate;
        }

        @Override
        public void safeRun() {
            getMediaPlayer((VideoView) this.videoView).setOnPreparedListener(delegate);
        }

    }

    /**
     * Replaces the player's info listener on the main thread when run.
     */
    private class MediaInfoReplacer extends SafeRunnable {

        private MediaPlayer mediaPlayer;

        private MediaPlayer.OnInfoListener delegate;

        private MediaInfoReplacer(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener delegate) {
            this.mediaPlayer = mediaPlayer;
            this.delegate = delegate;
        }

        @Override
        public void safeRun() {
            mediaPlayer.setOnInfoListener(delegate);
        }
    }

    /**
     * Replaces the player's completion listener when run; a null delegate clears it.
     */
    private class MediaCompletionReplacer extends SafeRunnable {

        private MediaPlayer mediaPlayer;

        private MediaPlayer.OnCompletionListener delegate;

        private MediaCompletionReplacer(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener delegate) {
            this.mediaPlayer = mediaPlayer;
            this.delegate = delegate;
        }

        @Override
        public void safeRun() {
            mediaPlayer.setOnCompletionListener(delegate);
        }
    }

    /**
     * Like MediaPreparedReplacerDelegated, but sets the completion listener on the VideoView's
     * current player.
     */
    private class MediaCompletionReplacerDelegated extends SafeRunnable {

        private View videoView;

        private MediaPlayer.OnCompletionListener delegate;

        private MediaCompletionReplacerDelegated(View videoView,MediaPlayer.OnCompletionListener delegate ) {
            this.videoView = videoView;
            this.delegate = delegate;
        }

        @Override
        public void safeRun() {
            getMediaPlayer((VideoView) this.videoView).setOnCompletionListener(delegate);
        }
    }

    /**
     * Sets the view's touch listener on the main thread, replacing any existing one.
     */
    private class TouchListenerReplacer extends SafeRunnable {

        private View view;

        private View.OnTouchListener delegate;

        private TouchListenerReplacer(View view, View.OnTouchListener delegate) {
            this.view = view;
            this.delegate = delegate;
        }

        @Override
        public void safeRun() {
            view.setOnTouchListener(delegate);
        }
    }

    /**
     * Sets the view's click listener on the main thread; Android views hold one click listener, so
     * the previous one is dropped.
     */
    private class ClickListenerReplacer extends SafeRunnable {

        private View view;

        private View.OnClickListener delegate;

        private ClickListenerReplacer(View view, View.OnClickListener delegate) {
            this.view = view;
            this.delegate = delegate;
        }

        @Override
        public void safeRun() {
            view.setOnClickListener(delegate);
        }
    }

    /**
     * Moves each JavaScript result onto the connector thread before the delegate sees it, whatever
     * thread callUtilsJsFunction reports on.
     */
    private class JsCallbackWrapper implements JsCallback {

        private JsCallback delegate;

        private JsCallbackWrapper(JsCallback delegate) {
            this.delegate = delegate;
        }

        /**
         * A failure is forwarded the same way as a success, so the delegate's callbacks all run on
         * the connector thread.
         */
        @Override
        public void onFail(final String error) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    delegate.onFail(error);
                }
            });
        }

        @Override
        public void onSuccess(final JSONObject payload) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    delegate.onSuccess(payload);
                }
            });
        }

        @Override
        public void onSuccess(final String message) {
            runOnConnectorThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    delegate.onSuccess(message);
                }
            });
        }

    }
}
