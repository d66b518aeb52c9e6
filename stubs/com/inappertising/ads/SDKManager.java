package com.inappertising.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inappertising.ads.ad.models.Ad;
import com.inappertising.ads.appwall.utils.AppwallRewardListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's entry point, which no registry serves. Plain: an ad always loads,
 * preload answers later on the main thread, and show reports shown, then dismissed. The listeners
 * it is given stay in its fields, where a test can play a load failure or an install offer.
 */
public class SDKManager {
    private static final String TAG = "SDKManager";

    /** The activities that the video and interstitial ads were created on; null before that. */
    public static Activity videoActivity;
    public static Activity interstitialActivity;
    public static Video.VideoAdListener videoListener;
    public static Interstitial.InterstitialListener interstitialListener;
    public static final List<AppwallRewardListener> rewardListeners = new ArrayList<AppwallRewardListener>();

    public static void createVideoAd(Activity activity) {
        Log.d(TAG, "createVideoAd");
        videoActivity = activity;
    }

    public static void setVideoListener(Video.VideoAdListener listener) {
        videoListener = listener;
    }

    public static void createInterstitialAd(Activity activity) {
        Log.d(TAG, "createInterstitialAd");
        interstitialActivity = activity;
    }

    public static void setInterstitialListener(Interstitial.InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void addRewardListener(AppwallRewardListener listener) {
        rewardListeners.add(listener);
    }

    public static void preloadVideoAd() {
        Log.d(TAG, "preloadVideoAd");
        later(new Runnable() {
            public void run() {
                videoListener.onAdLoaded();
            }
        });
    }

    public static void showVideoAd() {
        Log.d(TAG, "showVideoAd");
        later(new Runnable() {
            public void run() {
                videoListener.onAdShowed();
                videoListener.onDismiss();
            }
        });
    }

    public static void preloadInterstitialAd() {
        Log.d(TAG, "preloadInterstitialAd");
        later(new Runnable() {
            public void run() {
                interstitialListener.onAdReady(new Ad());
            }
        });
    }

    public static void showInterstitialAd() {
        Log.d(TAG, "showInterstitialAd");
        final Ad ad = new Ad();
        later(new Runnable() {
            public void run() {
                interstitialListener.onAdShow(ad);
                interstitialListener.onDismiss(ad);
            }
        });
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
