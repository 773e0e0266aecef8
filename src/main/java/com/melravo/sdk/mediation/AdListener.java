/*
 * Per-ad callbacks that carry no placement; AdsManager implements one for each placement and
 * forwards every call with that placement attached.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$KeepMethods;

public interface AdListener extends Proguard$KeepMethods {

    void onClosed();

    void onFailedToLoad(AdError errorCode);

    void onImpression();

    void onInterstitialClicked();

    void onLoaded(String adNetworkName);

    void onNoLongerAvailable();

    void onOpened();

    void onRewardedVideoCompleted(Reward reward);
}
