/*
 * Plain stand-in for the Unity engine's UnityPlayer, which only the engine ships. It keeps the
 * current activity and writes each message sent to the game to android.util.Log (tag "Unity"), so a
 * run shows what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity = null;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
