/*
 * Bundle of mediation instructions exposed only through getters: a version string, app-wide
 * settings, separate waterfall instructions for interstitial and rewarded ads, reward instructions
 * and the placements to preload. Nothing in this class assigns the fields, so each getter returns
 * null until something outside fills them.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

public class MediationInstructions implements Proguard$Keep {

    private String miVersion;

    private AppMediationSettings mediationSettings;

    private WaterfallInstructions interstitial;

    private WaterfallInstructions rewarded;

    private RewardsInstructions rewards;

    private PlacementList preloadedPlacements;

    public WaterfallInstructions getInterstitial() {
        return interstitial;
    }

    public AppMediationSettings getMediationSettings() {
        return mediationSettings;
    }

    public String getMiVersion() {
        return miVersion;
    }

    public PlacementList getPreloadedPlacements() {
        return preloadedPlacements;
    }

    public WaterfallInstructions getRewarded() {
        return rewarded;
    }


    public RewardsInstructions getRewards() {
        return rewards;
    }
}
