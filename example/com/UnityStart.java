/*
 * Plays Unity's side against SDKProxy under Robolectric: it starts a game activity, then turns
 * each non-blank line of the file named by the "calls" property into a reflective call to an
 * SDKProxy static method. Each line is split on '|' into a method name and text arguments, or the
 * name "onInstallOffer" sends a number to every registered reward listener. After each call the
 * main looper is drained so that posted callbacks run. Then only what changed since the previous
 * line is printed: new log entries, a new toast, a started chooser, the banner popup appearing or
 * going, and the SP_APP_INSTALLS contents. The run stops early once the activity is finishing.
 */
package com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.inappertising.ads.SDKManager;
import com.inappertising.ads.appwall.utils.AppwallRewardListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Plays Unity's part: starts the game's activity, then calls SDKProxy by name, one line of the
 * calls file at a time, as Unity's CallStatic does, and prints what comes of each call.
 * mvn -q test -Dtest=UnityStart -Dcalls=example/calls.txt [-Dscreen=ROBOLECTRIC_QUALIFIERS]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {
    @Test
    public void play() throws Exception {
        // An empty default leaves Robolectric's own screen configuration in place.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // This has to happen before the activity is built, so that its resources and
            // configuration use these qualifiers.
            RuntimeEnvironment.setQualifiers(screen);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before any call, so code that reads UnityPlayer.currentActivity finds this
        // activity.
        UnityPlayer.currentActivity = activity;
        System.out.println("game activity started: package " + activity.getPackageName() + ", screen "
                + activity.getResources().getConfiguration().screenWidthDp + "x" + activity.getResources().getConfiguration().screenHeightDp + " dp");

        // Counting starts after the activity's own setup, so only logs caused by the calls get
        // printed.
        int logsSeen = ShadowLog.getLogs().size();
        Toast toast = null;
        PopupWindow shownPopup = null;
        // "{}" equals the toString of an empty map, so empty preferences never count as a change.
        String installs = "{}";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // The limit of -1 keeps trailing empty fields: "ToastCall|" gives ["ToastCall", ""],
            // which is one empty argument.
            String[] parts = line.split("\\|", -1);
            System.out.println("> " + line);
            // The count excludes the name, and find also leaves Context parameters out of its
            // count.
            Method method = find(parts[0], parts.length - 1);
            Object result = null;
            if (method != null) {
                // The receiver is null because find accepts only static methods.
                result = method.invoke(null, arguments(method, parts, activity));
            } else if (parts[0].equals("onInstallOffer")) {
                // No Unity call: this plays the ad SDK telling the listeners that INIT registered of an offer.
                for (AppwallRewardListener listener : SDKManager.rewardListeners) {
                    // parts[1] must parse as an int; if it doesn't, the exception ends the whole
                    // run.
                    listener.onInstallOffer(Integer.parseInt(parts[1]));
                }
            } else {
                System.out.println("  no public static SDKProxy." + parts[0] + " takes " + (parts.length - 1) + " arguments");
            }
            // This runs everything posted to the main looper, such as SDKManager's load and show
            // answers, so their effects are reported under the line that caused them.
            shadowOf(Looper.getMainLooper()).idle();

            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            // logsSeen carries across lines, so each log entry is printed exactly once.
            for (; logsSeen < logs.size(); logsSeen++) {
                System.out.println("  log " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
            }
            // invoke gives null for void methods, so a result is printed only for the others.
            if (method != null && method.getReturnType() != void.class) {
                System.out.println("  returned " + result);
            }
            // Comparing by identity with the last toast seen prints each new toast once, even when
            // its text repeats.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("  screen: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // reported once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                // SDKProxy starts only the share chooser.
                Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  screen: chooser \"" + started.getStringExtra(Intent.EXTRA_TITLE) + "\" on "
                        + target.getAction() + " " + target.getType() + " subject=" + target.getStringExtra(Intent.EXTRA_SUBJECT)
                        + " text=" + target.getStringExtra(Intent.EXTRA_TEXT) + " stream=" + target.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // A popup is announced once when it first shows; the else branch reports when the
            // remembered one stops showing and then forgets it.
            if (popup != null && popup.isShowing() && popup != shownPopup) {
                shownPopup = popup;
                System.out.println("  screen: banner popup showing, " + popup.getWidth() + "x" + popup.getHeight() + " px");
            } else if (shownPopup != null && !shownPopup.isShowing()) {
                shownPopup = null;
                System.out.println("  screen: banner popup gone");
            }
            // The whole preference map is compared as text, and any change prints all of it.
            String nowInstalls = activity.getSharedPreferences("SP_APP_INSTALLS", Context.MODE_PRIVATE).getAll().toString();
            if (!nowInstalls.equals(installs)) {
                installs = nowInstalls;
                System.out.println("  stored in SP_APP_INSTALLS: " + installs);
            }
            // Once the activity is finishing, the remaining lines of the file are not played.
            if (activity.isFinishing()) {
                System.out.println("  screen: the activity finishes");
                return;
            }
        }
    }

    /** SDKProxy's public static method of that name whose parameters, a Context aside, number count. */
    private static Method find(String name, int count) {
        // getMethods lists public methods only, and the first one that meets every condition wins
        // among same-named overloads.
        for (Method method : SDKProxy.class.getMethods()) {
            int contexts = 0;
            for (Class<?> type : method.getParameterTypes()) {
                // Only parameters declared exactly as Context count here, so a parameter typed
                // Activity still needs a text.
                contexts += type == Context.class ? 1 : 0;
            }
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() - contexts == count) {
                return method;
            }
        }
        return null;
    }

    /** Each text turned into its parameter's type; a Context parameter gets the activity. */
    private static Object[] arguments(Method method, String[] parts, Activity activity) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // parts[0] is the method name, so argument texts start at index 1.
        int next = 1;
        for (int i = 0; i < types.length; i++) {
            // A Context parameter consumes no text, wherever it sits among the parameters.
            if (types[i] == Context.class) {
                values[i] = activity;
                continue;
            }
            // find matched the number of non-Context parameters to the number of texts, so next
            // stays within parts.
            String text = parts[next++];
            if (types[i] == int.class) {
                // A text that doesn't parse throws NumberFormatException, which ends the run.
                values[i] = Integer.parseInt(text);
            } else if (types[i] == double.class) {
                values[i] = Double.parseDouble(text);
            } else if (types[i] == boolean.class) {
                // Boolean.parseBoolean gives true only for "true" in any case; every other text
                // becomes false.
                values[i] = Boolean.parseBoolean(text);
            } else {
                // Every other parameter type receives the text as it is.
                values[i] = text;
            }
        }
        return values;
    }
}
