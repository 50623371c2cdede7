package com.welrobex.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The game around the plug-ins: as its merged manifest does, makes UnityPlayerActivity the app's launcher, and starts it. */
public final class UnityGame {
    private UnityGame() {
    }

    public static UnityPlayerActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, UnityPlayerActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }
}
