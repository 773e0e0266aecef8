/*
 * Builds analytics events tagged with one ad network, ad type, ad unit and id, and queues them on
 * the shared EventsSender.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.EventsSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdEventTracker {
    private String adTypeShortId;

    private String networkShortId;

    private String adUnitId;

    private String placementId;

    /**
     * The AdMob providers pass their app id as placementId, so the "ai" entry carries that id.
     */
    public AdEventTracker(AdNetworkType adNetwork, AdType adType, String placementId, String adUnitId) {
        this.networkShortId = adNetwork.getShortId();
        this.adTypeShortId = adType.getShortId();
        this.placementId = placementId;
        this.adUnitId = adUnitId;
    }

    /**
     * Event data is one flat list of alternating keys and values. The five fixed pairs come first,
     * then the caller's parameters, so callers pass pairs such as "re" followed by a reason. With
     * no parameters only the ten fixed entries are sent.
     */
    public void logEvent(String eventName, Object... parameters) {
        List<Object> values = new ArrayList<>(5);
        values.addAll(Arrays.asList("c", EventsSender.EventContext.AD_NETWORK.getShortId(), "at", adTypeShortId, "an", networkShortId, "au", adUnitId, "ai", placementId));
        values.addAll(Arrays.asList(parameters));
        EventsSender.getInstance().enqueue(new EventsSender.Event(eventName, values.toArray(new Object[0])));
    }

}
