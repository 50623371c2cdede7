/*
 * Acts as the mediation host would: loads the adapter by its fully qualified class name through
 * its no-argument constructor, initializes it against the Robolectric application with an empty
 * list of mediation configurations, and prints the initialization outcome and both version
 * triples. It asserts nothing, so the printed lines and Android log output are all it produces.
 */
package com.dorlebex.mediation.admob.adapters;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** Plays the AdMob SDK's part: loads the adapter by the class name of the mediation settings and calls it. */
@RunWith(RobolectricTestRunner.class)
public class AdMobMediationExample {
    @Test
    public void loadAdapter() throws Exception {
        // Sends Android log output to standard out so the adapter's own log lines appear beside
        // the printed results.
        ShadowLog.stream = System.out;
        // Renaming or moving the adapter class makes this lookup throw ClassNotFoundException, and
        // without a public no-argument constructor it throws NoSuchMethodException.
        Adapter adapter = (Adapter) Class.forName("com.dorlebex.mediation.admob.adapters.DorlebexMediationAdapter")
                .getDeclaredConstructor().newInstance();

        adapter.initialize(RuntimeEnvironment.getApplication(), new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() {
                System.out.println("initialize: success");
            }

            @Override
            public void onInitializationFailed(String message) {
                System.out.println("initialize: failed: " + message);
            }
        }, Collections.emptyList());

        System.out.println("adapter version: " + format(adapter.getVersionInfo()));
        System.out.println("SDK version: " + format(adapter.getSDKVersionInfo()));
    }

    /**
     * Joins major, minor and micro with dots, e.g. 1, 0 and 0 give "1.0.0".
     */
    private static String format(VersionInfo version) {
        return version.getMajorVersion() + "." + version.getMinorVersion() + "." + version.getMicroVersion();
    }
}
