/*
 * Receives Pam ad events in a form Unity can take, with slot ids, ad types, errors, states and
 * reward fields all passed as strings, so the Unity side needs no Java enum or Reward type.
 */
package com.melravo.sdk.unity;

import com.melravo.sdk.common.Proguard$Keep;

public interface PamUnityPluginListener extends Proguard$Keep {
    void onClosed(String slotId, String adType);
    void onFailedToLoad(String slotId, String adType, String error);
    void onImpression(String slotId, String adType);
    void onInterstitialClicked(String slotId);
    void onLoaded(String slotId, String adType, String mediationProvider);
    void onOpened(String slotId, String adType);
    void onRewardedVideoCompleted(String slotId, String rewardName, String rewardAmount);
    void onStatusChange(String slotId, String adType, String state);
}
