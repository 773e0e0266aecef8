/*
 * Holds the waterfall rules and a map from source id to ad unit info. Both start as empty
 * collections rather than null.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaterfallInstructions implements Proguard$Keep {

    private Map<String, AdUnitInfo> sources = new HashMap<>();
    private List<WaterfallRule> rules = new ArrayList<>();

    public List<WaterfallRule> getRules() {
        return rules;
    }

    public Map<String, AdUnitInfo> getSources() { return sources; }
}
