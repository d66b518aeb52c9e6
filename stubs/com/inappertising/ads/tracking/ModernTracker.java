package com.inappertising.ads.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the ad SDK's event tracker (no registry serves the SDK): it logs each event. */
public class ModernTracker {
    public static class TrackEvent {
        public static final String CONVERSION = "conversion";
    }

    private static ModernTracker instance;

    public static ModernTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ModernTracker();
        }
        return instance;
    }

    public void sendEvent(String event, Map<String, String> parameters) {
        Log.d("ModernTracker", event + " " + parameters);
    }
}
