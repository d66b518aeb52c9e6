package com.inappertising.ads.appwall.utils;

/** Stand-in for the ad SDK's install-offer listener (no registry serves the SDK). */
public interface AppwallRewardListener {
    void onInstallOffer(int offer);
}
