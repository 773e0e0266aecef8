/*
 * Holds a list of targeting condition strings and the Reward tied to them, read through getters;
 * nothing in this class assigns either field.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

import java.util.List;

class ConditionalReward implements HasConditions, Proguard$Keep {
    private List<String> conditions;
    private Reward reward;

    public ConditionalReward() {
    }

    @Override
    public List<String> getConditions() {
        return conditions;
    }

    public Reward getReward() {
        return reward;
    }
}
