/*
 * App-facing callbacks that name the placement and, in most cases, its ad type. AdsManager calls
 * every registered instance in registration order, and it sends onStatusChange only when a
 * placement's availability actually changes.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

public interface AdsListener extends Proguard$Keep {
    void onClosed(String placementName, AdType adType);

    void onFailedToLoad(String placementName, AdType adType, AdError errorCode);

    void onImpression(String placementName, AdType adType);

    void onInterstitialClicked(String placementName);

    void onLoaded(String placementName, AdType adType, String adNetworkName);

    void onOpened(String placementName, AdType adType);

    void onRewardedVideoCompleted(String placementName, Reward reward);

    void onStatusChange(String placementName, AdType adType, AdState adState);
}
