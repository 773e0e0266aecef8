/*
 * AdListener in which all eight callbacks call Logger.failAssertion. A subclass overrides only the
 * events it expects, so any other event that reaches it is reported as a broken assumption rather
 * than passing silently; nothing is forwarded anywhere.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;

public class AssertMethodNotCalledIfNotOverriddenAdListener implements AdListener {
    @Override
    public void onClosed() {
        Logger.failAssertion();
    }

    @Override
    public void onFailedToLoad(AdError errorCode) {
        Logger.failAssertion();
    }

    @Override
    public void onImpression() {
        Logger.failAssertion();
    }

    @Override
    public void onInterstitialClicked() {
        Logger.failAssertion();
    }

    @Override
    public void onLoaded(String adNetworkName) {
        Logger.failAssertion();
    }

    @Override
    public void onNoLongerAvailable() {
        Logger.failAssertion();
    }

    @Override
    public void onOpened() {
        Logger.failAssertion();
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        Logger.failAssertion();
    }
}
