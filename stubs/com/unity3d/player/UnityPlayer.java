// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine that loads the plug-ins), which no registry serves.
// It holds the game's current activity and logs each message the plug-ins send to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
