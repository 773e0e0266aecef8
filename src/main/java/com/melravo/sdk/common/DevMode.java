/*
 * Development switch: isEnabled is hard-wired to false in this build.
 */
package com.melravo.sdk.common;

/**
 * Build flag: true only in the SDK's own development builds, which turn on StrictMode.
 */
public class DevMode {

    public static boolean isEnabled() {
        return false;
    }
}
