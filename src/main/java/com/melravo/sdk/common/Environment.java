/*
 * A compile-time constant, so callers inline it and must be rebuilt if it changes.
 */
package com.melravo.sdk.common;

/**
 * Build flag: production builds send events to the production host.
 */
public class Environment {
    public static final boolean isProduction = true;
}
