package com.inappertising.ads.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the ad SDK's install tracker (no registry serves the SDK): it logs each install event. */
public class Track {
    public static Track a(Context context) {
        return new Track();
    }

    public void a(Map<String, String> extras) {
        Log.d("Track", "install " + extras);
    }
}
