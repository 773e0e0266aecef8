/*
 * Lists the supported ad networks, each paired with a one-letter short id that getShortId returns.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

public enum AdNetworkType implements Proguard$Keep {
    FAN("F"),
    ADMOB("A"),
    UNITY("U"),
    VUNGLE("V"),
    APPLOVIN("L"),
    IRONSOURCE("I");

    private final String shortId;

    AdNetworkType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}
