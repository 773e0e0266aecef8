/*
 * One waterfall rule: condition strings, an ordered list of waterfall entries and serving params.
 * Only waterfall starts as an empty list, while conditions and servingParams stay null until set,
 * and canShowAd treats null params as no caps.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

import java.util.ArrayList;
import java.util.List;

public class WaterfallRule implements HasConditions, Proguard$Keep {

    private List<String> conditions;
    private List<String> waterfall = new ArrayList<>();
    private ServingParams servingParams;

    @Override
    public List<String> getConditions() {
        return conditions;
    }

    public ServingParams getServingParams() {
        return servingParams;
    }

    public List<String> getWaterfall() {
        return waterfall;
    }
}
