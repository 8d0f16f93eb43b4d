package com.yandex.metrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Yandex AppMetrica SDK's entry point (com.yandex.metrica.YandexMetrica), not
 * rebuilt here: only the member Traceback calls. The parameters are those of the install link,
 * which the host app (the example, a test) hands over with
 * {@link #deferredDeeplinkParametersReceived(Map)}; listeners that asked before they came get them
 * when they come.
 */
public class YandexMetrica {

    private static Map<String, String> parameters;
    private static final List<DeferredDeeplinkParametersListener> waitingListeners = new ArrayList<>();

    /**
     * This stub never calls onError and keeps a listener waiting until parameters arrive, while
     * AppMetrica reports errors, for example on a launch that is not the first.
     */
    public static void requestDeferredDeeplinkParameters(DeferredDeeplinkParametersListener listener) {
        Map<String, String> known;
        synchronized (YandexMetrica.class) {
            if (parameters == null) {
                waitingListeners.add(listener);
                return;
            }
            known = new HashMap<>(parameters);
        }
        listener.onParametersLoaded(known);
    }

    /** Stand-in hook: the parameters of the link the app was installed from (null: none yet). */
    public static void deferredDeeplinkParametersReceived(Map<String, String> received) {
        List<DeferredDeeplinkParametersListener> listeners;
        synchronized (YandexMetrica.class) {
            parameters = received != null ? new HashMap<>(received) : null;
            if (received == null) {
                return;
            }
            listeners = new ArrayList<>(waitingListeners);
            waitingListeners.clear();
        }
        for (DeferredDeeplinkParametersListener listener : listeners) {
            listener.onParametersLoaded(new HashMap<>(received));
        }
    }
}
