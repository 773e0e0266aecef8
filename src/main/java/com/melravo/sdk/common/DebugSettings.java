/*
 * Debug switch: isDebug is hard-wired to false in this build.
 */
package com.melravo.sdk.common;

/**
 * Build flag: a debug build fetches the mediation instructions anew on every load.
 */
public class DebugSettings {

    public static boolean isDebug() {
        return false;
    }
}
