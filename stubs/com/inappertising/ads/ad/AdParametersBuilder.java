package com.inappertising.ads.ad;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's parameter builder (no registry serves the SDK): the typical parameters
 * are the app's package and the device's Android version.
 */
public class AdParametersBuilder {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public static AdParametersBuilder createTypicalBuilder(Context context) {
        AdParametersBuilder builder = new AdParametersBuilder();
        builder.values.put("package", context.getPackageName());
        builder.values.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        return builder;
    }

    public AdParameters build() {
        return new AdParameters(values);
    }
}
