/*
 * Name and amount of a reward, exposed only through getters and passed to the rewarded-video
 * completion callback. The amount stays the String written in the JSON, so callers parse it
 * themselves if they need a number.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

/**
 * A reward as the instructions give it; read by Gson, so the field names are the JSON keys.
 */
public class Reward implements Proguard$Keep {
    private String name;
    private String amount;

    public Reward(String name, String amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }
}
