package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

/**
 * We only report the transition from one state to another.
 */
public enum AdState implements Proguard$Keep {
    /**
     * AdsManager fires onStatusChange only when a placement moves between these two values; a
     * repeated state is not reported.
     */
    AVAILABLE,
    UNAVAILABLE
}
