/*
 * Loads one placement through an ordered list of shared ad providers, trying each in turn until
 * one fills. load resets to the first provider and registers the WaterfallListener as a holder on
 * it. Each load failure makes the listener release that holder and move to the next provider;
 * after the last one, the base listener is told NO_FILL. showAd displays from the provider at
 * index, subject to ImpressionHistory's serving rules.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melravo.sdk.common.Proguard$KeepMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class WaterfallAdProvider implements AdNetworkAdapter, Proguard$KeepMethods {

    private List<SharedAdProvider> providers;
    /**
     * Position of the provider currently holding this placement; it starts at 0, is reset by every
     * load and grows only on failures.
     */
    private int index = 0;
    private final String placementName;
    private final String referenceId;
    private AdListener adListener;
    private WaterfallListener waterfallListener;
    private ServingParams servingParams;
    private AdType adType;
    private Reward reward;

    /**
     * Copies the array into a mutable list; an empty array makes load report DISABLED and showAd
     * return false.
     */
    WaterfallAdProvider(String placementName, @NonNull SharedAdProvider[] providers, AdType adType, @Nullable Reward reward, ServingParams servingParams, String referenceId) {
        this.placementName = placementName;
        this.providers = new ArrayList<>(providers.length);
        Collections.addAll(this.providers, providers);
        this.reward = reward;
        this.servingParams = servingParams;
        this.adType = adType;
        this.referenceId = referenceId;

    }

    @NonNull
    private SharedAdProvider getCurrentSharedAdProvider() {
        return providers.get(index);
    }

    private boolean isEmptyWaterfall() {
        return providers.isEmpty();
    }

    /**
     * Sets the listener's ad unit before registering and loading, so every event the listener
     * sends names the provider being tried.
     */
    private void loadNextInternal(Context context) {
        SharedAdProvider currentSharedAdProvider = getCurrentSharedAdProvider();
        waterfallListener.setCurrentAdUnitInfo(currentSharedAdProvider.getAdUnitInfo());
        currentSharedAdProvider.addHolder(placementName, waterfallListener);
        currentSharedAdProvider.load(context, placementName);
    }

    private void sendEvent(String name, Object... params) {
        // Example: sendEvent("OF", "re", "DISABLED") enqueues the c, pn, r and at pairs followed
        // by re and DISABLED, all as flat key/value pairs.
        List<Object> parameters = new ArrayList<>(5);
        parameters.addAll(Arrays.asList(
                "c", EventsSender.EventContext.SHARED_AD_UNIT.getShortId(),
                "pn", placementName,
                "r", referenceId,
                "at", adType.getShortId()
        ));
        parameters.addAll(Arrays.asList(params));
        EventsSender.getInstance().enqueue(new EventsSender.Event(name, parameters.toArray(new Object[]{})));
    }

    public void destroy() {
        if (isEmptyWaterfall()) {
            return;
        }
        getCurrentSharedAdProvider().removeHolder(placementName);
    }


    public AdType getAdType() {
        return adType;
    }

    Reward getReward() {
        return reward;
    }

    @Override
    public void load(Context context) {
        sendEvent("LC");

        if (isEmptyWaterfall()) {
            if (adListener != null) {
                adListener.onFailedToLoad(AdError.DISABLED);
            }
            sendEvent("OF", "re", AdError.DISABLED.name());
            return;
        }
        // release the holder left from a previous load before starting over
        getCurrentSharedAdProvider().removeHolder(placementName);
        // Must come after the removeHolder call above, which reads index to find the provider used
        // by the last load.
        index = 0;

        // Built once and reused. It takes adListener at construction, so a setListener call after
        // the first load never reaches it; the context is this load's, for the next providers.
        if (waterfallListener == null) {
            waterfallListener = new WaterfallListener(context);
        }
        waterfallListener.context = context;
        loadNextInternal(context);
    }

    @Override
    public void setListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public boolean showAd(Context context) {
        sendEvent("SC");

        if (isEmptyWaterfall()) {
            return false;
        }
        ImpressionHistory impressionHistory = ImpressionHistory.getInstance(context);
        // Serving rules can refuse the show before any provider is asked; the impression is
        // recorded only when the provider reports the ad shown.
        if (!impressionHistory.canShowAd(servingParams, placementName)) {
            return false;
        }
        boolean shown = getCurrentSharedAdProvider().show(context, placementName);
        if (shown) {
            impressionHistory.recordImpression(placementName);
        }
        return shown;
    }


    class WaterfallListener extends DelegatingAdListenerWithEventSending {

        private Context context;
        private AdUnitInfo currentAdUnit;

        WaterfallListener(Context context) {
            // Events sent through the base class carry the shared-unit context and the reference
            // id.
            super(WaterfallAdProvider.this.adListener, "WaterfallAdProvider", WaterfallAdProvider.this.placementName, new HashMap<String, Object>() {{
                put("c", EventsSender.EventContext.SHARED_AD_UNIT.getShortId());
                put("r", WaterfallAdProvider.this.referenceId);
            }});
            this.context = context;
        }

        /**
         * Puts newValues before array: merge({"re","X"}, "pn","p") gives ["pn","p","re","X"].
         */
        private String[] merge(String[] array, String... newValues) {
            List<String> params = new ArrayList<>(array.length + newValues.length);
            params.addAll(Arrays.asList(newValues));
            params.addAll(Arrays.asList(array));
            return params.toArray(new String[]{});
        }

        @Override
        public void onFailedToLoad(AdError adError) {
            getCurrentSharedAdProvider().removeHolder(placementName);
            // The provider's own error is dropped. With three providers, failures at index 0 and 1
            // advance to the next provider, and a failure at index 2 reports NO_FILL.
            if (index == providers.size() - 1) {
                super.onFailedToLoad(AdError.NO_FILL);
            } else {
                ++index;
                loadNextInternal(context);
            }
        }

        @Override
        public void onRewardedVideoCompleted(Reward reward) {
            // report the locally configured reward instead of the one from the provider
            super.onRewardedVideoCompleted(WaterfallAdProvider.this.reward);
        }

        @Override
        protected void sendEvent(String name, String... params) {
            // Relies on setCurrentAdUnitInfo having run, which loadNextInternal does before each
            // provider load.
            super.sendEvent(name, this.merge(params, "pn", placementName,
                    "r", referenceId,
                    "at", adType.getShortId(),
                    "an", currentAdUnit.network.getShortId(),
                    "au", currentAdUnit.unitId, "ai", currentAdUnit.appId));
        }

        public void setCurrentAdUnitInfo(AdUnitInfo adUnitInfo) {
            this.currentAdUnit = adUnitInfo;
        }
    }
}
