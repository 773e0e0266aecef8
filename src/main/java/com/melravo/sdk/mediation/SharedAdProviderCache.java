/*
 * Caches one SharedAdProvider per AdUnitInfo so that callers asking for the same ad unit get the
 * same instance. getProvider looks up the unit under a single lock; on a miss it builds a network
 * adapter with createProvider, wraps it and stores it. removeProvider drops the entry so the next
 * request builds a fresh one. Lookups rely on AdUnitInfo's equals and hashCode.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.melravo.sdk.applovin.AppLovinInterstitialProvider;
import com.melravo.sdk.applovin.AppLovinRewardedProvider;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.providers.admob.AdmobInterstitialProvider;
import com.melravo.sdk.providers.admob.AdmobRewardedVideoProvider;
import com.melravo.sdk.providers.facebook.FacebookInterstitialProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.ironsource.IronSourceInterstitialProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;

import java.util.HashMap;
import java.util.Map;

public class SharedAdProviderCache {

    /**
     * Guarded by lock, since HashMap is not thread-safe.
     */
    private static Map<AdUnitInfo, SharedAdProvider> providers = new HashMap<>();
    private static final Object lock = new Object();

    static SharedAdProvider getProvider(Activity activityContext, AdUnitInfo adUnitInfo, AdType adType, AppMediationSettings mediationSettings) {
        // Lookup, creation and insertion happen under one lock, so two threads missing on the same
        // unit cannot both create a provider. The key is the AdUnitInfo alone, so the adType,
        // activity and settings of the first request stay fixed in the adapter for later callers.
        synchronized (lock) {
            SharedAdProvider provider = providers.get(adUnitInfo);
            if (provider == null) {
                AdNetworkAdapter adapter = createProvider(activityContext, adType, adUnitInfo, mediationSettings);
                provider = new SharedAdProvider(mediationSettings, adUnitInfo, adapter);
                providers.put(adUnitInfo, provider);
            }
            return provider;
        }
    }

    /**
     * Removes whatever entry is stored under this provider's AdUnitInfo, even if it is a different
     * instance.
     */
    static void removeProvider(SharedAdProvider provider) {
        synchronized (lock) {
            providers.remove(provider.getAdUnitInfo());
        }
    }

    /**
     * Chooses the adapter by network, then by ad type; Vungle and Unity use one class for both
     * types and take adType as an argument. A network and type pair with no case breaks out to the
     * NotConfiguredAdProvider fallback without logging. A throwing constructor, or a null network
     * or type that makes a switch throw NullPointerException, is logged and gets the same
     * fallback, which getProvider caches like any adapter.
     */
    private static AdNetworkAdapter createProvider(Activity activityContext, AdType adType, AdUnitInfo adUnitInfo, AppMediationSettings appMediationSettings) {
        try {
            switch (adUnitInfo.network) {
                case IRONSOURCE:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new IronSourceRewardedVideoProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                        case INTERSTITIAL:
                            return new IronSourceInterstitialProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                    }
                    break;
                case FAN:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new FacebookRewardedVideoProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                        case INTERSTITIAL:
                            return new FacebookInterstitialProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                    }
                    break;
                case APPLOVIN:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new AppLovinRewardedProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                        case INTERSTITIAL:
                            return new AppLovinInterstitialProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                    }
                    break;
                case VUNGLE:
                    return new VungleFullScreenAdProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, adType, appMediationSettings);
                case UNITY:
                    return new UnityFullScreenAdProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, adType, appMediationSettings);
                case ADMOB:
                    switch (adType) {
                        case REWARDED_VIDEO:
                            return new AdmobRewardedVideoProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                        case INTERSTITIAL:
                            return new AdmobInterstitialProvider(activityContext, adUnitInfo.appId, adUnitInfo.unitId, appMediationSettings);
                    }
                    break;

            }
        } catch (Throwable t) {
            Logger.log("No provider for: " + adUnitInfo, t);
        }
        return new NotConfiguredAdProvider();
    }
}
