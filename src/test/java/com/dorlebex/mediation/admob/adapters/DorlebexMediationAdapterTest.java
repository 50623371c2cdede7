/*
 * Checks the adapter's two version reports and its initialization callback, each version compared
 * as a dotted major.minor.micro string built from the VersionInfo the adapter returns.
 */
package com.dorlebex.mediation.admob.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlebex.mediation.admob.DorlebexSDKInfo;
import com.dorlebex.sdk.api.DorlebexSDK;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DorlebexMediationAdapterTest {
    private final DorlebexMediationAdapter adapter = new DorlebexMediationAdapter();

    /**
     * Compares as text, so "1.0.0" matches only if the adapter split the version into exactly 1, 0
     * and 0; an expected string with a fourth part or a suffix can never match.
     */
    private static void assertVersion(String expected, VersionInfo version) {
        assertEquals(expected, version.getMajorVersion() + "." + version.getMinorVersion() + "." + version.getMicroVersion());
    }

    @Test
    public void sdkVersionIsTheDorlebexSdksVersion() {
        assertVersion(DorlebexSDK.getSDKVersion(), adapter.getSDKVersionInfo());
    }

    @Test
    public void versionIsTheAdaptersOwnVersion() {
        assertVersion(DorlebexSDKInfo.getMediationAdapterVersion(), adapter.getVersionInfo());
    }

    @Test
    public void initializeReportsSuccess() {
        // A one-element array lets the anonymous callback set the flag, since captured locals must
        // be effectively final.
        final boolean[] succeeded = {false};
        adapter.initialize(RuntimeEnvironment.getApplication(), new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() {
                succeeded[0] = true;
            }

            @Override
            public void onInitializationFailed(String message) {
            }
        }, Collections.emptyList());
        // Checked straight after initialize returns, so this passes only if success is reported
        // synchronously.
        assertTrue(succeeded[0]);
    }
}
