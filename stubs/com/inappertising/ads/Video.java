package com.inappertising.ads;

/** Stand-in for the ad SDK's video ad (no registry serves the SDK): only its listener type. */
public class Video {
    public interface VideoAdListener {
        void onAdLoaded();

        void onAdShowed();

        void onAdFailedToLoad(String reason);

        void onClicked();

        void onDismiss();
    }
}
