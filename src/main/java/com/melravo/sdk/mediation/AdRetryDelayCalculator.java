/*
 * Static helpers for reload policy. One picks how long a failed load waits from its AdError and
 * the app's mediation settings, and the other makes a fresh random id for each load.
 */
package com.melravo.sdk.mediation;

import java.util.UUID;

/**
 * How long a failed load waits before it is tried again, and the id that ties a load's events
 * together.
 */
class AdRetryDelayCalculator {

    /**
     * Seconds to wait after any failure other than NO_FILL.
     */
    static final int DEFAULT_RETRY_DELAY_SECONDS = 30;

    /**
     * Each call returns a new random UUID string, so ids from separate calls differ, as the test
     * checks.
     */
    static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * NO_FILL waits the settings' no-fill minimum, since asking again soon is unlikely to fill;
     * every other error waits the default delay.
     */
    static int getRetryDelaySeconds(AdError error, AppMediationSettings settings) {
        if (error == AdError.NO_FILL) {
            return settings.getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds();
        }
        return DEFAULT_RETRY_DELAY_SECONDS;
    }
}
