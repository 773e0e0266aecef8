/*
 * Adds event reporting to the delegating listener: each overridden callback first forwards to the
 * inner listener and then queues a short-coded event with EventsSender. That event carries the
 * attributes given at construction plus any extra key and value pairs.
 */
package com.melravo.sdk.mediation;

import java.util.Map;

/**
 * onNoLongerAvailable is not overridden, so it forwards without sending an event.
 */
public class DelegatingAdListenerWithEventSending extends DelegatingAdListener {

    private Map<String, Object> attributes;

    DelegatingAdListenerWithEventSending(AdListener listener, String placementName, String adNetworkName, Map<String, Object> attributes) {
        super(listener, placementName, adNetworkName);
        this.attributes = attributes;
    }

    @Override
    public void onClosed() {
        super.onClosed();
        sendEvent("OC");
    }

    @Override
    public void onFailedToLoad(AdError errorCode) {
        super.onFailedToLoad(errorCode);
        // The error's enum name goes under key "re", so NO_FILL is sent as re=NO_FILL.
        sendEvent("OF", "re", errorCode.name());
    }

    @Override
    public void onImpression() {
        super.onImpression();
        sendEvent("OI");
    }

    @Override
    public void onInterstitialClicked() {
        super.onInterstitialClicked();
        sendEvent("OIC");
    }

    @Override
    public void onLoaded(String adNetworkName) {
        super.onLoaded(adNetworkName);
        sendEvent("OL");
    }

    @Override
    public void onOpened() {
        super.onOpened();
        sendEvent("OO");
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        super.onRewardedVideoCompleted(reward);
        sendEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());
    }

    /**
     * args alternate key and value. Event merges the shared attributes after them, so a shared key
     * overrides a pair with the same name.
     */
    protected void sendEvent(String eventName, String... args) {
        EventsSender.getInstance().enqueue(new EventsSender.Event(eventName, attributes, args));
    }
}
