// Stand-in for the Dorlebex ad SDK, which can't be had: only the call the adapter makes.
package com.dorlebex.sdk.api;

public class DorlebexSDK {
    private static final String SDK_VERSION = "2.4.1";

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
