package com.inappertising.ads.ad;

/** Stand-in for the ad SDK's banner sizes (no registry serves the SDK), width x height in dp. */
public enum AdSize {
    BANNER_300x50, BANNER_320x50, BANNER_468x60, BANNER_728x90
}
