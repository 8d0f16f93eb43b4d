/*
 * Base class that keeps the Context and IAgent a connector was constructed with, plus the latest
 * AdEvent config, with both config accessors locking the instance. Subclasses supply the names and
 * versions IConnector asks for; the base gives an empty shutdown, no web view script, and a full
 * SDK version equal to getSdkVersion. A JavaScript call runs from callUtilsJsFunction to the main
 * thread, then to a fresh WebView, then to deliverJsResult, which sorts the raw result into the
 * JsCallback methods.
 */
package com.dralatec.traceback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dralatec.traceback.attribution.AdEvent;
import com.dralatec.traceback.attribution.BackgroundExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class of the ad-network connector plug-ins. The ConnectorManager creates each
 * connector through its public (Context, IAgent) constructor, checks its versions,
 * calls initialize() on the connector thread, passes it the connector settings of
 * every config update and calls shutdown() when the SDK stops.
 */
public abstract class DralatecConnector implements IConnector {

    private final Context context;
    private final IAgent agent;
    /**
     * Null until the first setConfig; it is read and written only under the instance lock.
     */
    private AdEvent config;

    public DralatecConnector(Context context, IAgent agent) {
        this.context = context;
        this.agent = agent;
    }

    public IAgent getAgent() {
        return agent;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public synchronized void setConfig(AdEvent config) {
        this.config = config;
    }

    // The SDK version as the ad SDK reports it, build suffixes included.
    public String getFullSdkVersion() {
        return getSdkVersion();
    }

    // This connector's part of the current connector settings, or an empty object before the first config.
    public synchronized JSONObject getRemoteConfig() {
        // Before any config this builds a new empty object on every call, so changes made to it
        // are dropped; afterwards the result is AdEvent.getConnectorConfig keyed by
        // getConnectorName.
        return config != null ? config.getConnectorConfig(getConnectorName()) : new JSONObject();
    }

    // The script injected into ad web views. No script ships with the SDK: a connector that injects one overrides this.
    public String getWebViewJs() {
        return "";
    }

    // Runs functionName(params...) of the utils script in a WebView and hands the result to the callback.
    public void callUtilsJsFunction(final JsCallback callback, final String functionName, final Object... params) {
        // Posted to the main thread, where Android requires a WebView to be created and used; a
        // new WebView is built for every call.
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void safeRun() {
                StringBuilder call = new StringBuilder(functionName).append('(');
                JSONArray args = new JSONArray();
                // Every argument becomes a quoted JS string: params (5, "a") yield fn("5","a"),
                // and a null param yields fn("null").
                for (Object param : params) {
                    args.put(param);
                }
                for (int i = 0; i < args.length(); i++) {
                    if (i > 0) {
                        call.append(',');
                    }
                    call.append(JSONObject.quote(String.valueOf(args.opt(i))));
                }
                call.append(')');
                WebView webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                // The connector's script and the call run in one evaluation; with the default
                // empty script the source is just ";fn(...)".
                webView.evaluateJavascript(getWebViewJs() + ";" + call, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        deliverJsResult(callback, value);
                    }
                });
            }

            @Override
            public void onThrowableCaught(Throwable t) {
                // Any throw while building the call or starting the evaluation reaches the
                // callback as onFail with the throwable's toString.
                callback.onFail(String.valueOf(t));
            }
        });
    }

    static void deliverJsResult(JsCallback callback, String value) {
        // evaluateJavascript hands back JSON text; a null value, "null" or "undefined" counts as
        // failure and is passed on as the error string.
        if (value == null || "null".equals(value) || "undefined".equals(value)) {
            callback.onFail(value);
            return;
        }
        try {
            // Decodes the JSON text: an object goes to onSuccess(JSONObject), and anything else
            // goes as a string, so "\"abc\"" becomes abc, 42 becomes "42" and an array becomes its
            // JSON text.
            Object result = new org.json.JSONTokener(value).nextValue();
            if (result instanceof JSONObject) {
                callback.onSuccess((JSONObject) result);
            } else {
                callback.onSuccess(String.valueOf(result));
            }
        } catch (Exception e) {
            // Text that does not parse is still delivered unchanged, as a success.
            callback.onSuccess(value);
        }
    }
}
