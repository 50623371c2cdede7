package com.dorlebex.mediation.admob;

/**
 * Version of the Dorlebex AdMob mediation adapter, the same as the project's.
 */
public class DorlebexSDKInfo {
    private static final String MEDIATION_ADAPTER_VERSION = "1.0.0";

    public static String getMediationAdapterVersion() {
        return MEDIATION_ADAPTER_VERSION;
    }
}
