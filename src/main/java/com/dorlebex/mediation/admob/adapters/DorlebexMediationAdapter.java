package com.dorlebex.mediation.admob.adapters;

/**
 * Dorlebex adapter that the AdMob SDK loads by its class name.
 */
public class DorlebexMediationAdapter extends DorlebexAdMobAdapter {

    @Override
    protected String getTag() {
        return DorlebexMediationAdapter.class.getSimpleName();
    }
}
