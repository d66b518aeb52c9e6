/*
 * Tests each SDKProxy entry point the way Unity calls it, then the state branches those entry
 * points rely on. Every test starts from a fresh activity with reset ad states, an empty
 * reward-listener list and a fresh INIT, and every test ends with the side banner destroyed.
 * Results are read from what the SDK classes and UnityPlayer log, from Robolectric's shadow toast,
 * popup and started-activity records, and from shared preferences. frame() drains the main looper,
 * because SDKManager answers preloads and shows with runnables it posts there.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.inappertising.ads.Interstitial;
import com.inappertising.ads.SDKManager;
import com.inappertising.ads.ad.AdSize;
import com.inappertising.ads.views.BannerView;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of SDKProxy's uses, called as Unity calls it, then the branches that those uses rest on. */
@RunWith(RobolectricTestRunner.class)
public class SDKProxyTest {
    /**
     * This is rebuilt before each test and published as UnityPlayer.currentActivity.
     */
    private Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The states are static, so they are reset to keep one test's leftover state from choosing
        // another test's branch.
        SDKProxy.videoState = 0;
        SDKProxy.interstitialState = 0;
        // The list is cleared before INIT, so it holds only the listener this INIT adds, and the
        // count checked is exactly 1.
        SDKManager.rewardListeners.clear();
        // INIT logs createVideoAd and createInterstitialAd under SDKManager, which is why
        // SDKManager log checks skip two entries or expect a size of 2.
        SDKProxy.INIT();
    }

    @After
    public void removeBanner() {
        // Destroying the banner here stops a popup from one test showing up as the latest popup in
        // the next.
        SDKProxy.DestroySideBanner();
    }

    private static void frame() {
        // This runs the runnables SDKManager posts, so listener callbacks and the Unity messages
        // they cause happen only after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the message texts logged under the tag, in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The popup is read back from the application's shadow, and tests compare it by identity.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<String> unity() {
        return logs("UnityPlayer");
    }

    @Test
    public void initCreatesBothAdsAndRegistersTheListeners() {
        assertSame(activity, SDKManager.videoActivity);
        assertSame(activity, SDKManager.interstitialActivity);
        assertTrue(SDKManager.videoListener != null && SDKManager.interstitialListener != null);
        assertEquals(1, SDKManager.rewardListeners.size());
    }

    @Test
    public void videoLoadsShowsAndPreloadsTheNextOnDismiss() {
        SDKProxy.PreloadVideoAd();
        frame();
        assertEquals(2, SDKProxy.videoState);
        SDKProxy.ShowVideoAd();
        frame();
        // Trace: the preload sends 1 and, once answered, 2; the show brings a repeated 2 and a
        // dismissal with true; then 4 and a fresh preload's 1 and 2.
        assertEquals(Arrays.asList("AdSDK.VideoStateUpdate(1)", "AdSDK.VideoStateUpdate(2)",
                "AdSDK.VideoStateUpdate(2)", "AdSDK.OnDismissVideo(true)", "AdSDK.VideoStateUpdate(4)",
                "AdSDK.VideoStateUpdate(1)", "AdSDK.VideoStateUpdate(2)"), unity());
        // subList(2, 5) skips INIT's two create entries.
        assertEquals(Arrays.asList("preloadVideoAd", "showVideoAd", "preloadVideoAd"), logs("SDKManager").subList(2, 5));
    }

    @Test
    public void interstitialLoadsShowsAndPreloadsTheNextOnDismiss() {
        SDKProxy.PreloadInterstitialAd();
        frame();
        assertEquals(2, SDKProxy.interstitialState);
        SDKProxy.ShowInterstitialAd();
        frame();
        // Unlike video, the interstitial sends no 1 before loading: only 2, 4 after dismissal, and
        // 2 from the next preload.
        assertEquals(Arrays.asList("AdSDK.InterstitialStateUpdate(2)", "AdSDK.InterstitialStateUpdate(4)",
                "AdSDK.InterstitialStateUpdate(2)"), unity());
        assertEquals(Arrays.asList("preloadInterstitialAd", "showInterstitialAd", "preloadInterstitialAd"),
                logs("SDKManager").subList(2, 5));
    }

    @Test
    public void onlyInstallOfferMinusOneReachesUnity() {
        // get(0) is the listener INIT registered; an offer of 5 sends nothing to Unity.
        SDKManager.rewardListeners.get(0).onInstallOffer(5);
        assertTrue(unity().isEmpty());
        SDKManager.rewardListeners.get(0).onInstallOffer(-1);
        assertEquals(Arrays.asList("AdSDK.ListenInstall(-1)"), unity());
    }

    @Test
    public void listenInstallTracksAnIncentiveInstallAndStoresThePayout() {
        SDKProxy.ListenInstall("com.other.game");
        // Each pair is checked with contains, so the order of entries in the logged map doesn't
        // matter.
        String event = logs("Track").get(0);
        for (String extra : new String[]{"incentive=true", "package=com.other.game", "network=cross_promo", "reg1=hardcode"}) {
            assertTrue(event, event.contains(extra));
        }
        // A default of 0 separates a stored -1 from a missing key.
        assertEquals(-1, activity.getSharedPreferences("SP_APP_INSTALLS", 0).getInt("PAYOUT", 0));
    }

    @Test
    public void isPackageExistsAnswersOneForAnInstalledPackage() {
        // Robolectric knows the app's own package, so its name counts as installed.
        assertEquals(1, SDKProxy.IsPackageExists(activity.getPackageName()));
    }

    @Test
    public void isPackageExistsAnswersZeroForAnEmptyNullOrMissingName() {
        assertEquals(0, SDKProxy.IsPackageExists(""));
        assertEquals(0, SDKProxy.IsPackageExists(null));
        assertEquals(0, SDKProxy.IsPackageExists("no.such.game"));
    }

    @Test
    public void conversionAndNamedEventsReachTheTrackerWithTypicalParameters() {
        SDKProxy.SendConversion();
        SDKProxy.SendEvent("level_done");
        // The builder keeps insertion order, so package comes before os_version; 35 is the SDK
        // level the tests run at.
        String parameters = " {package=" + activity.getPackageName() + ", os_version=35}";
        assertEquals(Arrays.asList("conversion" + parameters, "level_done" + parameters), logs("ModernTracker"));
    }

    @Test
    public void paymentReachesTheAnalyticsManager() {
        SDKProxy.SendPayment("gems", "shop", 3, 1.99, "USD", "t-42");
        // The double 1.99 prints as "1.99", and the empty extras map prints as {}.
        assertEquals(Arrays.asList("purchase name=gems category=shop quantity=3 price=1.99 currency=USD transactionId=t-42 extras={}"),
                logs("ExternalAnalytics"));
    }

    @Test
    public void shareOpensAChooserOnAJpegSendIntentAndLogsAFailure() {
        SDKProxy.Share("My score", "Beat it", "/sdcard/shot.jpg");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("My score", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat it", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is the file path turned into a file Uri.
        assertEquals(Uri.fromFile(new File("/sdcard/shot.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With a null path, no chooser is started, and the failure shows up only as a log entry
        // under the VM tag.
        SDKProxy.Share("My score", "Beat it", null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(logs("VM").get(0).startsWith("Exception while sending image"));
    }

    @Test
    public void sideBannerShowsReloadsAndHides() {
        SDKProxy.SetSideBannerVisible(true);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        FrameLayout layout = (FrameLayout) popup.getContentView();
        BannerView banner = (BannerView) layout.getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // A second true call keeps the same popup and only loads again, so BannerView has two
        // loadAd entries and no destroy.
        SDKProxy.SetSideBannerVisible(true);
        assertSame(popup, latestPopup());
        assertEquals(2, logs("BannerView").size());

        // Hiding empties the layout and destroys the banner, which is BannerView's third log
        // entry.
        SDKProxy.SetSideBannerVisible(false);
        assertFalse(popup.isShowing());
        assertEquals(0, layout.getChildCount());
        assertEquals("destroy", logs("BannerView").get(2));
    }

    @Test
    public void addingTheBannerAgainReplacesTheOldOne() {
        SDKProxy.addBanner();
        PopupWindow first = latestPopup();
        // The second add replaces the popup and destroys the first banner right after its loadAd,
        // so destroy is entry 1.
        SDKProxy.addBanner();
        PopupWindow second = latestPopup();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("destroy", logs("BannerView").get(1));
        SDKProxy.DestroySideBanner();
        assertFalse(second.isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void bannerSizesOfAPhone() {
        // xxhdpi has a density of 3: 360 dp × 3 = 1080 px of width, and the 50 dp banner height ×
        // 3 = 150 px.
        assertEquals(1080, SDKProxy.getWidth(activity));
        assertEquals(360f, SDKProxy.getWidthInDP(activity), 0.01f);
        assertEquals(640f, SDKProxy.getHeightInDP(activity), 0.01f);
        assertEquals(50, SDKProxy.getHeight(activity));
        assertEquals(150f, SDKProxy.getHeightPX(activity), 0.01f);
        assertEquals(AdSize.BANNER_320x50, SDKProxy.getAdSizeBanner(activity));
    }

    @Test
    public void bannerSizeFollowsTheSmallerScreenSide() {
        // Smaller sides of 320, 600 and 800 dp choose 300x50, 468x60 and 728x90, with heights of
        // 50, 60 and 90 dp.
        String[] screens = {"w320dp-h480dp-port", "w1280dp-h600dp-land", "w800dp-h1280dp-port"};
        AdSize[] sizes = {AdSize.BANNER_300x50, AdSize.BANNER_468x60, AdSize.BANNER_728x90};
        int[] heights = {50, 60, 90};
        for (int i = 0; i < screens.length; i++) {
            // The qualifiers are set before each activity is built, so each game activity gets
            // that screen.
            RuntimeEnvironment.setQualifiers(screens[i]);
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            assertEquals(screens[i], sizes[i], SDKProxy.getAdSizeBanner(game));
            assertEquals(screens[i], heights[i], SDKProxy.getHeight(game));
        }
    }

    @Test
    public void toastShowsTheText() throws Exception {
        SDKProxy.ToastCall("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // Unity calls from its own thread, which has no Looper.
        final Throwable[] thrown = new Throwable[1];
        // On Android, creating a Toast on a thread without a Looper throws, so this passes only if
        // ToastCall hands the toast to the main thread.
        Thread unityThread = new Thread(new Runnable() {
            public void run() {
                try {
                    SDKProxy.ToastCall("Saved from Unity");
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        });
        unityThread.start();
        // join makes sure the call has returned before frame() runs whatever it posted; the toast
        // only exists after that.
        unityThread.join();
        frame();
        assertEquals(null, thrown[0]);
        assertEquals("Saved from Unity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishClosesTheActivity() {
        SDKProxy.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadFailureSetsStateThreeAndPreloadRetries() {
        // Calling the stored listeners directly plays load failures, since SDKManager's own loads
        // always succeed.
        SDKManager.videoListener.onAdFailedToLoad("no fill");
        SDKManager.interstitialListener.onAdReadyFailed(Interstitial.ErrorCode.NO_FILL);
        assertEquals(3, SDKProxy.videoState);
        assertEquals(3, SDKProxy.interstitialState);
        SDKProxy.PreloadVideoAd();
        SDKProxy.PreloadInterstitialAd();
        frame();
        // Each failure reports 3; a preload from 3 then retries, with video sending 1 and 2 and
        // interstitial only 2.
        assertEquals(Arrays.asList("AdSDK.VideoStateUpdate(3)", "AdSDK.InterstitialStateUpdate(3)",
                "AdSDK.VideoStateUpdate(1)", "AdSDK.VideoStateUpdate(2)", "AdSDK.InterstitialStateUpdate(2)"), unity());
    }

    @Test
    public void preloadIsSkippedWhileLoadingOrLoaded() {
        // States 1 and 2 make both preloads no-ops: SDKManager keeps only INIT's two entries, and
        // Unity gets nothing.
        SDKProxy.videoState = 1;
        SDKProxy.interstitialState = 2;
        SDKProxy.PreloadVideoAd();
        SDKProxy.PreloadInterstitialAd();
        frame();
        assertEquals(2, logs("SDKManager").size());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void showIsRefusedOutsideStateTwo() {
        // States 4 and 3 refuse the show, and the interstitial refusal logs its state under the
        // SDKProxy tag.
        SDKProxy.videoState = 4;
        SDKProxy.interstitialState = 3;
        SDKProxy.ShowVideoAd();
        SDKProxy.ShowInterstitialAd();
        frame();
        assertEquals(2, logs("SDKManager").size());
        assertTrue(unity().isEmpty());
        assertTrue(logs("SDKProxy").contains("ShowInterstitialAd failed: 3"));
    }
}
