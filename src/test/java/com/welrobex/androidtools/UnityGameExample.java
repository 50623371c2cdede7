package com.welrobex.androidtools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Plays Unity's part: starts the game, then initiates each plug-in as a game's first scene does, and prints their log. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void startGame() throws Exception {
        // Sends android.util.Log output to the console so the plug-ins' log is printed.
        ShadowLog.stream = System.out;
        // Starts the game first, because it sets UnityPlayer.currentActivity.
        UnityGame.start();

        DeviceInfo.InitiatePlugin("MonkeyTools", true);
        Images.InitiatePlugin("MonkeyTools", true);
        LocalNotifications.InitiatePlugin("MonkeyTools", true);
        Printing.InitiatePlugin("MonkeyTools", true);
        Sharing.InitiatePlugin("MonkeyTools", true);
        // Runs work the plug-ins posted to the main looper before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
