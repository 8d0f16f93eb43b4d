package com.yandex.metrica;

import java.util.Map;

/**
 * Stand-in for the Yandex AppMetrica SDK's listener
 * (com.yandex.metrica.DeferredDeeplinkParametersListener), not rebuilt here.
 */
public interface DeferredDeeplinkParametersListener {

    enum Error {
        NOT_A_FIRST_LAUNCH, PARSE_ERROR, UNKNOWN, NO_REFERRER
    }

    void onParametersLoaded(Map<String, String> parameters);

    void onError(Error error, String referrer);
}
