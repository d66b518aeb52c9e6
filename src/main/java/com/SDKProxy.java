/*
 * Bridges Unity game code to an Android ad SDK through static methods that run work on the Unity
 * activity's UI thread and report back with UnityPlayer.UnitySendMessage to the "AdSDK" object.
 * INIT registers the video, interstitial and reward listeners, so it comes before any preload or
 * show call. The video and interstitial flows share integer state codes (1 loading, 2 loaded, 3
 * failed, 4 dismissed) that the listeners update and the preload and show methods check. A side
 * banner lives in a full-screen PopupWindow whose window, layout and banner fields are created by
 * addBanner and cleared by DestroySideBanner. The remaining methods send tracking events, check
 * installed packages, open a share chooser and pick a banner size from the screen's smaller side
 * in dp.
 */
package com;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.inappertising.ads.ExternalAnalyticsManager;
import com.inappertising.ads.Interstitial;
import com.inappertising.ads.SDKManager;
import com.inappertising.ads.Video;
import com.inappertising.ads.ad.AdParametersBuilder;
import com.inappertising.ads.ad.AdSize;
import com.inappertising.ads.ad.models.Ad;
import com.inappertising.ads.appwall.utils.AppwallRewardListener;
import com.inappertising.ads.tracking.ModernTracker;
import com.inappertising.ads.tracking.Track;
import com.inappertising.ads.views.BannerView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SDKProxy {
    public static int bannerState = 0;
    /**
     * Starts at 0; the listeners set 2 on load, 3 on failure and 4 on dismiss, and each change is
     * sent to Unity as a decimal string.
     */
    public static int interstitialState = 0;
    public static int videoState = 0;
    /**
     * Holds the last value passed to SetSideBannerVisible, whether or not a banner existed at that
     * moment.
     */
    public static boolean bannerSideVisibility = false;

    public static void finish() {
        // Activity.finish runs on the UI thread, so the call is posted from the Unity thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                UnityPlayer.currentActivity.finish();
            }
        });
    }
    /**
     * Each ad type is created before its listener is set, and both listeners write the static
     * state fields that the Preload and Show methods read later.
     */
    public static void INIT() {
        Log.d("SDKProxy", "Create Video Ad");
        SDKManager.createVideoAd(UnityPlayer.currentActivity);
        SDKManager.setVideoListener(new Video.VideoAdListener() {
            public void onAdLoaded() {
                Log.d("SDKProxy", "Video: onAdLoaded");
                videoState = 2;
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
            }
            // Re-sends the current state, which is still 2, without changing it.
            public void onAdShowed() {
                Log.d("SDKProxy", "Video: onAdShowed");
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
            }
            public void onAdFailedToLoad(String reason) {
                Log.d("SDKProxy", "Video: onAdFailedToLoad");
                videoState = 3;
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
            }
            public void onClicked() {
                Log.d("SDKProxy", "VIDEO: onClicked");
            }
            public void onDismiss() {
                Log.d("SDKProxy", "Video: onDismiss");
                videoState = 4;
                // OnDismissVideo goes out before the state update; the preload that follows passes
                // its guard because the state is now 4, so it moves to 1 and starts the next load.
                UnityPlayer.UnitySendMessage("AdSDK", "OnDismissVideo", "true");
                UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(videoState));
                SDKProxy.PreloadVideoAd();
            }
        });

        Log.d("SDKProxy", "Create Interstitial Ad");
        SDKManager.createInterstitialAd(UnityPlayer.currentActivity);
        SDKManager.setInterstitialListener(new Interstitial.InterstitialListener() {
            public void onAdReady(Ad ad) {
                Log.d("SDKProxy", "Interstitial: onAdReady");
                interstitialState = 2;
                UnityPlayer.UnitySendMessage("AdSDK", "InterstitialStateUpdate", String.valueOf(interstitialState));
            }
            public void onAdReadyFailed(Interstitial.ErrorCode errorCode) {
                Log.d("SDKProxy", "Interstitial: onAdReadyFailed");
                interstitialState = 3;
                UnityPlayer.UnitySendMessage("AdSDK", "InterstitialStateUpdate", String.valueOf(interstitialState));
            }
            public void onOptLoadFailed(Interstitial.ErrorCode errorCode) {
                Log.d("SDKProxy", "Interstitial: onOptLoadFailed");
            }
            public void onAdShow(Ad ad) {
                Log.d("SDKProxy", "Interstitial: onAdShow");
            }
            public void onAdClick(Ad ad) {
                Log.d("SDKProxy", "Interstitial: onAdClick");
            }
            public void onDismiss(Ad ad) {
                Log.d("SDKProxy", "Interstitial: onDismiss");
                interstitialState = 4;
                // With the state at 4, the preload guard lets a new load request through; Unity
                // then gets the 4 update.
                PreloadInterstitialAd();
                UnityPlayer.UnitySendMessage("AdSDK", "InterstitialStateUpdate", String.valueOf(interstitialState));
            }
        });

        SDKManager.addRewardListener(new AppwallRewardListener() {
            @Override
            public void onInstallOffer(int i) {
                // Only the value -1 is forwarded to Unity; every value is logged.
                if (i == -1) {
                    UnityPlayer.UnitySendMessage("AdSDK", "ListenInstall", String.valueOf(i));
                }
                Log.d("SDKProxy",""+i);
            }
        });

    }
    /**
     * Builds a fixed set of tracking extras with the given id under "package" and passes them to
     * the Track.a chain. It then stores -1 as PAYOUT in the private SP_APP_INSTALLS preferences
     * file.
     */
    public static void ListenInstall(final String campid){
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("incentive", "true");
        extras.put("package", campid);
        extras.put("network", "cross_promo");
        extras.put("reg1", "hardcode");

        Track.a(UnityPlayer.currentActivity).a(extras);

        SharedPreferences prefsInstall = UnityPlayer.currentActivity.getSharedPreferences("SP_APP_INSTALLS", Context.MODE_PRIVATE);
        // apply commits the edit in memory right away and writes it to disk in the background.
        prefsInstall.edit().putInt("PAYOUT", -1).apply();

    }

    public static void PreloadVideoAd() {
        Log.d("SDKProxy", "Video: PreloadVideoAd");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Skips the call while a load is running (1) or an ad is ready (2); from 0, 3 or 4
                // the state becomes 1, for example 3 -> 1, before the SDK is asked to load.
                if (videoState != 1 && videoState != 2) {
                    videoState = 1;
                    SDKManager.preloadVideoAd();
                    UnityPlayer.UnitySendMessage("AdSDK", "VideoStateUpdate", String.valueOf(1));
                }
            }
        });
    }

    public static void ShowVideoAd() {
        Log.d("SDKProxy", "Video: ShowVideoAd");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing unless an ad is loaded; the state stays 2 until onDismiss sets 4.
                if (videoState == 2) {
                    SDKManager.showVideoAd();
                }
            }
        });
    }

    /**
     * Returns 1 when the package manager finds the package and 0 for a null or empty name or a
     * NameNotFoundException, so callers get an int instead of a boolean.
     */
    public static int IsPackageExists(String pack) {
        Log.d("SDKProxy", "IsPackageExists: " + pack);

        if (TextUtils.isEmpty(pack)) {
            Log.d("SDKProxy", "IsPackageExists: false");
            return 0;
        }

        PackageManager mPM = UnityPlayer.currentActivity.getPackageManager();
        try {
            mPM.getPackageInfo(pack, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SDKProxy", "IsPackageExists: false");
            return 0;
        }

        Log.d("SDKProxy", "IsPackageExists: true");

        return 1;
    }

    public static void PreloadInterstitialAd() {
        Log.d("SDKProxy", "Interstitial: PreloadInterstitialAd");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The SDK is only asked to load when no load is pending and no ad is ready;
                // onAdReady or onAdReadyFailed then sets 2 or 3.
                if (interstitialState != 1 && interstitialState != 2) {
                    SDKManager.preloadInterstitialAd();
                }
            }
        });
    }

    public static void ShowInterstitialAd() {
        Log.d("SDKProxy", "Interstitial: ShowInterstitialAd");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (interstitialState == 2) {
                    SDKManager.showInterstitialAd();
                } else {
                    // The log message includes the current state code, so a failed show can be
                    // told apart as 0, 1, 3 or 4.
                    Log.d("SDKProxy", "ShowInterstitialAd failed: " + interstitialState);
                }
            }
        });
    }

    public static void SendConversion() {
        Log.d("SDKProxy", "Events: conversion");
        // Both event methods attach the map built from the SDK's typical parameter builder for the
        // current activity.
        ModernTracker.getInstance(UnityPlayer.currentActivity).sendEvent(ModernTracker.TrackEvent.CONVERSION, AdParametersBuilder.createTypicalBuilder(UnityPlayer.currentActivity).build().toMap());
    }

    public static void SendEvent(String name) {
        Log.d("SDKProxy", "Events: " + name);
        ModernTracker.getInstance(UnityPlayer.currentActivity).sendEvent(name, AdParametersBuilder.createTypicalBuilder(UnityPlayer.currentActivity).build().toMap());
    }

    public static void SendPayment(String Name, String Category, int Quantity, double Price, String Currency, String transactionid) {
        Log.d("SDKProxy", "Events: " +Category);
        // Passes an empty map for extra parameters; the log line shows the category, not the item
        // name.
        ExternalAnalyticsManager.sendPurchaseEventFlurry(UnityPlayer.currentActivity, Name, Category, Quantity, Price, Currency, transactionid, new HashMap<String, String>());
    }

    public static void Share(String title, String txt, String filepath) {
        try {
            // The list holds a single image/jpeg send intent carrying the subject, text and a file
            // Uri for filepath.
            ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
            targetedShareIntent.setType("image/jpeg");
            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, txt);
            targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
            targetedShareIntents.add(targetedShareIntent);

            // remove(0) takes the only intent as the chooser target, so the list is empty and
            // EXTRA_INITIAL_INTENTS gets a zero-length array.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            UnityPlayer.currentActivity.startActivity(chooserIntent);
        } catch (Exception e) {
            Log.v("VM", "Exception while sending image, " + e.getMessage());
        }
    }

    private static final int BANNER_ID = 841245421;
    private static final int LAYOUT_ID = 974124142;
    /**
     * Touched only inside UI-thread runnables; addBanner and DestroySideBanner use null here to
     * tell whether a side banner exists.
     */
    private static PopupWindow mPopupWindow = null;

    public static void setPopUpWindowLayoutType(PopupWindow popUpWindow, int type) {
        try {
            // setWindowLayoutType is reached by reflection. If the lookup or call throws, the
            // stack trace is printed and the popup keeps its default window type.
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
            method.setAccessible(true);
            method.invoke(popUpWindow, type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Set and cleared together with mPopupWindow; the pre-Lollipop touch interceptor reads banner
     * directly.
     */
    private static BannerView banner;
    private static FrameLayout layout;

    public static void addBanner() {
        Log.d("Banner", "Start");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Banner", "Create");
                if (mPopupWindow != null) {
                    // Activity.runOnUiThread runs the runnable at once when called on the UI
                    // thread, so the old popup is dismissed and the fields are nulled before the
                    // new ones are assigned.
                    DestroySideBanner();
                }

                layout = new FrameLayout(UnityPlayer.currentActivity);
                layout.setBackgroundColor(Color.TRANSPARENT);

                Point size = new Point();
                // getRealSize, used from API 17, counts the system bars, so the popup can cover
                // the whole physical screen; older devices get the app-usable size.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getSize(size);
                } else {
                    UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
                }

                mPopupWindow = new PopupWindow(layout, size.x, size.y);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setFocusable(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Returning false lets the popup handle the event as usual after the copy has
                    // been sent to the activity's onTouchEvent.
                    mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            UnityPlayer.currentActivity.onTouchEvent(event);
                            return false;
                        }
                    });
                } else {
                    mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            UnityPlayer.currentActivity.onTouchEvent(event);
                            // Before Lollipop the event is also passed straight to the banner
                            // view.
                            banner.onTouchEvent(event);
                            return false;
                        }
                    });
                }

                // A non-null background is set together with outside-touchable so the popup takes
                // part in touch handling outside its content.
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

                setPopUpWindowLayoutType(mPopupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
                // The hide-navigation flag is ORed into the flags already set, so the popup, the
                // decor view and its root keep any other system UI flags.
                mPopupWindow.getContentView().setSystemUiVisibility(UnityPlayer.currentActivity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(UnityPlayer.currentActivity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                UnityPlayer.currentActivity.getWindow().getDecorView().getRootView().setSystemUiVisibility(UnityPlayer.currentActivity.getWindow().getDecorView().getRootView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                banner = new BannerView(UnityPlayer.currentActivity);
                FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Inside the full-screen frame, the banner sits at the bottom centre and keeps its
                // own content size.
                bannerLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                banner.setLayoutParams(bannerLayoutParams);
                layout.addView(banner);
                banner.setVisibility(View.VISIBLE);
                banner.loadAd(AdParametersBuilder.createTypicalBuilder(UnityPlayer.currentActivity).build());

                // The popup is anchored to the activity's root view at offset 0,0, matching the
                // full-screen size chosen above.
                mPopupWindow.showAtLocation(UnityPlayer.currentActivity.getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    /**
     * Each field is nulled even when it was already null, so after this runs addBanner and
     * SetSideBannerVisible see no banner.
     */
    public static void DestroySideBanner() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                mPopupWindow = null;
                if (banner != null) {
                    banner.destroy();
                }
                banner = null;
                if (layout != null) {
                    Log.d("Banner", "linearLayout!=null");
                    layout.removeAllViews();
                }
                layout = null;
            }
        });
    }

    public static void SetSideBannerVisible(final boolean vis) {
        Log.d("SDKProxy", "Banner set start " + vis);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("SDKProxy", "Banner set visibility " + vis);

                bannerSideVisibility = vis;
                if (banner != null) {
                    // Showing an existing banner makes it visible and loads a fresh ad; hiding
                    // destroys the popup and banner instead of only hiding the view.
                    if (vis) {
                        Log.d("SDKProxy", "Banner show");
                        banner.setVisibility(View.VISIBLE);
                        banner.loadAd(AdParametersBuilder.createTypicalBuilder(UnityPlayer.currentActivity).build());
                    } else {
                        Log.d("SDKProxy", "Banner hide - destroying");
                        DestroySideBanner();
                    }
                } else if (vis) {
                    Log.d("SDKProxy", "Banner try to create");
                    addBanner();
                }

            }
        });
    }

    /**
     * Divides physical pixels by density; for example 1080 px at density 3.0 gives 360 dp.
     */
    public static float getWidthInDP(Context context) {
        try {
            DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
            return outMetrics.widthPixels / context.getResources().getDisplayMetrics().density;
        } catch (ClassCastException e) {
            return Resources.getSystem().getDisplayMetrics().widthPixels / Resources.getSystem().getDisplayMetrics().density;
        }
    }

    public static float getHeightInDP(Context context) {
        try {
            DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
            return outMetrics.heightPixels / context.getResources().getDisplayMetrics().density;
        } catch (ClassCastException e) {
            return Resources.getSystem().getDisplayMetrics().heightPixels / Resources.getSystem().getDisplayMetrics().density;
        }
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Uses the smaller screen side in dp: 800 gives 90, 600 gives 60, and exactly 468 gives 50
     * because that check is strict.
     */
    public static int getHeight(Context context) {
        double height = getWidthInDP(context);
        height = Math.min(height, getHeightInDP(context));
        if (height >= 728) {
            return 90;
        } else if (height > 468) {
            return 60;
        } else {
            return 50;
        }
    }

    /**
     * Converts the dp height to pixels; for example 50 dp at density 3.0 gives 150 px. Any
     * throwable falls back to the system resources' density.
     */
    public static float getHeightPX(Context context) {
        Log.d("banner","requset");
        try{
         return (getHeight(context)*context.getResources().getDisplayMetrics().density);
        }
        catch (Throwable e){
         return (getHeight(context)*Resources.getSystem().getDisplayMetrics().density);
        }
    }

    /**
     * Uses the same smaller-side rule as getHeight, with one more step: 400 dp gives 320x50, while
     * exactly 320 gives 300x50 because the check is strict.
     */
    public static AdSize getAdSizeBanner(Context context) {
        double height = getWidthInDP(context);
        height = Math.min(height, getHeightInDP(context));
        if (height >= 728) {
            return AdSize.BANNER_728x90;
        } else if (height > 468) {
            return AdSize.BANNER_468x60;
        } else if (height > 320) {
            return AdSize.BANNER_320x50;
        } else {
            return AdSize.BANNER_300x50;
        }
    }

    public static void ToastCall(final String str) {
        // Toasts must be shown from the UI thread, so the call is posted there.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
