/*
 * Lists the two full-screen ad formats, interstitial and rewarded video, each paired with a
 * one-letter short id.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

public enum AdType implements Proguard$Keep {
    INTERSTITIAL("I"),
    REWARDED_VIDEO("R");

    private final String shortId;

    AdType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}
