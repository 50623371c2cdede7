package com.welrobex.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

/** The game around the plug-ins: as its merged manifest does, makes UnityPlayerActivity the app's launcher; starts it. */
public final class UnityGame {
    private UnityGame() {
    }

    /**
     * The game installed, with UnityPlayerActivity as its launcher, and not running: a new process starts without
     * the last test's activity, plug-in state and FileProvider's cached folders.
     */
    public static void install() throws ReflectiveOperationException {
        // Statics outlive a test in the same JVM, so they are reset here as a new process would
        // start with them unset.
        UnityPlayer.currentActivity = null;
        Images.isInitialized = false;
        // FileProvider keeps its resolved folders per authority in this static map; a stale entry
        // would point at the previous test's folders.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();

        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, UnityPlayerActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        // MAIN with LAUNCHER lets the package manager resolve this activity as the app's launcher.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    public static UnityPlayerActivity start() throws ReflectiveOperationException {
        install();
        // setup() runs the activity to resumed, and its onCreate sets UnityPlayer.currentActivity.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }
}
