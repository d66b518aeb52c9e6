package com.inappertising.ads.ad;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the ad SDK's ad request parameters (no registry serves the SDK). */
public class AdParameters {
    private final Map<String, String> values;

    AdParameters(Map<String, String> values) {
        this.values = new LinkedHashMap<String, String>(values);
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<String, String>(values);
    }
}
