package com.inappertising.ads;

import com.inappertising.ads.ad.models.Ad;

/** Stand-in for the ad SDK's interstitial ad (no registry serves the SDK): its listener and error types. */
public class Interstitial {
    public enum ErrorCode { NO_FILL }

    public interface InterstitialListener {
        void onAdReady(Ad ad);

        void onAdReadyFailed(ErrorCode errorCode);

        void onOptLoadFailed(ErrorCode errorCode);

        void onAdShow(Ad ad);

        void onAdClick(Ad ad);

        void onDismiss(Ad ad);
    }
}
