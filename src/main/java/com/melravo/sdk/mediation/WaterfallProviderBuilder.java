/*
 * Turns parsed mediation instructions and targeting params into a WaterfallAdProvider.
 * createProvider adds the placement to the params, picks the first matching reward rule for
 * rewarded video and the first matching waterfall rule for the ad type, then maps each source name
 * in that waterfall to a SharedAdProvider in the same order. Any failure is rethrown as a
 * MediationException carrying the instructions, and the placement key is removed again on every
 * path.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import lombok.SneakyThrows;

class WaterfallProviderBuilder {

    private final ConditionEvaluator matcher;
    private final MediationInstructions instructions;

    WaterfallProviderBuilder(Context context, MediationInstructions instructions) {
        this.instructions = instructions;
        this.matcher = ConditionEvaluator.getInstance();
    }

    @SneakyThrows
    @NonNull
    WaterfallAdProvider createProvider(Activity context, String placementName, MediationParams.TargetingParams targetingParams, final AdType adType, AppMediationSettings settings, String requestId) {
        // The placement is matched like any other param, and the finally block restores the
        // caller's map.
        targetingParams.put("placement", placementName);
        try {
            Reward reward = null;
            if (adType == AdType.REWARDED_VIDEO) {
                List<ConditionalReward> rewardRules = instructions.getRewards().getRules();
                reward = findMatchingRule(rewardRules, targetingParams).getReward();
            }

            WaterfallInstructions waterfallInstructions;
            // Only INTERSTITIAL takes the interstitial waterfall; every other type, not just
            // rewarded video, takes the rewarded one.
            if (adType == AdType.INTERSTITIAL) {
                waterfallInstructions = instructions.getInterstitial();
            } else {
                waterfallInstructions = instructions.getRewarded();
            }


            // Rules are tried in list order, so the first match wins and a catch-all default
            // belongs last.
            WaterfallRule waterfallRule = findMatchingRule(waterfallInstructions.getRules(), targetingParams);
            List<String> waterfall = waterfallRule.getWaterfall();

            SharedAdProvider[] providers = new SharedAdProvider[waterfall.size()];
            for (int i = 0; i < waterfall.size(); i++) {
                String sourceName = waterfall.get(i);
                AdUnitInfo adSourceInstructions = waterfallInstructions.getSources().get(sourceName);
                // An unknown source name fails the whole build instead of being skipped.
                if (adSourceInstructions == null) {
                    String message = "Mediation Insturctions waterfall references an non-existing adsource named: " + sourceName;
                    throw new MediationException(instructions, message);
                }

                SharedAdProvider adProvider = SharedAdProviderCache.getProvider(context, adSourceInstructions, adType, settings);
                providers[i] = adProvider;

            }

            return new WaterfallAdProvider(placementName, providers, adType, reward, waterfallRule.getServingParams(), requestId);
        } catch (Throwable e) {
            // A MediationException thrown above is wrapped in another one here.
            throw new MediationException(instructions, e);

        } finally {
            targetingParams.remove("placement");
        }
    }

    @SneakyThrows
    private <T extends HasConditions> T findMatchingRule(List<? extends T> rules, MediationParams.TargetingParams targetingParams) {
        for (final T rule : rules) {
            if (matcher.matchesAll(targetingParams, rule.getConditions())) {
                return rule;
            }
        }

        // With no match, including an empty rule list, building fails.
        throw new MediationException(instructions, "No rule has been matched, is there a default rule?");
    }

}
