package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

// Logs an in-app purchase.
final class PurchaseTracker {
    static final String PURCHASE = "purchase";
    static final String PRODUCT_ID = "product_id";
    static final String AMOUNT = "amount";
    static final String CURRENCY = "currency";

    private PurchaseTracker() {
    }

    static void trackPurchase(String productId, double amount, String currency, EventTracker eventTracker) {
        JSONObject data = new JSONObject();
        try {
            data.put(PRODUCT_ID, productId);
            data.put(AMOUNT, amount);
            data.put(CURRENCY, currency);
        } catch (JSONException ignored) {
        }
        eventTracker.logEvent(PURCHASE, data);
    }
}
