package com.yandex.metrica;

import java.util.Map;

/**
 * Stand-in for the Yandex AppMetrica SDK's listener
 * (com.yandex.metrica.DeferredDeeplinkParametersListener), not rebuilt here.
 */
public interface DeferredDeeplinkParametersListener {

    /**
     * This enum has no constants here, unlike AppMetrica's.
     */
    enum Error {
    }

    void onParametersLoaded(Map<String, String> parameters);

    void onError(Error error, String referrer);
}
