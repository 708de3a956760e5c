// Stand-in for the gateway host: the license the gateway hands to modules.
package com.garvozo.ignition.common.licensing;

public class LicenseState {
    private final boolean trialExpired;

    public LicenseState(boolean trialExpired) { this.trialExpired = trialExpired; }

    public boolean isTrialExpired() { return trialExpired; }
}
