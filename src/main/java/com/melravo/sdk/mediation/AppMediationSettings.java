/*
 * Holds mediation tuning values that are read only through getters: test mode, ad load timeout,
 * the wait for one network's initialisation, the back-off after a no-fill, and the instruction
 * refresh interval.
 */
package com.melravo.sdk.mediation;

import java.util.concurrent.TimeUnit;

public class AppMediationSettings {

    private boolean isInTestMode = true;
    private int loadAdTimeoutSeconds = 30;
    private int vungleMaxSecondsToWaitForInit = 5;
    /**
     * Ten minutes expressed in seconds is 600.
     */
    private int minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds = (int) TimeUnit.MINUTES.toSeconds(10);
    /**
     * Twelve hours in milliseconds is 43,200,000, which is why this field is a long.
     */
    private long minimumTimeBetweenInstructionsRefreshMills = TimeUnit.HOURS.toMillis(12);

    public int getLoadAdTimeoutSeconds() {
        return loadAdTimeoutSeconds;
    }

    public long getMinimumTimeBetweenInstructionsRefreshMills() {
        return minimumTimeBetweenInstructionsRefreshMills;
    }

    public int getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds() {
        return minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds;
    }

    public int getVungleMaxSecondsToWaitForInit() {
        return vungleMaxSecondsToWaitForInit;
    }

    public boolean isInTestMode() {
        return isInTestMode;
    }
}
