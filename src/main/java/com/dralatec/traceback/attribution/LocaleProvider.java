package com.dralatec.traceback.attribution;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

// The device's country: the SIM's, else the network's, else the locale's.
final class LocaleProvider {
    private static LocaleProvider instance;
    private final Context context;

    private LocaleProvider(Context context) {
        this.context = context;
    }

    static synchronized LocaleProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocaleProvider(context.getApplicationContext());
        }
        return instance;
    }

    final String getCountry() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (!TextUtils.isEmpty(tm.getSimCountryIso())) {
                return tm.getSimCountryIso().toUpperCase(Locale.US);
            }
            if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
                return tm.getNetworkCountryIso().toUpperCase(Locale.US);
            }
        }
        return context.getResources().getConfiguration().locale.getCountry();
    }
}
