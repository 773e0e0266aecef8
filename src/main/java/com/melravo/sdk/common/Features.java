/*
 * Event switch: isEventSendingEnabled is hard-wired to true in this build.
 */
package com.melravo.sdk.common;

/**
 * Build flag: with event sending off, pending events are dropped instead of posted.
 */
public class Features {

    public static boolean isEventSendingEnabled() {
        return true;
    }
}
