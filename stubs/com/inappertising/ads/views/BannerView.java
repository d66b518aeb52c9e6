package com.inappertising.ads.views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.inappertising.ads.ad.AdParameters;

/**
 * Stand-in for the ad SDK's banner (no registry serves the SDK): it logs what it is given, and a
 * loaded ad shows as a plain blue 320x50 dp box.
 */
public class BannerView extends View {
    public BannerView(Context context) {
        super(context);
    }

    public void loadAd(AdParameters parameters) {
        Log.d("BannerView", "loadAd " + parameters.toMap());
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(0xFF1E63B5);
    }

    public void destroy() {
        Log.d("BannerView", "destroy");
    }
}
