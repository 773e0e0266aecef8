/*
 * Holds the list of conditional reward rules, which starts empty rather than null.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

import java.util.ArrayList;
import java.util.List;

public class RewardsInstructions implements Proguard$Keep {

    private List<ConditionalReward> rules = new ArrayList<>();

    public List<ConditionalReward> getRules() {
        return rules;
    }
}
