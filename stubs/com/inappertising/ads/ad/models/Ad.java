package com.inappertising.ads.ad.models;

/** Stand-in for the ad SDK's ad model (no registry serves the SDK): the ad that a listener is told of. */
public class Ad {
}
