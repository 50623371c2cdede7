package com.dorlebex.mediation.admob.adapters;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.dorlebex.mediation.admob.DorlebexSDKInfo;
import com.dorlebex.sdk.api.DorlebexSDK;

import java.util.List;

/**
 * Base class for Dorlebex Adapters.
 */
public abstract class DorlebexAdMobAdapter extends Adapter {

      private String logTag;

    protected abstract String getTag();

    /**
     * Gets SDK version info.
     *
     * @return Version info.
     */
    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = DorlebexSDK.getSDKVersion();
        String[] splits = versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);

            return new VersionInfo(major, minor, micro);
        } else {
            String message =
                    String.format("Unexpected SDK version format: %s" +
                            ".Returning 0.0.0 for SDK version.", versionString);
            Log.w(logTag, message);

            return new VersionInfo(0, 0, 0);
        }
    }

    /**
     * Gets adapter version info.
     *
     * @return Version info.
     */
    @Override
    public VersionInfo getVersionInfo() {
        String versionString = DorlebexSDKInfo.getMediationAdapterVersion();
        String[] splits = versionString == null ? new String[0] : versionString.split("\\.");

        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);

            return new VersionInfo(major, minor, micro);
        } else {
            String message =
                    String.format("Unexpected adapter version format: %s" +
                            ".Returning 0.0.0 for adapter version.", versionString);
            Log.w(logTag, message);

            return new VersionInfo(0, 0, 0);
        }
    }

    /**
     * Initializes Dorlebex Adapter.
     *
     * @param context                  A {@link Context} instance.
     * @param initializationCompleteCallback  A callback to call when Dorlebex SDK is initialized.
     * @param mediationConfigurations  A list of {@link MediationConfiguration} instances.
     */
    @Override
    public void initialize(Context context,
                           InitializationCompleteCallback initializationCompleteCallback,
                           List<MediationConfiguration> mediationConfigurations) {

        logTag = getTag();

        Log.d(logTag, "initialized");

        initializationCompleteCallback.onInitializationSucceeded();
    }

    /**
     * Creates an error object that signals Dorlebex initialization failed.
     *
     * @param errorMessage Error message from Dorlebex SDK.
     * @return AdError instance containing the given error message.
     */
    protected static AdError getDorlebexSDKInitError(String errorMessage) {
        return new AdError(
                0, errorMessage, "Dorlebex");
    }

}
