/*
 * Forwards each AdListener callback to a replaceable inner listener and skips the call while that
 * listener is null. onLoaded is the only callback whose argument it changes. Subclasses can read
 * the listener and the placement name as protected fields.
 */
package com.melravo.sdk.mediation;

public class DelegatingAdListener implements AdListener {

    /**
     * While this is null, every callback is dropped; setListenerToDelegateTo can swap it at any
     * time, and the next callback goes to the new listener.
     */
    protected AdListener listener;
    protected String placementName;

    DelegatingAdListener(AdListener listener, String placementName, String adNetworkName) {
        this.listener = listener;
        this.placementName = placementName;
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onFailedToLoad(AdError errorCode) {
        if (listener != null) {
            listener.onFailedToLoad(errorCode);
        }
    }

    @Override
    public void onImpression() {
        if (listener != null) {
            listener.onImpression();
        }
    }

    @Override
    public void onInterstitialClicked() {
        if (listener != null) {
            listener.onInterstitialClicked();
        }
    }

    @Override
    public void onLoaded(String adNetworkName) {
        if (listener != null) {
            // With placementName "home" and network "net", the inner listener receives
            // "home::net"; a null placementName would give "null::net".
            listener.onLoaded(placementName + "::" + adNetworkName); //prefixes the placement name
        }
    }

    @Override
    public void onNoLongerAvailable() {
        if (listener != null) {
            listener.onNoLongerAvailable();
        }
    }

    @Override
    public void onOpened() {
        if (listener != null) {
            listener.onOpened();
        }
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        if (listener != null) {
            listener.onRewardedVideoCompleted(reward);
        }
    }

    public void setListenerToDelegateTo(AdListener listener) {
        this.listener = listener;
    }

    public void setPlacementName(String placementName) {
    }

    /**
     * Starts without an inner listener, so callbacks are dropped until setListenerToDelegateTo is
     * called.
     */
    public DelegatingAdListener(String placementName) {
        this.placementName = placementName;
    }
}
