package com.inappertising.ads;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the ad SDK's analytics manager (no registry serves the SDK): it logs each purchase. */
public class ExternalAnalyticsManager {
    public static void sendPurchaseEventFlurry(Context context, String name, String category, int quantity, double price,
                                               String currency, String transactionId, Map<String, String> extras) {
        Log.d("ExternalAnalytics", "purchase name=" + name + " category=" + category + " quantity=" + quantity
                + " price=" + price + " currency=" + currency + " transactionId=" + transactionId + " extras=" + extras);
    }
}
