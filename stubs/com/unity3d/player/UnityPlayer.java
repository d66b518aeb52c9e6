package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which no registry serves: it holds the game's activity and logs
 * each message that the plug-in sends to Unity's scripts.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
